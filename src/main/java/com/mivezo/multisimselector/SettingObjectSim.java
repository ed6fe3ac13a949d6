package com.mivezo.multisimselector;

import android.support.annotation.Nullable;

/**
 * SIM row of the settings list and of the SIM pickers. The first arguments follow SimObject's
 * constructor; number and providerName are the two lines shown under the display name.
 */
public class SettingObjectSim extends SimObject {
    String number;
    String providerName;

    public SettingObjectSim(String phoneAccountType, String phoneAccountId, int id, String displayName, String number, String providerName, Integer color, Boolean isDefault, Boolean isEmbedded) {
        super(phoneAccountType, phoneAccountId, id, displayName, color, isDefault, isEmbedded);
        this.number = number;
        this.providerName = providerName;
    }

    /**
     * Equal to another SIM row with the same id, whatever its name or colour, so a fresh display
     * list finds the rows already shown.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof SettingObjectSim) {
            return id.equals(((SettingObjectSim) obj).id);
        }
        return false;
    }
}
