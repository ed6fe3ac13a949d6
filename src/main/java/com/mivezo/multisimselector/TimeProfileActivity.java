/*
 * Shows a time-profile settings screen as a RecyclerView list: a headline, seven day-of-week
 * entries, a second headline and a default-SIM entry. Tapping the default-SIM entry opens
 * DefaultSimDialog, preset with the current default for that entry's profile. When the dialog
 * closes, the chosen SIM is written into the entry and only that row is redrawn. The adapter is
 * created and given its click listener before innerOnCreate fills it.
 */
package com.mivezo.multisimselector;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Switch;

import java.util.ArrayList;

public class TimeProfileActivity extends AppCompatActivity {

    protected SettingRecyclerArrayAdapter sraa;
    RecyclerView mListViewSettings;
    Switch switchMssEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(MultiSimSelector.getThemePreference());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Not null here because the toolbar was just installed as the support action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Starts empty; innerOnCreate supplies the rows after the list is wired up.
        sraa = new SettingRecyclerArrayAdapter(this, new ArrayList<SettingObject>());

        mListViewSettings = (RecyclerView) findViewById(R.id.setting_list);
        mListViewSettings.setLayoutManager(new LinearLayoutManager(this));
        mListViewSettings.setItemAnimator(new DefaultItemAnimator());
        mListViewSettings.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        mListViewSettings.setAdapter(sraa);

        switchMssEnabled = (Switch) findViewById(R.id.switchMssEnabled);
        switchMssEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        sraa.setOnItemClickListener(new SettingRecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final SettingObject so, final int position, View view) {
                // Only default-SIM entries react to taps; other rows are ignored.
                if (so instanceof SettingObjectDefaultSim) {
                    final DefaultSimDialog dialog = new DefaultSimDialog(
                            TimeProfileActivity.this,
                            MultiSimSelector.getSimDisplayList(),
                            MultiSimSelector.getDefaultSimId(((SettingObjectDefaultSim) so).timeProfile)
                    );
                    // The result is read on dismiss, which also runs when the dialog is cancelled,
                    // so the dialog's current choice is stored in either case.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            ((SettingObjectDefaultSim) so).setDefaultSimId(dialog.getDefaultsim());
                            // Uses the position captured at tap time, so only that row is rebound.
                            sraa.notifyItemChanged(position);
                        }
                    });
                    dialog.show();
                }
            }
        });

        innerOnCreate();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Clears first, so calling this again rebuilds the list without duplicating rows.
     */
    void innerOnCreate() {
        sraa.clear();
        sraa.add(new SettingObjectHeadline(getResources().getString(R.string.timeProfile)));
        sraa.add(new SettingObjectDayOfWeek(1));
        sraa.add(new SettingObjectDayOfWeek(2));
        sraa.add(new SettingObjectDayOfWeek(3));
        sraa.add(new SettingObjectDayOfWeek(4));
        sraa.add(new SettingObjectDayOfWeek(5));
        sraa.add(new SettingObjectDayOfWeek(6));
        sraa.add(new SettingObjectDayOfWeek(7));

        sraa.add(new SettingObjectHeadline(getResources().getString(R.string.settings)));
        sraa.add(new SettingObjectDefaultSim(1));
    }
}
