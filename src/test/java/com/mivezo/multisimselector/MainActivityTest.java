/*
 * Robolectric tests that drive MainActivity through its settings list, advice list, switch,
 * dialogs and permission callbacks. They check each outcome through the static getters of
 * MultiSimSelector and through the shadows of the application. Each test first sets up SIMs with
 * TestSims, and most switch the selector on before building the activity so that the settings list
 * is shown. The helpers at the bottom find a settings row by its SettingObject class, tap it,
 * answer document pickers and tap advice rows. Clicks post work to the paused main looper, so
 * every click is followed by idle before anything is asserted.
 */
package com.mivezo.multisimselector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsFromTheLauncherEntry() {
        // Two SIMs are installed before the activity is built, so the list can hold a default-SIM
        // row and SIM entries.
        TestSims.install(2);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mivezo.multisimselector");
        assertNotNull(launch);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The launcher intent must resolve for this package, and the running application object is
        // expected to be MultiSimSelector.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MultiSimSelector);
        RecyclerView list = activity.findViewById(R.id.setting_list);
        SettingRecyclerArrayAdapter settings = (SettingRecyclerArrayAdapter) list.getAdapter();
        assertTrue(settings.contains(new SettingObjectDefaultSim(0)));
        // The second entry of the SIM display list must appear in the adapter; indexOf gives -1
        // when it is missing.
        assertTrue(settings.indexOf(MultiSimSelector.getSimDisplayList().get(1)) >= 0);
    }

    @Test
    public void firstStartExplainsThePermissionsThenTheSwitchTurnsTheSelectorOnAndOff() {
        TestSims.install(2);
        // All five phone permissions are denied, so switching on cannot succeed at once and the
        // explanation dialog is shown first.
        shadowOf(TestSims.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.switchMssEnabled.performClick();
        idle();
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the explanation only asks for the permissions, with request code 13; the
        // switch stays off until the result arrives.
        assertFalse(activity.switchMssEnabled.isChecked());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(13, request.requestCode);

        TestSims.grantPhonePermissions();
        // A fresh int array is all zeros, and zero is PERMISSION_GRANTED, so this reports every
        // requested permission as granted.
        activity.onRequestPermissionsResult(13, request.requestedPermissions, new int[request.requestedPermissions.length]);
        idle();
        assertTrue(MultiSimSelector.getEnabled());
        assertTrue(activity.switchMssEnabled.isChecked());
        assertEquals(View.VISIBLE, activity.mListViewSettings.getVisibility());
        assertEquals(View.GONE, activity.mOffAdviceLayout.getVisibility());
        // Tile refresh broadcasts are counted cumulatively, so turning the selector off must add
        // exactly one to the count taken here.
        int tileRefreshes = tileRefreshes();
        assertTrue(tileRefreshes > 0);

        activity.switchMssEnabled.performClick();
        idle();
        assertFalse(MultiSimSelector.getEnabled());
        assertEquals(View.GONE, activity.mListViewSettings.getVisibility());
        assertEquals(View.VISIBLE, activity.mOffAdviceLayout.getVisibility());
        assertEquals(tileRefreshes + 1, tileRefreshes());
    }

    @Test
    public void theLicenceGatesTheDefaultSimAndTimeoutRowsUntilItIsBought() {
        MainActivity activity = start(2);
        // Without a licence, tapping either gated row shows the licence dialog naming that row and
        // leaves the stored values at their defaults, false and 15.
        tap(activity, SettingObjectUseDefaultSim.class);
        assertLicenceDialogNames(new SettingObjectUseDefaultSim().getDisplayName());
        tap(activity, SettingObjectManual.class);
        assertLicenceDialogNames(new SettingObjectManual().getDisplayName());
        assertFalse(MultiSimSelector.getUseDefaultSim());
        assertEquals(15, MultiSimSelector.getUseDefaultSimTimeout());

        TestSims.buyLicence();
        tap(activity, SettingObjectManual.class);
        ManualSimDialog dialog = (ManualSimDialog) ShadowDialog.getLatestDialog();
        // Progress 7 on the picker is saved as a timeout of 7, which the row description then
        // shows as "7 " followed by the seconds label.
        dialog.sbTimeoutPicker.setProgress(7);
        dialog.btSave.performClick();
        idle();
        assertEquals(7, MultiSimSelector.getUseDefaultSimTimeout());
        TextView description = row(activity, SettingObjectManual.class).findViewById(R.id.list_item_setting_description);
        assertEquals("7 " + activity.getString(R.string.manualtimeoutseconds), description.getText().toString());
        // With the before-timeout set to 31, the description is expected to be the abort text.
        MultiSimSelector.setUseDefaultSimTimeoutBefore(31);
        assertEquals(activity.getString(R.string.manualtimeoutbefore_abort), new SettingObjectManualBefore().getDescription());
    }

    @Test
    public void eachToggleRowStoresItsNewValueAndRedraws() {
        // The call-redirection role is made available and held before the activity starts, so the
        // activity already sees it as held when it builds its rows.
        RoleManager roles = TestSims.app().getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_REDIRECTION);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_REDIRECTION);
        MainActivity activity = start(2);
        assertToggles(activity, SettingObjectRememberChoice.class, MultiSimSelector::getRememberChoice);
        assertToggles(activity, SettingObjectShowToast.class, MultiSimSelector::getShowToast);
        assertToggles(activity, SettingObjectDisableRedirectService.class, MultiSimSelector::getDisableRedirectService);
        assertToggles(activity, SettingObjectDisableWithoutBluetooth.class, MultiSimSelector::getDisableWoBt);
        // Without a licence, both gated rows are drawn disabled.
        assertFalse(row(activity, SettingObjectUseDefaultSim.class).isEnabled());
        assertFalse(row(activity, SettingObjectManual.class).isEnabled());
    }

    @Test
    public void darkModeRecreatesTheScreenInTheDarkThemeBelowAndroid10() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 to take the path for releases before Android 10; the finally
        // block puts the real value back so later tests see it unchanged.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            TestSims.install(2);
            MultiSimSelector.setEnabled(true);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity light = controller.get();
            // Turning dark mode on recreates the activity, so the controller then hands out a new
            // instance. That instance must resolve windowBackground to the dark colour and show
            // its dark-mode switch checked.
            tap(light, SettingObjectDarkMode.class);
            assertTrue(MultiSimSelector.getDarkMode());
            MainActivity dark = controller.get();
            assertNotSame(light, dark);
            TypedValue background = new TypedValue();
            dark.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
            assertEquals(dark.getColor(R.color.windowBackgroundDark), background.data);
            assertTrue(((Switch) row(dark, SettingObjectDarkMode.class).findViewById(R.id.list_item_setting_switch)).isChecked());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void exportedSettingsComeBackOnImportTheLicencedOnesOnlyWhenPaidAndAFileThatIsNoBackupChangesNothing() throws Exception {
        MainActivity activity = start(2);
        // The first export asks for storage permission. After a denial the last request must still
        // be the same object, so a denial starts no new request.
        tap(activity, SettingObjectExportSettings.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        shadowOf(TestSims.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // These values are exported and then overwritten with 5, 0 and false, so a successful
        // import shows up as the exported values coming back.
        MultiSimSelector.setUseDefaultSimTimeoutRule(25);
        MultiSimSelector.setUseDefaultSimTimeoutBefore(5);
        MultiSimSelector.setRememberChoice(true);
        File backup = new File(activity.getFilesDir(), "settings.mssbak");
        // Toasts are reset so that the null check below proves the export showed no toast.
        ShadowToast.reset();
        tap(activity, SettingObjectExportSettings.class);
        answerPicker(activity, Intent.ACTION_CREATE_DOCUMENT, backup);
        assertNull(ShadowToast.getTextOfLatestToast());
        MultiSimSelector.setUseDefaultSimTimeoutRule(5);
        MultiSimSelector.setUseDefaultSimTimeoutBefore(0);
        MultiSimSelector.setRememberChoice(false);

        // Without a licence, the import brings back RememberChoice but leaves the two licenced
        // timeout values at 5 and 0.
        tap(activity, SettingObjectImportSettings.class);
        answerPicker(activity, Intent.ACTION_OPEN_DOCUMENT, backup);
        assertTrue(MultiSimSelector.getRememberChoice());
        assertEquals(5, MultiSimSelector.getUseDefaultSimTimeoutRule());
        assertEquals(0, MultiSimSelector.getUseDefaultSimTimeoutBefore());
        // After buying the licence, the same file also restores the timeouts, 25 and 5.
        TestSims.buyLicence();
        tap(activity, SettingObjectImportSettings.class);
        answerPicker(activity, Intent.ACTION_OPEN_DOCUMENT, backup);
        assertEquals(25, MultiSimSelector.getUseDefaultSimTimeoutRule());
        assertEquals(5, MultiSimSelector.getUseDefaultSimTimeoutBefore());

        File notes = new File(activity.getFilesDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            // This JSON holds a settings key but was not written by the export. Importing it must
            // only show the not-a-backup toast, leaving 25 and true in place.
            out.write("{\"UseDefaultSimTimeoutRule\": 5}".getBytes("UTF-8"));
        }
        tap(activity, SettingObjectImportSettings.class);
        answerPicker(activity, Intent.ACTION_OPEN_DOCUMENT, notes);
        assertEquals(activity.getString(R.string.mss_restore_not_a_backup), ShadowToast.getTextOfLatestToast());
        assertEquals(25, MultiSimSelector.getUseDefaultSimTimeoutRule());
        assertTrue(MultiSimSelector.getRememberChoice());
    }

    @Test
    public void adviceRowsFollowTheirConditionsAndOpenTheScreensTheyName() {
        TestSims.install(2);
        // Only CALL_PHONE is denied and the initial dialog is marked as shown, so switching on
        // asks for the permission directly instead of showing the explanation.
        shadowOf(TestSims.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        MultiSimSelector.setInitalPermissionDialogShown(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.switchMssEnabled.performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Denying the request adds the general permission advice. Tapping it opens this app's
        // details screen, addressed by a package URI.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Intent details = tapAdvice(activity, R.string.no_phone_general_permission_advice);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.mivezo.multisimselector", details.getDataString());

        TestSims.grantPhonePermissions();
        // After granting, the switch is clicked again and the activity is paused and resumed, so
        // the advice list is rebuilt without the permission advice.
        activity.switchMssEnabled.performClick();
        controller.pause().resume();
        idle();
        assertEquals(-1, adviceIndex(activity, R.string.no_phone_general_permission_advice));
        // Each remaining advice row must start the settings screen it names: default apps for the
        // redirection role and wireless settings for dual SIM.
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, tapAdvice(activity, R.string.no_redirect_role_advice).getAction());
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, tapAdvice(activity, R.string.advicedualsim).getAction());
    }

    @Test
    public void eightTapsOnTheSimCountAdviceEnableASingleSimPhoneAndOfferTheBlockEntry() {
        TestSims.install(1);
        MultiSimSelector.setInitalPermissionDialogShown(true);
        // No other advice is due once the single SIM is ignored.
        shadowOf(TestSims.app().getSystemService(TelecomManager.class)).setDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL, TestSims.handle(0));
        shadowOf(TestSims.app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(TestSims.app().getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(TestSims.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                android.os.Process.myUid(), TestSims.app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        RoleManager roles = TestSims.app().getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_REDIRECTION);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_REDIRECTION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With one SIM, switching on fails: the switch stays off, and the SIM list built for a
        // rule dialog has no block entry.
        activity.switchMssEnabled.performClick();
        idle();
        assertFalse(activity.switchMssEnabled.isChecked());
        assertFalse(ruleDialogSims(activity).contains(block()));
        // Seven taps are not enough and the selector stays off. Only the eighth tap, which starts
        // no screen, sets the ignore-single-SIM flag and turns the selector on.
        for (int i = 0; i < 7; i++) {
            tapAdvice(activity, R.string.advicesimcount);
        }
        assertFalse(MultiSimSelector.getEnabled());
        assertNull(tapAdvice(activity, R.string.advicesimcount));
        assertTrue(MultiSimSelector.getIgnoreSingleSim());
        assertTrue(MultiSimSelector.getEnabled());
        assertTrue(activity.switchMssEnabled.isChecked());
        assertEquals(View.VISIBLE, activity.mListViewSettings.getVisibility());
        // Once the single SIM is ignored, the rule dialog's SIM list gains the block entry.
        assertTrue(ruleDialogSims(activity).contains(block()));
    }

    static void idle() {
        // Runs every task queued on the paused main looper, such as dialogs, permission callbacks
        // and activity recreation triggered by a click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity with the selector switched on and the given number of SIMs. */
    static MainActivity start(int sims) {
        // SIMs are installed first so they exist when the activity builds its list. Enabling the
        // selector makes the settings list visible instead of the off advice.
        TestSims.install(sims);
        MultiSimSelector.setEnabled(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static View row(MainActivity activity, Class<? extends SettingObject> kind) {
        // Scans the activity's setting adapter, not the view, for the first item of the given
        // class, and throws AssertionError when none matches.
        RecyclerView list = activity.mListViewSettings;
        for (int i = 0; i < activity.sraa.getCount(); i++) {
            if (kind.isInstance(activity.sraa.getItem(i))) {
                // Scrolling alone does not bind a holder. The explicit measure and layout at 480
                // by 800 make the RecyclerView create one, so findViewHolderForAdapterPosition
                // finds it.
                list.scrollToPosition(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError(kind.getSimpleName() + " row missing");
    }

    static void tap(MainActivity activity, Class<? extends SettingObject> kind) {
        // The row is looked up again on every tap, so a redrawn or recreated list is used.
        row(activity, kind).performClick();
        idle();
    }

    private static void assertLicenceDialogNames(String title) {
        // Expects the latest dialog to be a showing LicenseDialog whose text quotes the row title.
        // It then cancels the dialog so it does not stay open for the next check.
        LicenseDialog dialog = (LicenseDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(R.id.license_dialog_description_dynamic);
        assertTrue(text.getText().toString().contains("\"" + title + "\""));
        dialog.cancel();
    }

    private static void assertToggles(MainActivity activity, Class<? extends SettingObject> kind, BooleanSupplier stored) {
        // Reads the stored value before the tap and expects both the stored value and the redrawn
        // row's switch to be its inverse, which holds whatever the starting value is.
        boolean before = stored.getAsBoolean();
        tap(activity, kind);
        assertEquals(!before, stored.getAsBoolean());
        assertEquals(!before, ((Switch) row(activity, kind).findViewById(R.id.list_item_setting_switch)).isChecked());
    }

    private static int tileRefreshes() {
        // Counts every refresh broadcast sent since the test began, because the shadow keeps all
        // broadcast intents.
        int count = 0;
        for (Intent intent : shadowOf(TestSims.app()).getBroadcastIntents()) {
            if ("com.mivezo.multisimselector.REFRESH_TO_TILE".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private static void answerPicker(MainActivity activity, String action, File file) {
        // Takes the next activity started for a result, which removes it from the shadow's queue.
        // It checks the action and answers with RESULT_OK and a file URI as the chosen document.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private static int adviceIndex(MainActivity activity, int text) {
        // Advice rows are matched by the end of their text, so a value with text before the advice
        // string still counts; returns -1 when nothing matches.
        for (int i = 0; i < activity.listItemsAdvices.size(); i++) {
            if (activity.listItemsAdvices.get(i).value.endsWith(activity.getString(text))) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the advice row and returns the screen it started, if any. */
    private static Intent tapAdvice(MainActivity activity, int text) {
        int position = adviceIndex(activity, text);
        if (position < 0) {
            fail(activity.getString(text) + " advice missing");
        }
        // Started activities are cleared first so the returned intent comes from this tap only;
        // null means the tap opened nothing.
        shadowOf(TestSims.app()).clearNextStartedActivities();
        activity.mListViewAdvices.performItemClick(null, position, position);
        idle();
        return shadowOf(TestSims.app()).getNextStartedActivity();
    }

    private static SettingObjectSim block() {
        // A SIM entry built from fixed arguments; contains finds it through equals with the entry
        // the rule dialog puts in the list.
        return new SettingObjectSim("", "", -6, "", "", "", 0, false, false);
    }

    private static ArrayList<SettingObjectSim> ruleDialogSims(MainActivity activity) {
        ArrayList<SettingObjectSim> sims = MultiSimSelector.getSimDisplayList();
        // The dialog receives the shared SIM display list itself. Returning that list after show
        // and dismiss lets the caller see any entry the dialog added.
        RuleDialog dialog = new RuleDialog(activity, sims, MultiSimSelector.getDefaultSimId(0), new RuleObjectNumber());
        dialog.show();
        dialog.dismiss();
        return sims;
    }
}
