package com.mivezo.multisimselector;

/**
 * Supplies a settings row with literal title and description text, no switch and a null value; it
 * reads no resources or app state.
 */
public class SettingObjectTest implements SettingObject {

    @Override
    public String getDisplayName() {
        return "Test";
    }

    @Override
    public String getDescription() {
        return "test something";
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
}
