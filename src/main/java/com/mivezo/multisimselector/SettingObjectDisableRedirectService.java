/*
 * Setting entry for the disable-redirect-service flag; the checked state, the value and the
 * description all read MultiSimSelector.getDisableRedirectService.
 */
package com.mivezo.multisimselector;

import android.support.annotation.Nullable;

public class SettingObjectDisableRedirectService implements SettingObject {
    @Override
    public String getDisplayName() {
        return MultiSimSelector.toTitle(MultiSimSelector.getAppContext().getResources().getString(R.string.disableredirectservice));
    }

    @Override
    public boolean getChecked() {
        return MultiSimSelector.getDisableRedirectService();
    }

    @Override
    public String getDescription() {
        if(MultiSimSelector.getDisableRedirectService())
        {
            return MultiSimSelector.getAppContext().getResources().getString(R.string.disableredirectenabled);
        }
        else
        {
            return MultiSimSelector.getAppContext().getResources().getString(R.string.disableredirectdisabled);
        }
    }

    /**
     * Boxes getChecked, so the value always matches the checkbox.
     */
    @Override
    public Object getValue() {
        return getChecked();
    }

    @Override
    public boolean hasChecked() {
        return true;
    }

    /**
     * Two instances of this exact class always compare equal, so a lookup by equals finds any of
     * them. Objects of other classes fall back to Object identity.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if ( obj.getClass().equals(getClass()) ) {return true;}
        return super.equals(obj);
    }
}
