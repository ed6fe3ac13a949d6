/*
 * Supplies the time-profile row. The title comes from the timeProfile string resource, and the
 * description is the darkmodedisabled string resource, read without consulting any setting. No
 * switch is shown and the value is null.
 */
package com.mivezo.multisimselector;

import static com.mivezo.multisimselector.MultiSimSelector.getAppContext;
import static com.mivezo.multisimselector.MultiSimSelector.toTitle;

public class SettingObjectTimeProfile implements SettingObject {
    @Override
    public String getDisplayName() {
        return toTitle(getAppContext().getResources().getString(R.string.timeProfile));
    }

    @Override
    public String getDescription() {
        return getAppContext().getResources().getString(R.string.darkmodedisabled);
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
        return null;
    }
}
