/*
 * Runs the main screen of the SIM selector. It shows a list of advice rows about missing
 * permissions or device settings and a recycler list of setting rows, and turns taps on either
 * into dialogs, system settings screens or stored preference changes through the static
 * MultiSimSelector helpers. onCreate builds both lists and wires their listeners. onResume and the
 * refresh broadcast re-run innerOnCreate and innerOnCreateAdvice, which add or remove advice rows
 * and keep the enable switch in step with canEnable. Permission answers and document pickers
 * return through onRequestPermissionsResult and onActivityResult, matched by the request codes 13,
 * 48, 49 and 50. The billing and Trialy clients are created once per activity instance in
 * setupBillingClient, which checks owned purchases and then the trial state.
 */
package com.mivezo.multisimselector;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import io.trialy.library.Trialy;
import io.trialy.library.TrialyCallback;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Registered as the billing client's purchase listener, so the outcome of every purchase flow
 * started from the license row arrives in onPurchasesUpdated.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Setting rows shown in the recycler. Several click handlers redraw neighbouring rows by
     * position, so they rely on the order built in fillRecycleViewSettings.
     */
    protected SettingRecyclerArrayAdapter sraa;
    protected AdviceArrayAdapter adapterAdvices;
    ListView mListViewAdvices;
    RecyclerView mListViewSettings;
    LinearLayout mOffAdviceLayout;
    Switch switchMssEnabled;
    /**
     * Backing list of adapterAdvices. Every add and remove is preceded by a contains check, which
     * keeps each advice at most once, and is followed by notifyDataSetChanged.
     */
    ArrayList<Advice> listItemsAdvices = new ArrayList<>();
    BillingClient billingClient;
    Trialy trialyClient;
    /**
     * Cleared in onActivityResult when the role request result arrives; because it is public, it
     * can also be set from outside this class.
     */
    public boolean testRedirectRoleRequestRunning = false;
    /**
     * Shared handle for the permission rationale dialog and the role cancel dialog. The isShowing
     * check before each create keeps at most one of them on screen, and their button listeners
     * read this field, so it must refer to the dialog those buttons belong to.
     */
    AlertDialog dialog;
    /**
     * Counts taps on the sim count advice after the first one; the advice click handler acts when
     * it reaches 7.
     */
    private int dualsimadviceclickcount = 0;
    /**
     * Set to 1 on the first tap of the sim count advice and never reset in this class, so after
     * that tap every further tap goes to the counter.
     */
    private long dualsimadviceclicktime = 0;

    @Override
    protected void onResume() {
        super.onResume();
        if (MultiSimSelector.testPhonePermissions() && MultiSimSelector.getEnabled()) {
            setupBillingClient();
            testRedirectRole();
            innerOnCreateAdvice();
        }
        innerOnCreate();
        IntentFilter intentFilter = new IntentFilter("com.mivezo.multisimselector.REFRESH_FROM_TILE");
        // Registered here and unregistered in onPause, so refresh broadcasts are handled only
        // while the activity is resumed; with no scheduler given, onReceive runs on the main
        // thread.
        registerReceiver(dynamicReceiver, intentFilter, null, null);
    }

    /**
     * Re-runs innerOnCreate for each REFRESH_FROM_TILE broadcast, which re-syncs visibility, the
     * switch and the SIM rows with the stored state.
     */
    private final BroadcastReceiver dynamicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            innerOnCreate();
        }
    };

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume; each pause removes the receiver that the next
        // resume adds again.
        unregisterReceiver(dynamicReceiver);
    }


    /**
     * Dispatches on the request code: the block permission code and codes 5, 48, 49 and 50 return
     * early, and any other code goes through the loop that explains each denied permission or adds
     * the permission advice row.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults) {
        // The block permission request needs no follow-up here.
        if (requestCode == MultiSimSelector.REQUEST_CODE_BLOCK_PERMISSIONS)
        {
            return;
        }
        // Request code 5 only rebuilds the advice list, whatever the user answered.
        if (requestCode == 5)
        {
            innerOnCreateAdvice();
            return;
        }
        // Codes 48, 49 and 50 re-enter backup, restore or copyLogs once the permission is
        // granted, which then opens the document picker. A denial ends there.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Only the first result is read because backup, restore and copyLogs each request exactly
        // one permission; an empty result array, as after a cancelled request, counts as denied.
        if (requestCode == 48) {
            if (granted) backup();
            return;
        }
        if (requestCode == 49) {
            if (granted) restore();
            return;
        }
        if (requestCode == 50) {
            if (granted) copyLogs();
            return;
        }

        // Starts true and turns false on the first denied entry; with an empty result array the
        // loop does nothing and the flag stays true.
        boolean allGranted = true;
        int permissionIndex;
        for (permissionIndex = 0; permissionIndex < grantResults.length; permissionIndex++) {
            // A denied permission for which the system still shows a rationale gets the explaining
            // dialog; one without a rationale gets the advice row, whose tap opens the app info
            // screen where it can be granted by hand.
            if (grantResults[permissionIndex] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                /* permission was denied but may be requested again: explain and offer to ask once more */
                if (shouldShowRequestPermissionRationale(permissions[permissionIndex])) {
                    // Copied to a final local because the button listener runs after the loop has
                    // moved on and must know which permission this dialog was raised for.
                    final int index = permissionIndex;

                    AlertDialog.Builder builder;
                    if (MultiSimSelector.getDarkMode()) {
                        builder = new AlertDialog.Builder(this, R.style.AppTheme_UserDialog_Dark);
                    } else {
                        builder = new AlertDialog.Builder(this, R.style.AppTheme_UserDialog);
                    }
                    builder.setTitle(R.string.no_phone_permission_title);
                    builder.setMessage(MultiSimSelector.getPermissionRequestText() + getResources().getString(R.string.no_phone_general_permission_dialog ));
                    builder.setPositiveButton(R.string.no_permission_yes, null);
                    builder.setNegativeButton(R.string.no_permission_no, null);
                    // When several permissions are denied in one answer, the first raises the
                    // dialog and later ones find it showing and are skipped, so the user sees one
                    // dialog per answer.
                    if (dialog == null || !dialog.isShowing())
                    {
                        dialog = builder.create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface)
                            {
                                // Colours and click listeners are applied in onShow because the
                                // buttons exist only once the dialog is shown; replacing a
                                // button's click listener also drops the dialog's own dismiss,
                                // which is why each listener dismisses explicitly.
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(MultiSimSelector.getAppContext().getColor(R.color.colorAccent));
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(MultiSimSelector.getTextColor());
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        // Only the phone permissions are asked for again, with the
                                        // same request code, so the new answer comes back through
                                        // this method.
                                        if (permissions[index].equals(Manifest.permission.PROCESS_OUTGOING_CALLS)
                                            || permissions[index].equals(Manifest.permission.READ_PHONE_STATE)
                                            || permissions[index].equals(Manifest.permission.CALL_PHONE)
                                        )
                                        {
                                            MultiSimSelector.testPhonePermissions(MainActivity.this, requestCode);
                                        }
                                    }
                                });
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });
                            }

                        });
                        dialog.show();
                    }
                } else {
                    /* create Advice item */
                    if (!listItemsAdvices.contains(new AdvicePermission(MultiSimSelector.getPermissionRequestText() + getResources().getString(R.string.no_phone_general_permission_advice), false))) {
                        listItemsAdvices.add(new AdvicePermission(MultiSimSelector.getPermissionRequestText() + getResources().getString(R.string.no_phone_general_permission_advice), false));
                        adapterAdvices.notifyDataSetChanged();
                    }
                }
            }
        }
        /* all permissions granted, or answer to the initial permission request */
        if (requestCode == 13 || allGranted) {
            MultiSimSelector.setEnabled(MultiSimSelector.testPhonePermissions());
            innerOnCreate();
        }
    }

    /**
     * Copies colour and display name from the current SIM display list into the SIM rows whose id
     * matches; Objects.equals lets a null id match only another null id. Rows without a match keep
     * their values and nothing is redrawn here, so the caller must notify the adapter afterwards.
     */
    void refreshSimSettings() {
        ArrayList<SettingObjectSim> simDisplayList = MultiSimSelector.getSimDisplayList();
        for (int i = 0; i < sraa.getCount(); i++) {
            SettingObject o = sraa.getItem(i);
            if (o instanceof SettingObjectSim)
            {
                SettingObjectSim so = (SettingObjectSim) o;
                // Every SIM row is compared with every display entry, so two rows and two entries
                // mean four comparisons; only rows of type SettingObjectSim take part.
                for (int j = 0; j < simDisplayList.size(); j++) {
                    SettingObjectSim scSim = simDisplayList.get(j);
                    if (Objects.equals(scSim.id, so.id)) {
                        so.color = scSim.color;
                        so.displayName = scSim.displayName;
                    }
                }

            }
        }
    }

    /**
     * Builds the screen once per instance in a fixed order: theme, toolbar, lists, all listeners,
     * then the setting rows; advice and switch sync follow only when phone permissions are granted
     * and the app is enabled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it; the dark mode row relies on this by calling recreate.
        setTheme(MultiSimSelector.getThemePreference());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Created empty before any listener is attached so every handler below can refer to it;
        // fillRecycleViewSettings fills it at the end of this method.
        sraa = new SettingRecyclerArrayAdapter(this, new ArrayList<>());

        Window window = this.getWindow();
        // Lets the window draw the status bar background itself, which setStatusBarColor needs in
        // order to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(this.getColor(R.color.colorPrimaryDark));

        MultiSimSelector.isReceiverRegistered(getApplicationContext());
        KeepAliveSchedule.schedule(getApplicationContext());

        /* Set Toggle Button status */
        switchMssEnabled = findViewById(R.id.switchMssEnabled);
        // Set before the listener is attached, so restoring the stored state here does not run the
        // listener.
        switchMssEnabled.setChecked(MultiSimSelector.getEnabled());
        // Checking goes through testPhonePermissions, which may show the first run dialog or ask
        // for permissions; any path that leaves the switch unchecked ends with the app stored as
        // disabled, the off advice shown and the settings list hidden.
        switchMssEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (testPhonePermissions()) {
                        MultiSimSelector.setEnabled(true);
                        innerOnCreate();
                    } else {
                        // A switch does not re-enter its listener while the listener runs, so the
                        // check below reads the switch itself and disables the app.
                        switchMssEnabled.setChecked(false);
                        /* testPhonePermissions will ask for missing permission */
                    }
                }

                if (!switchMssEnabled.isChecked()) {
                    MultiSimSelector.setEnabled(false);
                    mOffAdviceLayout.setVisibility(View.VISIBLE);
                }
                // Runs on both checking and unchecking, so the settings list follows the stored
                // enabled flag just written.
                setRecyclerVisibility();

                // Sent on every switch change, whether the app ended up enabled or not.
                sendBroadcast(new Intent("com.mivezo.multisimselector.REFRESH_TO_TILE"));
            }
        });
        Intent mIntent = new Intent(this, com.mivezo.multisimselector.ForegroundService.class);
        mIntent.setAction("com.mivezo.multisimselector.START_MY_SERVICE");
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // see the START_MY_SERVICE action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);

        /* List View */
        mListViewAdvices = findViewById(R.id.advice_list);
        // The adapter shares listItemsAdvices, so every later change to that list only needs a
        // notify on this adapter.
        adapterAdvices = new AdviceArrayAdapter(this, listItemsAdvices);
        mListViewAdvices.setAdapter(adapterAdvices);

        mListViewSettings = findViewById(R.id.setting_list);
        mListViewSettings.setLayoutManager(new LinearLayoutManager(this));
        mListViewSettings.setItemAnimator(new DefaultItemAnimator());
        mListViewSettings.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        mListViewSettings.setAdapter(sraa);

        // Looked up after the switch listener is attached; the listener runs only on later
        // changes, by which time this field is set.
        mOffAdviceLayout = (LinearLayout) findViewById(R.id.offadvicelayout);

        // Each advice is recognised by how its text ends, so rows built as a prefix plus a known
        // string, like the permission advice, still match. The checks are not exclusive, and every
        // matching branch runs in turn.
        mListViewAdvices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                /* disable battery optimization */
                if (listItemsAdvices.get(position).value.endsWith(getResources().getString(R.string.advicebatteryoptimization))) {
                    MultiSimSelector.disableBatteryOptimizations(MainActivity.this);
                }
                if (listItemsAdvices.get(position).value.endsWith(getResources().getString(R.string.no_phone_general_permission_advice))) {
                    /* App Info */
                    try {
                        // Opens this package's app info screen; if no activity can start it, the
                        // failure is only logged and the tap does nothing.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.mivezo.multisimselector"));
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e("MainActivity", "mListViewAdvices.setOnItemClickListener no_phone_general_permission_advice", e);
                    }
                }
                if (listItemsAdvices.get(position).value.endsWith(getResources().getString(R.string.adviceoverlap))) {
                    /* overlay permission settings */
                    try {
                        // Opens the overlay permission screen for this package; a failure to start
                        // it is only logged.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.mivezo.multisimselector"));
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e("MainActivity", "mListViewAdvices.setOnItemClickListener adviceoverlap", e);
                    }
                }
                if (listItemsAdvices.get(position).value.endsWith(getResources().getString(R.string.no_redirect_role_advice))) {
                    try {
                        // Any exception from opening the role settings is caught and logged, so a
                        // missing settings screen does not crash the activity.
                        MultiSimSelector.openRoleSettings();
                    } catch (Exception e) {
                        Log.e("MainActivity", "mListViewAdvices.setOnItemClickListener no_redirect_role_advice", e);
                    }
                }
                /* repeated clicks on the sim count advice make the app ignore a single sim */
                if (listItemsAdvices.get(position).value.endsWith(getResources().getString(R.string.advicesimcount)))
                {
                    // First tap: the time is still 0 and 0 is below the current time minus 1000,
                    // so it becomes 1 and nothing is counted. Each later tap adds one to the
                    // count, so the eighth tap brings it to 7.
                    if (dualsimadviceclicktime == 0 &&
                            dualsimadviceclicktime <= System.currentTimeMillis() - 1000) {
                        dualsimadviceclicktime = 1;
                    }  else {
                        dualsimadviceclickcount++;
                    }
                    // Acts only when the count is exactly 7; taps after that push it past 7 and
                    // take no further action.
                    if (dualsimadviceclickcount == 7) {
                        MultiSimSelector.setIgnoreSingleSim(true);
                        adapterAdvices.notifyDataSetChanged();
                        innerOnCreateAdvice();
                        // Checking the switch runs its listener, which enables the app if phone
                        // permissions pass.
                        switchMssEnabled.setChecked(true);
                        // The advice list was rebuilt, so position no longer names this row.
                        return;
                    }
                }
                // Both this advice and the selective popup advice open the same system SIM
                // settings screen.
                if (listItemsAdvices.get(position).value.endsWith(getResources().getString(R.string.advicedualsim))) {
                /* sim settings  */
                    MultiSimSelector.openSimSettings();
                }
                if (listItemsAdvices.get(position).value.endsWith(getResources().getString(R.string.adviceselectivepopup))) {
                /* sim settings  */
                    MultiSimSelector.openSimSettings();
                }
            }
        });
        // Long presses act as shortcuts for four row types; any other row returns false, leaving
        // the long press unconsumed.
        sraa.setOnItemLongClickListener(new SettingRecyclerArrayAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final SettingObject so, final int position, View v) {
                if (so instanceof SettingObjectSupport) {
                    // The true argument attaches logs and device details; a plain tap on the same
                    // row sends the mail without them.
                    SendSupportMail(true);
                    return true;
                }
                if (so instanceof SettingObjectDisableWithoutBluetooth) {
                    Intent intent = new Intent(MainActivity.this, BluetoothDevicesActivity.class);
                    // Request code 0 matches none of the codes handled in onActivityResult, so the
                    // result of this screen is ignored there.
                    startActivityForResult(intent, 0);
                    return true;
                }
                if (so instanceof SettingObjectDefaultSim) {
                    /* sim settings  */
                    MultiSimSelector.openSimSettings();
                    return true;
                }
                if (so instanceof SettingObjectRules) {
                    /* emergency number  */
                    String emergencyNumber = getResources().getString(R.string.emergencyNumber);
                    // The dialog is created with the emergency number string from resources.
                    EmergencyNumberDialog dialog = new EmergencyNumberDialog(MainActivity.this, emergencyNumber);
                    dialog.show();
                    return true;
                }
                return false;
            }
        });
        mListViewAdvices.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int position, long arg3) {
                // Only the sim count advice reacts to a long press, and it consumes the press even
                // when neither count exceeds one and no mail is sent.
                if (listItemsAdvices.get(position).value.endsWith(getResources().getString(R.string.advicesimcount)))
                {
                    if (MultiSimSelector.getActivePhoneAcountHandleCount() > 1 || MultiSimSelector.getActiveSubscriptionInfoCount() > 1) {
                        /* only send support for positive cases */
                        SendSupportMail(true);
                    }
                    return true;
                }
                return false;
            }
        });

        // Each row type has its own branch below; the rating prompt and disabled rows can stop the
        // click before any of them runs.
        sraa.setOnItemClickListener(new SettingRecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final SettingObject so, final int position, View v) {
                // When the rating prompt is due and is actually shown, it takes this tap and the
                // setting is left unchanged.
                if (MultiSimSelector.shouldShowRatingUserInterface()) {
                    if (MultiSimSelector.showRatingUserInterface(MainActivity.this)) {
                        return;
                    }
                }
                // Rows drawn as disabled ignore taps; the enabled state of the view is set by the
                // adapter.
                if (!v.isEnabled()) {
                    return;
                }
                if (so instanceof SettingObjectDefaultSim) {
                    // Opens the chooser with the SIM list and the current default for this row's
                    // time profile.
                    final DefaultSimDialog dialog = new DefaultSimDialog(MainActivity.this, MultiSimSelector.getSimDisplayList(), MultiSimSelector.getDefaultSimId(((SettingObjectDefaultSim) so).timeProfile));
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogX) {
                            ((SettingObjectDefaultSim)so).setDefaultSimId(dialog.getDefaultsim());
                            sraa.notifyItemChanged(position);
                        }
                    });
                    dialog.show();
                }
                if (so instanceof SettingObjectManual) {
                    // The dialog is opened only from the callback handed to testLicense, so the
                    // license check decides whether it appears at all.
                    MultiSimSelector.testLicense(MainActivity.this, so.getDisplayName(), new Runnable() {
                        @Override
                        public void run() {
                            final ManualSimDialog dialog = new ManualSimDialog(MainActivity.this, MultiSimSelector.getUseDefaultSimTimeout());
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogX) {
                                    // A value of 0 also turns use default SIM on and any other
                                    // value turns it off; position-1 is the use default SIM row in
                                    // the fill order, which is why it is redrawn too.
                                    MultiSimSelector.setUseDefaultSimTimeout(dialog.getValue());
                                    MultiSimSelector.setUseDefaultSim(dialog.getValue() == 0);
                                    sraa.notifyItemChanged(position);
                                    sraa.notifyItemChanged(position-1);
                                }
                            });
                            dialog.show();
                        }
                    });
                }
                if (so instanceof SettingObjectManualBt) {
                    MultiSimSelector.testLicense(MainActivity.this, so.getDisplayName(), new Runnable() {
                        @Override
                        public void run() {
                            final ManualSimDialog dialog = new ManualSimDialog(MainActivity.this, MultiSimSelector.getUseDefaultSimTimeoutBt());
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogX) {
                                    // Same pattern as the manual timeout above for the Bluetooth
                                    // case; position-1 is the Bluetooth use default SIM row in the
                                    // fill order.
                                    MultiSimSelector.setUseDefaultSimTimeoutBt(dialog.getValue());
                                    MultiSimSelector.setUseDefaultSimBluetooth(dialog.getValue() == 0);
                                    sraa.notifyItemChanged(position);
                                    sraa.notifyItemChanged(position-1);
                                }
                            });
                            dialog.show();
                        }
                    });
                }
                if (so instanceof SettingObjectManualBefore) {
                    MultiSimSelector.testLicense(MainActivity.this, so.getDisplayName(), new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the manual row above, closing this dialog stores only the
                            // timeout and leaves the use default SIM flag alone, so only this row
                            // is redrawn.
                            final ManualSimDialog dialog = new ManualSimDialog(MainActivity.this, MultiSimSelector.getUseDefaultSimTimeoutBefore(), false);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogX) {
                                    MultiSimSelector.setUseDefaultSimTimeoutBefore(dialog.getValue());
                                    sraa.notifyItemChanged(position);
                                }
                            });
                            dialog.show();
                        }
                    });
                }
                if (so instanceof SettingObjectManualBtBefore) {
                    MultiSimSelector.testLicense(MainActivity.this, so.getDisplayName(), new Runnable() {
                        @Override
                        public void run() {
                            // Stores only the Bluetooth timeout that applies before the call and
                            // redraws this row.
                            final ManualSimDialog dialog = new ManualSimDialog(MainActivity.this, MultiSimSelector.getUseDefaultSimTimeoutBtBefore(), false, true);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogX) {
                                    MultiSimSelector.setUseDefaultSimTimeoutBtBefore(dialog.getValue());
                                    sraa.notifyItemChanged(position);
                                }
                            });
                            dialog.show();
                        }
                    });
                }
                if (so instanceof SettingObjectManualRule) {
                    MultiSimSelector.testLicense(MainActivity.this, so.getDisplayName(), new Runnable() {
                        @Override
                        public void run() {
                            // Stores the timeout used for rules; no other flag depends on it here.
                            final ManualSimDialog dialog = new ManualSimDialog(MainActivity.this, MultiSimSelector.getUseDefaultSimTimeoutRule());
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogX) {
                                    MultiSimSelector.setUseDefaultSimTimeoutRule(dialog.getValue());
                                    sraa.notifyItemChanged(position);
                                }
                            });
                            dialog.show();
                        }
                    });
                }
                if (so instanceof SettingObjectRules) {
                    Intent intent = new Intent(MainActivity.this, RulesActivity.class);
                    // Request code 0 again, so onActivityResult takes no action for this screen.
                    startActivityForResult(intent, 0);
                }
                if (so instanceof SettingObjectTimeProfile) {
                    // Also started with request code 0, so its result is not handled in
                    // onActivityResult.
                    Intent intent = new Intent(MainActivity.this, TimeProfileActivity.class);
                    startActivityForResult(intent, 0);
                }
                if (so instanceof SettingObjectUseDefaultSim) {
                    MultiSimSelector.testLicense(MainActivity.this, so.getDisplayName(), new Runnable() {
                        @Override
                        public void run() {
                            // Toggling keeps flag and timeout consistent: turning on with a
                            // timeout of, say, 20 sets it to 0; turning off while the timeout is 0
                            // sets it to 15; other combinations keep the timeout. position+1 is
                            // the manual row in the fill order and is redrawn too.
                            MultiSimSelector.setUseDefaultSim(! MultiSimSelector.getUseDefaultSim());
                            if (MultiSimSelector.getUseDefaultSim() && MultiSimSelector.getUseDefaultSimTimeout() > 0) {
                                MultiSimSelector.setUseDefaultSimTimeout(0);
                            } else if (!MultiSimSelector.getUseDefaultSim() && MultiSimSelector.getUseDefaultSimTimeout() == 0) {
                                MultiSimSelector.setUseDefaultSimTimeout(15);
                            }
                            sraa.notifyItemChanged(position);
                            sraa.notifyItemChanged(position+1);
                        }
                    });
                }
                if (so instanceof SettingObjectUseDefaultSimBluetooth) {
                    // Same flag and timeout rule as the use default SIM toggle, here for Bluetooth
                    // and without the license check; position+1 is the Bluetooth manual row.
                    MultiSimSelector.setUseDefaultSimBluetooth(! MultiSimSelector.getUseDefaultSimBluetooth());
                    if (MultiSimSelector.getUseDefaultSimBluetooth() && MultiSimSelector.getUseDefaultSimTimeoutBt() > 0) {
                        MultiSimSelector.setUseDefaultSimTimeoutBt(0);
                    } else if (!MultiSimSelector.getUseDefaultSimBluetooth() && MultiSimSelector.getUseDefaultSimTimeoutBt() == 0) {
                        MultiSimSelector.setUseDefaultSimTimeoutBt(15);
                    }
                    sraa.notifyItemChanged(position);
                    sraa.notifyItemChanged(position+1);
                }
                if (so instanceof SettingObjectDisableWithoutBluetooth) {
                    MultiSimSelector.setDisableWoBt(! MultiSimSelector.getDisableWoBt());
                    sraa.notifyItemChanged(position);
                    /* also update other settings */
                    for (int i = 0; i < sraa.getCount(); i++) {
                        if (sraa.getItem(i) instanceof SettingObjectUseDefaultSim || sraa.getItem(i) instanceof SettingObjectManual || sraa.getItem(i) instanceof SettingObjectManualBefore) {
                            sraa.notifyItemChanged(i);
                        }
                    }
                }
                if (so instanceof SettingObjectDisableRedirectService) {
                    // Flips the stored flag and redraws only this row; the row exists only on API
                    // 29 and above when the redirect role is held.
                    MultiSimSelector.setDisableRedirectService(! MultiSimSelector.getDisableRedirectService());
                    sraa.notifyItemChanged(position);
                }
                if (so instanceof SettingObjectShowToast) {
                    MultiSimSelector.setShowToast(! MultiSimSelector.getShowToast());
                    sraa.notifyItemChanged(position);
                }
                if (so instanceof SettingObjectRememberChoice) {
                    MultiSimSelector.setRememberChoice(! MultiSimSelector.getRememberChoice());
                    sraa.notifyItemChanged(position);
                }
                // Flips the stored preference and rebuilds the screen so the new theme takes
                // effect.
                if (so instanceof SettingObjectDarkMode) {
                    MultiSimSelector.setDarkMode(! MultiSimSelector.getDarkMode());
                    // recreate builds a new instance whose onCreate applies the theme again, and
                    // none of this instance's fields, the billing clients included, carry over.
                    recreate();
                }
                if (so instanceof SettingObjectImportSettings) {
                    // Goes through the storage permission check in restore before any picker
                    // opens.
                    restore();
                }
                if (so instanceof SettingObjectExportSettings) {
                    // Goes through the storage permission check in backup before any picker opens.
                    backup();
                }
                if (so instanceof SettingObjectTest) {
                    // This row is only added for developers by fillRecycleViewSettings.
                    MultiSimSelector.testTranslations();
                    MultiSimSelector.test();
                }
                if (so instanceof SettingObjectSim)
                {
                    final SettingObjectSim selectedSim = (SettingObjectSim) so;
                    // The dialog starts from the row's current colour, name and id.
                    final SimDialog dialog = new SimDialog(MainActivity.this, selectedSim.color, selectedSim.displayName, selectedSim.id);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogX) {
                            // Only a saved dialog changes anything; closing it any other way
                            // leaves the row and the stored SIMs untouched.
                            if (dialog.saved) {
                                selectedSim.color = dialog.getColor();
                                selectedSim.displayName = dialog.getDisplayname();
                                sraa.notifyItemChanged(position);
                                // Redraws the default SIM row for profile 0 after the SIM row
                                // changed.
                                sraa.update(new SettingObjectDefaultSim(0));
                                ArrayList<SimObject> simObjectArrayList = MultiSimSelector.getSimObjects();
                                for (int j = 0; j < simObjectArrayList.size(); j++) {
                                    SimObject simObject = simObjectArrayList.get(j);
                                    if (selectedSim.id.equals(simObject.id)) {
                                        // For this set to compile SettingObjectSim must be a
                                        // SimObject; the stored entry with the same id is replaced
                                        // by the edited row object itself, and the whole list is
                                        // then saved with setSimObjects.
                                        simObjectArrayList.set(j, selectedSim);
                                    }
                                }
                                MultiSimSelector.setSimObjects(simObjectArrayList);
                            }
                        }
                    });
                    dialog.show();
                }
                if (so instanceof SettingObjectSupport) {
                    SendSupportMail(false);
                }
                if (so instanceof SettingObjectShareWithFriends) {
                    /* share app via social network */
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // Shares the app name followed by its store page address as plain text through
                    // the system chooser.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s: %s", getResources().getString(R.string.app_name), "https://play.google.com/store/apps/details?id=com.mivezo.multisimselector"));
                    sendIntent.setType("text/plain");
                    Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.sharewithfriends));
                    startActivity(shareIntent);
                }
                if (so instanceof SettingObjectTranslate) {
                    /* open website for translations */
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://poeditor.com/join/project/PzEzWhowyD"));
                    startActivity(browserIntent);
                }
                if (so instanceof SettingObjectLicense)
                {
                    // A purchase can only start once a default SKU is available; without one the
                    // tap is only logged, and the return ends the click handler since this is the
                    // last branch.
                    SkuDetails skuDetails = MultiSimSelector.getDefaultSku();
                    BillingFlowParams flowParams;

                    if (skuDetails != null) {
                        flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                    } else {
                        Log.d("MultiSimSelector", "No default Sku found");
                        MultiSimSelector.getLogger().info("No default Sku found");
                        return;
                    }

                    // billingClient stays null until setupBillingClient has run in this instance,
                    // in which case the tap is only logged.
                    if (billingClient != null) {
                        BillingResult responseCode = billingClient.launchBillingFlow(MainActivity.this, flowParams);
                        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            /* billing callback will call onPurchasesUpdated */
                            Log.d("MultiSimSelector", "Billing Flow startet");
                            MultiSimSelector.getLogger().info("Billing Flow startet");
                        } else {
                            Log.d("MultiSimSelector", "Billing Flow cannot start: " + responseCode.getDebugMessage());
                            MultiSimSelector.getLogger().info("Billing Flow cannot start: " + responseCode.getDebugMessage());
                        }
                    } else {
                        Log.d("MultiSimSelector", "error starting Billing Flow, billingClient is null");
                        MultiSimSelector.getLogger().info("error starting Billing Flow, billingClient is null");
                    }
                }
            }
        });
        sraa.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
            }
        });
        // Runs before any call to setupBillingClient in this instance, so billingClient is still
        // null here and the license row is not added by this fill; the SKU details callback adds
        // it later.
        fillRecycleViewSettings();
        if (MultiSimSelector.testPhonePermissions()) {
            if (MultiSimSelector.getEnabled()) {
                // The block permission check runs only on API 28, and onRequestPermissionsResult
                // returns at once for its request code.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                    MultiSimSelector.testBlockPermissions(this);
                }
                innerOnCreateAdvice();
                innerOnCreate();
            }
        }
    }

    /**
     * Shows the settings list only while the app is stored as enabled; GONE also frees its layout
     * space for the off advice.
     */
    private void setRecyclerVisibility(){
        if (MultiSimSelector.getEnabled()) {
            mListViewSettings.setVisibility(View.VISIBLE);
        } else {
            mListViewSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Without read access the permission is requested with code 49, and on a grant
     * onRequestPermissionsResult calls restore again; with access a document picker opens and
     * onActivityResult passes the chosen URI to restoreSettings.
     */
    private void restore() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // Filter to only show results that can be "opened", such as a
            // file (as opposed to a list of contacts or timezones)
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setTypeAndNormalize("application/*");
            startActivityForResult(intent, 49);
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 49);
        }
    }

    /**
     * Without write access the permission is requested with code 48 and backup runs again on a
     * grant; with it a create document picker opens and onActivityResult writes the settings to
     * the chosen URI.
     */
    private void backup() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/mssbak");
            // The suggested name carries a twelve digit timestamp in the pattern yyyyMMddHHmm, so
            // a backup taken at 15:30 ends in 1530.mssbak; the pattern uses the default locale.
            intent.putExtra(Intent.EXTRA_TITLE, String.format("MultiSimSelectos_%s.mssbak", new SimpleDateFormat("yyyyMMddHHmm").format(new Date())));
            startActivityForResult(intent, 48);
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 48);
        }
    }

    /**
     * Same two step flow as backup with code 50; the chosen URI is handed to
     * MultiSimSelector.copyLogs in onActivityResult.
     */
    private void copyLogs() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, String.format("MultiSimSelectos_logs_%s.log", new SimpleDateFormat("yyyyMMddHHmm").format(new Date())));
            startActivityForResult(intent, 50);
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 50);
        }
    }

    /**
     * Builds a support mail. With debug set it first writes device details, advices, settings, SIM
     * data, rules, emergency numbers and the trial account into the app log, then attaches a fresh
     * logcat dump and every logfile.*.txt file in the cache dir. Each collection step has its own
     * try, so one failure does not stop the rest.
     */
    public void SendSupportMail(boolean debug)
    {
        Uri uriLogs = null;
        ArrayList<Uri> streams = new ArrayList<>();
        if (debug) {
            /* final debug log */
            MultiSimSelector.getLogger().info(String.format("Multi Sim Selector %s: (%s %s Android %s)", BuildConfig.VERSION_NAME, android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE));
            MultiSimSelector.getLogger().info(String.format("Build.VERSION.SECURITY_PATCH: %s", Build.VERSION.SECURITY_PATCH));
            MultiSimSelector.getLogger().info(String.format("Build.HARDWARE: %s", Build.HARDWARE));
            MultiSimSelector.getLogger().info(String.format("Build.PRODUCT: %s", Build.PRODUCT));

            try {
                for (int i = 0; i < listItemsAdvices.size(); i++) {
                    Advice o = listItemsAdvices.get(i);
                    MultiSimSelector.getLogger().info(String.format("Advice: %s", o.value));
                }
            } catch (Exception e) {
                MultiSimSelector.getLogger().info("GetAdvices error: " + e.toString());
            }

            try {
                for (int i = 0; i < sraa.getCount(); i++) {
                    SettingObject soSetting = sraa.getItem(i);
                    // Only rows with a non-null value are logged, each labelled with its class
                    // name.
                    if (soSetting.getValue() != null) {
                        MultiSimSelector.getLogger().info(String.format("%s: %s", soSetting.getClass().getName(), soSetting.getValue()));
                    }
                }
            } catch (Exception e) {
                MultiSimSelector.getLogger().info("GetSettings error: " + e.toString());
            }

            try {
                MultiSimSelector.logSubscription();
            } catch (Exception e) {
                MultiSimSelector.getLogger().info("GetSubscriptions error: " + e.toString());
            }
            try {
                MultiSimSelector.logPhoneAccountHandle();
            } catch (Exception e) {
                MultiSimSelector.getLogger().info("GetPhoneAccountHandles error: " + e.toString());
            }
            try {
                for (RuleObject o : MultiSimSelector.getRuleObjects()) {
                    MultiSimSelector.getLogger().info(String.format("%s: %s / %s / simId: %d", o.getClass().getName(), o.getTitle(), o.getDescription(), o.getSim()));
                }
            } catch (Exception e) {
                MultiSimSelector.getLogger().info("GetRules error: " + e.toString());
            }
            try {
                MultiSimSelector.getLogger().info(String.format("EmergencyNumbers: %s", TextUtils.join(", ", MultiSimSelector.getEmergencyNumbers())));
            } catch (Exception e) {
                MultiSimSelector.getLogger().info("GetEmergencyNumbers error: " + e.toString());
            }
            try {
                // The trial account is logged only when one is stored.
                String trialyAccount = MultiSimSelector.getTrialyAccount();
                if (trialyAccount != null) {
                    MultiSimSelector.getLogger().info(String.format("Trialy account: %s", trialyAccount));
                }
            } catch (Exception e) {
                MultiSimSelector.getLogger().info("GetTrialyAccount error: " + e.toString());
            }
            /* dump logcat into the cache dir and attach it together with the log files */
            try {
                // Any old dump is deleted first so the file holds only the current buffer; with -d
                // logcat writes the buffer and exits instead of streaming.
                File outputFile = new File(this.getCacheDir(), "logcat.txt");
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                if (outputFile.createNewFile()) {
                    outputFile.deleteOnExit();
                    String cmd = "logcat -d -f " + outputFile.getAbsolutePath();
                    Process logcatProcess = Runtime.getRuntime().exec(cmd);
                    synchronized (logcatProcess)
                    {
                        // waitFor blocks the calling thread until logcat has finished writing, so
                        // the file is complete before it is attached.
                        logcatProcess.waitFor();
                    }
                }

                // The authority must match a FileProvider declared for this package; getUriForFile
                // throws for a file outside its configured paths, and that lands in the catch
                // below.
                uriLogs = FileProvider.getUriForFile(this, "com.mivezo.multisimselector", outputFile);
                File folder = new File(this.getCacheDir().getAbsolutePath());
                // An unreadable cache dir makes listFiles return null, which requireNonNull turns
                // into an exception caught below; uriLogs was already set by then, so the logcat
                // dump is still attached.
                File[] listOfFiles = Objects.requireNonNull(folder.listFiles(new FileFilter() {
                    private boolean isFileWorthZipping(File file) {
                        return file.getName().startsWith("logfile.") && file.getName().endsWith(".txt");
                    }

                    @Override
                    public boolean accept(File file) {
                        return isFileWorthZipping(file);
                    }
                }));

                for (File f : listOfFiles) {
                    streams.add(FileProvider.getUriForFile(this, "com.mivezo.multisimselector", f));
                }
            } catch (Exception e) {
                Log.e("MultiSimSelector", "Write Log", e);
            }
        }

        /* send email */
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));

        // ACTION_SEND_MULTIPLE is used so EXTRA_STREAM can carry a list of attachment URIs.
        Intent mail = new Intent(Intent.ACTION_SEND_MULTIPLE);
        String[] to = { "support@mail.example" };
        mail.putExtra(Intent.EXTRA_EMAIL, to);
        String getSupportTxt = getResources().getString(R.string.getsupport);
        String msgSubject = String.format("Multi Sim Selector %s: %s (%s %s Android %s)", BuildConfig.VERSION_NAME, getSupportTxt, android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);
        String mailGreatApp = String.format("%s\r\n%s", getResources().getString(R.string.ratebody2), getResources().getString(R.string.ratebody3));
        mail.putExtra(Intent.EXTRA_SUBJECT, msgSubject);
        mail.putExtra(Intent.EXTRA_TEXT, mailGreatApp);
        /* the mailto selector limits the target to email apps instead of any share target */
        mail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mail.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // The logcat dump goes last, after the log files; without debug no stream extra is set at
        // all.
        if (debug) {
            if (uriLogs != null) {
                streams.add(uriLogs);
            }
            mail.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        }


        mail.setSelector(emailIntent);
        // Below API 30 resolveActivity can check for a mail app first; from API 30 package
        // visibility rules can hide installed apps from that check, so the intent is started
        // directly and a failure is caught.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            if (mail.resolveActivity(getPackageManager()) != null) {
                startActivity(mail);
            } else {
                Toast.makeText(MultiSimSelector.getAppContext(), "no mail client found", Toast.LENGTH_LONG).show();
            }
        } else {
            /* start directly and show a toast if no activity handles the intent */
            try {
                startActivity(mail);
            } catch (Exception e) {
                Toast.makeText(MultiSimSelector.getAppContext(), "no mail client found", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Three cases: on API 29 and above without the role and before the first explanation, a dialog
     * explains it, its positive button requests the role and its negative button closes the
     * activity; later without the role, only the advice row is added; with the role, or below API
     * 29, the advice row is removed and true is returned.
     */
    private boolean testRedirectRole() {
        if (! MultiSimSelector.getInitalRoleDialogShown() && ! MultiSimSelector.testRedirectRole() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AlertDialog.Builder builder;
            if (MultiSimSelector.getDarkMode()) {
                builder = new AlertDialog.Builder(this, R.style.AppTheme_UserDialog_Dark);
            } else {
                builder = new AlertDialog.Builder(this, R.style.AppTheme_UserDialog);
            }
            builder.setTitle(R.string.no_redirect_role_title);
            builder.setMessage(R.string.no_redirect_role_dialog);
            builder.setPositiveButton(R.string.no_permission_understood, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.cancel();
                    dialogInterface.dismiss();
                    // Marked as shown before the request, so the next call takes the advice branch
                    // even if the request is refused.
                    MultiSimSelector.setInitalRoleDialogShown(true);
                    MultiSimSelector.testRedirectRole(MainActivity.this);
                }
            });
            builder.setNegativeButton(R.string.no_permission_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Declining closes the activity instead of continuing without the role.
                    finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(MultiSimSelector.getAppContext().getColor(R.color.colorAccent));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(MultiSimSelector.getTextColor());
                }
            });
            dialog.show();

            // The dialog does not block, so this reports the role state at the moment the dialog
            // was shown.
            return MultiSimSelector.testRedirectRole();
        } else if (! MultiSimSelector.testRedirectRole() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            /* create Advice item */
            if (!listItemsAdvices.contains(new Advice(getResources().getString(R.string.no_redirect_role_advice),false))) {
                listItemsAdvices.add(new Advice(getResources().getString(R.string.no_redirect_role_advice),false));
                adapterAdvices.notifyDataSetChanged();
            }
            return false;
        } else {
            if (listItemsAdvices.contains(new Advice(getResources().getString(R.string.no_redirect_role_advice),false))) {
                listItemsAdvices.remove(new Advice(getResources().getString(R.string.no_redirect_role_advice),false));
                adapterAdvices.notifyDataSetChanged();
            }
            return true;
        }
    }

    /**
     * On first use without permissions it shows an explaining dialog and returns false while the
     * dialog is open; otherwise it checks permissions with this activity, adds the sim count
     * advice on a single SIM device and returns whether the check passed.
     */
    private boolean testPhonePermissions() {
        if (! MultiSimSelector.getInitalPermissionDialogShown() && ! MultiSimSelector.testPhonePermissions()) {
            AlertDialog.Builder builder;
            if (MultiSimSelector.getDarkMode()) {
                builder = new AlertDialog.Builder(this, R.style.AppTheme_UserDialog_Dark);
            } else {
                builder = new AlertDialog.Builder(this, R.style.AppTheme_UserDialog);
            }
            builder.setTitle(R.string.no_phone_permission_title);
            builder.setMessage(MultiSimSelector.getPermissionRequestText() + getResources().getString(R.string.no_phone_general_permission_dialog));
            builder.setPositiveButton(R.string.no_permission_understood,  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    MultiSimSelector.setInitalPermissionDialogShown(true);
                    // Answers come back with code 13, which onRequestPermissionsResult treats as
                    // the initial request; if the switch flips to checked here, its listener calls
                    // this method again, which then takes the second branch because the dialog is
                    // marked as shown.
                    if (MultiSimSelector.testPhonePermissions(MainActivity.this, 13)) {
                        switchMssEnabled.setChecked(MultiSimSelector.hasMultipleSims() || MultiSimSelector.isDeveloper() || MultiSimSelector.isFirebase());
                    } else {
                        switchMssEnabled.setChecked(false);
                        /* testPhonePermissions will ask for missing permission */
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.no_permission_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Declining closes the activity; the dialog flag stays unset, so the dialog
                    // appears again next time.
                    finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(MultiSimSelector.getAppContext().getColor(R.color.colorAccent));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(MultiSimSelector.getTextColor());
                }
            });
            dialog.show();
            return false;
        } else {
            if (MultiSimSelector.testPhonePermissions(this)) {
                // A single SIM only adds the advice; the method still returns true, so the switch
                // listener goes on to enable the app.
                if (! MultiSimSelector.hasMultipleSims()) {
                    /* create Advice item */
                    if (!listItemsAdvices.contains(new Advice(getResources().getString(R.string.advicesimcount),false))) {
                        listItemsAdvices.add(new Advice(getResources().getString(R.string.advicesimcount),false));
                        adapterAdvices.notifyDataSetChanged();
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Brings the advice list in line with the current state: each advice is added when its
     * condition holds and removed when it does not, with contains checks so repeated calls never
     * duplicate a row. Without phone permissions nothing changes; with a single SIM only the sim
     * count advice is ensured and the other rows keep whatever state they had.
     */
    private void innerOnCreateAdvice()  {
        if (MultiSimSelector.testPhonePermissions()) {
            // Permissions are now granted, so the permission advice added by
            // onRequestPermissionsResult is removed.
            if (listItemsAdvices.contains(new AdvicePermission(MultiSimSelector.getPermissionRequestText() + getResources().getString(R.string.no_phone_general_permission_advice), false))) {
                listItemsAdvices.remove(new AdvicePermission(MultiSimSelector.getPermissionRequestText() + getResources().getString(R.string.no_phone_general_permission_advice), false));
                adapterAdvices.notifyDataSetChanged();
            }
            if (MultiSimSelector.hasMultipleSims())
            {
                // Several SIMs are present, so the sim count advice no longer applies.
                if (listItemsAdvices.contains(new Advice(getResources().getString(R.string.advicesimcount),false))) {
                    listItemsAdvices.remove(new Advice(getResources().getString(R.string.advicesimcount),false));
                    adapterAdvices.notifyDataSetChanged();
                }

                // The dual SIM advice is shown while no system default SIM is selected and removed
                // once one is.
                if (! MultiSimSelector.isSystemDefaultSimSelected()) {
                    // create Advice item
                    if (!listItemsAdvices.contains(new Advice(getResources().getString(R.string.advicedualsim),false))) {
                        listItemsAdvices.add(new Advice(getResources().getString(R.string.advicedualsim),false));
                        adapterAdvices.notifyDataSetChanged();
                    }
                } else {
                    if (listItemsAdvices.contains(new Advice(getResources().getString(R.string.advicedualsim),false))) {
                        listItemsAdvices.remove(new Advice(getResources().getString(R.string.advicedualsim),false));
                        adapterAdvices.notifyDataSetChanged();
                    }
                }

                if (MultiSimSelector.isSelectivePopupEnabled()) {
                    // create Advice item
                    if (!listItemsAdvices.contains(new Advice(getResources().getString(R.string.adviceselectivepopup),false))) {
                        listItemsAdvices.add(new Advice(getResources().getString(R.string.adviceselectivepopup),false));
                        adapterAdvices.notifyDataSetChanged();
                    }
                } else {
                    if (listItemsAdvices.contains(new Advice(getResources().getString(R.string.adviceselectivepopup),false))) {
                        listItemsAdvices.remove(new Advice(getResources().getString(R.string.adviceselectivepopup),false));
                        adapterAdvices.notifyDataSetChanged();
                    }
                }

                // PowerSaver advice
                if (MultiSimSelector.getPowerSaverIntent() != null) {
                    // create Advice item
                    if (!listItemsAdvices.contains(new Advice(getResources().getString(R.string.advicepowersaver),true))) {
                        // This advice and the special permission advice are built with true as the
                        // second argument, so their lookups use true as well to find the same row.
                        listItemsAdvices.add(new Advice(getResources().getString(R.string.advicepowersaver),true));
                        adapterAdvices.notifyDataSetChanged();
                    }
                } else {
                    if (listItemsAdvices.contains(new Advice(getResources().getString(R.string.advicepowersaver),true))) {
                        listItemsAdvices.remove(new Advice(getResources().getString(R.string.advicepowersaver),true));
                        adapterAdvices.notifyDataSetChanged();
                    }
                }

                // Battery Optimization advice
                if (! MultiSimSelector.isBatteryOptimizationsdisabled(this)) {
                    // create Advice item
                    if (!listItemsAdvices.contains(new Advice(getResources().getString(R.string.advicebatteryoptimization),false))) {
                        listItemsAdvices.add(new Advice(getResources().getString(R.string.advicebatteryoptimization), false));
                        adapterAdvices.notifyDataSetChanged();
                    }
                } else {
                    if (listItemsAdvices.contains(new Advice(getResources().getString(R.string.advicebatteryoptimization),false))) {
                        listItemsAdvices.remove(new Advice(getResources().getString(R.string.advicebatteryoptimization),false));
                        adapterAdvices.notifyDataSetChanged();
                    }
                }

                // special permission advice
                if (MultiSimSelector.getSpecialPermissionIntent() != null) {
                    // create Advice item
                    if (!listItemsAdvices.contains(new Advice(getResources().getString(R.string.advicespecialpermission),true))) {
                        listItemsAdvices.add(new Advice(getResources().getString(R.string.advicespecialpermission),true));
                        adapterAdvices.notifyDataSetChanged();
                    }
                } else {
                    if (listItemsAdvices.contains(new Advice(getResources().getString(R.string.advicespecialpermission),true))) {
                        listItemsAdvices.remove(new Advice(getResources().getString(R.string.advicespecialpermission),true));
                        adapterAdvices.notifyDataSetChanged();
                    }
                }

                // The overlay advice shows when either the platform check or the reflection check
                // reports that overlays are not allowed; both must pass to remove it.
                if (!Settings.canDrawOverlays(this) || ! MultiSimSelector.canDrawOverlaysUsingReflection()) {
                    // create Advice item
                    if (!listItemsAdvices.contains(new Advice(getResources().getString(R.string.adviceoverlap),false))) {
                        listItemsAdvices.add(new Advice(getResources().getString(R.string.adviceoverlap),false));
                        adapterAdvices.notifyDataSetChanged();
                    }
                } else {
                    if (listItemsAdvices.contains(new Advice(getResources().getString(R.string.adviceoverlap),false))) {
                        listItemsAdvices.remove(new Advice(getResources().getString(R.string.adviceoverlap),false));
                        adapterAdvices.notifyDataSetChanged();
                    }
                }

                /* redirect role exists from API level 29 */
                if (! MultiSimSelector.testRedirectRole() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    /* create Advice item */
                    if (!listItemsAdvices.contains(new Advice(getResources().getString(R.string.no_redirect_role_advice),false))) {
                        // Same add and remove logic as the second and third branches of
                        // testRedirectRole, here without the first time dialog.
                        listItemsAdvices.add(new Advice(getResources().getString(R.string.no_redirect_role_advice),false));
                        adapterAdvices.notifyDataSetChanged();
                    }
                } else {
                    if (listItemsAdvices.contains(new Advice(getResources().getString(R.string.no_redirect_role_advice),false))) {
                        listItemsAdvices.remove(new Advice(getResources().getString(R.string.no_redirect_role_advice),false));
                        adapterAdvices.notifyDataSetChanged();
                    }
                }
            } else {
                /* create Advice item */
                if (!listItemsAdvices.contains(new Advice(getResources().getString(R.string.advicesimcount),false))) {
                    listItemsAdvices.add(new Advice(getResources().getString(R.string.advicesimcount),false));
                    adapterAdvices.notifyDataSetChanged();
                }
            }

            // Notifies once more even when nothing changed, so the list is redrawn on every call.
            adapterAdvices.notifyDataSetChanged();
        }
    }

    /**
     * Syncs visibility, billing and the switch with the stored state; the SIM rows are refreshed
     * only when canEnable holds.
     */
    private void innerOnCreate()
    {
        /* configure views first */
        setRecyclerVisibility();

        // Safe to call often, since each client is created only while its field is null.
        setupBillingClient();

        if (! MultiSimSelector.testPhonePermissions()) {
            return;
        }

        // A change of the switch state here fires its listener: unchecking stores the app as
        // disabled and shows the off advice, and checking runs testPhonePermissions and may enter
        // this method once more.
        switchMssEnabled.setChecked(canEnable());
        if (! canEnable()) {
            return;
        }

        // The off advice is hidden only on the enabled path; the disabled path leaves it as the
        // switch listener set it.
        mOffAdviceLayout.setVisibility(View.GONE);

        /* List View */
        fillSimList();
        sraa.notifyDataSetChanged();
    }

    /**
     * Rebuilds the whole settings list in a fixed order that other code relies on: each manual row
     * redraws position-1 and each use default row redraws position+1, so each use default row must
     * stay directly above its manual row, and the redirect service row is later inserted after the
     * toast row.
     */
    private void fillRecycleViewSettings()
    {
        sraa.clear();
        // Notifies right after clearing so the recycler does not keep views bound to the removed
        // rows.
        sraa.notifyDataSetChanged();
        sraa.add(new SettingObjectTrial());
        sraa.add(new SettingObjectHeadline(getResources().getString(R.string.simcards)));
        // The SIM headline was just added at index 1, so the SIMs go right after it and before the
        // default SIM row.
        fillSimList();
        sraa.add(new SettingObjectDefaultSim(0));
        sraa.add(new SettingObjectHeadline(getResources().getString(R.string.settings)));
        sraa.add(new SettingObjectRules());
        sraa.add(new SettingObjectUseDefaultSim());
        sraa.add(new SettingObjectManual());
        sraa.add(new SettingObjectManualBefore());
        sraa.add(new SettingObjectUseDefaultSimBluetooth());
        sraa.add(new SettingObjectManualBt());
        sraa.add(new SettingObjectManualBtBefore());
        sraa.add(new SettingObjectDisableWithoutBluetooth());
        sraa.add(new SettingObjectRememberChoice());
        sraa.add(new SettingObjectManualRule());
        sraa.add(new SettingObjectShowToast());
        // Below API 29 the dark mode row is offered; from API 29 the redirect service row appears
        // only once the role is held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            sraa.add(new SettingObjectDarkMode());
        } else {
            if (MultiSimSelector.testRedirectRole()) {
                sraa.add(new SettingObjectDisableRedirectService());
            }
        }
        if (MultiSimSelector.isDeveloper()) {
            sraa.add(new SettingObjectTest());
        }
        sraa.add(new SettingObjectHeadline(getResources().getString(R.string.export_import_settings)));
        sraa.add(new SettingObjectExportSettings());
        sraa.add(new SettingObjectImportSettings());
        sraa.add(new SettingObjectHeadline(getResources().getString(R.string.about)));
        sraa.add(new SettingObjectSupport());
        sraa.add(new SettingObjectShareWithFriends());
        // A license row is added here only for a client that is already connected; otherwise the
        // SKU details callback adds it after the share row.
        if (! MultiSimSelector.isLicensedFull()) {
            if (billingClient != null) {
                if (billingClient.isReady()) {
                    sraa.add(new SettingObjectLicense());
                }
            }
        }
        sraa.add(new SettingObjectTrial());
        sraa.add(new SettingObjectVersion());
        sraa.notifyDataSetChanged();
    }

    /**
     * True only when the app is stored as enabled, one of hasMultipleSims, hasRulesSet,
     * isDeveloper or isFirebase holds, and the permission check with this activity passes; &&
     * short-circuits, so that last check runs only when the first two hold.
     */
    private boolean canEnable()
    {
        return MultiSimSelector.getEnabled() && (MultiSimSelector.hasMultipleSims() || MultiSimSelector.hasRulesSet() || MultiSimSelector.isDeveloper() || MultiSimSelector.isFirebase()) && MultiSimSelector.testPhonePermissions(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the role request result, then the three document pickers; request code 0 from
        // the rules, time profile and Bluetooth screens matches none of these branches.
        if (requestCode == MultiSimSelector.REQUEST_CODE_ROLE_REDIRECT) {
            /* result of the RoleManager redirection request for Android 10 */
            testRedirectRoleRequestRunning = false;
            Log.d("MultiSimSelector", "onActivityResult: REQUESTCODE_ROLE_REDIRECT: resultcode: " + resultCode);
            MultiSimSelector.getLogger().info("onActivityResult: REQUESTCODE_ROLE_REDIRECT: resultcode: " + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                // A granted role adds the redirect service row after the toast row, matching where
                // fillRecycleViewSettings places it on API 29 and above.
                if (!sraa.contains(new SettingObjectDisableRedirectService())) {
                    sraa.addAfter(new SettingObjectShowToast(), new SettingObjectDisableRedirectService());
                }
                sraa.notifyDataSetChanged();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The explaining dialog appears only when testRedirectRoleCanceled returns true,
                // and only if the shared dialog is not already showing.
                if (MultiSimSelector.testRedirectRoleCanceled()) {
                    AlertDialog.Builder builder;
                    if (MultiSimSelector.getDarkMode()) {
                        builder = new AlertDialog.Builder(this, R.style.AppTheme_UserDialog_Dark);
                    } else {
                        builder = new AlertDialog.Builder(this, R.style.AppTheme_UserDialog);
                    }
                    builder.setTitle(R.string.no_redirect_role_title);
                    builder.setMessage(R.string.no_redirect_role_dialog);
                    builder.setPositiveButton(R.string.no_permission_yes, null);
                    builder.setNegativeButton(R.string.no_permission_no, null);
                    if (dialog == null || !dialog.isShowing()) {
                        dialog = builder.create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(MultiSimSelector.getAppContext().getColor(R.color.colorAccent));
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(MultiSimSelector.getTextColor());
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        // Requests the role again; its answer comes back through
                                        // this method with the same request code.
                                        MultiSimSelector.testRedirectRole(MainActivity.this);
                                    }
                                });
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        /* create Advice item */
                                        MultiSimSelector.testRedirectRoleCanceled();
                                        if (!listItemsAdvices.contains(new Advice(getResources().getString(R.string.no_redirect_role_advice), false))) {
                                            listItemsAdvices.add(new Advice(getResources().getString(R.string.no_redirect_role_advice), false));
                                            adapterAdvices.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        });
                        dialog.show();
                    }
                }
            }
        }

        // data is null when the picker is left without a choice, so nothing is written; any error
        // from the backup is shown as a toast with the exception message.
        if (requestCode == 48 && data != null) {
            final Uri uri = data.getData();
            try {
                MultiSimSelector.backupSettings(uri);
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == 49 && data != null) {
            final Uri uri = data.getData();
            try {
                MultiSimSelector.restoreSettings(uri);
                // Restored SIM colours and names are copied into the existing rows before the list
                // is redrawn.
                refreshSimSettings();
                sraa.notifyDataSetChanged();
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == 50 && data != null) {
            final Uri uri = data.getData();
            try {
                // Writes the logs to the chosen document; failures only show a toast with the
                // exception message.
                MultiSimSelector.copyLogs(uri);
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Inserts the SIMs right after the SIM headline, keeping their display order. With the
     * headline at index 1 and two SIMs where the first is already present at 2, the index moves to
     * 3 and only the second SIM is inserted there. The index advances for present SIMs too, so a
     * missing one lands after those before it.
     */
    private void fillSimList() {
        if (MultiSimSelector.testPhonePermissions()) {
            ArrayList<SettingObjectSim> simDisplayList = MultiSimSelector.getSimDisplayList();
            int nextIndexSim = sraa.indexOf(new SettingObjectHeadline(getResources().getString(R.string.simcards)));
            // indexOf returns -1 when the headline is missing; index 0 also falls through to
            // addAll, which appends at the end.
            if (nextIndexSim > 0) {
                nextIndexSim++;
                for (SettingObjectSim so : simDisplayList) {
                    if (!sraa.contains(so)) {
                        sraa.add(nextIndexSim, so);
                    }
                    nextIndexSim++;
                }
            } else {
                /* on create: simply add all */
                sraa.addAll(simDisplayList);
            }
        }
    }

    /**
     * Creates the Trialy and billing clients once per instance. When the connection is set up it
     * requests the full license SKU details asynchronously, acknowledges owned purchases, records
     * the owned SKUs and then checks the trial; a later call finds both fields set and does
     * nothing.
     */
    private void setupBillingClient() {
        if (trialyClient == null) {
            trialyClient = new Trialy(MainActivity.this, "TRIALY_APP_KEY_PLACEHOLDER");
            trialyClient.enableLogging();
        }
        if (billingClient == null) {
            // enablePendingPurchases is required by the billing library before build, and this
            // activity is the listener for purchase updates.
            billingClient = BillingClient.newBuilder(MainActivity.this).setListener(MainActivity.this).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    // Both the result code and isReady must pass before any query is made; either
                    // failure is only logged.
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        if (billingClient.isReady()) {
                            List<String> skuList = new ArrayList<>();
                            skuList.add("com.mivezo.multisimselector.full_license");
                            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                                    .setSkusList(skuList)
                                    .setType(BillingClient.SkuType.INAPP)
                                    .build();
                            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuList)
                                {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // Stores the SKU details, from which getDefaultSku later
                                        // supplies the product for the license row.
                                        MultiSimSelector.setAvailableSkuObjects(((ArrayList<SkuDetails>) skuList));

                                        if (! MultiSimSelector.isLicensedFull()) {
                                            // The license row is added after the share row and the
                                            // trial row redrawn only when no full license exists
                                            // and the row is not there yet, so repeated answers do
                                            // not duplicate it.
                                            if (! sraa.contains(new SettingObjectLicense())) {
                                                sraa.addAfter(new SettingObjectShareWithFriends(), new SettingObjectLicense());
                                                sraa.update(new SettingObjectTrial());
                                            }
                                        }
                                    } else {
                                        Log.d("MultiSimSelector", "Cannot query product: " + billingResult.getDebugMessage());
                                        MultiSimSelector.getLogger().info("Cannot query product: " + billingResult.getDebugMessage());
                                    }
                                }
                            });

                            /* acknowledge open purchases and collect the owned skus */
                            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                            if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                ArrayList<String> purchases = new ArrayList<>();
                                for (Purchase purchase : Objects.requireNonNull(purchasesResult.getPurchasesList())) {
                                    // Pending or unspecified purchases are skipped, neither
                                    // acknowledged nor counted.
                                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                        continue;
                                    }
                                    if (! purchase.isAcknowledged()) {
                                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                        .build();
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
                                        {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                                            {
                                                // After a successful acknowledgement a conversion is
                                                // recorded with Trialy when both trial and full
                                                // license are reported, and the license row is
                                                // removed.
                                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                    if (MultiSimSelector.isLicensedTrial() && MultiSimSelector.isLicensedFull()) {
                                                        trialyClient.recordConversion(MultiSimSelector.getTrialySku(), new TrialyCallback() {
                                                            @Override
                                                            public void onResult(int status, long timeRemaining, String msg) {
                                                            }
                                                        });
                                                    }
                                                    sraa.remove(new SettingObjectLicense());
                                                    sraa.update(new SettingObjectTrial());
                                                }
                                            }
                                        });
                                    }
                                    // SKUs are counted as soon as the purchase state is PURCHASED,
                                    // without waiting for the acknowledgement to finish.
                                    purchases.addAll(purchase.getSkus());
                                    Log.i("MultiSimSelector", "Order ID found: " + purchase.getOrderId());
                                    MultiSimSelector.getLogger().info("Order ID found: " + purchase.getOrderId());
                                }
                                Log.i("MultiSimSelector", "Licenses found: " + purchases.size());
                                MultiSimSelector.getLogger().info("Licenses found: " + purchases.size());
                                // Called once after the loop with every owned SKU collected,
                                // including an empty list when nothing is owned.
                                MultiSimSelector.setSkuObjects(purchases);
                            } else {
                                Log.d("MultiSimSelector", "Cannot query purchases: " + purchasesResult.getBillingResult().getDebugMessage());
                                MultiSimSelector.getLogger().info("Cannot query purchases: " + purchasesResult.getBillingResult().getDebugMessage());
                            }
                        } else {
                            Log.d("MultiSimSelector", "Billing client not ready");
                            MultiSimSelector.getLogger().info("Billing client not ready");
                        }
                    } else {
                        Log.d("MultiSimSelector", "Cannot setup billing client: " + billingResult.getDebugMessage());
                        MultiSimSelector.getLogger().info("Cannot setup billing client: " + billingResult.getDebugMessage());
                    }
                    // Runs after every setup result, successful or not, so the trial state is
                    // checked even when billing is unavailable.
                    setupTrialy();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only logged; the field still holds the client, so setupBillingClient does
                    // not start a new connection in this instance.
                    Log.d("MultiSimSelector", "You are disconnected from Billing");
                    MultiSimSelector.getLogger().info("You are disconnected from Billing");
                }
            });
        }
    }

    /**
     * Checks the trial only when no full license exists, Trialy is active and isFirebase is false;
     * developers have the local cache cleared first so each run asks again.
     */
    private void setupTrialy() {
        if (! MultiSimSelector.isLicensedFull() && MultiSimSelector.isTrialyActive() && ! MultiSimSelector.isFirebase()) {
            if (MultiSimSelector.isDeveloper()) {
                trialyClient.clearLocalCache(MultiSimSelector.getTrialySku());
            }
            trialyClient.checkTrial(MultiSimSelector.getTrialySku(), new TrialyCallback() {
                @Override
                public void onResult(int status, long timeRemaining, String sku) {
                    final long currentDate = System.currentTimeMillis();
                    // timeRemaining is treated as seconds: 86400 remaining gives an expiry
                    // 86,400,000 ms, one day, after now.
                    long expiry = timeRemaining * 1000 + currentDate;
                    // Status 5 from the check leads to a start attempt, whose own callback decides
                    // the stored expiry.
                    if (status == 5) {
                        // Try starting the trial
                        trialyClient.startTrial(sku, new TrialyCallback() {
                            @Override
                            public void onResult(int status, long timeRemaining, String sku) {
                                long expiryTrial = currentDate + timeRemaining * 1000;
                                // Any status other than 5 and 6 stores the expiry from the start
                                // result; for 5 and 6 the install time fallback applies.
                                if (status != 5 && status != 6) {
                                    // Expiry = currentdate + timeRemaining;
                                    MultiSimSelector.setTrialyExpiry(expiryTrial);
                                } else {
                                    /* fall back to 14 days after the first install */
                                    if (MultiSimSelector.getTrialyExpiry() == 0) {
                                        // 14 * 1000 * 60 * 60 * 24 is 1,209,600,000 ms, fourteen
                                        // days, which still fits in an int before being added to
                                        // the long install time; the fallback is written only
                                        // while no expiry is stored.
                                        expiryTrial = MultiSimSelector.getFirstInstallTime() + 14 * 1000 * 60 * 60 * 24;
                                        MultiSimSelector.setTrialyExpiry(expiryTrial);
                                        Log.i("TRIALY", "setTrialyExpiry by firstInstall: " + Trialy.getStatusMessage(status) + "; ends " + expiryTrial);
                                        MultiSimSelector.getLogger().info("TRIALY: setTrialyExpiry by firstInstall: " + Trialy.getStatusMessage(status) + "; ends " + expiryTrial);
                                    }
                                    Log.i("TRIALY", "StartTrial returned status: " + Trialy.getStatusMessage(status) + "; ends " + expiryTrial);
                                    MultiSimSelector.getLogger().info("TRIALY: StartTrial returned status: " + Trialy.getStatusMessage(status) + "; ends " + expiryTrial);
                                }
                            }
                        });
                    } else if (status == 6) {
                        /* fall back to 14 days after the first install */
                        if (MultiSimSelector.getTrialyExpiry() == 0) {
                            // Status 6 from the check uses the same fourteen day fallback, again
                            // only while the stored expiry is 0.
                            expiry = MultiSimSelector.getFirstInstallTime() + 14 * 1000 * 60 * 60 * 24;
                            MultiSimSelector.setTrialyExpiry(expiry);
                            Log.i("TRIALY", "setTrialyExpiry by firstInstall: " + Trialy.getStatusMessage(status) + "; ends " + expiry);
                            MultiSimSelector.getLogger().info("TRIALY: setTrialyExpiry by firstInstall: " + Trialy.getStatusMessage(status) + "; ends " + expiry);
                        }
                    } else {
                        // Any other status stores now plus the remaining time.
                        MultiSimSelector.setTrialyExpiry(expiry);
                    }
                    // After a start attempt this still logs the expiry computed from checkTrial,
                    // since startTrial's answer arrives later in its own callback.
                    Log.i("TRIALY", "CheckTrial returned status: " + Trialy.getStatusMessage(status) + "; ends " + expiry);
                    MultiSimSelector.getLogger().info("TRIALY: CheckTrial returned status: " + Trialy.getStatusMessage(status) + "; ends " + expiry);
                }
            });
        }
    }

    /**
     * Receives the outcome of launchBillingFlow: on OK each purchased item is acknowledged if
     * needed and its SKUs collected, then the screen is re-synced; any other code is only logged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            /* acknowledge new purchases directly after buying */
            ArrayList<String> purchasesNew = new ArrayList<>();
            for (Purchase purchase : purchases) {
                // Purchases not yet in the PURCHASED state are left unacknowledged and their SKUs
                // are not collected.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                if (! purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
                    {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                        {
                            // Same follow-up as in setupBillingClient: a conversion is recorded
                            // when both trial and full license are reported, and the license row
                            // is removed.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (MultiSimSelector.isLicensedTrial() && MultiSimSelector.isLicensedFull()) {
                                    trialyClient.recordConversion(MultiSimSelector.getTrialySku(), new TrialyCallback() {
                                        @Override
                                        public void onResult(int status, long timeRemaining, String sku) {
                                        }
                                    });
                                }
                                sraa.remove(new SettingObjectLicense());
                                sraa.update(new SettingObjectTrial());
                            }
                        }
                    });
                }
                purchasesNew.addAll(purchase.getSkus());
            }
            // Only the SKUs from this update are passed to setSkuObjects, then innerOnCreate
            // re-syncs the switch and the SIM rows.
            MultiSimSelector.setSkuObjects(purchasesNew);
            innerOnCreate();
        } else {
            Log.d("MultiSimSelector", "Error update purchase: Msg: " + billingResult.getDebugMessage() + "; Code: " + billingResult.getResponseCode());
            MultiSimSelector.getLogger().info("Error update purchase: Msg: " + billingResult.getDebugMessage() + "; Code: " + billingResult.getResponseCode());
        }
    }

    /**
     * Returns true without adding any items, so the options menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
