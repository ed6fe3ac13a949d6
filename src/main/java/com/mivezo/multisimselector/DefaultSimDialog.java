/*
 * Shows a dialog that lists the SIMs, marks the one whose id equals the incoming default, and lets
 * the user pick another. A pick sets isDefault on the adapter's items, and a data-set observer
 * copies the flagged id into defaultsim. Save copies defaultsim into defaultsimreturn and
 * dismisses the dialog, so getDefaultsim returns the new choice only if Save was clicked.
 */
package com.mivezo.multisimselector;

import android.app.Activity;
import android.app.Dialog;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class DefaultSimDialog extends Dialog {

    ListView lvSims;
    Button btSims;
    DefaultSimArrayAdapter simadapter;
    private ArrayList<SettingObjectSim> sims;
    /**
     * Working choice that the observer updates on each adapter change. Without Save it never
     * reaches defaultsimreturn.
     */
    private int defaultsim;
    /**
     * Starts at the incoming default and changes only when Save is clicked, so closing the dialog
     * without saving keeps the stored default.
     */
    private int defaultsimreturn;

    public int getDefaultsim() {
        return defaultsimreturn;
    }

    public DefaultSimDialog(Activity a, ArrayList<SettingObjectSim> sims, int defaultsim) {
        super(a);
        this.sims = sims;
        this.defaultsim = defaultsim;
        this.defaultsimreturn = defaultsim;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.default_sim_dialog);

        simadapter = new DefaultSimArrayAdapter(getContext(), sims);
        // Sets isDefault on items whose id equals the incoming default and clears it on all the
        // rest, so flags left on these objects by earlier use are overwritten. If no id matches,
        // no item is marked.
        for (int i = 0; i < simadapter.getCount(); i++) {
            if (simadapter.getItem(i).id == defaultsim) {
                simadapter.getItem(i).isDefault = true;
            }
            else {
                simadapter.getItem(i).isDefault = false;
            }
        }

        btSims = findViewById(R.id.default_sim_dialog_save);
        btSims.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultsimreturn = defaultsim;
                dismiss();
            }
        });

        lvSims = findViewById(R.id.default_sim_dialog_listview);
        lvSims.setAdapter(simadapter);

        simadapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // The loop scans the whole list without breaking, so when several items are
                // flagged, the last one in list order wins. When none is flagged, defaultsim keeps
                // its previous value.
                for (int i = 0; i < simadapter.getCount(); i++) {
                    if (simadapter.getItem(i).isDefault) {
                        defaultsim = simadapter.getItem(i).id;
                    }
                }
            }
        });
    }
}
