/*
 * Robolectric tests for the rows of MainActivity's setting list and the dialogs and intents they
 * open. Before each test, two SIMs are installed, the app is enabled and the activity is set up.
 * The helpers find a row by its setting class in the adapter sraa and scroll the RecyclerView so
 * that a view holder is bound for it. They then click the row and idle the main looper, so that
 * the resulting dialog, toast or started activity can be read through the shadows.
 */
package com.mivezo.multisimselector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.emergency.EmergencyNumber;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityRowsTest {
    /**
     * Rebuilt for each test by startWithTwoSims, together with the list below.
     */
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void startWithTwoSims() {
        TestSims.install(2);
        MultiSimSelector.setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.setting_list);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Linear scan of the adapter that returns the first index whose item is an instance of
     * rowClass, or -1 when no item is.
     */
    static int position(SettingRecyclerArrayAdapter settings, Class<?> rowClass) {
        for (int i = 0; i < settings.getCount(); i++) {
            if (rowClass.isInstance(settings.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    static View row(RecyclerView list, int position) {
        // Scrolling makes the RecyclerView bind a holder for that position, which
        // findViewHolderForAdapterPosition needs, and idling lets the layout run.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Finds the row of the first adapter item of that class.
     */
    private View row(Class<?> rowClass) {
        return row(list, position(activity.sraa, rowClass));
    }

    private void click(Class<?> rowClass) {
        row(rowClass).performClick();
        idle();
    }

    private static void giveEmergencyNumbers(String... numbers) {
        ArrayList<EmergencyNumber> emergencyNumbers = new ArrayList<>();
        for (String number : numbers) {
            emergencyNumbers.add(new EmergencyNumber(number, "de", "", 0, new ArrayList<String>(),
                    EmergencyNumber.EMERGENCY_NUMBER_SOURCE_DATABASE, EmergencyNumber.EMERGENCY_CALL_ROUTING_EMERGENCY));
        }
        // All the given numbers are placed under key 10 of the emergency number map.
        ShadowTelephonyManager.setEmergencyNumberList(Collections.<Integer, List<EmergencyNumber>>singletonMap(10, emergencyNumbers));
    }

    private String log() throws Exception {
        // Reads the app's first log file from the cache dir as UTF-8 text.
        return new String(Files.readAllBytes(new File(activity.getCacheDir(), "logfile.0.txt").toPath()), "UTF-8");
    }

    @Test
    public void supportRowMailsAndLongPressMailsTheDebugLog() throws Exception {
        // With checkActivities on, Robolectric refuses to start an intent that no activity
        // resolves, so the first click reports that no mail client is found.
        shadowOf(TestSims.app()).checkActivities(true);
        click(SettingObjectSupport.class);
        assertEquals("no mail client found", ShadowToast.getTextOfLatestToast());

        // Registers a mail activity that accepts SENDTO with a mailto scheme, plus the
        // SEND_MULTIPLE filter below.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        packageManager.addIntentFilterForActivity(mailApp, mailto);
        // Robolectric resolves the intent itself, not its mailto selector as Android does.
        IntentFilter sendMultiple = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        sendMultiple.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(mailApp, sendMultiple);
        click(SettingObjectSupport.class);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // A short click sends SEND_MULTIPLE with a mailto: selector and the support subject, and
        // attaches no files.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("mailto:", mail.getSelector().getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Multi Sim Selector 1.264: Get support"));
        assertNull(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // A rule and two emergency numbers are set so that the long-press log dump includes them.
        MultiSimSelector.setRuleObjects(new ArrayList<RuleObject>(Collections.singletonList(new RuleObjectNumber("0301234"))));
        giveEmergencyNumbers("112", "110");
        // The host has no logcat command; a logcat.txt that cannot be replaced takes the branch
        // that attaches the old dump, so the code goes on to the log files.
        assertTrue(new File(activity.getCacheDir(), "logcat.txt/old").mkdirs());
        // A long press attaches logfile.0.txt through the app's content URI and writes the
        // settings, subscriptions, rules and emergency numbers into it.
        row(SettingObjectSupport.class).performLongClick();
        idle();
        mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(streams.toString(), streams.contains(Uri.parse("content://com.mivezo.multisimselector/cache/logfile.0.txt")));
        String log = log();
        assertTrue(log.contains("SettingObjectDefaultSim: 0"));
        assertTrue(log.contains("Subscription: "));
        assertTrue(log.contains("RuleObjectNumber: 0301234"));
        assertTrue(log.contains("EmergencyNumbers: 112, 110"));
    }

    @Test
    public void shareRowOffersTheAppText() {
        click(SettingObjectShareWithFriends.class);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Multi Sim Selector: https://play.google.com/store/apps/details?id=com.mivezo.multisimselector",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void licenceRowStartsBillingAndGoesWhenPaid() throws Exception {
        // The licence row sits right after the share row. A fresh SettingObjectLicense is looked
        // up, so indexOf and contains must match rows equal to it, not only the same instance.
        assertEquals(position(activity.sraa, SettingObjectShareWithFriends.class) + 1, activity.sraa.indexOf(new SettingObjectLicense()));
        // Without a licence, the manual row opens the LicenseDialog.
        click(SettingObjectManual.class);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LicenseDialog);

        click(SettingObjectLicense.class);
        // Clicking the licence row only logs the start of billing; the app stays unlicensed and
        // the row stays in the list.
        assertTrue(log().contains("Billing Flow startet"));
        assertFalse(MultiSimSelector.isLicensedFull());
        assertTrue(activity.sraa.contains(new SettingObjectLicense()));

        // A purchased (purchaseState 1), unacknowledged full-licence purchase, delivered to
        // onPurchasesUpdated with an OK result.
        Purchase purchase = new Purchase("{\"orderId\":\"x\",\"productIds\":[\"com.mivezo.multisimselector.full_license\"],"
                + "\"purchaseState\":1,\"purchaseToken\":\"t\",\"acknowledged\":false}", "");
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        idle();
        // After it the app is fully licensed, the licence row is removed and the manual row opens
        // the ManualSimDialog instead.
        assertTrue(MultiSimSelector.isLicensedFull());
        assertFalse(activity.sraa.contains(new SettingObjectLicense()));
        click(SettingObjectManual.class);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ManualSimDialog);
    }

    @Test
    public void refusedTrialEndsNowAndTheTrialRowAndLicenceDialogSaySo() {
        // Still over for a clock set a year back.
        assertTrue(MultiSimSelector.getTrialyExpiry() <= System.currentTimeMillis() - 365L * 24 * 60 * 60 * 1000);
        // The app is not licensed by trial, so the first list row shows the trial message.
        assertFalse(MultiSimSelector.isLicensedTrial());
        String message = MultiSimSelector.getTrialyMessage();
        assertEquals(message, text(row(list, 0), R.id.list_item_setting_displayname));
        click(SettingObjectManual.class);
        String licenceText = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.license_dialog_description_dynamic);
        // The licence dialog text ends with two CRLFs followed by the same message.
        assertTrue(licenceText.endsWith("\r\n\r\n" + message));
    }

    @Test
    public void simRowRenamesAndRecoloursOnSaveOnly() {
        // indexOf finds the adapter row of the second SIM's display object.
        int position = activity.sraa.indexOf(MultiSimSelector.getSimDisplayList().get(1));
        row(list, position).performClick();
        idle();
        Dialog simDialog = ShadowDialog.getLatestDialog();
        assertTrue(simDialog instanceof SimDialog);
        ((EditText) simDialog.findViewById(R.id.et_displayname_textbox)).setText("Work");
        simDialog.findViewById(R.id.vw_color_box).performClick();
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View saturationValue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // A touch at the right edge and top of the saturation-brightness field, confirmed with the
        // positive button, is expected to give opaque red, 0xffff0000.
        saturationValue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, saturationValue.getWidth(), 0, 0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only Save stores the name and colour; the row then shows "Work" with its id badge tinted
        // red.
        simDialog.findViewById(R.id.edit_sim_dialog_save).performClick();
        idle();
        assertEquals("Work", MultiSimSelector.getSimObjects().get(1).displayName);
        assertEquals(0xffff0000, (int) MultiSimSelector.getSimObjects().get(1).color);
        View simRow = row(list, position);
        assertEquals("Work", text(simRow, R.id.list_item_simcard_displayname));
        assertEquals(0xffff0000, simRow.findViewById(R.id.list_item_simcard_id).getBackgroundTintList().getDefaultColor());

        row(list, position).performClick();
        idle();
        simDialog = ShadowDialog.getLatestDialog();
        ((EditText) simDialog.findViewById(R.id.et_displayname_textbox)).setText("Home");
        // Cancelling after typing "Home" keeps the saved "Work" in both the SIM object and its
        // row.
        simDialog.cancel();
        idle();
        assertEquals("Work", MultiSimSelector.getSimObjects().get(1).displayName);
        assertEquals("Work", text(row(list, position), R.id.list_item_simcard_displayname));
    }

    /**
     * Checks that the dialog is a DefaultSimDialog, picks the second SIM in its list and saves.
     */
    static void chooseSecondSimAndSave(Dialog dialog) {
        assertTrue(dialog instanceof DefaultSimDialog);
        ListView sims = dialog.findViewById(R.id.default_sim_dialog_listview);
        sims.getChildAt(1).performClick();
        dialog.findViewById(R.id.default_sim_dialog_save).performClick();
        idle();
    }

    @Test
    public void defaultSimRowStoresTheSavedSimAndKeepsItWhenClosedWithoutSave() {
        click(SettingObjectDefaultSim.class);
        chooseSecondSimAndSave(ShadowDialog.getLatestDialog());
        // The default SIM for index 0 becomes slot 1, and the row description reads "2: Carrier
        // 2".
        assertEquals(1, MultiSimSelector.getDefaultSimId(0));
        assertEquals("2: Carrier 2", text(row(SettingObjectDefaultSim.class), R.id.list_item_setting_description));

        click(SettingObjectDefaultSim.class);
        // Closing the dialog without Save leaves the stored default at 1.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(1, MultiSimSelector.getDefaultSimId(0));
    }

    @Test
    public void grantedRoleAddsOneRedirectServiceRowAfterShowToast() {
        // The same OK result for request code 47 is delivered twice, and exactly one
        // DisableRedirectService row must appear, placed right after the ShowToast row.
        activity.onActivityResult(47, Activity.RESULT_OK, null);
        activity.onActivityResult(47, Activity.RESULT_OK, null);
        int rows = 0;
        for (int i = 0; i < activity.sraa.getCount(); i++) {
            if (activity.sraa.getItem(i) instanceof SettingObjectDisableRedirectService) {
                rows++;
            }
        }
        assertEquals(1, rows);
        assertEquals(position(activity.sraa, SettingObjectShowToast.class) + 1,
                position(activity.sraa, SettingObjectDisableRedirectService.class));
    }

    @Test
    public void rulesRowLongPressShowsTheEmergencyNumbers() {
        giveEmergencyNumbers("112", "110");
        // A long press on the rules row opens the EmergencyNumberDialog, which lists the numbers
        // given above joined by CRLF.
        row(SettingObjectRules.class).performLongClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof EmergencyNumberDialog);
        assertEquals("112\r\n110", text(dialog.getWindow().getDecorView(), R.id.emergencynumber_dialog_description_dynamic));
    }
}
