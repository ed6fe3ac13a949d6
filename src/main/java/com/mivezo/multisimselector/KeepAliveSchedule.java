/*
 * A self-rescheduling JobService. schedule queues job 1701 to run between 8 and 15 minutes later.
 * Each run checks receiver registration, broadcasts a tile refresh to MyTileService, schedules the
 * next run and restarts headset listening.
 */
package com.mivezo.multisimselector;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class KeepAliveSchedule extends JobService {
    private static final int JOB_ID = 1701;
    private static final int ONE_MIN = 60000;

    public static void schedule(Context context) {
        ComponentName serviceComponent = new ComponentName(context, KeepAliveSchedule.class);
        // Scheduling again with the same JOB_ID replaces any pending job, so at most one of these
        // jobs is queued at a time.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceComponent)
                .setMinimumLatency(8 * ONE_MIN)
                .setOverrideDeadline(15 * ONE_MIN);

        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.schedule(builder.build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        doMyWork();
        // false tells the scheduler that all work finished synchronously inside doMyWork.
        return false;
    }

    private void doMyWork() {
        try {
            MultiSimSelector.isReceiverRegistered(getApplicationContext(), false);
            sendBroadcast(new Intent("com.mivezo.multisimselector.REFRESH_TO_TILE"));
            Log.d("KeepAliveSchedule", "doMyWork");
            MultiSimSelector.getLogger().info("doMyWork");
            // Rescheduling shares the try block, so it runs only when the steps before it complete
            // without throwing.
            schedule(getApplicationContext());
        } catch (Exception e) {

        }
        // A separate try block lets headset listening restart even when the first block failed.
        try {
            MultiSimSelector.listenHeadset();
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
