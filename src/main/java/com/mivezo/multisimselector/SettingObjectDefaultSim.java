package com.mivezo.multisimselector;

import android.support.annotation.Nullable;

import static com.mivezo.multisimselector.MultiSimSelector.getAppContext;
import static com.mivezo.multisimselector.MultiSimSelector.getDefaultSimId;
import static com.mivezo.multisimselector.MultiSimSelector.getSimObjects;
import static com.mivezo.multisimselector.MultiSimSelector.toTitle;

/**
 * Shows the default SIM of one time profile (0 is the main profile). The description is read
 * fresh on every bind, so redrawing the row shows a changed default.
 */
public class SettingObjectDefaultSim implements SettingObject {
    int timeProfile;

    public SettingObjectDefaultSim(int timeProfile) {
        this.timeProfile = timeProfile;
    }

    /**
     * Stores simId as the default SIM of this row's time profile.
     */
    public void setDefaultSimId(int simId) {
        MultiSimSelector.setDefaultSimId(timeProfile, simId);
    }

    @Override
    public String getDisplayName() {
        return toTitle(getAppContext().getResources().getString(R.string.defaultsim));
    }

    @Override
    public String getDescription() {
        int simId = getDefaultSimId(timeProfile);
        // Shown one-based with the SIM's name, e.g. id 0 gives "1: " and the display name. An id
        // that is not in the SIM list shows nothing.
        for (SimObject so : getSimObjects()) {
            if (so.id == simId) {
                return String.format("%d: %s", so.id + 1, so.displayName);
            }
        }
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
    public Object getValue() {
        return getDefaultSimId(timeProfile);
    }

    /**
     * Equal to another default SIM row of the same time profile.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof SettingObjectDefaultSim) {
            return timeProfile == ((SettingObjectDefaultSim) obj).timeProfile;
        }
        return false;
    }
}
