/*
 * Non-interactive entry showing a caller-given heading through MultiSimSelector.toTitle, with no
 * checkbox, an empty description and a null value.
 */
package com.mivezo.multisimselector;

public class SettingObjectHeadline implements SettingObject {
    String displayname;

    public SettingObjectHeadline(String displayname)
    {
        this.displayname=displayname;
    }

    @Override
    public String getDisplayName() {
        return MultiSimSelector.toTitle(displayname);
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

    /**
     * Equal only to another headline with the same raw text, compared before toTitle is applied.
     */
    @Override
    public boolean equals(Object obj) {
        if(this.getClass().equals(obj.getClass()))
        {
            return displayname.equals(((SettingObjectHeadline) obj).displayname);
        }
        return false;
    }
}
