package com.mivezo.multisimselector;

import android.support.annotation.Nullable;

import static com.mivezo.multisimselector.MultiSimSelector.getAppContext;
import static com.mivezo.multisimselector.MultiSimSelector.toTitle;

/**
 * Row offering the full license. A click starts the billing flow in MainActivity; the row has no
 * switch and no value.
 */
public class SettingObjectLicense implements SettingObject {
    @Override
    public String getDisplayName() {
        return toTitle(getAppContext().getResources().getString(R.string.setting_license_title));
    }

    @Override
    public String getDescription() {
        return getAppContext().getResources().getString(R.string.setting_license_description);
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

    /**
     * Any two license rows are equal, so contains and remove find the one row in the list.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {return false;}
        return this.getClass().equals(obj.getClass());
    }
}
