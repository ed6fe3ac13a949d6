/*
 * A rule with no number test of its own: matchNumber is always false. It shows the default-SIM
 * title with a blank picture and adds a Bluetooth description only when built with the flag set.
 */
package com.mivezo.multisimselector;

import android.graphics.drawable.Drawable;

public class RuleObjectDefault extends RuleObject {

    boolean bluetooth = false;
    public RuleObjectDefault() {

    }





    /**
     * The flag changes only getDescription.
     */
    public RuleObjectDefault(boolean bluetooth) {
        this.bluetooth = bluetooth;
    }

    public Boolean matchNumber(String Number) {
        return false;
    }

    public Drawable getPic() {
        return MultiSimSelector.getAppContext().getResources().getDrawable(R.drawable.ic_blank);
    }


    public String getTitle() {
        return MultiSimSelector.getAppContext().getResources().getString(R.string.defaultsim);
    }

    public String getDescription() {
        if (bluetooth) return MultiSimSelector.getAppContext().getResources().getString(R.string.bluetooth);
        return "";
    }

    @Override
    public String getDialPrefix() {
        return null;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_settings;
    }
}
