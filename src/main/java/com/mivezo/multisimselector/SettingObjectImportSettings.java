/*
 * Entry with only a localized import label: no checkbox, an empty description and a null value, so
 * only its class and label tell it apart from other entries.
 */
package com.mivezo.multisimselector;

public class SettingObjectImportSettings implements SettingObject{
    @Override
    public String getDisplayName() {
        return MultiSimSelector.getAppContext().getResources().getString(R.string.import_settings);
    }

    @Override
    public boolean getChecked() {
        return false;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public boolean hasChecked() {
        return false;
    }
}
