/*
 * Handles any broadcast it receives in two steps. First it requests receiver registration through
 * MultiSimSelector and schedules KeepAliveSchedule. Then it calls MultiSimSelector.listenHeadset.
 * Each step has its own try block, so a failure in registration or scheduling is logged and
 * listenHeadset still runs.
 */
package com.mivezo.multisimselector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootDeviceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            MultiSimSelector.isReceiverRegistered(context);
            KeepAliveSchedule.schedule(context);
            Log.d("BootDeviceReceiver", "Register Receiver again");
            MultiSimSelector.getLogger().info("Register Receiver again");
        }catch (Exception ex) {
            Log.d("BootDeviceReceiver", "Register Receiver again exception", ex);
            MultiSimSelector.getLogger().info("Register Receiver again exception " + ex);
        }
        try {
            MultiSimSelector.listenHeadset();
            Log.d("BootDeviceReceiver", "listenHeadset");
            MultiSimSelector.getLogger().info("listenHeadset");
        }catch (Exception ex){
            Log.d("BootDeviceReceiver", "listenHeadset exception", ex);
            MultiSimSelector.getLogger().info("listenHeadset exception " + ex);
        }
    }
}
