/*
 * Setting entry showing the manual timeout from getUseDefaultSimTimeout, with no checkbox; its
 * value is the raw number of seconds.
 */
package com.mivezo.multisimselector;

public class SettingObjectManual implements SettingObject {
    @Override
    public String getDisplayName() {
        return MultiSimSelector.toTitle(MultiSimSelector.getAppContext().getResources().getString(R.string.manualtimeout));
    }

    @Override
    public boolean getChecked() {
        return false;
    }

    @Override
    public String getDescription() {
        // Above 30 means endless and 0 means disabled. Any other value, negatives included, is
        // shown as a count, e.g. 15 gives 15 followed by the seconds label.
        int seconds=MultiSimSelector.getUseDefaultSimTimeout();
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
        return MultiSimSelector.getUseDefaultSimTimeout();
    }

    @Override
    public boolean hasChecked() {
        return false;
    }
}
