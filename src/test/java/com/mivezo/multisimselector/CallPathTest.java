/*
 * Robolectric tests for the outgoing-call path: the redirection result of CallMonitorService, the
 * NEW_OUTGOING_CALL broadcast, the SIM picker DialogActivity, toasts, phone-state tracking, USSD
 * requests and the shouldBeHandled filter. Rules are built with rule() and stored through
 * setRules, and a call is placed through the shadow redirection service in place(). Follow-up work
 * that the app queues as ForegroundService commands is run by runForegroundService, and
 * assertLastCall then reads the last outgoing call from the shadow TelecomManager.
 * MultiSimSelector holds the settings and rules shared by the test and the app code, so each test
 * sets the values it relies on.
 */
package com.mivezo.multisimselector;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCallRedirectionService;
import org.robolectric.shadows.ShadowCallRedirectionService.RedirectionResult;
import org.robolectric.shadows.ShadowTelecomManager.OutgoingCallRecord;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowCallRedirectionService.RedirectionResult.RedirectionResultType.CANCEL_CALL;
import static org.robolectric.shadows.ShadowCallRedirectionService.RedirectionResult.RedirectionResultType.PLACE_CALL_UNMODIFIED;
import static org.robolectric.shadows.ShadowCallRedirectionService.RedirectionResult.RedirectionResultType.REDIRECT_CALL;

@RunWith(RobolectricTestRunner.class)
public class CallPathTest {

    @Test
    public void onPlaceCallRedirectsRedialsCancelsOrLeavesTheCall() {
        TestSims.install(2);
        MultiSimSelector.setEnabled(true);
        // Three rules: 5550101 goes to slot 1, 5550102 goes to slot 1 with the dial prefix 1010,
        // and 5550103 carries the sim value -6.
        setRules(rule("5550101", 1, null), rule("5550102", 1, "1010"), rule("5550103", -6, null));

        // 5550101 started on slot 0 is redirected to the account of slot 1; started on slot 1 it
        // already uses the target and is left unmodified, as is the emergency number 112.
        RedirectionResult redirected = place("5550101", 0);
        assertEquals(REDIRECT_CALL, redirected.getRedirectionResultType());
        assertEquals(TestSims.handle(1), redirected.getRedirectCallArgs().get().getTargetPhoneAccount());
        assertEquals(PLACE_CALL_UNMODIFIED, place("5550101", 1).getRedirectionResultType());
        assertEquals(PLACE_CALL_UNMODIFIED, place("112", 0).getRedirectionResultType());

        // A rule with a prefix cancels the call instead of redirecting it, and the queued
        // NEW_CALL_RECEIVER command redials "1010" + "5550102" = "10105550102" on slot 1.
        assertEquals(CANCEL_CALL, place("5550102", 0).getRedirectionResultType());
        runForegroundService("com.mivezo.multisimselector.NEW_CALL_RECEIVER");
        assertLastCall("10105550102", 1);

        // With the redirect service disabled, even the plain rule cancels the call and redials the
        // unchanged number on slot 1.
        MultiSimSelector.setDisableRedirectService(true);
        assertEquals(CANCEL_CALL, place("5550101", 0).getRedirectionResultType());
        runForegroundService("com.mivezo.multisimselector.NEW_CALL_RECEIVER");
        assertLastCall("5550101", 1);

        // For the -6 rule the call is cancelled, but no queued command carries NEW_CALL_RECEIVER
        // and no activity starts, so nothing is redialled.
        assertEquals(CANCEL_CALL, place("5550103", 0).getRedirectionResultType());
        assertNull(runForegroundService("com.mivezo.multisimselector.NEW_CALL_RECEIVER"));
        assertNull(shadowOf(TestSims.app()).getNextStartedActivity());
        // A number without any rule is cancelled and opens the DialogActivity picker instead.
        assertEquals(CANCEL_CALL, place("5550104", 0).getRedirectionResultType());
        assertEquals(DialogActivity.class.getName(), shadowOf(TestSims.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void outgoingCallBroadcastIsAbortedRedialledAndItsLogEntryDeleted() {
        TestSims.install(2);
        MultiSimSelector.setEnabled(true);
        setRules(rule("5550111", 1, null));
        TestProvider.install();
        // Two log entries for the same number: one a day old (86400000 ms) and one stamped now.
        long now = System.currentTimeMillis();
        TestProvider.add("calls", "number", "5550111", "date", String.valueOf(now - 86400000L));
        TestProvider.add("calls", "number", "5550111", "date", String.valueOf(now));
        // The return value is not used; the call runs before the broadcast is sent.
        MultiSimSelector.isReceiverRegistered(TestSims.app());

        final String[] passedOn = new String[1];
        // The ordered broadcast starts with result data "5550111", and the final receiver records
        // whatever is left after the app's receivers have run.
        TestSims.app().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550111"),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        passedOn[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, "5550111", null);
        shadowOf(Looper.getMainLooper()).idle();
        // Null result data means the app cleared the number, so the original call would not go
        // ahead.
        assertNull(passedOn[0]);

        // Draining the queued commands redials on slot 1 and removes the newest log entry, leaving
        // only the row dated now minus one day.
        runForegroundService(null);
        assertLastCall("5550111", 1);
        Cursor rows = TestSims.app().getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.DATE}, null, null, null);
        assertTrue(rows.moveToFirst());
        assertEquals(now - 86400000L, rows.getLong(0));
        assertFalse(rows.moveToNext());
        rows.close();
    }

    @Test
    public void pickerListsTheSimsAndPlacesAndRemembersTheTappedOne() {
        TestSims.install(2);
        DialogActivity picker = openPicker("5550121");
        RecyclerView sims = picker.findViewById(R.id.rvsimselectmanual);
        // There is one row per installed SIM, and the second row shows the carrier name of the
        // second SIM.
        assertEquals(2, sims.getChildCount());
        assertEquals("Carrier 2", ((TextView) sims.getChildAt(1).findViewById(R.id.list_item_simcard_displayname)).getText().toString());
        // The checkbox is ticked before the tap, so the choice is stored as a rule; it is checked
        // below as a single rule that matches the number with sim 1.
        picker.findViewById(R.id.cbsimselectmanual).performClick();
        sims.getChildAt(1).performClick();
        assertLastCall("5550121", 1);
        assertTrue(picker.isFinishing());
        ArrayList<RuleObject> rules = MultiSimSelector.getRuleObjects();
        assertEquals(1, rules.size());
        assertTrue(rules.get(0).matchNumber("5550121"));
        assertEquals(1, rules.get(0).getSim());

        // When started without the intent from handleNumber, the picker finishes at once.
        assertTrue(Robolectric.buildActivity(DialogActivity.class).setup().get().isFinishing());
    }

    @Test
    public void pickerCountdownEndsOnTheDefaultSimAndAZeroTimeoutWaits() {
        TestSims.install(2);
        // Default SIM index 0 is set to slot 1, so when the countdown runs out within 16 seconds
        // the call goes out on slot 1.
        MultiSimSelector.setDefaultSimId(0, 1);
        DialogActivity picker = openPicker("5550122");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertLastCall("5550122", 1);
        assertTrue(picker.isFinishing());

        // A rule timeout of 0 with a -2 rule opens the picker with no countdown. After 16 seconds
        // it is still open, and the last call is still the earlier 5550122.
        MultiSimSelector.setUseDefaultSimTimeoutRule(0);
        setRules(rule("5550123", -2, null));
        DialogActivity waiting = openPicker("5550123");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(waiting.isFinishing());
        assertLastCall("5550122", 1);
    }

    @Test
    public void toastNamesTheRuleOnlyWhenShowToastIsOn() {
        TestSims.install(2);
        // The toast shows the rule label "5550131 (Number)", a newline, then the SIM as its
        // one-based position and carrier name, so sim 1 reads "2: Carrier 2".
        MultiSimSelector.setShowToast(true);
        MultiSimSelector.postToastMessage(rule("5550131", 1, null));
        runForegroundService(null);
        assertEquals("5550131 (Number)\n2: Carrier 2", ShadowToast.getTextOfLatestToast());

        // With the toast off, the second rule posts nothing, so the count stays at the single
        // toast from above.
        MultiSimSelector.setShowToast(false);
        MultiSimSelector.postToastMessage(rule("5550132", 0, null));
        runForegroundService(null);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void phoneStateOffhookThenIdleSetsAndClearsTheRunningCall() {
        TestSims.install(2);
        MultiSimSelector.setEnabled(true);
        // As in the broadcast test, this runs before the phone-state broadcasts are sent.
        MultiSimSelector.isReceiverRegistered(TestSims.app());
        sendPhoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(MultiSimSelector.isCallRunning());
        sendPhoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(MultiSimSelector.isCallRunning());
    }

    @Test
    public void ussdCodeOnASimOpensUssdActivityWithTheAnswer() {
        TestSims.install(2);
        // A TelephonyManager for subscription 11 that answers any USSD request by posting "Balance
        // 5.00" to the callback on the given handler.
        TelephonyManager sim2 = new TelephonyManager(TestSims.app(), 11) {
            @Override
            public void sendUssdRequest(final String request, final UssdResponseCallback callback, Handler handler) {
                final TelephonyManager telephonyManager = this;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onReceiveUssdResponse(telephonyManager, request, "Balance 5.00");
                    }
                });
            }
        };
        // The test expects the request made on slot 1 to reach this manager, which is registered
        // for subscription 11.
        shadowOf((TelephonyManager) TestSims.app().getSystemService(Context.TELEPHONY_SERVICE)).setTelephonyManagerForSubscriptionId(11, sim2);
        DialerReceiver.startNewCall(TestSims.app(), "*100#", 1);
        runForegroundService(null);
        // Idling runs the posted callback, which leads to the UssdActivity intent read below.
        shadowOf(Looper.getMainLooper()).idle();

        Intent answer = shadowOf(TestSims.app()).getNextStartedActivity();
        UssdActivity activity = Robolectric.buildActivity(UssdActivity.class, answer).setup().get();
        // The title is the request followed by a colon, and the message is the answer text.
        assertEquals("*100#:", ((TextView) activity.findViewById(R.id.tvtitle)).getText().toString());
        assertEquals("Balance 5.00", ((TextView) activity.findViewById(R.id.tvmessage)).getText().toString());
    }

    @Test
    public void shouldBeHandledSkipsEmergencyOwnRedialAndCallsWithoutBluetooth() {
        TestSims.install(2);
        // 112 is not handled, while 5550141 is handled until the app places a call to it itself.
        assertFalse(MultiSimSelector.shouldBeHandled("112"));
        assertTrue(MultiSimSelector.shouldBeHandled("5550141"));
        MultiSimSelector.startCallWithSim("5550141", 0);
        // After startCallWithSim, the next check for that number is false once, so the app's own
        // redial is not caught again; the check after it is true again.
        assertFalse(MultiSimSelector.shouldBeHandled("5550141"));
        assertTrue(MultiSimSelector.shouldBeHandled("5550141"));

        // With DisableWoBt on and no headset connected, calls are left alone.
        MultiSimSelector.setDisableWoBt(true);
        assertFalse(MultiSimSelector.shouldBeHandled("5550141"));
        BluetoothAdapter adapter = ((BluetoothManager) TestSims.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A shadow headset with one connected device is given to the adapter as its HEADSET proxy,
        // and listenHeadset picks it up once the looper idles.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setEnabled(true);
        try {
            MultiSimSelector.listenHeadset();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(MultiSimSelector.shouldBeHandled("5550141"));
            // Listing the headset's MAC as ignored makes the call be skipped again, as if no
            // headset were connected.
            MultiSimSelector.setIgnoredBluetoothMacs(new ArrayList<>(Arrays.asList("00:11:22:33:44:55")));
            assertFalse(MultiSimSelector.shouldBeHandled("5550141"));
        } finally {
            // Turning the adapter off and listening again keeps the connected headset from
            // carrying over into later tests.
            shadowOf(adapter).setEnabled(false);
            MultiSimSelector.listenHeadset();
        }
    }

    @Test
    public void pickerTimeoutFollowsWhyThePickerOpens() {
        TestSims.install(2);
        // Three picker timeouts are set: 7 before rules, 9 for a rule and 11 otherwise.
        MultiSimSelector.setUseDefaultSimTimeoutBefore(7);
        MultiSimSelector.setUseDefaultSimTimeoutRule(9);
        MultiSimSelector.setUseDefaultSimTimeout(11);
        setRules(rule("5550151", -2, null));
        // 5550152 has no rule and the before-rules timeout of 7 is nonzero, so the picker opens
        // before rules with timeout 7.
        ForegroundService.handleNumber("5550152", false);
        assertPicker(7, true, false);
        // With the before-rules timeout at 0, the -2 rule for 5550151 opens the picker with
        // timeout 9 and hides the remember option, while 5550152 gets timeout 11.
        MultiSimSelector.setUseDefaultSimTimeoutBefore(0);
        ForegroundService.handleNumber("5550151", false);
        assertPicker(9, false, true);
        ForegroundService.handleNumber("5550152", false);
        assertPicker(11, false, false);
    }

    /**
     * Takes the next started activity and checks that it is the picker and carries the given
     * timeout and both flags.
     */
    private static void assertPicker(int timeout, boolean beforeRules, boolean hideRemember) {
        Intent picker = shadowOf(TestSims.app()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(timeout, picker.getIntExtra("com.steffen-b.MultiSimSelector.ManualTimeout", -1));
        // Each default is the opposite of the expected value, and -1 for the timeout, so a missing
        // extra fails rather than passing by default.
        assertEquals(beforeRules, picker.getBooleanExtra("com.steffen-b.MultiSimSelector.BeforeRules", !beforeRules));
        assertEquals(hideRemember, picker.getBooleanExtra("com.steffen-b.MultiSimSelector.HideRemember", !hideRemember));
    }

    /**
     * Builds a number rule; the sim value is stored as given, negative values included, and
     * dialPrefix may be null.
     */
    private static RuleObject rule(String number, int sim, String dialPrefix) {
        RuleObjectNumber rule = new RuleObjectNumber(number);
        rule.setSim(sim);
        rule.dialprefix = dialPrefix;
        return rule;
    }

    /**
     * Replaces the stored rule list in MultiSimSelector with exactly these rules.
     */
    private static void setRules(RuleObject... rules) {
        MultiSimSelector.setRuleObjects(new ArrayList<>(Arrays.asList(rules)));
    }

    private static RedirectionResult place(String number, int slot) {
        // Resetting first keeps an earlier redirection result from being returned for this call.
        ShadowCallRedirectionService.reset();
        CallMonitorService service = Robolectric.buildService(CallMonitorService.class).create().get();
        // Places the tel: call through the shadow service on the PhoneAccountHandle of the given
        // slot.
        shadowOf(service).placeCall(Uri.fromParts("tel", number, null), TestSims.handle(slot), true);
        // The result is produced on the main looper, so the looper is idled before get().
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(service).getRedirectionResult().get();
    }

    /** Runs the started ForegroundService commands in order, up to the one with that action (all when null). */
    private static Intent runForegroundService(String untilAction) {
        Intent intent;
        // Each started service intent is taken off the queue once, so a later call only sees
        // commands queued after it.
        while ((intent = shadowOf(TestSims.app()).getNextStartedService()) != null) {
            Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
            // With a null untilAction, equals is false for every intent, so the loop drains the
            // whole queue and then returns null.
            if (intent.getAction().equals(untilAction)) {
                return intent;
            }
        }
        return null;
    }

    private static void assertLastCall(String number, int slot) {
        OutgoingCallRecord call = shadowOf((TelecomManager) TestSims.app().getSystemService(Context.TELECOM_SERVICE)).getLastOutgoingCall();
        // Compares the scheme-specific part of the tel: URI, for example "10105550102" for a
        // prefixed redial.
        assertEquals(number, call.address.getSchemeSpecificPart());
        assertEquals(TestSims.handle(slot), call.phoneAccount);
    }

    private static DialogActivity openPicker(String number) {
        // handleNumber starts the picker; its started intent is then used to build and set up the
        // real DialogActivity.
        ForegroundService.handleNumber(number, false);
        return Robolectric.buildActivity(DialogActivity.class, shadowOf(TestSims.app()).getNextStartedActivity()).setup().get();
    }

    private static void sendPhoneState(String state) {
        // Idling lets receivers on the main looper get the broadcast before the state is checked.
        TestSims.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
