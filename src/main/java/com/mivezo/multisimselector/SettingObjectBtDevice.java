/*
 * Setting entry for one Bluetooth device identified by its MAC address. It counts as checked while
 * the MAC is absent from MultiSimSelector's ignored list.
 */
package com.mivezo.multisimselector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class SettingObjectBtDevice implements SettingObject {

    String mac="";

    public SettingObjectBtDevice(String mac)
    {
        this.mac=mac;
    }

    @Override
    public String getDisplayName() {
        // Any exception from the default adapter or from getRemoteDevice, for example on a
        // malformed address, falls back to the text unknown.
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
            if(device!=null)
                return device.getName();
        }
        catch (Exception exception)
        {

        }
        return "unknown";
    }

    @Override
    public boolean getChecked() {
        return !MultiSimSelector.getIgnoredBluetoothMacs().contains(mac);
    }

    @Override
    public String getDescription() {
        // Appends a space and an asterisk when the device is reported connected.
        if(MultiSimSelector.isBluetoothConnected(mac))
            return mac+" *";
        else
            return mac;
    }

    @Override
    public Object getValue() {
        return !MultiSimSelector.getIgnoredBluetoothMacs().contains(mac);
    }

    @Override
    public boolean hasChecked() {
        return true;
    }
}
