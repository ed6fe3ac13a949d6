/*
 * Shows a SIM picker for the number passed in the intent extras; without that extra, it logs and
 * finishes at once. Tapping a SIM cancels the timer and saves a number rule for that SIM if the
 * remember box is checked. It then starts the call on that SIM and closes. When the countdown
 * ends, the number goes either back to ForegroundService.handleNumber or to a call on the default
 * SIM. onDestroy cancels the timer so it cannot fire after the activity is gone.
 */
package com.mivezo.multisimselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogActivity extends Activity {

    int timeout;
    String bluetoothwatch;
    CountDownTimer cdtCloseSelf;
    RecyclerView rvSimSelectManual;
    CheckBox cbSimSelectManual;
    TextView tvDefaultSimTimeout;
    boolean beforerules;
    boolean hideremember;

    @Override
    protected void onDestroy() {
        if (cdtCloseSelf != null) {
            cdtCloseSelf.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the window and the
        // inflated views use the dialog theme.
        setTheme(MultiSimSelector.getThemeDialogPreference());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        // Touching outside finishes the activity without starting a call. The timer is then
        // cancelled in onDestroy.
        setFinishOnTouchOutside(true);

        rvSimSelectManual = findViewById(R.id.rvsimselectmanual);
        cbSimSelectManual = findViewById(R.id.cbsimselectmanual);
        tvDefaultSimTimeout = findViewById(R.id.tvdefaultsimtimeout);

        Intent intent = getIntent();
        if (intent.hasExtra("com.steffen-b.MultiSimSelector.NumberToCall")) {
            final String number = intent.getStringExtra("com.steffen-b.MultiSimSelector.NumberToCall");
            // A missing timeout extra defaults to 0, which hides the countdown text and starts no
            // timer.
            timeout = intent.getIntExtra("com.steffen-b.MultiSimSelector.ManualTimeout", 0);
            beforerules = intent.getBooleanExtra("com.steffen-b.MultiSimSelector.BeforeRules", false);
            hideremember = intent.getBooleanExtra("com.steffen-b.MultiSimSelector.HideRemember", false);
            if (timeout <= 0 || timeout > 30) { tvDefaultSimTimeout.setVisibility(View.GONE); }
            else {tvDefaultSimTimeout.setText(String.format(getResources().getText(R.string.defaultsimtimeout).toString(), timeout)); }
            // When the remember option is hidden, the box is forced unchecked so that no rule can
            // be saved. Otherwise it starts from the stored preference.
            if (hideremember) { cbSimSelectManual.setChecked(false); cbSimSelectManual.setVisibility(View.GONE); }
            else { cbSimSelectManual.setChecked(MultiSimSelector.getRememberChoice()); cbSimSelectManual.setVisibility(View.VISIBLE); }
            rvSimSelectManual.setLayoutManager(new LinearLayoutManager(this));
            rvSimSelectManual.setItemAnimator(new DefaultItemAnimator());
            rvSimSelectManual.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            SimRecyclerArrayAdapter myAdapter = new SimRecyclerArrayAdapter(this, MultiSimSelector.getSimDisplayList());
            myAdapter.setOnItemClickListener(new SimRecyclerArrayAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(SettingObjectSim item) {
                    // Call New
                    if (cdtCloseSelf != null) {
                        cdtCloseSelf.cancel();
                    }
                    MultiSimSelector.getLogger().info("Manual selected for number "+ number + " to sim " + (item.id + 1));
                    if (cbSimSelectManual.isChecked()) {
                        // The new rule uses getRealNumber(number) and is appended to the current
                        // rule list, which is then written back through setRuleObjects. No check
                        // for an existing rule with the same number is made here.
                        ArrayList<RuleObject> ruleobjects = MultiSimSelector.getRuleObjects();
                        RuleObjectNumber tmprule = new RuleObjectNumber(MultiSimSelector.getRealNumber(number));
                        tmprule.setSim(item.id);
                        ruleobjects.add(tmprule);
                        MultiSimSelector.setRuleObjects(ruleobjects);
                        MultiSimSelector.getLogger().info("Create rule for number "+ number + " to sim " + (item.id + 1));
                    }
                    MultiSimSelector.startCallWithSim(number, item.id);
                    finish();
                }
            });
            rvSimSelectManual.setAdapter(myAdapter);

            // The timer runs for timeouts from 1 to 30 and shows the text again. A value of 0 or
            // less runs none, and the picker waits for a choice. With 10, it ticks about once a
            // second, then finishes after 10 s.
            if (timeout > 0 && timeout <= 30) {
                tvDefaultSimTimeout.setVisibility(View.VISIBLE);
                cdtCloseSelf = new CountDownTimer((1000 * timeout), 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Integer division truncates, so 9600 ms left shows 9.
                        tvDefaultSimTimeout.setText(String.format(getResources().getText(R.string.defaultsimtimeout).toString(),millisUntilFinished / 1000));
                    }

                    @Override
                    public void onFinish() {
                        if (beforerules) {
                            // When the beforerules extra is true, no SIM is chosen here. The
                            // number is handed back to ForegroundService.handleNumber with true.
                            ForegroundService.handleNumber(number, true);
                        } else {
                            // Fall back to a click call if the default SIM is not a valid selection
                            if (MultiSimSelector.getDefaultSimNow() != MultiSimSelector.validateSelectedSim(MultiSimSelector.getDefaultSimNow())) {
                                MultiSimSelector.StartCallByClick(number, MultiSimSelector.getDefaultSimNow());
                            }
                            else {
                                // In this branch the default SIM passes validateSelectedSim
                                // unchanged. A toast is posted, the timeout is logged with the SIM
                                // shown as index plus one, and the call starts on the default SIM.
                                RuleObjectDefault ruleobject = new RuleObjectDefault();
                                ruleobject.setSim(MultiSimSelector.getDefaultSimNow());
                                MultiSimSelector.postToastMessage(ruleobject);
                                MultiSimSelector.getLogger().info("Manual selection timed out after " + timeout + " seconds for number " + number + " to sim " + (ruleobject.getSim() + 1));
                                MultiSimSelector.startCallWithSim(number, ruleobject.getSim());
                            }
                        }
                        MultiSimSelector.getLogger().info("DialogActivity.onCreate() closed by timeout");
                        // Every timeout path closes the picker, whichever of the three branches
                        // ran.
                        finish();
                    }
                }.start();
            }
            MultiSimSelector.getLogger().info("DialogActivity.onCreate() ended successful");
        }
        else {
            MultiSimSelector.getLogger ().info ("DialogActivity.onCreate() ended unsuccessful, no number send");
            // Without a number there is nothing to pick a SIM for, so the activity closes right
            // after being created.
            finish();
        }
    }
}
