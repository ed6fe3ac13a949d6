/*
 * Setting entry for the before-timeout read from getUseDefaultSimTimeoutBefore, with no checkbox;
 * its value is the raw number of seconds. The description uses the same thresholds as the manual
 * timeout, except that values above 30 show an abort text instead of the endless text.
 */
package com.mivezo.multisimselector;

public class SettingObjectManualBefore implements SettingObject {
    @Override
    public String getDisplayName() {
        return MultiSimSelector.toTitle(MultiSimSelector.getAppContext().getResources().getString(R.string.manualtimeoutbefore));
    }

    @Override
    public boolean getChecked() {
        return false;
    }

    @Override
    public String getDescription() {
        // Three cases by value: above 30 shows the abort text, exactly 0 disabled, or otherwise a
        // count, e.g. 10 gives "10 " followed by the seconds label.
        int seconds=MultiSimSelector.getUseDefaultSimTimeoutBefore();
        if(seconds>30)
            return MultiSimSelector.getAppContext().getResources().getString(R.string.manualtimeoutbefore_abort);
        else if(seconds==0)
        {
            return MultiSimSelector.getAppContext().getResources().getString(R.string.manualtimeoutdisabled);
        }
        else
            return String.format("%d %s",seconds,MultiSimSelector.getAppContext().getResources().getString(R.string.manualtimeoutseconds));
    }

    @Override
    public Object getValue() {
        // Returns the stored number unchanged, so a value of 31 or more reaches callers as a
        // number even though the description shows text.
        return MultiSimSelector.getUseDefaultSimTimeoutBefore();
    }

    @Override
    public boolean hasChecked() {
        return false;
    }
}
