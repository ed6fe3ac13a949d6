/*
 * Robolectric tests for two screens reached from the settings. One is the Bluetooth device list,
 * opened by a long press on the disable-without-Bluetooth row of MainActivity. The other is the
 * time profile screen with its day rows and its own default SIM. Row lookup, text reading, idle
 * and SIM choosing are shared with MainActivityRowsTest, and results are checked through the
 * static getters of MultiSimSelector.
 */
package com.mivezo.multisimselector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static com.mivezo.multisimselector.MainActivityRowsTest.chooseSecondSimAndSave;
import static com.mivezo.multisimselector.MainActivityRowsTest.idle;
import static com.mivezo.multisimselector.MainActivityRowsTest.position;
import static com.mivezo.multisimselector.MainActivityRowsTest.row;
import static com.mivezo.multisimselector.MainActivityRowsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    @Test
    public void bluetoothDevicesListsTheBondedDevicesAndTogglesWhichCount() {
        TestSims.install(2);
        MultiSimSelector.setEnabled(true);
        // Two bonded devices are faked on the default adapter, and the activity is expected to
        // list exactly one row per device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(
                ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"), ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"))));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView mainList = main.findViewById(R.id.setting_list);
        row(mainList, position(main.sraa, SettingObjectDisableWithoutBluetooth.class)).performLongClick();
        // The long press must start BluetoothDevicesActivity, which is then built from that very
        // intent so it sees the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothDevicesActivity.class.getName(), intent.getComponent().getClassName());

        BluetoothDevicesActivity devices = Robolectric.buildActivity(BluetoothDevicesActivity.class, intent).setup().get();
        RecyclerView list = devices.findViewById(R.id.setting_list);
        assertEquals(2, devices.settingsAdapter.getCount());
        View first = row(list, 0);
        // The bonded devices come from a HashSet with no fixed order, so the first row may show
        // either address.
        String mac = text(first, R.id.list_item_setting_description);
        assertTrue(mac.equals("00:11:22:33:44:55") || mac.equals("66:77:88:99:AA:BB"));
        // A checked switch means the device counts. Clicking the row puts its address on the
        // ignored list, and clicking again removes it, leaving the list empty.
        assertTrue(((Switch) first.findViewById(R.id.list_item_setting_switch)).isChecked());

        first.performClick();
        idle();
        assertEquals(Collections.singletonList(mac), MultiSimSelector.getIgnoredBluetoothMacs());
        assertFalse(((Switch) row(list, 0).findViewById(R.id.list_item_setting_switch)).isChecked());
        row(list, 0).performClick();
        idle();
        assertTrue(MultiSimSelector.getIgnoredBluetoothMacs().isEmpty());
    }

    @Test
    public void timeProfileListsTheDaysAndStoresItsOwnDefaultSim() {
        TestSims.install(2);
        TimeProfileActivity activity = Robolectric.buildActivity(TimeProfileActivity.class,
                new Intent(TestSims.app(), TimeProfileActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.setting_list);
        // Rows 1 to 7 are expected to carry the day names from Monday to Sunday, in that order.
        String[] days = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        for (int day = 1; day <= 7; day++) {
            assertEquals(days[day - 1], text(row(list, day), R.id.list_item_setting_displayname));
        }
        // The default-SIM row for profile 1 starts on the first SIM. After the second SIM is
        // chosen and saved, the row shows it, while profile 0 keeps SIM 0.
        int defaultSim = activity.sraa.indexOf(new SettingObjectDefaultSim(1));
        assertEquals("1: Carrier 1", text(row(list, defaultSim), R.id.list_item_setting_description));

        row(list, defaultSim).performClick();
        idle();
        chooseSecondSimAndSave(ShadowDialog.getLatestDialog());
        assertEquals(1, MultiSimSelector.getDefaultSimId(1));
        assertEquals(0, MultiSimSelector.getDefaultSimId(0));
        assertEquals("2: Carrier 2", text(row(list, defaultSim), R.id.list_item_setting_description));
    }
}
