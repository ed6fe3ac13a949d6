/*
 * Setting entry for one day number, showing a localized day name and offering the number itself as
 * its value, with no checkbox.
 */
package com.mivezo.multisimselector;

public class SettingObjectDayOfWeek implements SettingObject {
    int day;

    public SettingObjectDayOfWeek(int day)
    {
        this.day=day;
    }

    @Override
    public String getDisplayName() {
        // Looks up a string resource by the name dayOfWeek plus the number, e.g. day 3 gives
        // dayOfWeek3, so each day used needs such a resource.
        int resID = MultiSimSelector.getAppContext().getResources().getIdentifier(String.format("dayOfWeek%d",day), "string", MultiSimSelector.getAppContext().getPackageName());
        return MultiSimSelector.getAppContext().getResources().getString(resID);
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
        return day;
    }

    @Override
    public boolean hasChecked() {
        return false;
    }
}
