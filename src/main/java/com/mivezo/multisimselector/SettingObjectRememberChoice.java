/*
 * Supplies the remember-choice row of the settings list, backed by getRememberChoice. That flag
 * picks the enabled or disabled description text, sets the switch state and is returned boxed as
 * the value. Because hasChecked returns true, the list holder makes the switch visible for this
 * row.
 */
package com.mivezo.multisimselector;

import static com.mivezo.multisimselector.MultiSimSelector.getAppContext;
import static com.mivezo.multisimselector.MultiSimSelector.getRememberChoice;
import static com.mivezo.multisimselector.MultiSimSelector.toTitle;

public class SettingObjectRememberChoice implements SettingObject {
    @Override
    public String getDisplayName() {
        return toTitle(getAppContext().getResources().getString(R.string.remeberchoice));
    }

    @Override
    public String getDescription() {
        if(getRememberChoice()){
            return getAppContext().getResources().getString(R.string.remeberchoiceenabled);
        }
        return getAppContext().getResources().getString(R.string.remeberchoicedisabled);
    }

    @Override
    public boolean hasChecked() {
        return true;
    }

    @Override
    public boolean getChecked() {
        return getRememberChoice();
    }

    @Override
    public Object getValue() {
        return getRememberChoice();
    }
}
