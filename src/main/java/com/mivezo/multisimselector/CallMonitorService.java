/*
 * Intercepts outgoing calls as the platform's call redirection service. Using MultiSimSelector's
 * rules, it lets each call through, redirects it to another SIM's phone account, or cancels it and
 * starts a new call. The platform expects each onPlaceCall to answer with placeCallUnmodified,
 * redirectCall or cancelCall. When the selector is disabled, or the number needs no handling, the
 * call goes through unchanged. With a positive pre-call timeout the call is cancelled and handed
 * to DialerReceiver. Otherwise the rule result supplies a SIM index, an optional dial prefix, or a
 * negative value that cancels the call. Any exception is logged and ends with placeCallUnmodified.
 */
package com.mivezo.multisimselector;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.Q)
public class CallMonitorService extends CallRedirectionService {

    public CallMonitorService() {
    }

    @Override
    public void onPlaceCall(Uri handle, PhoneAccountHandle initialPhoneAccount, boolean allowInteractiveResponse) {
        try {
            // Example: the handle "tel:%2B1555" decodes to "tel:+1555", is lowercased, and ends up
            // as "+1555". Lowercasing first means an upper-case scheme is also removed by the
            // replace.
            String number = Uri.decode(handle.toString()).toLowerCase().replace("tel:", "");

            if (MultiSimSelector.getEnabled()) {
                Log.d("CallMonitorService", "onPlaceCall " + number);
                MultiSimSelector.getLogger().info("onPlaceCall " + number);

                if (MultiSimSelector.getAppContext() == null && getApplicationContext() != null) {
                    MultiSimSelector.setAppContext(getApplicationContext());
                }

                if (number == null) {
                    placeCallUnmodified();
                } else {
                    if (MultiSimSelector.shouldBeHandled(number)) {
                        // A positive timeout defers the choice: the call is cancelled and started
                        // again through DialerReceiver, with -5 passed as the SIM argument instead
                        // of a SIM index.
                        if (MultiSimSelector.getTimeoutBefore() > 0) {
                            cancelCall();
                            DialerReceiver.startNewCall(this, number, -5);

                        } else {
                            RuleResult simresult = MultiSimSelector.getSimByRulesValidated(number);
                            // A non-negative simselected is a SIM index; negative values go to the
                            // cancel branch further down.
                            if (simresult.simselected >= 0) {
                                PhoneAccountHandle simPhoneAccountHandle = MultiSimSelector.getPhoneAccountHandle(simresult.simselected);
                                Log.d("CallMonitorService", "handleNumber: startCallWithSim number=" + number + ", simselected=" + simresult.simselected);
                                MultiSimSelector.getLogger().info("handleNumber: startCallWithSim number=" + number + ", simselected=" + simresult.simselected);
                                // With a dial prefix the original call is cancelled and a new one
                                // is started with the prefix put in front of the number on the
                                // chosen SIM. For example, prefix "0" and number "123" dial
                                // "0123".
                                if (simresult.dialprefix != null){
                                    Log.d("CallMonitorService", "handleNumber: use dialprefix");
                                    MultiSimSelector.getLogger().info("handleNumber: use dialprefix");
                                    cancelCall();
                                    DialerReceiver.startNewCall(this, simresult.dialprefix + number, simresult.simselected);
                                }else if (simPhoneAccountHandle.equals(initialPhoneAccount)) {
                                    Log.d("CallMonitorService", String.format("%s == %s", simPhoneAccountHandle.getId(), initialPhoneAccount.getId()));
                                    Log.d("CallMonitorService", "handleNumber: placeCallUnmodified()");

                                    MultiSimSelector.getLogger().info("handleNumber: placeCallUnmodified()");
                                    placeCallUnmodified();
                                } else {
                                    Log.d("CallMonitorService", String.format("%s != %s", simPhoneAccountHandle.getId(), initialPhoneAccount.getId()));
                                    Log.d("CallMonitorService", "handleNumber: redirectCall()");

                                    MultiSimSelector.getLogger().info("handleNumber: redirectCall()");
                                    // When redirection is turned off by setting, the call is
                                    // cancelled and started again on the chosen SIM. Otherwise
                                    // redirectCall moves it to the chosen account, and false means
                                    // the user is not asked to confirm first.
                                    if (MultiSimSelector.getDisableRedirectService()) {
                                        cancelCall();
                                        DialerReceiver.startNewCall(this, number, simresult.simselected);
                                    } else {
                                        redirectCall(handle, simPhoneAccountHandle, false);
                                    }

                                }
                            } else {
                                // Every negative selection cancels the call. Values other than -6
                                // also send CLEANUP_HISTORY with the number to ForegroundService,
                                // then start a new call through StartCallByClick with the negative
                                // value passed on unchanged.
                                cancelCall();
                                // -6: the call is cancelled without starting a new one
                                if (simresult.simselected == -6) {
                                    return;
                                }
                                // The service start has its own try block, so a failure there
                                // still lets the new call start below.
                                try {
                                    Intent intent = new Intent(getApplicationContext(), ForegroundService.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction("com.mivezo.multisimselector.CLEANUP_HISTORY");
                                    intent.putExtra("number", number);
                                    MultiSimSelector.startMyService(intent);
                                } catch (Exception ex) {
                                    Log.d("CallMonitorService", "error startService to clear history", ex);
                                    MultiSimSelector.getLogger().info("error startService to clear history " + ex);
                                }
                                if (simresult.dialprefix != null) {
                                    MultiSimSelector.StartCallByClick(simresult.dialprefix + number, simresult.simselected);
                                }else{
                                    MultiSimSelector.StartCallByClick(number, simresult.simselected);
                                }
                            }
                        }
                    } else {
                        // Number should not be handled
                        if(MultiSimSelector.isEmergencyNumber(number)) {
                            MultiSimSelector.postToastMessage(new RuleObjectEmergency());
                            Log.d("CallMonitorService", "onPlaceCall: EmergencyNumber " + number);
                            MultiSimSelector.getLogger().info("onPlaceCall: EmergencyNumber " + number);
                            if(MultiSimSelector.isBadEmergencyOS()) {
                                Log.d("CallMonitorService", "onPlaceCall: isBadEmergencyOS");
                                MultiSimSelector.getLogger().info("onPlaceCall: isBadEmergencyOS");
                                return;
                            }
                        }
                        placeCallUnmodified();
                    }
                }
            } else {
                // While the selector is disabled, every call goes through unchanged.
                placeCallUnmodified();
                Log.d("CallMonitorService", "Multi Sim Selector is disabled");
                MultiSimSelector.getLogger().info("Multi Sim Selector is disabled");
            }
        } catch (Exception ex){
            // For example, a null handle throws at handle.toString and ends up here, so the call
            // is placed unmodified.
            Log.d("CallMonitorService", "Error onPlaceCall: " + ex.toString());
            MultiSimSelector.getLogger().info("Error onPlaceCall: " + ex.toString());
            placeCallUnmodified();
        }
    }
}
