/*
 * Supplies the version row: title and value are both BuildConfig.VERSION_NAME, with an empty
 * description and no switch. The list holder shows it disabled and not clickable.
 */
package com.mivezo.multisimselector;

public class SettingObjectVersion implements SettingObject {

    @Override
    public String getDisplayName() {
        return BuildConfig.VERSION_NAME;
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
        return BuildConfig.VERSION_NAME;
    }
}
