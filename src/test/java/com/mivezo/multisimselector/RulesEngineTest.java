/*
 * Robolectric tests of how MultiSimSelector maps a dialled number to a SIM slot through its stored
 * rule list. Each test installs SIMs with TestSims, stores rules with setRuleObjects and reads the
 * chosen slot and dial prefix from getSimByRulesValidated. The tests cover rule order and
 * fallbacks, SIMs that lose their phone account, the toast started after a match, the rule list
 * keeping each rule's class and fields, and which rules stay active without a licence.
 */
package com.mivezo.multisimselector;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesEngineTest {
    /**
     * Copies the rules into a growable ArrayList, the list type that setRuleObjects takes and
     * getRuleObjects returns.
     */
    static ArrayList<RuleObject> list(RuleObject... rules) {
        return new ArrayList<>(Arrays.asList(rules));
    }

    /**
     * Returns the same subclass type it was given, so a caller can still set subclass fields such
     * as dialprefix after setting the slot.
     */
    static <T extends RuleObject> T rule(T rule, int sim) {
        rule.setSim(sim);
        return rule;
    }

    static int sim(String number) {
        return MultiSimSelector.getSimByRulesValidated(number).simselected;
    }

    @Test
    public void firstMatchingRuleGivesSimAndPrefixElseDefaultOrPicker() {
        TestSims.install(2);
        // Rule order matters: "01711111111" hits the 0171 prefix rule (slot 0) before its own
        // exact rule (slot 1), so the later rule never decides.
        RuleObjectNumber office = rule(new RuleObjectNumber("0301234567"), 1);
        office.dialprefix = "#31#";
        MultiSimSelector.setRuleObjects(list(office, rule(new RuleObjectNumber("0900123456"), -6),
                rule(new RuleObjectNumberStartsWith("0171,0172"), 0), rule(new RuleObjectNumber("01711111111"), 1)));

        // The spaced number still matches "0301234567", and the matching rule's dialprefix comes
        // back with the slot.
        RuleResult result = MultiSimSelector.getSimByRulesValidated("030 123 4567");
        assertEquals(1, result.simselected);
        assertEquals("#31#", result.dialprefix);
        // A rule's slot value is returned as stored, even a negative one like -6.
        assertEquals(-6, sim("0900123456"));
        assertEquals(0, sim("01711111111"));
        // The prefix rule takes comma-separated prefixes, so "0172 555 1234" matches through its
        // second prefix "0172".
        assertEquals(0, sim("0172 555 1234"));
        // No rule matches and no default is set, so the result is -2 with no prefix.
        result = MultiSimSelector.getSimByRulesValidated("0401234567");
        assertEquals(-2, result.simselected);
        assertNull(result.dialprefix);

        // Once the default SIM is switched on and set with setDefaultSimId(0, 1), the same
        // unmatched number resolves to 1.
        MultiSimSelector.setUseDefaultSim(true);
        MultiSimSelector.setDefaultSimId(0, 1);
        assertEquals(1, sim("0401234567"));
    }

    @Test
    public void simWithoutPhoneAccountIsNotUsable() {
        TestSims.install(2);
        MultiSimSelector.setRuleObjects(list(rule(new RuleObjectNumber("0301234567"), 1)));
        MultiSimSelector.setUseDefaultSim(true);
        MultiSimSelector.setDefaultSimId(0, 1);
        assertEquals(1, sim("0301234567"));

        // Subscription 10 is mapped to slot 0's handle, and slot 1's phone account is removed, so
        // slot 1 is no longer usable.
        shadowOf((TelephonyManager) TestSims.app().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneAccountHandleSubscriptionId(TestSims.handle(0), 10);
        ((TelecomManager) TestSims.app().getSystemService(Context.TELECOM_SERVICE)).unregisterPhoneAccount(TestSims.handle(1));
        // Both the rule and the default point at slot 1, so each number now falls through to -2.
        assertEquals(-2, sim("0301234567"));
        assertEquals(-2, sim("0401234567"));
    }

    @Test
    public void ruleThatChoseTheSimReachesTheToastThroughForegroundService() {
        TestSims.install(2);
        MultiSimSelector.setRuleObjects(list(rule(new RuleObjectNumberStartsWith("0171"), 1)));
        assertEquals(1, sim("01711234567"));

        // Robolectric records services started by the lookup but does not run them, so the test
        // takes the recorded intent and runs ForegroundService with it itself.
        Intent intent = shadowOf(TestSims.app()).getNextStartedService();
        assertEquals("com.mivezo.multisimselector.POST_TOAST", intent.getAction());
        Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
        // The toast shows the rule's prefix, the rule kind's label in brackets, then the 1-based
        // slot and its display name: slot 1 becomes "2: Carrier 2".
        assertEquals("0171 (" + TestSims.app().getString(R.string.ruleNumberStartsWith) + ")\n2: Carrier 2",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedRulesKeepTheirClassAndFields() {
        // One rule of every kind, several with extra fields set, to check that storing the list
        // loses nothing.
        RuleObjectNumber number = rule(new RuleObjectNumber("0301234567"), 1);
        number.dialprefix = "#31#";
        RuleObjectNumberRegex regex = rule(new RuleObjectNumberRegex("^0800"), 0);
        regex.dialprefix = "*";
        RuleObjectContact contact = rule(new RuleObjectContact("7"), 1);
        contact.lookupId = "lk7";
        RuleObjectRoaming roaming = rule(new RuleObjectRoaming(1), 0);
        roaming.dialprefix = "+";
        ArrayList<RuleObject> rules = list(number, rule(new RuleObjectNumberStartsWith("0171,0172"), 0), regex,
                contact, rule(new RuleObjectGroup("5"), 1),
                rule(new RuleObjectSource(new CustomAccount("me@example.com", "com.google", 3)), 0),
                roaming, new RuleObjectHistory(), rule(new RuleObjectDefault(true), 1), new RuleObjectEmergency());
        MultiSimSelector.setRuleObjects(rules);

        ArrayList<RuleObject> stored = MultiSimSelector.getRuleObjects();
        assertEquals(rules.size(), stored.size());
        for (int i = 0; i < rules.size(); i++) {
            assertEquals(rules.get(i).getClass(), stored.get(i).getClass());
            // Comparing Gson output checks every serialised field without relying on equals in the
            // rule classes.
            assertEquals(new Gson().toJson(rules.get(i)), new Gson().toJson(stored.get(i)));
            assertTrue(stored.get(i).getVisible());
        }
    }

    @Test
    public void withoutLicenceTheRulesFromTheSecondOtherThanANumberOnAreGreyedAndDoNotCount() {
        TestSims.install(2);
        MultiSimSelector.setRuleObjects(list(rule(new RuleObjectNumber("0301111111"), 0),
                rule(new RuleObjectNumberStartsWith("0171"), 1), rule(new RuleObjectNumberRegex("^0172"), 0),
                rule(new RuleObjectNumber("0303333333"), 1)));
        RulesActivity activity = Robolectric.buildActivity(RulesActivity.class).setup().get();
        RecyclerView cards = activity.findViewById(R.id.recycler_view_rules);
        // One holder is rebound at every position, so a greyed state set for a lower card must be
        // cleared again for the cards above it.
        RuleRecyclerHolder card = (RuleRecyclerHolder) cards.getAdapter().createViewHolder(cards, 0);
        // Bound from the bottom up, as when a long list is scrolled back.
        for (int position = 3; position >= 0; position--) {
            cards.getAdapter().bindViewHolder(card, position);
            // Only cards 0 and 1 stay enabled: the number rule and the first prefix rule; the
            // regex and the later number rule are greyed.
            assertEquals(position < 2, card.card.isEnabled());
        }
        assertEquals(0, sim("0301111111"));
        assertEquals(1, sim("01710000"));
        // Greyed rules are also skipped when matching, so these numbers fall through to -2 until
        // the licence is bought.
        assertEquals(-2, sim("01720000"));
        assertEquals(-2, sim("0303333333"));

        TestSims.buyLicence();
        assertEquals(0, sim("0301111111"));
        assertEquals(1, sim("01710000"));
        assertEquals(0, sim("01720000"));
        assertEquals(1, sim("0303333333"));
    }
}
