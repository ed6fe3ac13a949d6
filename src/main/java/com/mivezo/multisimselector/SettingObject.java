/*
 * Read-only view of a setting entry: label, description, checked state and value.
 */
package com.mivezo.multisimselector;

public interface SettingObject {
    String getDisplayName();

    boolean getChecked();

    String getDescription();

    Object getValue();

    boolean hasChecked();
}
