/*
 * Robolectric tests for the app's background entry points: boot broadcasts, the uncaught-exception
 * handler, the quick-settings tile and the enable and disable actions of BackgroundService. Each
 * test first calls TestSims.install(2) and then drives one component directly. Where the reaction
 * is posted, it idles the main looper before checking the shared enabled flag in MultiSimSelector,
 * the registered receivers or the views of a running MainActivity.
 */
package com.mivezo.multisimselector;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void bootRegistersTheDialerReceiversOnceAndSchedulesTheKeepAliveJob() {
        TestSims.install(2);
        // The boot broadcast is sent twice, so the count below also shows that a repeated boot
        // does not register further DialerReceivers.
        TestSims.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSims.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so nothing is received or registered until
        // it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        int dialerReceivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(TestSims.app()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver instanceof DialerReceiver) {
                dialerReceivers++;
            }
        }
        // Exactly two DialerReceiver registrations are expected after both boots; more would mean
        // the second boot registered them again.
        assertEquals(2, dialerReceivers);
        // getPendingJob returns null when no job with id 1701 is scheduled, so a non-null result
        // shows that boot scheduled it.
        assertNotNull(((JobScheduler) TestSims.app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1701));
        // No assertion follows, so this step only checks that handling a reply intent does not
        // throw.
        Robolectric.buildService(MessagingService.class, MessagingService.createReplyIntent(TestSims.app(), 1)).create().startCommand(0, 1);
    }

    @Test
    public void anUncaughtExceptionIsPassedOnToTheEarlierDefaultHandler() {
        TestSims.install(2);
        final Throwable[] passedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler earlier = Thread.getDefaultUncaughtExceptionHandler();
        // The capturing handler is installed before the ExceptionHandler is built, so it is the
        // earlier default handler that the crash must be handed on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
        try {
            RuntimeException crash = new RuntimeException("crash");
            new ExceptionHandler(TestSims.app()).uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passedOn[0]);
        } finally {
            // Restoring the earlier handler keeps this capture from affecting later tests in the
            // same JVM.
            Thread.setDefaultUncaughtExceptionHandler(earlier);
        }
    }

    @Test
    public void tileAndBackgroundServiceSwitchTheAppAndMainActivityFollows() {
        TestSims.install(2);
        MultiSimSelector.setEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyTileService tile = Robolectric.buildService(MyTileService.class).create().get();
        // The app is enabled before the tile exists, so the first click turns it off and the
        // second turns it back on.
        tile.onClick();
        // Idling lets MainActivity react to the change before its switch and setting list are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MultiSimSelector.getEnabled());
        assertFalse(((Switch) main.findViewById(R.id.switchMssEnabled)).isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.setting_list).getVisibility());
        tile.onClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MultiSimSelector.getEnabled());
        assertTrue(((Switch) main.findViewById(R.id.switchMssEnabled)).isChecked());

        // Each command runs on a freshly created service, so the action string alone decides
        // whether the shared flag is cleared or set.
        Robolectric.buildService(BackgroundService.class, new Intent("com.mivezo.multisimselector.DISABLE")).create().startCommand(0, 1);
        assertFalse(MultiSimSelector.getEnabled());
        Robolectric.buildService(BackgroundService.class, new Intent("com.mivezo.multisimselector.ENABLE")).create().startCommand(0, 1);
        assertTrue(MultiSimSelector.getEnabled());
    }
}
