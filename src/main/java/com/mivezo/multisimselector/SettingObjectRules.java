/*
 * Supplies the rules row of the settings list. Its description counts the entries returned by
 * getRuleObjects; no switch is shown and the value is null.
 */
package com.mivezo.multisimselector;

import static com.mivezo.multisimselector.MultiSimSelector.getAppContext;
import static com.mivezo.multisimselector.MultiSimSelector.getRuleObjects;
import static com.mivezo.multisimselector.MultiSimSelector.toTitle;

public class SettingObjectRules implements SettingObject {
    @Override
    public String getDisplayName() {
        return toTitle(getAppContext().getResources().getString(R.string.rules));
    }

    @Override
    public String getDescription() {
        int cnt = getRuleObjects().size();
        int phrase = R.string.rules;
        // Only a count of exactly 1 uses the singular rule word. A count of 0 gives "0" with the
        // plural, and 3 gives "3" with the plural.
        if(cnt==1){
            phrase = R.string.rule;
        }
        return String.format("%d %s", cnt, getAppContext().getResources().getString(phrase));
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
    public Object getValue(){
        return null;
    }
}
