package com.mivezo.multisimselector;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.emergency.EmergencyNumber;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The application named in the manifest. Everything else reaches it through static members: the
 * app context, the log, the stored settings and the checks of permissions, roles and licence.
 */
public class MultiSimSelector extends Application {

    private static Context appContext;
    private static Logger logger;
    private static FileHandler logFileHandler;

    // Registered once per application context by isReceiverRegistered.
    private static DialerReceiverHigh dialerReceiverHigh;
    private static DialerReceiverLow dialerReceiverLow;
    private static Context receiverContext;

    // MACs of the headset devices connected now, refreshed by listenHeadset.
    private static final HashSet<String> connectedBluetoothMacs = new HashSet<>();

    // The SkuDetails of the last billing query; only kept for getDefaultSku.
    private static ArrayList<SkuDetails> availableSkuObjects = new ArrayList<>();

    private static final String FULL_LICENSE_SKU = "com.mivezo.multisimselector.full_license";
    private static final int REQUEST_CODE_PHONE_PERMISSIONS = 11;
    static final int REQUEST_CODE_BLOCK_PERMISSIONS = 12;
    static final int REQUEST_CODE_ROLE_REDIRECT = 47;

    // Licence and call state are not settings: backup and restore leave these keys alone, so no
    // file can bring a licence or a trial along.
    private static final List<String> KEYS_NOT_IN_BACKUP = Arrays.asList("SkuObjects", "TrialyExpiry", "LastOffhook");

    // The settings of the rows that testLicense guards: unpaid, restore leaves them as they are.
    private static final List<String> KEYS_NEED_LICENCE = Arrays.asList("UseDefaultSim", "UseDefaultSimTimeout",
            "UseDefaultSimTimeoutBt", "UseDefaultSimTimeoutRule", "UseDefaultSimTimeoutBefore", "UseDefaultSimTimeoutBtBefore");

    private static final int[] DEFAULT_SIM_COLORS = {0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00};

    @Override
    public void onCreate() {
        super.onCreate();
        setAppContext(this);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
    }

    // ---- application, context, logging ----

    public static Context getAppContext() {
        return appContext;
    }

    public static synchronized void setAppContext(Context ctx) {
        if (ctx != appContext && logFileHandler != null) {
            // The log file belongs to the cache folder of the previous context.
            logger.removeHandler(logFileHandler);
            logFileHandler.close();
            logFileHandler = null;
        }
        appContext = ctx;
    }

    /**
     * Never null. The file handler is added as soon as a context is known and writes
     * logfile.0.txt (newest) to logfile.2.txt in the cache folder.
     */
    public static synchronized Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger("MultiSimSelector");
            logger.setUseParentHandlers(false);
        }
        if (logFileHandler == null && appContext != null) {
            try {
                String pattern = new File(appContext.getCacheDir(), "logfile.%g.txt").getAbsolutePath();
                logFileHandler = new FileHandler(pattern, 512 * 1024, 3, true);
                logFileHandler.setFormatter(new Formatter() {
                    @Override
                    public String format(LogRecord record) {
                        return String.format("%1$tF %1$tT %2$s%n", new Date(record.getMillis()), record.getMessage());
                    }
                });
                logger.addHandler(logFileHandler);
            } catch (IOException e) {
                Log.e("MultiSimSelector", "getLogger cannot open the log file", e);
            }
        }
        return logger;
    }

    public static boolean isReceiverRegistered(Context ctx) {
        return isReceiverRegistered(ctx, true);
    }

    /**
     * Registers DialerReceiverHigh and DialerReceiverLow on the application context unless that
     * context has them already. Returns whether they were registered before. verbose logs the
     * result; the periodic keep-alive job passes false.
     */
    public static synchronized boolean isReceiverRegistered(Context ctx, boolean verbose) {
        Context applicationContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (getAppContext() == null) {
            setAppContext(applicationContext);
        }
        if (receiverContext == applicationContext) {
            if (verbose) {
                getLogger().info("isReceiverRegistered: receivers already registered");
            }
            return true;
        }
        dialerReceiverHigh = new DialerReceiverHigh();
        dialerReceiverLow = new DialerReceiverLow();
        registerDialerReceiver(applicationContext, dialerReceiverHigh);
        registerDialerReceiver(applicationContext, dialerReceiverLow);
        receiverContext = applicationContext;
        Log.d("MultiSimSelector", "isReceiverRegistered: receivers registered");
        getLogger().info("isReceiverRegistered: receivers registered");
        return false;
    }

    private static void registerDialerReceiver(Context ctx, DialerReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction("android.intent.action.SUBSCRIPTION_PHONE_STATE");
        filter.setPriority(receiver.getPriotity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter);
        }
    }

    /**
     * Asks the headset profile which devices are connected; the answer arrives asynchronously and
     * replaces connectedBluetoothMacs. With Bluetooth off or missing the set is emptied.
     */
    public static void listenHeadset() {
        final Context ctx = getAppContext();
        if (ctx == null) {
            return;
        }
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                synchronized (connectedBluetoothMacs) {
                    connectedBluetoothMacs.clear();
                }
                return;
            }
            adapter.getProfileProxy(ctx, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    try {
                        HashSet<String> macs = new HashSet<>();
                        for (BluetoothDevice device : proxy.getConnectedDevices()) {
                            macs.add(device.getAddress());
                        }
                        synchronized (connectedBluetoothMacs) {
                            connectedBluetoothMacs.clear();
                            connectedBluetoothMacs.addAll(macs);
                        }
                        getLogger().info("listenHeadset: connected devices " + macs);
                    } catch (Exception e) {
                        getLogger().info("listenHeadset: " + e);
                    }
                    adapter.closeProfileProxy(profile, proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {
                }
            }, BluetoothProfile.HEADSET);
        } catch (Exception e) {
            Log.d("MultiSimSelector", "listenHeadset", e);
            getLogger().info("listenHeadset: " + e);
        }
    }

    /**
     * A connected device that is not in the ignored list counts as "Bluetooth connected".
     */
    private static boolean isCountedBluetoothConnected() {
        ArrayList<String> ignored = getIgnoredBluetoothMacs();
        synchronized (connectedBluetoothMacs) {
            for (String mac : connectedBluetoothMacs) {
                if (!ignored.contains(mac)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void startMyService(Intent intent) {
        getAppContext().startForegroundService(intent);
    }

    /**
     * Called when a service is destroyed: one minute later BackgroundService gets START_BACKGROUND,
     * which registers the receivers again.
     */
    public static void startBackgroundTimer() {
        Context ctx = getAppContext();
        Intent intent = new Intent(ctx, BackgroundService.class);
        intent.setAction("com.mivezo.multisimselector.START_BACKGROUND");
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60 * 1000, pendingIntent);
        getLogger().info("startBackgroundTimer");
    }

    // ---- settings ----

    private static SharedPreferences prefs() {
        return getAppContext().getSharedPreferences("MultiSimSelector", Context.MODE_PRIVATE);
    }

    private static ArrayList<String> getStringList(String key) {
        ArrayList<String> list = null;
        try {
            list = new Gson().fromJson(prefs().getString(key, "[]"), new TypeToken<ArrayList<String>>() {}.getType());
        } catch (JsonParseException e) {
            getLogger().info("getStringList " + key + ": " + e);
        }
        return list != null ? list : new ArrayList<String>();
    }

    private static void setStringList(String key, ArrayList<String> list) {
        prefs().edit().putString(key, new Gson().toJson(list)).apply();
    }

    public static boolean getEnabled() {
        return prefs().getBoolean("Enabled", false);
    }

    public static void setEnabled(boolean enabled) {
        prefs().edit().putBoolean("Enabled", enabled).apply();
    }

    public static boolean getDarkMode() {
        return prefs().getBoolean("DarkMode", false);
    }

    public static void setDarkMode(boolean darkMode) {
        prefs().edit().putBoolean("DarkMode", darkMode).apply();
    }

    public static boolean getDisableRedirectService() {
        return prefs().getBoolean("DisableRedirectService", false);
    }

    public static void setDisableRedirectService(boolean disable) {
        prefs().edit().putBoolean("DisableRedirectService", disable).apply();
    }

    public static boolean getDisableWoBt() {
        return prefs().getBoolean("DisableWoBt", false);
    }

    public static void setDisableWoBt(boolean disable) {
        prefs().edit().putBoolean("DisableWoBt", disable).apply();
    }

    public static boolean getShowToast() {
        return prefs().getBoolean("ShowToast", true);
    }

    public static void setShowToast(boolean showToast) {
        prefs().edit().putBoolean("ShowToast", showToast).apply();
    }

    public static boolean getRememberChoice() {
        return prefs().getBoolean("RememberChoice", false);
    }

    public static void setRememberChoice(boolean remember) {
        prefs().edit().putBoolean("RememberChoice", remember).apply();
    }

    // The callers keep UseDefaultSim true exactly while UseDefaultSimTimeout is 0, so the
    // defaults (false, 15) match; the same holds for the Bluetooth pair.
    public static boolean getUseDefaultSim() {
        return prefs().getBoolean("UseDefaultSim", false);
    }

    public static void setUseDefaultSim(boolean useDefaultSim) {
        prefs().edit().putBoolean("UseDefaultSim", useDefaultSim).apply();
    }

    public static boolean getUseDefaultSimBluetooth() {
        return prefs().getBoolean("UseDefaultSimBluetooth", false);
    }

    public static void setUseDefaultSimBluetooth(boolean useDefaultSim) {
        prefs().edit().putBoolean("UseDefaultSimBluetooth", useDefaultSim).apply();
    }

    public static int getUseDefaultSimTimeout() {
        return prefs().getInt("UseDefaultSimTimeout", 15);
    }

    public static void setUseDefaultSimTimeout(int seconds) {
        prefs().edit().putInt("UseDefaultSimTimeout", seconds).apply();
    }

    public static int getUseDefaultSimTimeoutBefore() {
        return prefs().getInt("UseDefaultSimTimeoutBefore", 0);
    }

    public static void setUseDefaultSimTimeoutBefore(int seconds) {
        prefs().edit().putInt("UseDefaultSimTimeoutBefore", seconds).apply();
    }

    public static int getUseDefaultSimTimeoutBt() {
        return prefs().getInt("UseDefaultSimTimeoutBt", 15);
    }

    public static void setUseDefaultSimTimeoutBt(int seconds) {
        prefs().edit().putInt("UseDefaultSimTimeoutBt", seconds).apply();
    }

    public static int getUseDefaultSimTimeoutBtBefore() {
        return prefs().getInt("UseDefaultSimTimeoutBtBefore", 0);
    }

    public static void setUseDefaultSimTimeoutBtBefore(int seconds) {
        prefs().edit().putInt("UseDefaultSimTimeoutBtBefore", seconds).apply();
    }

    public static int getUseDefaultSimTimeoutRule() {
        return prefs().getInt("UseDefaultSimTimeoutRule", 15);
    }

    public static void setUseDefaultSimTimeoutRule(int seconds) {
        prefs().edit().putInt("UseDefaultSimTimeoutRule", seconds).apply();
    }

    /**
     * The picker timeout before the rules: the Bluetooth value while a counted device is
     * connected, otherwise the general one.
     */
    public static int getTimeoutBefore() {
        if (isCountedBluetoothConnected()) {
            return getUseDefaultSimTimeoutBtBefore();
        }
        return getUseDefaultSimTimeoutBefore();
    }

    public static boolean getIgnoreSingleSim() {
        return prefs().getBoolean("IgnoreSingleSim", false);
    }

    public static void setIgnoreSingleSim(boolean ignore) {
        prefs().edit().putBoolean("IgnoreSingleSim", ignore).apply();
    }

    public static boolean getInitalPermissionDialogShown() {
        return prefs().getBoolean("InitalPermissionDialogShown", false);
    }

    public static void setInitalPermissionDialogShown(boolean shown) {
        prefs().edit().putBoolean("InitalPermissionDialogShown", shown).apply();
    }

    public static boolean getInitalRoleDialogShown() {
        return prefs().getBoolean("InitalRoleDialogShown", false);
    }

    public static void setInitalRoleDialogShown(boolean shown) {
        prefs().edit().putBoolean("InitalRoleDialogShown", shown).apply();
    }

    public static ArrayList<String> getIgnoredBluetoothMacs() {
        return getStringList("IgnoredBluetoothMacs");
    }

    public static void setIgnoredBluetoothMacs(ArrayList<String> macs) {
        setStringList("IgnoredBluetoothMacs", macs);
    }

    public static void setPowerSaverIntentHide(boolean hide) {
        prefs().edit().putBoolean("PowerSaverIntentHide", hide).apply();
    }

    public static void setSpecialPermissionIntentHide(boolean hide) {
        prefs().edit().putBoolean("SpecialPermissionIntentHide", hide).apply();
    }

    /**
     * A fresh list on every call, in evaluation order.
     */
    public static ArrayList<RuleObject> getRuleObjects() {
        ArrayList<RuleObject> rules = null;
        try {
            rules = getRuleGson().fromJson(prefs().getString("RuleObjects", "[]"), new TypeToken<ArrayList<RuleObject>>() {}.getType());
        } catch (Exception e) {
            Log.e("MultiSimSelector", "getRuleObjects", e);
            getLogger().info("getRuleObjects: " + e);
        }
        if (rules == null) {
            return new ArrayList<>();
        }
        // visible is transient, and rules without a no-argument constructor are created without
        // running its initialiser.
        for (RuleObject rule : rules) {
            rule.setVisible(true);
        }
        return rules;
    }

    public static void setRuleObjects(ArrayList<RuleObject> rules) {
        prefs().edit().putString("RuleObjects", getRuleGson().toJson(rules, new TypeToken<ArrayList<RuleObject>>() {}.getType())).apply();
    }

    public static boolean hasRulesSet() {
        return getRuleObjects().size() > 0;
    }

    /**
     * One entry per SIM slot, element i having id i: the stored name and colour, or for a slot
     * never edited the name and colour of its subscription.
     */
    public static ArrayList<SimObject> getSimObjects() {
        ArrayList<SimObject> stored = null;
        try {
            stored = new Gson().fromJson(prefs().getString("SimObjects", "[]"), new TypeToken<ArrayList<SimObject>>() {}.getType());
        } catch (JsonParseException e) {
            getLogger().info("getSimObjects: " + e);
        }
        if (stored == null) {
            stored = new ArrayList<>();
        }
        int count = 0;
        TelephonyManager telephonyManager = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            count = telephonyManager.getPhoneCount();
        }
        for (SimObject so : stored) {
            if (so != null && so.id != null && so.id >= count) {
                count = so.id + 1;
            }
        }
        SimObject[] slots = new SimObject[count];
        for (SimObject so : stored) {
            if (so != null && so.id != null && so.id >= 0) {
                slots[so.id] = so;
            }
        }
        ArrayList<SimObject> sims = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (slots[i] == null) {
                String name = String.format("SIM %d", i + 1);
                int color = DEFAULT_SIM_COLORS[i % DEFAULT_SIM_COLORS.length];
                try {
                    SubscriptionInfo si = getSubscriptionInfoById(i);
                    if (si != null) {
                        if (!TextUtils.isEmpty(si.getDisplayName())) {
                            name = si.getDisplayName().toString();
                        }
                        color = si.getIconTint();
                    }
                } catch (Exception e) {
                    getLogger().info("getSimObjects: " + e);
                }
                slots[i] = new SimObject(null, null, i, name, color, false, false);
            }
            if (slots[i].isDefault == null) {
                slots[i].isDefault = false;
            }
            if (slots[i].isEmbedded == null) {
                slots[i].isEmbedded = false;
            }
            sims.add(slots[i]);
        }
        return sims;
    }

    public static void setSimObjects(ArrayList<SimObject> sims) {
        // Stored as plain SimObjects: the list may hold SettingObjectSim rows.
        ArrayList<SimObject> plain = new ArrayList<>();
        for (SimObject so : sims) {
            plain.add(new SimObject(so.phoneAccountType, so.phoneAccountId, so.id, so.displayName, so.color, so.isDefault, so.isEmbedded));
        }
        prefs().edit().putString("SimObjects", new Gson().toJson(plain, new TypeToken<ArrayList<SimObject>>() {}.getType())).apply();
    }

    /**
     * Default SIM of time profile 0 (main) or 1; written by setDefaultSimId(timeProfile, simId).
     */
    public static int getDefaultSimId(int timeProfile) {
        return prefs().getInt("DefaultSimId" + timeProfile, 0);
    }

    /**
     * The day rows of the time profile store nothing, so the main default SIM is the one in
     * effect.
     */
    public static int getDefaultSimNow() {
        return getDefaultSimId(0);
    }

    public static long getTrialyExpiry() {
        return prefs().getLong("TrialyExpiry", 0);
    }

    /**
     * An expiry that has passed already is stored as 1, so it stays passed when the clock is set
     * back later.
     */
    public static void setTrialyExpiry(long expiry) {
        prefs().edit().putLong("TrialyExpiry", expiry > System.currentTimeMillis() ? expiry : 1).apply();
    }

    /**
     * Time of the last OFFHOOK state; isCallRunning reads it until setLastOffhookNull clears it.
     */
    public static void setLastOffhookNow() {
        prefs().edit().putLong("LastOffhook", System.currentTimeMillis()).apply();
    }

    public static void setLastOffhookNull() {
        prefs().edit().remove("LastOffhook").apply();
    }

    /**
     * Milliseconds to wait before the cancelled call is killed and its call log entry removed.
     */
    public static long getSleepBeforeRecall() {
        return 1000;
    }

    // ---- look ----

    public static int getThemePreference() {
        return getDarkMode() ? R.style.AppTheme_Dark : R.style.AppTheme;
    }

    public static int getThemeDialogPreference() {
        return getDarkMode() ? R.style.AppTheme_Dialog_Dark : R.style.AppTheme_Dialog;
    }

    public static int getTextColor() {
        return getAppContext().getColor(getDarkMode() ? R.color.textColorDark : R.color.textColor);
    }

    public static int getBackgroundColor() {
        return getAppContext().getColor(getDarkMode() ? R.color.windowBackgroundDark : R.color.windowBackground);
    }

    public static ColorStateList buildColorStateList(int color) {
        return ColorStateList.valueOf(color);
    }

    /**
     * Upper-cases the first letter only, as whole sentences pass through here too.
     */
    public static String toTitle(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        int first = text.codePointAt(0);
        return new String(Character.toChars(Character.toUpperCase(first))) + text.substring(Character.charCount(first));
    }

    // ---- permissions, roles, system settings ----

    private static String[] getPhonePermissions() {
        return new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG
        };
    }

    private static ArrayList<String> getMissingPermissions(String[] permissions) {
        ArrayList<String> missing = new ArrayList<>();
        Context ctx = getAppContext();
        for (String permission : permissions) {
            if (ctx == null || ctx.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * Returns true when all are granted; otherwise requests the missing ones and returns false.
     */
    private static boolean requestMissingPermissions(Activity activity, String[] permissions, int requestCode) {
        ArrayList<String> missing = getMissingPermissions(permissions);
        if (missing.isEmpty()) {
            return true;
        }
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    public static boolean testPhonePermissions() {
        return getMissingPermissions(getPhonePermissions()).isEmpty();
    }

    public static boolean testPhonePermissions(Activity activity) {
        return testPhonePermissions(activity, REQUEST_CODE_PHONE_PERMISSIONS);
    }

    public static boolean testPhonePermissions(Activity activity, int requestCode) {
        return requestMissingPermissions(activity, getPhonePermissions(), requestCode);
    }

    /**
     * Names the missing phone permissions, e.g. "read call log, make phone calls:\n"; empty when
     * none is missing. The dialog or advice text follows it.
     */
    public static String getPermissionRequestText() {
        ArrayList<String> labels = new ArrayList<>();
        PackageManager pm = getAppContext().getPackageManager();
        for (String permission : getMissingPermissions(getPhonePermissions())) {
            String label = permission.substring(permission.lastIndexOf('.') + 1);
            try {
                label = pm.getPermissionInfo(permission, 0).loadLabel(pm).toString();
            } catch (Exception e) {
                // keep the permission's own name
            }
            labels.add(label);
        }
        if (labels.isEmpty()) {
            return "";
        }
        return TextUtils.join(", ", labels) + ":\n";
    }

    public static boolean testContactsPermissions() {
        return getMissingPermissions(new String[]{Manifest.permission.READ_CONTACTS}).isEmpty();
    }

    public static boolean testContactsPermissions(Activity activity, int requestCode) {
        return requestMissingPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, requestCode);
    }

    public static boolean testPhoneNumbersPermissions() {
        return getMissingPermissions(new String[]{Manifest.permission.READ_PHONE_NUMBERS}).isEmpty();
    }

    /**
     * Ending calls needs ANSWER_PHONE_CALLS on Android 9; MainActivity ignores the answer to code
     * 12.
     */
    public static void testBlockPermissions(Activity activity) {
        requestMissingPermissions(activity, new String[]{Manifest.permission.ANSWER_PHONE_CALLS}, REQUEST_CODE_BLOCK_PERMISSIONS);
    }

    /**
     * Whether the app holds the call redirection role; the role exists from Android 10 on.
     */
    public static boolean testRedirectRole() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        RoleManager roleManager = (RoleManager) getAppContext().getSystemService(Context.ROLE_SERVICE);
        return roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION)
                && roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION);
    }

    /**
     * Asks for the call redirection role; the answer comes to onActivityResult with code 47.
     */
    public static void testRedirectRole(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || testRedirectRole()) {
            return;
        }
        if (activity instanceof MainActivity && ((MainActivity) activity).testRedirectRoleRequestRunning) {
            return;
        }
        RoleManager roleManager = (RoleManager) activity.getSystemService(Context.ROLE_SERVICE);
        if (roleManager == null) {
            return;
        }
        Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION);
        activity.startActivityForResult(intent, REQUEST_CODE_ROLE_REDIRECT);
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).testRedirectRoleRequestRunning = true;
        }
    }

    /**
     * Counts a refusal of the role and returns whether to ask again: only after the first one.
     */
    public static boolean testRedirectRoleCanceled() {
        int canceled = prefs().getInt("RedirectRoleCanceled", 0) + 1;
        prefs().edit().putInt("RedirectRoleCanceled", canceled).apply();
        return canceled < 2;
    }

    public static void openRoleSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getAppContext().startActivity(intent);
    }

    public static boolean isBatteryOptimizationsdisabled(Context ctx) {
        PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    public static void disableBatteryOptimizations(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception e) {
            getLogger().info("disableBatteryOptimizations: " + e);
            activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    /**
     * Asks AppOpsManager.checkOp(OP_SYSTEM_ALERT_WINDOW, uid, package), which is hidden, through
     * reflection. Where reflection fails the public check decides.
     */
    public static boolean canDrawOverlaysUsingReflection() {
        Context ctx = getAppContext();
        try {
            AppOpsManager appOpsManager = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            int op = AppOpsManager.class.getField("OP_SYSTEM_ALERT_WINDOW").getInt(null);
            Method checkOp = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            int mode = (Integer) checkOp.invoke(appOpsManager, op, android.os.Process.myUid(), ctx.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            getLogger().info("canDrawOverlaysUsingReflection: " + e);
            return Settings.canDrawOverlays(ctx);
        }
    }

    private static Intent resolvableIntent(Intent intent) {
        if (getAppContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            return intent;
        }
        return null;
    }

    /**
     * The vendor screen that lets the app start and run in the background, or null when the
     * device has none or the advice was closed.
     */
    public static Intent getPowerSaverIntent() {
        if (prefs().getBoolean("PowerSaverIntentHide", false)) {
            return null;
        }
        ComponentName[] components = {
                new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
                new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
                new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
                new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity")
        };
        for (ComponentName component : components) {
            Intent intent = resolvableIntent(new Intent().setComponent(component));
            if (intent != null) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The MIUI permission editor (other permissions such as "display pop-up windows"), or null.
     * The caller adds the package as data and as extra_pkgname.
     */
    public static Intent getSpecialPermissionIntent() {
        if (prefs().getBoolean("SpecialPermissionIntentHide", false)) {
            return null;
        }
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"));
        return resolvableIntent(intent);
    }

    // ---- licence, trial, billing, rating ----

    public static boolean isLicensedFull() {
        return getStringList("SkuObjects").contains(FULL_LICENSE_SKU);
    }

    public static boolean isLicensedTrial() {
        return getTrialyExpiry() > System.currentTimeMillis();
    }

    /**
     * The SKU ids of the purchases found by the billing client.
     */
    public static void setSkuObjects(ArrayList<String> skus) {
        setStringList("SkuObjects", skus);
    }

    public static void setAvailableSkuObjects(ArrayList<SkuDetails> skuDetails) {
        availableSkuObjects = skuDetails != null ? skuDetails : new ArrayList<SkuDetails>();
    }

    public static SkuDetails getDefaultSku() {
        return availableSkuObjects.isEmpty() ? null : availableSkuObjects.get(0);
    }

    /**
     * Runs action only with a full licence or a running trial; otherwise explains the licence
     * with the row's title.
     */
    public static void testLicense(Activity activity, String title, Runnable action) {
        if (isLicensedFull() || isLicensedTrial()) {
            action.run();
        } else {
            new LicenseDialog(activity, title).show();
        }
    }

    /**
     * Like testLicense, but the first rule that is not a number rule is free, as
     * RuleRecyclerArrayAdapter marks it.
     */
    public static void testLicenseAndRules(Activity activity, Runnable action) {
        boolean hasNonNumberRule = false;
        for (RuleObject rule : getRuleObjects()) {
            if (!(rule instanceof RuleObjectNumber)) {
                hasNonNumberRule = true;
            }
        }
        if (isLicensedFull() || isLicensedTrial() || !hasNonNumberRule) {
            action.run();
        } else {
            new LicenseDialog(activity).show();
        }
    }

    /**
     * The trial state for the trial row and the licence dialog, or null when there is nothing to
     * tell (full licence, or no trial known yet).
     */
    public static String getTrialyMessage() {
        Context ctx = getAppContext();
        long expiry = getTrialyExpiry();
        if (ctx == null || expiry == 0 || isLicensedFull()) {
            return null;
        }
        long remaining = expiry - System.currentTimeMillis();
        if (remaining <= 0) {
            return ctx.getResources().getString(R.string.mss_trial_over);
        }
        long dayMillis = 24L * 60 * 60 * 1000;
        return String.format(ctx.getResources().getString(R.string.mss_trial_days_left), (remaining + dayMillis - 1) / dayMillis);
    }

    public static String getTrialySku() {
        return FULL_LICENSE_SKU;
    }

    public static long getFirstInstallTime() {
        try {
            return getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            getLogger().info("getFirstInstallTime: " + e);
            return 0;
        }
    }

    public static boolean isTrialyActive() {
        return true;
    }

    /**
     * The device's ANDROID_ID, which identifies this installation for the trial; only logged.
     */
    public static String getTrialyAccount() {
        return Settings.Secure.getString(getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A debug build. It only shows the developer row and refreshes the trial; it opens no licence.
     */
    public static boolean isDeveloper() {
        return BuildConfig.DEBUG;
    }

    /**
     * Running in Firebase Test Lab. It opens no licence.
     */
    public static boolean isFirebase() {
        return "true".equals(Settings.System.getString(getAppContext().getContentResolver(), "firebase.test.lab"));
    }

    /**
     * Counts the clicks on settings rows: after 20 of them the rating question comes once.
     */
    public static boolean shouldShowRatingUserInterface() {
        if (prefs().getBoolean("RatingShown", false)) {
            return false;
        }
        int clicks = prefs().getInt("RatingClicks", 0) + 1;
        prefs().edit().putInt("RatingClicks", clicks).apply();
        return clicks >= 20;
    }

    /**
     * Asks once whether to rate the app in the store; returns true as the question took the click.
     */
    public static boolean showRatingUserInterface(final Activity activity) {
        prefs().edit().putBoolean("RatingShown", true).apply();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, getDarkMode() ? R.style.AppTheme_UserDialog_Dark : R.style.AppTheme_UserDialog);
        builder.setTitle(R.string.mss_rate_title);
        builder.setMessage(R.string.mss_rate_message);
        builder.setPositiveButton(R.string.no_permission_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (Exception e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
            }
        });
        builder.setNegativeButton(R.string.no_permission_no, null);
        builder.show();
        return true;
    }

    // ---- backup, restore, logs ----

    /**
     * Writes every stored setting but the licence and call state as a JSON array of BackupObject.
     */
    public static void backupSettings(Uri uri) throws Exception {
        ArrayList<BackupObject> backup = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            if (KEYS_NOT_IN_BACKUP.contains(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            BackupObject bo = new BackupObject();
            bo.name = entry.getKey();
            bo.value = entry.getValue();
            bo.type = entry.getValue() instanceof Collection ? "Set" : entry.getValue().getClass().getSimpleName();
            backup.add(bo);
        }
        OutputStream out = getAppContext().getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new IOException("cannot open " + uri);
        }
        try {
            out.write(new Gson().toJson(backup).getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        getLogger().info("backupSettings: " + backup.size() + " settings written");
    }

    /**
     * Replaces the stored settings by those of a file written by backupSettings. A file that is
     * not such a backup changes nothing and throws.
     */
    public static void restoreSettings(Uri uri) throws Exception {
        String notABackup = getAppContext().getResources().getString(R.string.mss_restore_not_a_backup);
        BackupObject[] backup;
        InputStream in = getAppContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        try {
            backup = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), BackupObject[].class);
        } catch (RuntimeException e) {
            // Gson throws JsonParseException and its subclasses on anything but a JSON array of
            // records.
            throw new Exception(notABackup, e);
        } finally {
            in.close();
        }
        if (backup == null || backup.length == 0) {
            throw new Exception(notABackup);
        }
        // Check every record before anything is written.
        for (BackupObject bo : backup) {
            if (bo == null || bo.name == null || bo.type == null || bo.value == null
                    || !Arrays.asList("Boolean", "Integer", "Long", "Float", "String", "Set").contains(bo.type)
                    || (bo.type.equals("Boolean") && !(bo.value instanceof Boolean))
                    || (bo.type.equals("String") && !(bo.value instanceof String))
                    || (bo.type.equals("Set") && !(bo.value instanceof Collection))
                    || (Arrays.asList("Integer", "Long", "Float").contains(bo.type) && !(bo.value instanceof Number))) {
                throw new Exception(notABackup);
            }
        }
        List<String> keptKeys = new ArrayList<>(KEYS_NOT_IN_BACKUP);
        if (!isLicensedFull() && !isLicensedTrial()) {
            keptKeys.addAll(KEYS_NEED_LICENCE);
        }
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            if (!keptKeys.contains(key)) {
                editor.remove(key);
            }
        }
        for (BackupObject bo : backup) {
            if (keptKeys.contains(bo.name)) {
                continue;
            }
            if (bo.type.equals("Boolean")) {
                editor.putBoolean(bo.name, (Boolean) bo.value);
            } else if (bo.type.equals("Integer")) {
                editor.putInt(bo.name, ((Number) bo.value).intValue());
            } else if (bo.type.equals("Long")) {
                editor.putLong(bo.name, ((Number) bo.value).longValue());
            } else if (bo.type.equals("Float")) {
                editor.putFloat(bo.name, ((Number) bo.value).floatValue());
            } else if (bo.type.equals("String")) {
                editor.putString(bo.name, (String) bo.value);
            } else {
                HashSet<String> set = new HashSet<>();
                for (Object o : (Collection<?>) bo.value) {
                    set.add(String.valueOf(o));
                }
                editor.putStringSet(bo.name, set);
            }
        }
        editor.apply();
        getLogger().info("restoreSettings: " + backup.length + " settings read");
    }

    /**
     * Copies logfile.N.txt into the document, oldest file first.
     */
    public static void copyLogs(Uri uri) throws Exception {
        getLogger().info("copyLogs");
        if (logFileHandler != null) {
            logFileHandler.flush();
        }
        File[] logFiles = getAppContext().getCacheDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().startsWith("logfile.") && file.getName().endsWith(".txt");
            }
        });
        if (logFiles == null) {
            logFiles = new File[0];
        }
        Arrays.sort(logFiles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return b.getName().compareTo(a.getName());
            }
        });
        OutputStream out = getAppContext().getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new IOException("cannot open " + uri);
        }
        try {
            byte[] buffer = new byte[8192];
            for (File logFile : logFiles) {
                InputStream in = new FileInputStream(logFile);
                try {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
    }

    // ---- developer row ----

    /**
     * Logs every string of the current language and shows how many there are.
     */
    public static void testTranslations() {
        Context ctx = getAppContext();
        int count = 0;
        for (Field field : R.string.class.getFields()) {
            try {
                getLogger().info(String.format("testTranslations %s: %s", field.getName(), ctx.getResources().getString(field.getInt(null))));
                count++;
            } catch (Exception e) {
                getLogger().info("testTranslations " + field.getName() + ": " + e);
            }
        }
        Toast.makeText(ctx, String.format("%d strings (%s) logged", count, ctx.getResources().getConfiguration().getLocales().get(0)), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows and logs the licence, trial, Bluetooth and SIM state.
     */
    public static void test() {
        String state = String.format("full licence: %b; trial: %b (%s); BT connected: %b; rules: %d; receivers: %b",
                isLicensedFull(), isLicensedTrial(), getTrialyMessage(), isCountedBluetoothConnected(), getRuleObjects().size(), receiverContext != null);
        getLogger().info("test: " + state);
        for (SimObject so : getSimObjects()) {
            getLogger().info("test: " + so.getDebugInfo());
        }
        Toast.makeText(getAppContext(), state, Toast.LENGTH_LONG).show();
    }

    // ---- SIMs, rules and calls ----


    // The number this app dialled last and when, so that its own call is let through once.
    private static String lastStartedNumber;
    private static long lastStartedTime;

    // Whether the last result of getSimByRulesValidated came from a rule: StartCallByClick then
    // takes the rules timeout for -2.
    private static boolean lastResultFromRule;

    // DialogActivity runs no countdown above 30 seconds.
    private static final int TIMEOUT_ENDLESS = 31;

    /**
     * Gson that keeps the class of every RuleObject, for the stored rules and the toast intent.
     */
    private static Gson getRuleGson() {
        return new GsonBuilder().registerTypeAdapter(RuleObject.class, new ObjectInterfaceAdapter<RuleObject>()).create();
    }

    /**
     * Stores the default SIM of time profile 0 (main) or 1, which getDefaultSimId reads.
     */
    public static void setDefaultSimId(int timeProfile, int simId) {
        prefs().edit().putInt("DefaultSimId" + timeProfile, simId).apply();
    }

    // ---- SIMs ----

    /**
     * A new row for every SIM slot of getSimObjects(), with the number, provider and eSIM flag of
     * the subscription in that slot. Callers may change the rows and the list.
     */
    public static ArrayList<SettingObjectSim> getSimDisplayList() {
        ArrayList<SettingObjectSim> sims = new ArrayList<>();
        int defaultSim = getDefaultSimId(0);
        for (SimObject so : getSimObjects()) {
            SubscriptionInfo subscriptionInfo = getSubscriptionInfoById(so.id);
            // isEmbedded exists from Android 9 on.
            boolean embedded = subscriptionInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && subscriptionInfo.isEmbedded();
            sims.add(new SettingObjectSim(so.phoneAccountType, so.phoneAccountId, so.id, so.displayName,
                    getNumberBySimId(so.id), getProviderBySimId(so.id),
                    so.color != null ? so.color : Color.GRAY, so.id == defaultSim, embedded));
        }
        return sims;
    }

    /**
     * The Telecom account of the SIM in that slot, or null when the slot has no active SIM. The id
     * of a SIM account is its subscription id or its ICC id; from Android 11 on Telecom also
     * tells the subscription of an account.
     */
    public static PhoneAccountHandle getPhoneAccountHandle(int simId) {
        SubscriptionInfo subscriptionInfo = getSubscriptionInfoById(simId);
        if (subscriptionInfo == null) {
            return null;
        }
        TelecomManager telecomManager = (TelecomManager) getAppContext().getSystemService(Context.TELECOM_SERVICE);
        try {
            List<PhoneAccountHandle> handles = telecomManager.getCallCapablePhoneAccounts();
            String subscriptionId = String.valueOf(subscriptionInfo.getSubscriptionId());
            for (PhoneAccountHandle handle : handles) {
                if (subscriptionId.equals(handle.getId()) || handle.getId().equals(subscriptionInfo.getIccId())) {
                    return handle;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                TelephonyManager telephonyManager = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                for (PhoneAccountHandle handle : handles) {
                    if (telephonyManager.getSubscriptionId(handle) == subscriptionInfo.getSubscriptionId()) {
                        return handle;
                    }
                }
            }
        } catch (SecurityException e) {
            getLogger().info("getPhoneAccountHandle: " + e);
        }
        return null;
    }

    /**
     * The active subscription in that SIM slot, or null (also without READ_PHONE_STATE).
     */
    public static SubscriptionInfo getSubscriptionInfoById(int simId) {
        SubscriptionManager subscriptionManager = (SubscriptionManager) getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        try {
            return subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(simId);
        } catch (SecurityException e) {
            getLogger().info("getSubscriptionInfoById: " + e);
            return null;
        }
    }

    public static SubscriptionInfo getSubscriptionInfoBySubscriptionId(int subscriptionId) {
        SubscriptionManager subscriptionManager = (SubscriptionManager) getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        return subscriptionManager.getActiveSubscriptionInfo(subscriptionId);
    }

    /**
     * The TelephonyManager of that subscription, or the default one.
     */
    private static TelephonyManager getTelephonyManager(SubscriptionInfo subscriptionInfo) {
        TelephonyManager telephonyManager = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (subscriptionInfo != null) {
            TelephonyManager simTelephonyManager = telephonyManager.createForSubscriptionId(subscriptionInfo.getSubscriptionId());
            if (simTelephonyManager != null) {
                return simTelephonyManager;
            }
        }
        return telephonyManager;
    }

    /**
     * IMEI of the modem of that slot; SimDialog asks for it only before Android 10.
     */
    public static String getIMEIBySimId(int simId) {
        TelephonyManager telephonyManager = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getImei(simId);
    }

    /**
     * The phone number of the SIM in that slot as far as the system knows it, or null for a slot
     * without active SIM.
     */
    public static String getNumberBySimId(int simId) {
        SubscriptionInfo subscriptionInfo = getSubscriptionInfoById(simId);
        if (subscriptionInfo == null) {
            return null;
        }
        String number = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            try {
                number = subscriptionManager.getPhoneNumber(subscriptionInfo.getSubscriptionId());
            } catch (SecurityException e) {
                // without READ_PHONE_NUMBERS only the subscription's own field is left
            }
        }
        if (TextUtils.isEmpty(number)) {
            number = subscriptionInfo.getNumber();
        }
        return number;
    }

    public static String getProviderBySimId(int simId) {
        SubscriptionInfo subscriptionInfo = getSubscriptionInfoById(simId);
        if (subscriptionInfo == null || subscriptionInfo.getCarrierName() == null) {
            return null;
        }
        return subscriptionInfo.getCarrierName().toString();
    }

    /**
     * The ICC id of the SIM in that slot; SimDialog asks for it only before Android 11.
     */
    public static String getSimCardSerial(int simId) {
        SubscriptionInfo subscriptionInfo = getSubscriptionInfoById(simId);
        return subscriptionInfo == null ? null : subscriptionInfo.getIccId();
    }

    /**
     * False for a slot without active SIM and for a SIM out of service. A service state the
     * system does not tell counts as signal.
     */
    public static boolean hasSignal(int simId) {
        SubscriptionInfo subscriptionInfo = getSubscriptionInfoById(simId);
        if (subscriptionInfo == null) {
            return false;
        }
        try {
            ServiceState serviceState = getTelephonyManager(subscriptionInfo).getServiceState();
            return serviceState == null || serviceState.getState() == ServiceState.STATE_IN_SERVICE;
        } catch (SecurityException e) {
            getLogger().info("hasSignal: " + e);
            return true;
        }
    }

    /**
     * Whether the SIM in that slot is roaming; a negative id asks whether any SIM is.
     */
    public static boolean isNetworkRoaming(int sim) {
        SubscriptionManager subscriptionManager = (SubscriptionManager) getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (sim >= 0) {
            SubscriptionInfo subscriptionInfo = getSubscriptionInfoById(sim);
            return subscriptionInfo != null && subscriptionManager.isNetworkRoaming(subscriptionInfo.getSubscriptionId());
        }
        try {
            List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
            if (subscriptions != null) {
                for (SubscriptionInfo subscriptionInfo : subscriptions) {
                    if (subscriptionManager.isNetworkRoaming(subscriptionInfo.getSubscriptionId())) {
                        return true;
                    }
                }
            }
        } catch (SecurityException e) {
            getLogger().info("isNetworkRoaming: " + e);
        }
        return false;
    }

    /**
     * ISO country of the network, else of the SIM, in upper case as formatNumberToE164 takes it.
     */
    public static String getNetworkCountryCode() {
        TelephonyManager telephonyManager = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = telephonyManager.getNetworkCountryIso();
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = telephonyManager.getSimCountryIso();
        }
        return TextUtils.isEmpty(countryCode) ? countryCode : countryCode.toUpperCase(Locale.ROOT);
    }

    public static int getActivePhoneAcountHandleCount() {
        TelecomManager telecomManager = (TelecomManager) getAppContext().getSystemService(Context.TELECOM_SERVICE);
        try {
            return telecomManager.getCallCapablePhoneAccounts().size();
        } catch (SecurityException e) {
            getLogger().info("getActivePhoneAcountHandleCount: " + e);
            return 0;
        }
    }

    public static int getActiveSubscriptionInfoCount() {
        SubscriptionManager subscriptionManager = (SubscriptionManager) getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        try {
            return subscriptionManager.getActiveSubscriptionInfoCount();
        } catch (SecurityException e) {
            getLogger().info("getActiveSubscriptionInfoCount: " + e);
            return 0;
        }
    }

    /**
     * At least two active SIMs, or the hidden switch that lets the app run with one.
     */
    public static boolean hasMultipleSims() {
        return getIgnoreSingleSim() || getActiveSubscriptionInfoCount() > 1;
    }

    /**
     * Whether the system has a default SIM for calls rather than asking every time.
     */
    public static boolean isSystemDefaultSimSelected() {
        TelecomManager telecomManager = (TelecomManager) getAppContext().getSystemService(Context.TELECOM_SERVICE);
        return telecomManager.getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL) != null;
    }

    /**
     * Whether the system's own SIM question for calls is on: the global setting
     * "multi_sim_voice_prompt", on systems that have it.
     */
    public static boolean isSelectivePopupEnabled() {
        return Settings.Global.getInt(getAppContext().getContentResolver(), "multi_sim_voice_prompt", 0) == 1;
    }

    /**
     * simId when that SIM can place a call now (active and with signal), otherwise -2, the picker.
     */
    public static int validateSelectedSim(int simId) {
        if (getPhoneAccountHandle(simId) != null && hasSignal(simId)) {
            return simId;
        }
        return -2;
    }

    public static void logSubscription() {
        SubscriptionManager subscriptionManager = (SubscriptionManager) getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
        if (subscriptions == null) {
            getLogger().info("Subscription: none");
            return;
        }
        for (SubscriptionInfo subscriptionInfo : subscriptions) {
            getLogger().info(String.format("Subscription: %s", subscriptionInfo));
        }
    }

    public static void logPhoneAccountHandle() {
        TelecomManager telecomManager = (TelecomManager) getAppContext().getSystemService(Context.TELECOM_SERVICE);
        for (PhoneAccountHandle handle : telecomManager.getCallCapablePhoneAccounts()) {
            getLogger().info(String.format("PhoneAccountHandle: %s", handle));
        }
    }

    /**
     * Opens the system's network settings, where the SIM settings are.
     */
    public static void openSimSettings() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getAppContext().startActivity(intent);
    }

    /**
     * MACs of the paired Bluetooth devices; none without Bluetooth or its permission.
     */
    public static String[] getBondBluetoothMacs() {
        ArrayList<String> macs = new ArrayList<>();
        BluetoothManager bluetoothManager = (BluetoothManager) getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (adapter != null) {
            try {
                Set<BluetoothDevice> devices = adapter.getBondedDevices();
                if (devices != null) {
                    for (BluetoothDevice device : devices) {
                        macs.add(device.getAddress());
                    }
                }
            } catch (SecurityException e) {
                getLogger().info("getBondBluetoothMacs: " + e);
            }
        }
        return macs.toArray(new String[0]);
    }

    public static boolean isBluetoothConnected(String mac) {
        synchronized (connectedBluetoothMacs) {
            return connectedBluetoothMacs.contains(mac);
        }
    }

    // ---- call handling ----

    /**
     * False for numbers the app leaves alone: emergency numbers, the call this app has just
     * placed itself (once, within 10 s), and every number while "disable without Bluetooth" is on
     * and no counted device is connected.
     */
    public static boolean shouldBeHandled(String number) {
        if (isEmergencyNumber(number)) {
            return false;
        }
        if (number != null && lastStartedNumber != null && System.currentTimeMillis() - lastStartedTime < 10000
                && (number.equals(lastStartedNumber) || PhoneNumberUtils.compare(number, lastStartedNumber))) {
            lastStartedNumber = null;
            getLogger().info("shouldBeHandled: own call " + number);
            return false;
        }
        return !getDisableWoBt() || isCountedBluetoothConnected();
    }

    public static boolean isEmergencyNumber(String number) {
        if (number == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TelephonyManager telephonyManager = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.isEmergencyNumber(number);
        }
        return PhoneNumberUtils.isEmergencyNumber(number);
    }

    /**
     * The emergency numbers the system knows now. Before Android 10 it tells none, so the two that
     * every GSM phone treats as emergency numbers stand for them.
     */
    public static ArrayList<String> getEmergencyNumbers() {
        ArrayList<String> numbers = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            numbers.add("112");
            numbers.add("911");
            return numbers;
        }
        TelephonyManager telephonyManager = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            for (List<EmergencyNumber> emergencyNumbers : telephonyManager.getEmergencyNumberList().values()) {
                for (EmergencyNumber emergencyNumber : emergencyNumbers) {
                    if (!numbers.contains(emergencyNumber.getNumber())) {
                        numbers.add(emergencyNumber.getNumber());
                    }
                }
            }
        } catch (SecurityException e) {
            getLogger().info("getEmergencyNumbers: " + e);
        }
        return numbers;
    }

    /**
     * No system is known here on which answering the redirection request breaks an emergency
     * call, so CallMonitorService always lets it through unmodified.
     */
    public static boolean isBadEmergencyOS() {
        return false;
    }

    /**
     * The first rule in list order that matches gives its SIM and dial prefix; without a licence
     * only the rules before the second rule that is not a number rule count, as the rules list
     * (RuleRecyclerArrayAdapter) shows them. Without a match the default SIM is used
     * when the settings say so (the Bluetooth one while a counted device is connected), otherwise
     * -2, the picker. A SIM that cannot call now gives -2 as well. A SIM or block chosen here is
     * announced by a toast.
     */
    public static RuleResult getSimByRulesValidated(String number) {
        boolean licensed = isLicensedFull() || isLicensedTrial();
        int otherRules = 0;
        lastResultFromRule = false;
        for (RuleObject rule : getRuleObjects()) {
            if (!(rule instanceof RuleObjectNumber)) {
                otherRules++;
                if (!licensed && otherRules > 1) {
                    break;
                }
            }
            if (rule.matchNumber(number)) {
                lastResultFromRule = true;
                int sim = rule.getSim();
                getLogger().info(String.format("getSimByRulesValidated: %s \"%s\" gives %d", rule.getClass().getSimpleName(), rule.getTitle(), sim));
                if (sim >= 0 && validateSelectedSim(sim) != sim) {
                    getLogger().info(String.format("getSimByRulesValidated: SIM %d cannot call now", sim + 1));
                    return new RuleResult(-2, rule.getDialPrefix());
                }
                if (sim >= 0 || sim == -6) {
                    postToastMessage(rule);
                }
                return new RuleResult(sim, rule.getDialPrefix());
            }
        }
        boolean bluetooth = isCountedBluetoothConnected();
        int defaultSim = getDefaultSimNow();
        if ((bluetooth ? getUseDefaultSimBluetooth() : getUseDefaultSim()) && validateSelectedSim(defaultSim) == defaultSim) {
            RuleObjectDefault rule = new RuleObjectDefault(bluetooth);
            rule.setSim(defaultSim);
            postToastMessage(rule);
            return new RuleResult(defaultSim, null);
        }
        return new RuleResult(-2, null);
    }

    /**
     * The SIM of the newest call log entry for this number that was on one of the SIMs, or -1.
     */
    public static int getSimByHistory(String number) {
        HashMap<String, Integer> simIds = new HashMap<>();
        for (SimObject so : getSimObjects()) {
            PhoneAccountHandle handle = getPhoneAccountHandle(so.id);
            if (handle != null) {
                simIds.put(handle.getId(), so.id);
            }
        }
        Cursor cursor;
        try {
            cursor = getAppContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.NUMBER, CallLog.Calls.PHONE_ACCOUNT_ID}, null, null, CallLog.Calls.DATE + " DESC");
        } catch (SecurityException e) {
            getLogger().info("getSimByHistory: " + e);
            return -1;
        }
        int sim = -1;
        if (cursor != null) {
            while (sim < 0 && cursor.moveToNext()) {
                if (PhoneNumberUtils.compare(number, cursor.getString(0)) && simIds.containsKey(cursor.getString(1))) {
                    sim = simIds.get(cursor.getString(1));
                }
            }
            cursor.close();
        }
        return sim;
    }

    /**
     * Places the call on the phone account of that SIM. A USSD code (starting with * or #, ending
     * with #) is sent on that SIM instead, and its answer is shown in UssdActivity.
     */
    public static void startCallWithSim(String number, int simId) {
        getLogger().info(String.format("startCallWithSim %s on SIM %d", number, simId + 1));
        try {
            if ((number.startsWith("*") || number.startsWith("#")) && number.endsWith("#")) {
                getTelephonyManager(getSubscriptionInfoById(simId)).sendUssdRequest(number, new TelephonyManager.UssdResponseCallback() {
                    @Override
                    public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                        showUssdResponse(request, String.valueOf(response));
                    }

                    @Override
                    public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                        getLogger().info(String.format("USSD %s failed: %d", request, failureCode));
                        showUssdResponse(request, getAppContext().getResources().getString(R.string.mss_ussd_failed));
                    }
                }, new Handler(Looper.getMainLooper()));
                return;
            }
            Bundle extras = new Bundle();
            PhoneAccountHandle handle = getPhoneAccountHandle(simId);
            if (handle != null) {
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            }
            lastStartedNumber = number;
            lastStartedTime = System.currentTimeMillis();
            TelecomManager telecomManager = (TelecomManager) getAppContext().getSystemService(Context.TELECOM_SERVICE);
            telecomManager.placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null), extras);
        } catch (SecurityException e) {
            getLogger().info("startCallWithSim: " + e);
        }
    }

    private static void showUssdResponse(String request, String response) {
        Intent intent = new Intent(getAppContext(), UssdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.example.MultiSimSelector.UssdResponseTitle", request);
        intent.putExtra("com.example.MultiSimSelector.UssdResponseString", response);
        getAppContext().startActivity(intent);
    }

    /**
     * Opens the picker for the number. -5 is the picker before the rules, with the before-rules
     * timeout. -2 from a rule takes the rules timeout and hides "remember", as a number rule
     * added after that rule would never be reached. -2 otherwise takes the Bluetooth or the plain
     * timeout. A SIM id means that default SIM cannot call: the picker then waits for the user.
     */
    public static void StartCallByClick(String number, int simId) {
        int timeout;
        boolean hideRemember = false;
        if (simId == -5) {
            timeout = getTimeoutBefore();
        } else if (simId == -2 && lastResultFromRule) {
            timeout = getUseDefaultSimTimeoutRule();
            hideRemember = true;
        } else if (simId >= 0) {
            timeout = TIMEOUT_ENDLESS;
        } else if (isCountedBluetoothConnected()) {
            timeout = getUseDefaultSimTimeoutBt();
        } else {
            timeout = getUseDefaultSimTimeout();
        }
        getLogger().info(String.format("StartCallByClick %s (%d), timeout %d", number, simId, timeout));
        Intent intent = new Intent(getAppContext(), DialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.steffen-b.MultiSimSelector.NumberToCall", number);
        intent.putExtra("com.steffen-b.MultiSimSelector.ManualTimeout", timeout);
        intent.putExtra("com.steffen-b.MultiSimSelector.BeforeRules", simId == -5);
        intent.putExtra("com.steffen-b.MultiSimSelector.HideRemember", hideRemember);
        getAppContext().startActivity(intent);
    }

    /**
     * Ends the current call (ANSWER_PHONE_CALLS).
     */
    public static void killCall() {
        TelecomManager telecomManager = (TelecomManager) getAppContext().getSystemService(Context.TELECOM_SERVICE);
        getLogger().info("killCall: " + telecomManager.endCall());
    }

    /**
     * killCall for the receiver path of old systems.
     */
    public static void killCall27() {
        killCall();
    }

    /**
     * Deletes the call log entry of the call that was cancelled for this number. That entry is
     * dated when the call started, before the caller waited getSleepBeforeRecall(); 10 s more
     * cover the way of the intent, and older calls stay.
     */
    public static void deleteLastHistoryEntry(String number, long whenMillis) {
        long since = whenMillis - getSleepBeforeRecall() - 10000;
        int deleted = getAppContext().getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                CallLog.Calls.NUMBER + " = ? AND " + CallLog.Calls.DATE + " >= ?",
                new String[]{number, String.valueOf(since)});
        getLogger().info(String.format("deleteLastHistoryEntry: %d deleted", deleted));
    }

    public static boolean isLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }

    /**
     * A call runs from an OFFHOOK state until the next IDLE state (setLastOffhookNow/Null).
     */
    public static boolean isCallRunning() {
        return prefs().contains("LastOffhook");
    }

    /**
     * The number without pause or wait and what follows them, e.g. "0123,45" gives "0123".
     */
    public static String getRealNumber(String number) {
        return PhoneNumberUtils.extractNetworkPortion(number);
    }

    /**
     * Hands the rule to ForegroundService, which shows the toast.
     */
    public static void postToastMessage(RuleObject rule) {
        Intent intent = new Intent(getAppContext(), ForegroundService.class);
        intent.setAction("com.mivezo.multisimselector.POST_TOAST");
        intent.putExtra("rule", getRuleGson().toJson(new RuleObject[]{rule}, RuleObject[].class));
        startMyService(intent);
    }

    /**
     * Shows the rule's title and description and the SIM it chose, e.g. "Roaming (1: Work)" over
     * "2: Private".
     */
    public static void postToastMessageInForeground(RuleObject rule, Context ctx) {
        if (!getShowToast()) {
            return;
        }
        String text = rule.getTitle();
        String description = rule.getDescription();
        if (!TextUtils.isEmpty(description)) {
            text += " (" + description + ")";
        }
        int sim = rule.getSim();
        if (sim == -6) {
            text += "\n" + toTitle(ctx.getResources().getString(R.string.simblock));
        }
        for (SimObject so : getSimObjects()) {
            if (so.id == sim) {
                text += String.format("\n%d: %s", so.id + 1, so.displayName);
            }
        }
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
    }

    // ---- contacts and accounts ----

    public static ArrayList<String> LookupContact(String number) {
        return LookupContact(number, ContactsContract.PhoneLookup.LOOKUP_KEY);
    }

    /**
     * That column of every contact with this number; empty when there is none or without
     * READ_CONTACTS.
     */
    public static ArrayList<String> LookupContact(String number, String column) {
        ArrayList<String> values = new ArrayList<>();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try {
            Cursor cursor = getAppContext().getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String value = cursor.getString(0);
                    if (value != null && !values.contains(value)) {
                        values.add(value);
                    }
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            getLogger().info("LookupContact: " + e);
        }
        return values;
    }

    public static String LookupContactDisplayName(String number) {
        ArrayList<String> names = LookupContact(number, ContactsContract.PhoneLookup.DISPLAY_NAME);
        return names.isEmpty() ? null : names.get(0);
    }

    /**
     * Whether a contact of the work profile has this number.
     */
    public static boolean LookupWorkprofile(String number) {
        boolean found = false;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI, Uri.encode(number));
        try {
            Cursor cursor = getAppContext().getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
            if (cursor != null) {
                while (!found && cursor.moveToNext()) {
                    found = ContactsContract.Contacts.isEnterpriseContactId(cursor.getLong(0));
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            getLogger().info("LookupWorkprofile: " + e);
        }
        return found;
    }

    /**
     * Whether a contact with this number has a raw contact in that account.
     */
    public static boolean matchSource(String number, CustomAccount account) {
        for (String contactId : LookupContact(number, ContactsContract.PhoneLookup._ID)) {
            Cursor cursor = getAppContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?",
                    new String[]{contactId, account.name, account.type}, null);
            if (cursor != null) {
                boolean found = cursor.getCount() > 0;
                cursor.close();
                if (found) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The label of the app behind an account type; anything else, such as an account name, comes
     * back as it is. The "workprofile" account of CustomAccount gets its own label.
     */
    public static String getDisplayNameFromProvider(String typeOrName) {
        Context ctx = getAppContext();
        if ("workprofile".equals(typeOrName)) {
            return ctx.getResources().getString(R.string.mss_workprofile);
        }
        AuthenticatorDescription description = getAuthenticator(typeOrName);
        if (description != null) {
            CharSequence label = ctx.getPackageManager().getText(description.packageName, description.labelId, null);
            if (label != null) {
                return label.toString();
            }
        }
        return typeOrName;
    }

    /**
     * The icon of the app behind an account type, or null.
     */
    public static Drawable getIconFromProvider(String accountType) {
        AuthenticatorDescription description = getAuthenticator(accountType);
        return description == null ? null : getAppContext().getPackageManager().getDrawable(description.packageName, description.iconId, null);
    }

    /**
     * The app that declares that account type, or null.
     */
    private static AuthenticatorDescription getAuthenticator(String accountType) {
        for (AuthenticatorDescription description : AccountManager.get(getAppContext()).getAuthenticatorTypes()) {
            if (description.type.equals(accountType)) {
                return description;
            }
        }
        return null;
    }

    /**
     * The contact's photo, or null when it has none.
     */
    public static Drawable getPictureFromContact(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(getAppContext().getContentResolver(), contactUri);
        if (stream == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        try {
            stream.close();
        } catch (IOException e) {
            getLogger().info("getPictureFromContact: " + e);
        }
        return bitmap == null ? null : new BitmapDrawable(getAppContext().getResources(), bitmap);
    }

    /**
     * A round 48 dp picture with the first letter of the title; its colour follows the id, so a
     * contact keeps its colour.
     */
    public static Bitmap generateCircleBitmap(String title, String id) {
        int size = (int) (48 * getAppContext().getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        String key = id != null ? id : String.valueOf(title);
        paint.setColor(Color.HSVToColor(new float[]{(key.hashCode() & 0x7fffffff) % 360, 0.5f, 0.8f}));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        String letter = TextUtils.isEmpty(title) ? "?" : new String(Character.toChars(title.codePointAt(0))).toUpperCase();
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    public static String StringJoin(ArrayList<String> list, String separator) {
        return TextUtils.join(separator, list);
    }
}
