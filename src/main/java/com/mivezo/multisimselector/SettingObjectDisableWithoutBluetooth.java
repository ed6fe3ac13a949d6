/*
 * Setting entry for the disable-without-Bluetooth flag, read through
 * MultiSimSelector.getDisableWoBt for the checked state, the value and the description.
 */
package com.mivezo.multisimselector;

public class SettingObjectDisableWithoutBluetooth implements SettingObject {
    @Override
    public String getDisplayName() {
        return MultiSimSelector.toTitle(MultiSimSelector.getAppContext().getResources().getString(R.string.disablewithoutbluetooth));
    }

    @Override
    public boolean getChecked() {
        return MultiSimSelector.getDisableWoBt();
    }

    /**
     * When enabled, shows the enabled text and, on a new line, the advice text; when disabled,
     * shows the advice text alone, so the advice appears in both states.
     */
    @Override
    public String getDescription() {
        if(MultiSimSelector.getDisableWoBt())
        {
            return String.format("%s\n%s",MultiSimSelector.getAppContext().getResources().getString(R.string.disablewithoutbluetoothenabled),
                    MultiSimSelector.getAppContext().getResources().getString(R.string.disablewithoutbluetoothenabledadvice));
        }
        else
        {
            return MultiSimSelector.getAppContext().getResources().getString(R.string.disablewithoutbluetoothenabledadvice);
        }
    }

    @Override
    public Object getValue() {
        return getChecked();
    }

    @Override
    public boolean hasChecked() {
        return true;
    }
}
