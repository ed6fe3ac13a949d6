/*
 * Unit tests of matchNumber for each RuleObject kind, run against contact, group, account and
 * call-log rows served by TestProvider and against SIMs from TestSims. setUp installs the provider
 * and sets the network country to Germany. That lets national numbers such as 0171... match rules
 * written in international form, such as +49 171.
 */
package com.mivezo.multisimselector;

import android.content.Context;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RuleMatchTest {
    @Before
    public void setUp() {
        TestProvider.install();
        shadowOf((TelephonyManager) TestSims.app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
    }

    @Test
    public void numberRuleIgnoresFormattingAndExtensionDigits() {
        // Spaces and dashes in the dialled number are ignored, and so is anything after a ",," or
        // ";" extension marker; a single changed digit fails.
        RuleObjectNumber rule = new RuleObjectNumber("0301234567");
        assertTrue(rule.matchNumber("030 123-4567"));
        assertTrue(rule.matchNumber("0301234567,,12"));
        assertTrue(rule.matchNumber("0301234567;12"));
        assertFalse(rule.matchNumber("0301234568"));
    }

    @Test
    public void startsWithRuleAnchorsEveryAlternative() {
        // Each comma-separated alternative must match at the start, so 0172 inside 0301720000 is
        // no match.
        RuleObjectNumberStartsWith mobiles = new RuleObjectNumberStartsWith("0171,0172");
        assertTrue(mobiles.matchNumber("01711234567"));
        assertTrue(mobiles.matchNumber("0172 1234567"));
        assertFalse(mobiles.matchNumber("0301720000"));

        // '#' stands for any one digit: 01#9 matches a number starting 0159 but not one starting
        // 0259.
        RuleObjectNumberStartsWith anyDigit = new RuleObjectNumberStartsWith("01#9");
        assertTrue(anyDigit.matchNumber("01591234"));
        assertFalse(anyDigit.matchNumber("02591234"));
        assertTrue(new RuleObjectNumberStartsWith("+49 171").matchNumber("01711234567"));
    }

    @Test
    public void regexRuleFindsOnNumberOrE164AndTakesAnInvalidPatternAsPrefix() {
        // The pattern is searched in the number as dialled and in its international form, so
        // ^\+4930 matches 0301234567.
        RuleObjectNumberRegex mobiles = new RuleObjectNumberRegex("^017[12]");
        assertTrue(mobiles.matchNumber("01721234"));
        assertFalse(mobiles.matchNumber("03017212"));
        assertTrue(new RuleObjectNumberRegex("^\\+4930").matchNumber("0301234567"));

        // *31# is not a valid regular expression, so it is taken as a literal prefix instead.
        RuleObjectNumberRegex invalid = new RuleObjectNumberRegex("*31#");
        assertTrue(invalid.matchNumber("*31#0301234567"));
        assertFalse(invalid.matchNumber("0301234567"));
    }

    @Test
    public void contactRuleMatchesTheContactsNumberByLookupKeyOrId() {
        // One phone_lookup row maps the number to contact 7 with lookup key lk7.
        TestProvider.add("phone_lookup", "number", "0301234567", "_id", "7", "lookup", "lk7");
        RuleObjectContact byLookupKey = new RuleObjectContact("99");
        // A matching lookup key is enough even when the stored id, 99, differs. By id alone, 7
        // matches and 8 does not.
        byLookupKey.lookupId = "lk7";
        assertTrue(byLookupKey.matchNumber("0301234567"));
        assertTrue(new RuleObjectContact("7").matchNumber("0301234567"));
        assertFalse(new RuleObjectContact("7").matchNumber("0401234567"));
        assertFalse(new RuleObjectContact("8").matchNumber("0301234567"));
    }

    @Test
    public void groupRuleMatchesMembersAndEqualsTheSameGroupReadBack() {
        TestProvider.add("phone_lookup", "number", "0301234567", "_id", "7", "lookup", "lk7");
        // The data row puts lookup key lk7 into group row 5, so only group 5 matches that number.
        TestProvider.add("data", "lookup", "lk7", ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, "5");
        assertTrue(new RuleObjectGroup("5").matchNumber("0301234567"));
        assertFalse(new RuleObjectGroup("6").matchNumber("0301234567"));
        assertFalse(new RuleObjectGroup("5").matchNumber("0401234567"));

        ArrayList<RuleObject> rules = new ArrayList<>();
        rules.add(new RuleObjectGroup("5"));
        // Storing the rule and reading it back must give an equal object, and equals must return
        // false for null.
        MultiSimSelector.setRuleObjects(rules);
        assertEquals(new RuleObjectGroup("5"), MultiSimSelector.getRuleObjects().get(0));
        assertFalse(new RuleObjectGroup("5").equals(null));
    }

    @Test
    public void sourceRuleMatchesContactsOfItsAccountOrTheWorkProfile() {
        TestProvider.add("phone_lookup", "number", "0301234567", "_id", "7", "lookup", "lk7");
        // The raw contact row ties contact 7 to the first account. The enterprise lookup returns
        // an id above ENTERPRISE_CONTACT_ID_BASE, which only the work-profile rule accepts.
        TestProvider.add("raw_contacts", "contact_id", "7", "account_name", "me@example.com", "account_type", "com.google");
        TestProvider.add("phone_lookup_enterprise", "number", "0409876543", "_id",
                String.valueOf(ContactsContract.Contacts.ENTERPRISE_CONTACT_ID_BASE + 3));
        RuleObjectSource google = new RuleObjectSource(new CustomAccount("me@example.com", "com.google", 1));
        assertTrue(google.matchNumber("0301234567"));
        assertFalse(google.matchNumber("0409876543"));
        assertFalse(new RuleObjectSource(new CustomAccount("you@example.com", "com.google", 1)).matchNumber("0301234567"));

        RuleObjectSource work = new RuleObjectSource(new CustomAccount("workprofile", "workprofile", 0));
        assertTrue(work.matchNumber("0409876543"));
        assertFalse(work.matchNumber("0301234567"));
    }

    @Test
    public void roamingRuleWatchesItsSimOrAnySim() {
        TestSims.install(2);
        SubscriptionManager subscriptions = (SubscriptionManager) TestSims.app().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // Roaming on subscription 11 is expected to count for SIM 1 and not SIM 0. A rule on -1
        // watches every SIM and stops matching once roaming is off.
        shadowOf(subscriptions).setNetworkRoamingStatus(11, true);
        assertTrue(new RuleObjectRoaming(1).matchNumber("0301234567"));
        assertFalse(new RuleObjectRoaming(0).matchNumber("0301234567"));
        assertTrue(new RuleObjectRoaming(-1).matchNumber("0301234567"));

        shadowOf(subscriptions).setNetworkRoamingStatus(11, false);
        assertFalse(new RuleObjectRoaming(-1).matchNumber("0301234567"));
    }

    @Test
    public void historyRuleTakesTheSimOfTheCallLogEntry() {
        TestSims.install(2);
        // The first log entry's account id 11 resolves to SIM 1, which getSim then reports. A SIP
        // account id gives no match, and neither does a number missing from the log.
        TestProvider.add("calls", "number", "0301234567", CallLog.Calls.PHONE_ACCOUNT_ID, "11");
        TestProvider.add("calls", "number", "0409876543", CallLog.Calls.PHONE_ACCOUNT_ID, "sip:me@example.com");
        RuleObjectHistory history = new RuleObjectHistory();
        assertTrue(history.matchNumber("030 1234567"));
        assertEquals(1, history.getSim());
        assertFalse(history.matchNumber("0409876543"));
        assertFalse(history.matchNumber("0501234567"));
    }
}
