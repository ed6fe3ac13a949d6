package com.mivezo.multisimselector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {
    /**
     * Ignores the intent's content; every broadcast re-runs listenHeadset.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        MultiSimSelector.listenHeadset();
    }
}
