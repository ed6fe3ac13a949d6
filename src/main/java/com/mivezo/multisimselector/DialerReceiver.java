/*
 * Receives phone broadcasts, logs each intent with all its extras, and then acts according to the
 * subclass. On API 25, the low variant stops a new-outgoing-call broadcast and calls killCall27
 * when testRedirectRole returns false. When the app is enabled and has phone permission, the high
 * variant logs the SIM slot a call uses, tracks the last offhook time and passes outgoing numbers
 * to receiveCall. receiveCall skips emergency and excluded numbers, aborts the ordered broadcast
 * and calls redirectCall. redirectCall and startNewCall hand the number to ForegroundService
 * through intents.
 */
package com.mivezo.multisimselector;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Set;

public abstract class DialerReceiver extends BroadcastReceiver {

    String CHANNEL_ID = "my_service";
    String CHANNEL_NAME = "Incoming Call";
    NotificationChannel channel;


    @Override
    public void onReceive(Context context, Intent intent) {

        // Builds one log line from the action, followed by each non-null key with its value and
        // the value's class name, or "null" when there is no value.
        StringBuilder sb = new StringBuilder();
        sb.append(intent.getAction() + " is called");
        // An exception while reading extras ends the loop early, but the text built so far is
        // still logged below.
        try {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    if (key != null) {
                        Object value = bundle.get(key);
                        if (value != null) {
                            sb.append(String.format(" (%s: %s (%s)", key, value.toString(), value.getClass().getName()));
                        }
                        else {
                            sb.append(String.format(" (%s: null)", key));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
        Log.d(this.getClass().getSimpleName(), sb.toString());
        MultiSimSelector.getLogger().info(sb.toString());

        // Runs only in the low-priority subclass, only on API 25, and only for the
        // new-outgoing-call action. It clears the broadcast result and calls killCall27 when
        // testRedirectRole is false. A failure in killCall27 is ignored.
        if (this instanceof DialerReceiverLow && Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 && Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            if (MultiSimSelector.testRedirectRole() == false) {
                setAbortResults();
                try {
                    MultiSimSelector.killCall27();
                }
                catch (Exception e) {
                }
            }
        }

        // Only the high-priority subclass gets here. Each broadcast test below is independent, so
        // one intent could match more than one block.
        if (this instanceof DialerReceiverHigh) {
            // Check if Enabled
            if (MultiSimSelector.getEnabled()) {
                if (MultiSimSelector.testPhonePermissions()) {
                    // Test Subscription States
                    if ("android.intent.action.SUBSCRIPTION_PHONE_STATE".equals(intent.getAction()) && intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                        // For an offhook state, the SIM is looked up first by the "subscription"
                        // extra. If that extra is missing or finds nothing, the "slot" extra is
                        // used instead; -1 stands for an absent extra. The log shows the slot
                        // index plus one, so slot 0 is reported as SIM 1.
                        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                            SubscriptionInfo si = null;
                            int subscription = intent.getIntExtra("subscription", -1);
                            if (subscription != -1) {
                                si = MultiSimSelector.getSubscriptionInfoBySubscriptionId(subscription);
                            }
                            if (si == null) {
                                int subslot = intent.getIntExtra("slot", -1);
                                if (subslot != -1) {
                                    si = MultiSimSelector.getSubscriptionInfoById(subslot);
                                }
                            }
                            if (si != null) {
                                int selectedsimcall = si.getSimSlotIndex();
                                Log.d("DialerReceiver", String.format("SIM %d was called outgoing", selectedsimcall + 1));
                                MultiSimSelector.getLogger().info(String.format("SIM %d was called outgoing", selectedsimcall + 1));
                            }
                        }
                        // Unlike the offhook case, the ringing case requires the "subscription"
                        // extra to be present before any lookup. It logs a message when neither
                        // lookup finds a SIM.
                        if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                            if (intent.hasExtra("subscription")) {
                                SubscriptionInfo si = null;
                                int subscription = intent.getIntExtra("subscription", -1);
                                if (subscription != -1) {
                                    si = MultiSimSelector.getSubscriptionInfoBySubscriptionId(subscription);
                                }
                                if (si == null) {
                                    int subslot = intent.getIntExtra("slot", -1);
                                    if (subslot != -1) {
                                        si = MultiSimSelector.getSubscriptionInfoById(subslot);
                                    }
                                }
                                if (si != null) {
                                    int selectedsimcall = si.getSimSlotIndex();
                                    Log.d(DialerReceiver.this.getClass().getSimpleName(), String.format("SIM %d was called", selectedsimcall + 1));
                                    MultiSimSelector.getLogger().info(String.format("SIM %d was called", selectedsimcall + 1));
                                }
                                else {
                                    Log.d("DialerReceiver", "subscription not found");
                                    MultiSimSelector.getLogger().info("subscription not found");
                                }
                            }
                        }
                    }
                    // Track the offhook state of the phone
                    if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                        // The offhook time is refreshed on an offhook state or whenever
                        // isCallRunning reports a call, and cleared on idle. A ringing state with
                        // no running call leaves it unchanged.
                        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)) || MultiSimSelector.isCallRunning()) {
                            MultiSimSelector.setLastOffhookNow();
                        }
                        if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                            MultiSimSelector.setLastOffhookNull();
                        }
                    }
                    // Check if Roleholder
                    if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()) && MultiSimSelector.testRedirectRole() == false) {
                        if (intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) && intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                            if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                            }
                        }
                    }
                    // Check if Roleholder
                    if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction()) && MultiSimSelector.testRedirectRole() == false) {
                        // phone number to be dialed
                        if (intent.hasExtra(Intent.EXTRA_PHONE_NUMBER)) {
                            // The dialed number goes to receiveCall only when testRedirectRole
                            // returns false. Otherwise this block leaves the outgoing broadcast
                            // untouched.
                            receiveCall(context, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER), intent);
                        } else {
                            Log.d("DialerReceiver", "Intent has no number");
                            MultiSimSelector.getLogger().info("Intent has no number");
                        }
                    }
                }
                else {
                    // Reached when the app is enabled but testPhonePermissions fails. The user
                    // sees a toast, and no call handling happens for this intent.
                    Toast.makeText(MultiSimSelector.getAppContext(), MultiSimSelector.getAppContext().getResources().getString(R.string.no_phone_permission_toast), Toast.LENGTH_LONG).show();
                    Log.d("DialerReceiver", "Multi Sim Selector has no phone permission");
                    MultiSimSelector.getLogger().info("Multi Sim Selector has no phone permission");
                }
            }
            else {
                Log.d("DialerReceiver", "Multi Sim Selector is disabled");
                MultiSimSelector.getLogger().info("Multi Sim Selector is disabled");
            }
        }
    }

    /**
     * Fills in the app context from the receiver's context when it is missing, so that later
     * static MultiSimSelector calls have one. Emergency numbers and numbers that shouldBeHandled
     * rejects return before setAbortResults, so this receiver does not stop their broadcast.
     */
    private void receiveCall(Context context, String number, Intent intent) {

        if (MultiSimSelector.getAppContext () == null) {
            if (context != null && context.getApplicationContext () != null) {
                MultiSimSelector.setAppContext(context.getApplicationContext());
            }
        }

        // Check for Emergency Call
        if (MultiSimSelector.isEmergencyNumber(number)) {
            MultiSimSelector.postToastMessage(new RuleObjectEmergency());
            return;
        }

        // Check Exception List
        if (!MultiSimSelector.shouldBeHandled(number)) {
            return;
        }

        // Check start call with speakerphone
        if (intent.hasExtra(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE)) {
            // The speakerphone and video extras are only logged. They are not forwarded in the
            // redirect intents.
            Log.d("DialerReceiver", "has TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE");
            MultiSimSelector.getLogger().info("has TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE");
        }

        // Check start call with video
        if (intent.hasExtra(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE)) {
            Log.d("DialerReceiver", "has TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE");
            MultiSimSelector.getLogger().info("has TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE");
        }

        // Receive the call
        if (number != null) {
            Log.d("DialerReceiver", "onReceive " + number);
            MultiSimSelector.getLogger().info("onReceive " + number);
            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
                // The ordered broadcast is aborted only for the new-outgoing-call action. The
                // number is then redirected whether or not it was aborted.
                setAbortResults();
            }
            if (MultiSimSelector.getAppContext() == null) {
                // A missing app context is only logged. redirectCall still runs with the
                // receiver's context.
                Log.d("DialerReceiver", "Context is null ");
            }
            redirectCall(context, number);
        }
        else {
            Log.d("DialerReceiver", "Intent has number but is null");
            MultiSimSelector.getLogger().info("Intent has number but is null");
        }

    }

    /**
     * For an outgoing-call broadcast, setting the result data to null means no call is placed with
     * that number. abortBroadcast stops delivery to later receivers. Each step has its own try, so
     * a failure in one step does not skip the ones after it.
     */
    private void setAbortResults() {
        try {
            setResultData(null);
        } catch (Exception e) {
            Log.d("DialerReceiver", "error setResultData", e);
            MultiSimSelector.getLogger().info("error setResultData " + e);
        }
        try {
            setResultCode(0);
        } catch (Exception e) {
            Log.d("DialerReceiver", "error setResultCode", e);
            MultiSimSelector.getLogger().info("error setResultCode " + e);
        }
        try {
            setResultExtras(null);
        } catch (Exception e) {
            Log.d("DialerReceiver", "error setResultExtras", e);
            MultiSimSelector.getLogger().info("error setResultExtras " + e);
        }
        try {
            abortBroadcast();
        }
        catch (Exception e) {
            Log.d("DialerReceiver", "error abortBroadcast", e);
            MultiSimSelector.getLogger().info("error abortBroadcast " + e);
        }
    }

    /**
     * Sends three intents to ForegroundService in this order: KILL_CALL, CLEANUP_HISTORY, then
     * NEW_CALL_RECEIVER, each carrying the number. Each send has its own try, so a failed send is
     * logged and the next one is still attempted. The method is static, so code outside a receiver
     * can call it.
     */
    public static void redirectCall(Context context, String number) {
        try {
            Intent receiverIntent = new Intent(context, ForegroundService.class);
            receiverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            receiverIntent.setAction("com.mivezo.multisimselector.KILL_CALL");
            receiverIntent.putExtra("number", number);
            MultiSimSelector.startMyService(receiverIntent);
        }
        catch (Exception e) {
            Log.d("DialerReceiver", "error startService to kill call", e);
            MultiSimSelector.getLogger().info("error startService to kill call " + e);
        }

        try {
            Intent receiverIntent = new Intent(context, ForegroundService.class);
            receiverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            receiverIntent.setAction("com.mivezo.multisimselector.CLEANUP_HISTORY");
            receiverIntent.putExtra("number", number);
            MultiSimSelector.startMyService(receiverIntent);
        }
        catch (Exception e) {
            Log.d("DialerReceiver", "error startService to clear history", e);
            MultiSimSelector.getLogger().info("error startService to clear history " + e);
        }

        try {
            Intent receiverIntent = new Intent(context, ForegroundService.class);
            receiverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            receiverIntent.setAction("com.mivezo.multisimselector.NEW_CALL_RECEIVER");
            receiverIntent.putExtra("number", number);
            MultiSimSelector.startMyService(receiverIntent);
        }
        catch (Exception e) {
            Log.d("DialerReceiver", "error startService to handle number", e);
            MultiSimSelector.getLogger().info("error startService to handle number " + e);
        }
    }

    /**
     * Same flow as redirectCall without the kill step. The handler intent also carries "simid", so
     * the service gets the SIM chosen by the caller.
     */
    public static void startNewCall(Context context, String number, int simid) {

        try {
            Intent receiverIntent = new Intent(context, ForegroundService.class);
            receiverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            receiverIntent.setAction("com.mivezo.multisimselector.CLEANUP_HISTORY");
            receiverIntent.putExtra("number", number);
            MultiSimSelector.startMyService(receiverIntent);
        }
        catch (Exception e) {
            Log.d("DialerReceiver", "error startService to clear history", e);
            MultiSimSelector.getLogger().info("error startService to clear history " + e);
        }

        try {
            Intent receiverIntent = new Intent(context, ForegroundService.class);
            receiverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            receiverIntent.setAction("com.mivezo.multisimselector.NEW_CALL_RECEIVER");
            receiverIntent.putExtra("number", number);
            receiverIntent.putExtra("simid", simid);
            MultiSimSelector.startMyService(receiverIntent);
        }
        catch (Exception e) {
            Log.d("DialerReceiver", "error startService to handle number", e);
            MultiSimSelector.getLogger().info("error startService to handle number " + e);
        }
    }

    /**
     * Each subclass returns its own priority value from this method.
     */
    public abstract int getPriotity();

}
