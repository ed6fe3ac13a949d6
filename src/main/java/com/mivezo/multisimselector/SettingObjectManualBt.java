/*
 * Bluetooth variant of the manual timeout entry. The title joins the manual timeout and bluetooth
 * texts with a space before toTitle, and the value is the raw seconds from
 * getUseDefaultSimTimeoutBt.
 */
package com.mivezo.multisimselector;

public class SettingObjectManualBt implements SettingObject {
    @Override
    public String getDisplayName() {
        return MultiSimSelector.toTitle(MultiSimSelector.getAppContext().getResources().getString(R.string.manualtimeout)+" "+MultiSimSelector.getAppContext().getResources().getString(R.string.bluetooth));
    }

    @Override
    public boolean getChecked() {
        return false;
    }

    @Override
    public String getDescription() {
        // Same thresholds as the other timeout entries: over 30 reads endless, 0 reads disabled
        // and anything else reads as seconds, e.g. 5 gives 5 plus the seconds label.
        int seconds=MultiSimSelector.getUseDefaultSimTimeoutBt();
        if(seconds>30)
            return MultiSimSelector.getAppContext().getResources().getString(R.string.manualtimeoutendless);
        else if(seconds==0)
        {
            return MultiSimSelector.getAppContext().getResources().getString(R.string.manualtimeoutdisabled);
        }
        else
            return String.format("%d %s",seconds,MultiSimSelector.getAppContext().getResources().getString(R.string.manualtimeoutseconds));
    }

    @Override
    public Object getValue() {
        return MultiSimSelector.getUseDefaultSimTimeoutBt();
    }

    @Override
    public boolean hasChecked() {
        return false;
    }
}
