/*
 * Setting entry mirroring the dark-mode flag from MultiSimSelector. The checked state and the
 * value both read the flag, and the description switches between the enabled and disabled texts.
 */
package com.mivezo.multisimselector;

public class SettingObjectDarkMode implements SettingObject {
    @Override
    public String getDisplayName() {
        return MultiSimSelector.toTitle(MultiSimSelector.getAppContext().getResources().getString(R.string.darkmode));
    }

    @Override
    public boolean getChecked() {
        return MultiSimSelector.getDarkMode();
    }

    @Override
    public String getDescription() {
        if(MultiSimSelector.getDarkMode())
        {
            return MultiSimSelector.getAppContext().getResources().getString(R.string.darkmodeenabled);
        }
        else
        {
            return MultiSimSelector.getAppContext().getResources().getString(R.string.darkmodedisabled);
        }
    }

    /**
     * Returns the flag boxed as a Boolean, matching getChecked.
     */
    @Override
    public Object getValue() {
        return MultiSimSelector.getDarkMode();
    }

    @Override
    public boolean hasChecked() {
        return true;
    }
}
