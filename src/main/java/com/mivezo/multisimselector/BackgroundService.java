/*
 * Keeps MultiSimSelector supplied with an application context and its receivers registered, and
 * handles three actions: start, enable and disable. onStartCommand never calls super, so an intent
 * with an action is handled right away on the calling thread instead of through the IntentService
 * queue. Returning START_STICKY makes the system recreate the service after it is killed. onCreate
 * requests receiver registration on each creation, and onDestroy calls
 * MultiSimSelector.startBackgroundTimer just before teardown.
 */
package com.mivezo.multisimselector;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class BackgroundService extends IntentService {
    /**
     * Only startService sets this. Once it is true, later starts without an action just make sure
     * the app context exists.
     */
    boolean isServiceStarted = false;

    public BackgroundService(){
        super(BackgroundService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The context is set only when MultiSimSelector has none yet, so the first entry point
            // to run (onCreate, onStartCommand or here) provides it and later ones leave it alone.
            if (getApplicationContext() != null && MultiSimSelector.getAppContext() == null) {
                MultiSimSelector.setAppContext(getApplicationContext());
                MultiSimSelector.getLogger().info("onCreate called MultiSimSelector.setAppContext");
            }
            if(intent != null) {
                Log.d("BackgroundService", "onHandleIntent: " + intent.getAction());
                MultiSimSelector.getLogger().info("onHandleIntent: " + intent.getAction());

                // Only three action strings are acted on; any other action is just logged.
                if (intent.getAction().equals("com.mivezo.multisimselector.START_BACKGROUND")) {
                    MultiSimSelector.isReceiverRegistered(this);
                } else if (intent.getAction().equals("com.mivezo.multisimselector.ENABLE")) {
                    MultiSimSelector.setEnabled(true);
                } else if (intent.getAction().equals("com.mivezo.multisimselector.DISABLE")) {
                    MultiSimSelector.setEnabled(false);
                }
                Log.d("BackgroundService", "end onHandleIntent: " + intent.getAction());
                MultiSimSelector.getLogger().info("end onHandleIntent: " + intent.getAction());
            }
        }catch (Exception ex) {
            Log.d("BackgroundService", "Error onHandleIntent" , ex);
            MultiSimSelector.getLogger().info("Error onHandleIntent " + ex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate(); //sets mServiceHandler
        if (getApplicationContext() != null && MultiSimSelector.getAppContext() == null) {
            MultiSimSelector.setAppContext(getApplicationContext());
            MultiSimSelector.getLogger().info("onCreate called MultiSimSelector.setAppContext");
        }
        Log.d("BackgroundService", "onCreate called");
        if(MultiSimSelector.getLogger() != null) MultiSimSelector.getLogger().info("onCreate called");
        // Receiver registration is requested on every creation of the service, including the
        // re-creation that follows a sticky restart.
        MultiSimSelector.isReceiverRegistered(getApplicationContext());
    }

    /**
     * A one-time start guarded by isServiceStarted. Repeat calls only log and fill in a missing
     * app context, and nothing else is started here.
     */
    private void startService() {
        if (isServiceStarted) {
            Log.d("BackgroundService", "startService() already started.");
            if (getApplicationContext() != null && MultiSimSelector.getAppContext() == null) {
                MultiSimSelector.setAppContext(getApplicationContext());
                MultiSimSelector.getLogger().info("onCreate called MultiSimSelector.setAppContext");
            }
            return;
        }

        isServiceStarted = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (getApplicationContext() != null && MultiSimSelector.getAppContext() == null) {
            MultiSimSelector.setAppContext(getApplicationContext());
            MultiSimSelector.getLogger().info("onCreate called MultiSimSelector.setAppContext");
        }
        Log.d("BackgroundService", "onStartCommand() method.");
        MultiSimSelector.getLogger().info("onStartCommand() method.");
        try {
            if (intent != null && intent.getAction() != null) {
                // Only an intent with a non-null action reaches onHandleIntent, so its action
                // comparisons have a value to work with on this path.
                onHandleIntent(intent);
            } else {
                startService();
            }
        }catch (Exception ex) {
            Log.e("BackgroundService", "onStartCommand() handleIntent and startServie", ex);
            MultiSimSelector.getLogger().info("onStartCommand() handleIntent and startServie " + ex);
        }
        // Under START_STICKY, a killed service is recreated with a null intent, which takes the
        // startService branch above.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        Log.d("BackgroundService", "onDestroy() called");
        MultiSimSelector.getLogger().info("onDestroy() called");
        MultiSimSelector.startBackgroundTimer();
        super.onDestroy();
    }
}
