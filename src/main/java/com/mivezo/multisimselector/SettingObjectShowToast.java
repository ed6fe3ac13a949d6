/*
 * Supplies the show-toast row of the settings list, backed by getShowToast. That flag chooses the
 * enabled or disabled description and sets the switch, which hasChecked makes visible. The value
 * is the same flag, read through getChecked.
 */
package com.mivezo.multisimselector;

import android.support.annotation.Nullable;

import static com.mivezo.multisimselector.MultiSimSelector.getAppContext;
import static com.mivezo.multisimselector.MultiSimSelector.getShowToast;
import static com.mivezo.multisimselector.MultiSimSelector.toTitle;

public class SettingObjectShowToast implements SettingObject {
    @Override
    public String getDisplayName() {
        return toTitle(getAppContext().getResources().getString(R.string.showtoast));
    }

    @Override
    public String getDescription() {
        if(getShowToast()){
            return getAppContext().getResources().getString(R.string.showtoastenabled);
        }
        return getAppContext().getResources().getString(R.string.showtoastdisabled);
    }

    @Override
    public boolean hasChecked() {
        return true;
    }

    @Override
    public boolean getChecked() {
        return getShowToast();
    }

    @Override
    public Object getValue() {
        return getChecked();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Matching class alone makes two instances equal, whatever their state. Otherwise
        // Object.equals compares identity.
        if ( obj.getClass().equals(getClass()) ) {return true;}
        return super.equals(obj);
    }
}
