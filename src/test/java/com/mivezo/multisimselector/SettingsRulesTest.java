/*
 * Tests of the licence gates, the default-SIM toggles and the Bluetooth-dependent timeout in
 * MultiSimSelector. The licence tests pass a counting action to testLicense or
 * testLicenseAndRules, then use assertRunsAndLicenceDialogs to check how often it ran and how many
 * LicenseDialogs appeared. Both numbers are running totals for the test, so each assertion
 * includes the calls made before it. The remaining tests tap setting rows through MainActivityTest
 * helpers, or connect a Robolectric Bluetooth headset, and read the stored values back.
 */
package com.mivezo.multisimselector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    /**
     * JUnit creates a new test-class instance for each test, so the count starts at zero in every
     * test.
     */
    private final AtomicInteger runs = new AtomicInteger();
    private final Runnable action = runs::incrementAndGet;

    @Test
    public void testLicenseRunsTheActionOnlyWithAFullLicenceOrARunningTrial() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Firebase Test Lab flag is set here, and the test shows that it does not unlock
        // anything: without a licence or trial the action is blocked and a LicenseDialog is shown.
        Settings.System.putString(activity.getContentResolver(), "firebase.test.lab", "true");
        assertTrue(MultiSimSelector.isFirebase());
        MultiSimSelector.testLicense(activity, "Row", action);
        assertRunsAndLicenceDialogs(0, 1);
        // A trial that ended a minute ago also blocks the action and shows a second dialog.
        MultiSimSelector.setTrialyExpiry(System.currentTimeMillis() - 60000);
        MultiSimSelector.testLicense(activity, "Row", action);
        assertRunsAndLicenceDialogs(0, 2);

        // A trial still running for a minute lets the action run without a dialog.
        MultiSimSelector.setTrialyExpiry(System.currentTimeMillis() + 60000);
        MultiSimSelector.testLicense(activity, "Row", action);
        assertRunsAndLicenceDialogs(1, 2);
        // With the trial cleared, only the bought licence lets the action run.
        MultiSimSelector.setTrialyExpiry(0);
        TestSims.buyLicence();
        MultiSimSelector.testLicense(activity, "Row", action);
        assertRunsAndLicenceDialogs(2, 2);
    }

    @Test
    public void testLicenseAndRulesIsFreeUntilARuleOtherThanANumberExists() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<RuleObject> rules = new ArrayList<>();
        // A list holding only number rules needs no licence, so the action runs and no dialog
        // appears.
        rules.add(new RuleObjectNumber("+4930123456"));
        MultiSimSelector.setRuleObjects(rules);
        MultiSimSelector.testLicenseAndRules(activity, action);
        assertRunsAndLicenceDialogs(1, 0);

        // Adding a prefix rule makes the same call require a licence: no run, one dialog.
        rules.add(new RuleObjectNumberStartsWith());
        MultiSimSelector.setRuleObjects(rules);
        MultiSimSelector.testLicenseAndRules(activity, action);
        assertRunsAndLicenceDialogs(1, 1);
        TestSims.buyLicence();
        MultiSimSelector.testLicenseAndRules(activity, action);
        assertRunsAndLicenceDialogs(2, 1);
    }

    @Test
    public void theDefaultSimTogglesKeepTheirTimeoutsPaired() {
        MainActivity activity = MainActivityTest.start(2);
        // The Bluetooth toggle is tapped before any licence is bought, and it still switches.
        // Switching on sets its timeout to 0, and switching off sets it to 15.
        MainActivityTest.tap(activity, SettingObjectUseDefaultSimBluetooth.class);
        assertTrue(MultiSimSelector.getUseDefaultSimBluetooth());
        assertEquals(0, MultiSimSelector.getUseDefaultSimTimeoutBt());
        MainActivityTest.tap(activity, SettingObjectUseDefaultSimBluetooth.class);
        assertFalse(MultiSimSelector.getUseDefaultSimBluetooth());
        assertEquals(15, MultiSimSelector.getUseDefaultSimTimeoutBt());

        TestSims.buyLicence();
        // A timeout of 20 is stored first; switching the default SIM off still gives 15, not 20.
        MultiSimSelector.setUseDefaultSimTimeout(20);
        MainActivityTest.tap(activity, SettingObjectUseDefaultSim.class);
        assertTrue(MultiSimSelector.getUseDefaultSim());
        assertEquals(0, MultiSimSelector.getUseDefaultSimTimeout());
        // While the default SIM is in use, the manual row's description reads
        // manualtimeoutdisabled.
        TextView manual = MainActivityTest.row(activity, SettingObjectManual.class).findViewById(R.id.list_item_setting_description);
        assertEquals(activity.getString(R.string.manualtimeoutdisabled), manual.getText().toString());
        MainActivityTest.tap(activity, SettingObjectUseDefaultSim.class);
        assertFalse(MultiSimSelector.getUseDefaultSim());
        assertEquals(15, MultiSimSelector.getUseDefaultSimTimeout());
    }

    @Test
    public void getTimeoutBeforeTakesTheBluetoothValueOnlyWhileACountedHeadsetIsConnected() {
        MultiSimSelector.setUseDefaultSimTimeoutBefore(5);
        MultiSimSelector.setUseDefaultSimTimeoutBtBefore(20);
        // With no connected headset, the plain "before" timeout of 5 is used.
        assertEquals(5, MultiSimSelector.getTimeoutBefore());

        BluetoothAdapter adapter = ((BluetoothManager) TestSims.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The headset proxy reports one connected device, and the adapter hands that proxy out for
        // the HEADSET profile.
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        try {
            MultiSimSelector.listenHeadset();
            MainActivityTest.idle();
            assertEquals(20, MultiSimSelector.getTimeoutBefore());
            // Once that device's address is in the ignored list, it no longer counts and the
            // timeout goes back to 5.
            MultiSimSelector.setIgnoredBluetoothMacs(new ArrayList<>(Collections.singletonList("00:11:22:33:44:55")));
            assertEquals(5, MultiSimSelector.getTimeoutBefore());
        } finally {
            shadowOf(adapter).setEnabled(false);
            MultiSimSelector.listenHeadset();
        }
    }

    /**
     * Counts only LicenseDialogs among every dialog shown so far in the test, so both numbers are
     * totals since the test began.
     */
    private void assertRunsAndLicenceDialogs(int expectedRuns, int expectedDialogs) {
        int dialogs = 0;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof LicenseDialog) {
                dialogs++;
            }
        }
        assertEquals(expectedRuns, runs.get());
        assertEquals(expectedDialogs, dialogs);
    }
}
