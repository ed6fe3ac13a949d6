package com.mivezo.multisimselector;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsFromTheLauncherEntry() {
        TestSims.install(2);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mivezo.multisimselector");
        assertNotNull(launch);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MultiSimSelector);
        RecyclerView list = activity.findViewById(R.id.setting_list);
        SettingRecyclerArrayAdapter settings = (SettingRecyclerArrayAdapter) list.getAdapter();
        assertTrue(settings.contains(new SettingObjectDefaultSim(0)));
        assertTrue(settings.indexOf(MultiSimSelector.getSimDisplayList().get(1)) >= 0);
    }
}
