/*
 * Supplies the trial row. Its title and its value are both the text from getTrialyMessage, and its
 * description is empty. The list holder hides the row's text when that message is null.
 */
package com.mivezo.multisimselector;

import android.support.annotation.Nullable;

import static com.mivezo.multisimselector.MultiSimSelector.getTrialyMessage;

public class SettingObjectTrial implements SettingObject {

    @Override
    public String getDisplayName() {
        return getTrialyMessage();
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
    public Object getValue() {
        return getTrialyMessage();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Equality holds exactly when obj has this same class, regardless of state.
        return this.getClass().equals(obj.getClass());
    }
}
