/*
 * Turns intents from other parts of the app into calls on MultiSimSelector: placing a call on a
 * given or rule-chosen SIM, ending a call, deleting a call-history entry, or posting a toast for a
 * rule. onCreate builds a silent, low-importance notification channel and notification on Android
 * O and later. onStartCommand holds foreground status with that notification while it runs the
 * action. It calls onHandleIntent directly on the calling thread instead of going through
 * IntentService's worker queue, then drops foreground status. Most entry points first hand the
 * application context to MultiSimSelector when none is stored there yet.
 */
package com.mivezo.multisimselector;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class ForegroundService extends IntentService {
    /**
     * Created only on Android O and later, so it stays null on older versions.
     */
    NotificationChannel CHANNEL;
    /**
     * Built in onCreate under the same version check that guards startForeground, so it is
     * non-null whenever it is posted.
     */
    Notification notification;
    /**
     * Set by startService when an intent without an action arrives, and never reset for the life
     * of this instance.
     */
    boolean isServiceStarted = false;
    /**
     * The channel and the notification must use the same ID, or the notification cannot be posted
     * to this channel.
     */
    String CHANNEL_ID = "my_service";
    String CHANNEL_NAME = "Background Service";

    public ForegroundService() {
        super(ForegroundService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The logger is used only after the context has been stored, here and in the same check in
        // the other entry points.
        if ((getApplicationContext() != null) && (MultiSimSelector.getAppContext() == null)) {MultiSimSelector.setAppContext(getApplicationContext());
            MultiSimSelector.getLogger().info("onCreate called MultiSimSelector.setAppContext");}
        Log.d("ForegroundService", "onCreate called");
        if (MultiSimSelector.getLogger() != null) {
        MultiSimSelector.getLogger().info("onCreate called");}

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CHANNEL = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager
                    .IMPORTANCE_MIN);
            CHANNEL.setShowBadge(false);
            CHANNEL.setSound(null, null);
            // Together with no sound and no badge, this keeps the channel from drawing attention
            // while the service briefly runs in the foreground.
            CHANNEL.setVibrationPattern(new long[]{0L});

            // Pass the Channel to the OS:
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose ID already exists does not add a second channel, so
            // repeating this in every onCreate is harmless.
            nm.createNotificationChannel(CHANNEL);

            // Create a notification and supply the channel ID, so that the OS will know which
            // channel to post it to.
            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_multisimselector)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[]{0L})
                    .setSound(null)
                    .build();
        }
        MultiSimSelector.isReceiverRegistered(getApplicationContext());
    }

    /**
     * Only flips the flag; any later call just logs and stores the context again if it is missing.
     */
    private void startService() {
        if (isServiceStarted) {
            Log.d("ForegroundService", "startService() already started.");
            if ((getApplicationContext() != null) && (MultiSimSelector.getAppContext() == null)) {MultiSimSelector.setAppContext(getApplicationContext());
                MultiSimSelector.getLogger().info("onCreate called MultiSimSelector.setAppContext");}
            return;
        }
        isServiceStarted = true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every exception, including those from the sleeps and the JSON parsing, is caught and
        // logged, so a bad intent ends only its own handling.
        try {
            if ((getApplicationContext() != null) && (MultiSimSelector.getAppContext() == null)) {MultiSimSelector.setAppContext(getApplicationContext());
                MultiSimSelector.getLogger().info("onCreate called MultiSimSelector.setAppContext");}
            if (intent != null) {
                Log.d("ForegroundService", "onHandleIntent: " + intent.getAction());
                MultiSimSelector.getLogger().info("onHandleIntent: " + intent.getAction());

                // onStartCommand passes only intents with a non-null action here, so getAction()
                // can be compared directly.
                if (intent.getAction().equals("com.mivezo.multisimselector.NEW_CALL_RECEIVER")) {
                    String number = intent.getStringExtra("number");
                    // -1 when the extra is missing; any negative value sends the number through
                    // rule-based SIM selection instead of a direct call.
                    int simid = intent.getIntExtra("simid", -1);
                    Log.d("ForegroundService", "onHandleIntent " + number);
                    MultiSimSelector.getLogger().info("onHandleIntent: " + number);
                    if (number != null) {
                        if (simid >= 0) {
                            MultiSimSelector.startCallWithSim(number, simid);
                        } else {
                            handleNumber(number, false);
                        }
                    }
                } else if (intent.getAction().equals("com.mivezo.multisimselector.KILL_CALL")) {
                    // Waits getSleepBeforeRecall() milliseconds on the current thread before
                    // ending the call.
                    Thread.sleep(MultiSimSelector.getSleepBeforeRecall());
                    MultiSimSelector.killCall();
                } else if (intent.getAction().equals("com.mivezo.multisimselector.CLEANUP_HISTORY")) {
                    String number = intent.getStringExtra("number");
                    Thread.sleep(MultiSimSelector.getSleepBeforeRecall());
                    // The current time in milliseconds is passed along with the number to identify
                    // the entry to remove.
                    MultiSimSelector.deleteLastHistoryEntry(number, new Date().getTime());
                } else if (intent.getAction().equals("com.mivezo.multisimselector.POST_TOAST")) {
                    GsonBuilder builder = new GsonBuilder();
                    builder.registerTypeAdapter(RuleObject.class, new ObjectInterfaceAdapter());
                    Gson gson = builder.create();
                    String ruleReceived = intent.getStringExtra("rule");
                    // The extra is a JSON array of RuleObject read through the custom adapter;
                    // only the first element is used. A missing extra or an empty array throws,
                    // and the catch below logs it.
                    RuleObject[] rules = gson.fromJson(ruleReceived, RuleObject[].class);
                    MultiSimSelector.postToastMessageInForeground(rules[0], this);
                }
                Log.d("ForegroundService", "end onHandleIntent: " + intent.getAction());
                MultiSimSelector.getLogger().info("end onHandleIntent: " + intent.getAction());
            }
        } catch (Exception e) {
            Log.d("ForegroundService", "Error onHandleIntent", e);
            MultiSimSelector.getLogger().info("Error onHandleIntent " + e);
        }
    }

    /**
     * Chooses how to place the call. With timeoutBefore 10 and manualtimedout false, it calls
     * StartCallByClick(number, -5) and returns. With a timeout above 30, it returns while locked
     * and otherwise falls through to the rules. With timeoutBefore 0 or manualtimedout true, it
     * goes straight to the rules. A SIM index of 0 or more places a direct call, -6 does nothing,
     * and any other result goes to StartCallByClick with that value. A dial prefix is prepended,
     * so prefix "00" and number "123" dial "00123".
     */
    public static void handleNumber(String number, boolean manualtimedout) {
        try {
            Log.d("ForegroundService", "handleNumber " + number);
            MultiSimSelector.getLogger().info("handleNumber " +  number);
            int timeoutBefore = MultiSimSelector.getTimeoutBefore();
            boolean doTimeOut = ((timeoutBefore > 0) && (!manualtimedout));
            if (doTimeOut) {
                if (timeoutBefore <= 30) {
                    MultiSimSelector.StartCallByClick(number, -5);
                    return;
                } else if (MultiSimSelector.isLocked()) {
                    return;
                }
            }
            RuleResult simresult = MultiSimSelector.getSimByRulesValidated(number);
            Log.d("ForegroundService", "handleNumber: getSimByRules = " + simresult.simselected);
            MultiSimSelector.getLogger().info("handleNumber: getSimByRules = " + simresult.simselected);
            if (simresult.simselected >= 0) {
                Log.d("ForegroundService", "handleNumber: startCallWithSim number=" +
                        number + ", simselected=" + simresult.simselected);
                MultiSimSelector.getLogger().info("handleNumber: startCallWithSim number=" +
                        number + ", simselected=" + simresult.simselected);
                if (simresult.dialprefix != null) {
                    MultiSimSelector.startCallWithSim(simresult.dialprefix.concat(number), simresult.simselected);
                } else {
                    MultiSimSelector.startCallWithSim(number, simresult.simselected);
                }
                return;
            } else if (simresult.simselected == -6) {
                return;
            }
            if (simresult.dialprefix != null) {
                    MultiSimSelector.StartCallByClick(simresult.dialprefix.concat(number), simresult.simselected);
            } else {
                MultiSimSelector.StartCallByClick(number, simresult.simselected);
            }
        } catch(Exception e){
            Log.d("ForegroundService", "Error handleNumber: " + e.toString());
            MultiSimSelector.getLogger().info("Error handleNumber: " + e.toString());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses notification id 101 and the notification built in onCreate; both sit behind the
        // same version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            startForeground(101, notification);
        if ((getApplicationContext() != null) && (MultiSimSelector.getAppContext() == null)) {MultiSimSelector.setAppContext(getApplicationContext());
            MultiSimSelector.getLogger().info("onCreate called MultiSimSelector.setAppContext");}
        Log.d("ForegroundService", "onStartCommand() method.");
        MultiSimSelector.getLogger().info("onStartCommand() method.");

        try {
            // A null intent, as delivered when START_STICKY recreates the service, or an intent
            // with no action only marks the service started.
            if (intent != null) {
                if (intent.getAction() != null) {
                    onHandleIntent(intent);
                } else {
                    startService();
                }
            } else {
                startService();
            }
        } catch (Exception e) { Log.e("ForegroundService", "onStartCommand() handleIntent and startServie", e);
            MultiSimSelector.getLogger().info("onStartCommand() handleIntent and startServie " +  e);
        }
        // Handling is synchronous, so the foreground notification is removed as soon as the action
        // has run.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            stopForeground(true);
        // START_STICKY asks the system to recreate the service after it is killed; that restart
        // arrives with a null intent and takes the startService path.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("ForegroundService", "onDestroy() called");
        MultiSimSelector.getLogger().info("onDestroy() called");
        // Starts MultiSimSelector's background timer before the service is torn down.
        MultiSimSelector.startBackgroundTimer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients interact only through started intents.
        return null;
    }
}
