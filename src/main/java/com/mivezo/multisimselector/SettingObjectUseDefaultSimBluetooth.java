/*
 * Supplies the Bluetooth use-default-SIM row, backed by getUseDefaultSimBluetooth. The title joins
 * the usedefaultsim and bluetooth strings with a space before toTitle. The flag picks the
 * Bluetooth-specific enabled or disabled description, sets the visible switch, and is returned as
 * the value through getChecked.
 */
package com.mivezo.multisimselector;

import static com.mivezo.multisimselector.MultiSimSelector.getAppContext;
import static com.mivezo.multisimselector.MultiSimSelector.getUseDefaultSimBluetooth;
import static com.mivezo.multisimselector.MultiSimSelector.toTitle;

public class SettingObjectUseDefaultSimBluetooth implements SettingObject {
    @Override
    public String getDisplayName() {
        return toTitle(getAppContext().getResources().getString(R.string.usedefaultsim) + " " + getAppContext().getResources().getString(R.string.bluetooth));
    }

    @Override
    public String getDescription() {
        if(getUseDefaultSimBluetooth()){
            return getAppContext().getResources().getString(R.string.usedefaultsimenabledbluetooth);
        }
        return getAppContext().getResources().getString(R.string.usedefaultsimdisabledbluetooth);
    }

    @Override
    public boolean hasChecked() {
        return true;
    }

    @Override
    public boolean getChecked() {
        return getUseDefaultSimBluetooth();
    }

    @Override
    public Object getValue() {
        return getChecked();
    }
}
