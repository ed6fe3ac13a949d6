/*
 * Supplies the settings-list row for the manual timeout before Bluetooth. The title is two string
 * resources joined by a space and passed through toTitle. The description is chosen from the
 * timeout in seconds read through getUseDefaultSimTimeoutBtBefore, and getValue returns that same
 * number. The row has no switch.
 */
package com.mivezo.multisimselector;

import static com.mivezo.multisimselector.MultiSimSelector.getAppContext;
import static com.mivezo.multisimselector.MultiSimSelector.getUseDefaultSimTimeoutBtBefore;
import static com.mivezo.multisimselector.MultiSimSelector.toTitle;

public class SettingObjectManualBtBefore implements SettingObject {
    @Override
    public String getDisplayName() {
        return toTitle(getAppContext().getResources().getString(R.string.manualtimeoutbefore) + " " + getAppContext().getResources().getString(R.string.bluetooth));
    }

    @Override
    public String getDescription() {
        int timeoutSeconds=getUseDefaultSimTimeoutBtBefore();
        // Values above 30 show the abort text instead of a count, so 31 gives that text while 30
        // gives "30" plus the seconds word. Any other nonzero value, negatives included, is
        // formatted the same way.
        if (timeoutSeconds > 30){
            return getAppContext().getResources().getString(R.string.manualtimeoutbefore_abort);
        }
        if (timeoutSeconds == 0) {
            return getAppContext().getResources().getString(R.string.manualtimeoutdisabled);
        }
        return String.format("%d %s", timeoutSeconds, getAppContext().getResources().getString(R.string.manualtimeoutseconds));
    }

    @Override
    public boolean hasChecked() {
        return false;
    }

    @Override
    public boolean getChecked() {
        return false;
    }

    @Override
    public Object getValue() {
        return getUseDefaultSimTimeoutBtBefore();
    }
}
