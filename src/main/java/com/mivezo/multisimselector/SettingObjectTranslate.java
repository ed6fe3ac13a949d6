/*
 * Supplies the help-translate row: a title and description from string resources, no switch and a
 * null value. Any two instances of this class compare equal.
 */
package com.mivezo.multisimselector;

import android.support.annotation.Nullable;

import static com.mivezo.multisimselector.MultiSimSelector.getAppContext;
import static com.mivezo.multisimselector.MultiSimSelector.toTitle;

public class SettingObjectTranslate implements SettingObject {
    @Override
    public String getDisplayName() {
        return toTitle(getAppContext().getResources().getString(R.string.helptranslate));
    }

    @Override
    public String getDescription() {
        // The description is also passed through toTitle, which none of the other rows do for
        // their descriptions.
        return toTitle(getAppContext().getResources().getString(R.string.helptranslatedescription));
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
    public boolean equals(@Nullable Object obj) {
        // Matching class alone gives equality; for any other class, Object.equals compares
        // identity.
        if ( obj.getClass().equals(getClass()) ) {return true;}
        return super.equals(obj);
    }

    @Override
    public Object getValue() {
        return null;
    }
}
