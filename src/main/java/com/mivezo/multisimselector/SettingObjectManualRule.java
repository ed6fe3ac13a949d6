/*
 * Supplies the settings-list row for the manual timeout used with rules. The title adds the rules
 * word in parentheses, and the description is derived from getUseDefaultSimTimeoutRule. It shows
 * no switch, and getValue returns the raw timeout number.
 */
package com.mivezo.multisimselector;

import static com.mivezo.multisimselector.MultiSimSelector.getAppContext;
import static com.mivezo.multisimselector.MultiSimSelector.getUseDefaultSimTimeoutRule;
import static com.mivezo.multisimselector.MultiSimSelector.toTitle;

public class SettingObjectManualRule implements SettingObject {
    @Override
    public String getDisplayName() {
        return toTitle(getAppContext().getResources().getString(R.string.manualtimeout) + " (" + getAppContext().getResources().getString(R.string.rules) + ")");
    }

    @Override
    public String getDescription() {
        int timeoutSeconds=getUseDefaultSimTimeoutRule();
        // Above 30 the endless text replaces the count, and 0 shows the disabled text. Anything
        // else, for example 12, becomes "12" followed by the seconds word.
        if(timeoutSeconds > 30){
            return getAppContext().getResources().getString(R.string.manualtimeoutendless);
        }
        if(timeoutSeconds == 0){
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
        return getUseDefaultSimTimeoutRule();
    }
}
