/*
 * Supplies the share-with-friends row: a title and a fixed description from string resources, no
 * switch and a null value. Equality is decided by class rather than by instance.
 */
package com.mivezo.multisimselector;

import android.support.annotation.Nullable;

import static com.mivezo.multisimselector.MultiSimSelector.getAppContext;
import static com.mivezo.multisimselector.MultiSimSelector.toTitle;

public class SettingObjectShareWithFriends implements SettingObject {
    @Override
    public String getDisplayName() {
        return toTitle(getAppContext().getResources().getString(R.string.sharewithfriends));
    }

    @Override
    public String getDescription() {
        return getAppContext().getResources().getString(R.string.sharewithfriendsdescription);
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
        // Any object of this same class counts as equal, so two separately created rows compare
        // equal. For any other class the result falls back to Object.equals, which compares
        // identity.
        if ( obj.getClass().equals(getClass()) ) {return true;}
        return super.equals(obj);
    }

    @Override
    public Object getValue() {
        return null;
    }
}
