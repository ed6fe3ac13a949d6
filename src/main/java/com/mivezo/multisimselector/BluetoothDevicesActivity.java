/*
 * Lists the bonded Bluetooth devices and lets the user move each one in or out of
 * MultiSimSelector's ignored list. onCreate applies the theme, sets up a toolbar with an up arrow,
 * and builds a recycler view backed by SettingRecyclerArrayAdapter. It adds one
 * SettingObjectBtDevice for each MAC from getBondBluetoothMacs and installs a click listener. A
 * click toggles the device's MAC in the ignored list, saves the whole list back and redraws only
 * that row.
 */
package com.mivezo.multisimselector;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Objects;

public class BluetoothDevicesActivity extends AppCompatActivity{

    protected SettingRecyclerArrayAdapter settingsAdapter;
    RecyclerView mListViewSettings;
    
    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation acts like the back button and closes this screen.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The theme has to be set before super.onCreate and setContentView so the views inflated
        // afterwards use it.
        setTheme(MultiSimSelector.getThemePreference());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_devices);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        Window window = this.getWindow();
        // setStatusBarColor only takes effect when the window draws system bar backgrounds and the
        // translucent status flag is cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getColor(R.color.colorPrimaryDark));
    
        settingsAdapter = new SettingRecyclerArrayAdapter(this, new ArrayList<SettingObject>());
        
        setTitle("");
    
        mListViewSettings = findViewById(R.id.setting_list);
        mListViewSettings.setLayoutManager(new LinearLayoutManager(this));
        mListViewSettings.setItemAnimator(new DefaultItemAnimator());
        mListViewSettings.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mListViewSettings.setAdapter(settingsAdapter);
    
        settingsAdapter.clear();
    
        BluetoothAdapter.getDefaultAdapter();
        
        String[] bluetoothMacSet = MultiSimSelector.getBondBluetoothMacs();
        // The array is iterated without a null check, so getBondBluetoothMacs must return an
        // array; when it is empty the list stays empty.
        for(String mac: bluetoothMacSet) {
            settingsAdapter.add(new SettingObjectBtDevice(mac));
        }
        
        settingsAdapter.setOnItemClickListener(new SettingRecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(SettingObject settingObject, final int position, View caller) {
                // A click on a disabled row is ignored.
                if(!caller.isEnabled()) {
                    return;
                }
                if(settingObject instanceof SettingObjectBtDevice) {
                    SettingObjectBtDevice settingObjectBtDevice = (SettingObjectBtDevice)settingObject;
                    // Read, toggle, write back: a MAC that is absent is added, which marks the
                    // device ignored, and clicking the row again removes it. The changed list only
                    // takes effect through setIgnoredBluetoothMacs.
                    ArrayList<String> ignoredBluetoothMacs = MultiSimSelector.getIgnoredBluetoothMacs();
                    if(ignoredBluetoothMacs.contains(settingObjectBtDevice.mac)) {
                        ignoredBluetoothMacs.remove(settingObjectBtDevice.mac);
                    } else {
                        ignoredBluetoothMacs.add(settingObjectBtDevice.mac);
                    }
                    MultiSimSelector.setIgnoredBluetoothMacs(ignoredBluetoothMacs);
    
                    // Only the clicked row is rebound, so it can show the device's new ignored
                    // state.
                    settingsAdapter.notifyItemChanged(position);
                }
            }
        });
    }
}
