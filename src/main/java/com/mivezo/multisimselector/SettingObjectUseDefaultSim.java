/*
 * Supplies the use-default-SIM row of the settings list, backed by getUseDefaultSim. The flag
 * chooses the enabled or disabled description, sets the switch that hasChecked makes visible, and
 * is returned as the value through getChecked. The list holder disables this row while
 * getDisableWoBt is true.
 */
package com.mivezo.multisimselector;

import static com.mivezo.multisimselector.MultiSimSelector.getAppContext;
import static com.mivezo.multisimselector.MultiSimSelector.getUseDefaultSim;
import static com.mivezo.multisimselector.MultiSimSelector.toTitle;

public class SettingObjectUseDefaultSim implements SettingObject {
    @Override
    public String getDisplayName() {
        return toTitle(getAppContext().getResources().getString(R.string.usedefaultsim));
    }

    @Override
    public String getDescription() {
        if(getUseDefaultSim()){
            return getAppContext().getResources().getString(R.string.usedefaultsimenabled);
        }
        return getAppContext().getResources().getString(R.string.usedefaultsimdisabled);
    }

    @Override
    public boolean hasChecked() {
        return true;
    }

    @Override
    public boolean getChecked() {
        return getUseDefaultSim();
    }

    @Override
    public Object getValue() {
        return getChecked();
    }
}
