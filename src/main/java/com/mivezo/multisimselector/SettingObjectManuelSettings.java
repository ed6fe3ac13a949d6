/*
 * Supplies a plain settings-list row titled from the manualselection string resource. It has an
 * empty description, no switch and a null value, and reads no setting state of its own.
 */
package com.mivezo.multisimselector;

import static com.mivezo.multisimselector.MultiSimSelector.getAppContext;
import static com.mivezo.multisimselector.MultiSimSelector.toTitle;

public class SettingObjectManuelSettings implements SettingObject {
    @Override
    public String getDisplayName() {
        return toTitle(getAppContext().getResources().getString(R.string.manualselection));
    }

    @Override
    public String getDescription() {
        return "";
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
    public Object getValue(){
        return null;
    }
}
