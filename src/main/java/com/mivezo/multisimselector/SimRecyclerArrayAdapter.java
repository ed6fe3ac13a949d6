/*
 * Adapts a list of SettingObjectSim entries to a RecyclerView. Each row is inflated from the SIM
 * card item layout and given to a SimRecyclerHolder, which fills it and routes clicks to the one
 * listener kept here. The list passed in is stored as the same object, so the adapter only shows
 * changes to it after it is notified.
 */
package com.mivezo.multisimselector;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SimRecyclerArrayAdapter extends RecyclerView.Adapter<SimRecyclerHolder> {
    private final Context context;
    private final ArrayList<SettingObjectSim> values;
    private boolean selectable = false;

    /**
     * Passed to a holder each time a row is bound, so set it before rows are bound; a holder keeps
     * the value it had at bind time.
     */
    OnItemClickListener listener;
    public interface OnItemClickListener {
        void onItemClick(SettingObjectSim item);
    }

    public SimRecyclerArrayAdapter(Context context, ArrayList<SettingObjectSim> values) {
        super();
        this.context = context;
        this.values = values;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public SimRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_dialogsimcard, parent, false);

        // Uses the constructor's context, not the parent's, because the holder checks whether that
        // context is a DialogActivity to decide if rows can be disabled.
        return new SimRecyclerHolder(context, v);
    }

    @Override
    public void onBindViewHolder(SimRecyclerHolder holder, int position) {
        // Position indexes straight into the list, whose size getItemCount reports.
        SettingObjectSim sim = values.get(position);
        holder.bindSim(sim, listener);
    }

    // Return the size of your itemsData (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return values.size();
    }
}
