package com.mivezo.multisimselector;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Adapter of the settings lists. Items are matched with equals: headlines by name, SIM rows by id,
 * most other rows by class. Only remove, addAfter and update notify by themselves; after the other
 * list methods the caller notifies.
 */
public class SettingRecyclerArrayAdapter extends RecyclerView.Adapter<SettingRecylcerHolder> {
    private final Context context;
    private final ArrayList<SettingObject> values;

    // The row layouts; SettingRecylcerHolder looks up only the ids the item's kind needs. Trial
    // rows have a type of their own because the holder hides their text when there is no trial
    // message, and such a row must not be reused for the version row.
    private static final int VIEW_TYPE_SETTING = 0;
    private static final int VIEW_TYPE_HEADLINE = 1;
    private static final int VIEW_TYPE_VERSION = 2;
    private static final int VIEW_TYPE_TRIAL = 3;
    private static final int VIEW_TYPE_SIM = 4;

    OnItemClickListener clickListener;
    OnItemLongClickListener longClickListener;

    public interface OnItemClickListener {
        void onItemClick(SettingObject so, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(SettingObject so, int position, View v);
    }

    public SettingRecyclerArrayAdapter(Context context, ArrayList<SettingObject> values) {
        super();
        this.context = context;
        this.values = values;
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void clear() {
        values.clear();
    }

    public void add(SettingObject object) {
        values.add(object);
    }

    public void add(int index, SettingObject object) {
        values.add(index, object);
    }

    public void addAll(Collection<? extends SettingObject> objects) {
        values.addAll(objects);
    }

    public boolean contains(SettingObject object) {
        return values.contains(object);
    }

    /**
     * Returns -1 when no row equals object.
     */
    public int indexOf(SettingObject object) {
        return values.indexOf(object);
    }

    /**
     * Removes the first equal row. Every row is rebound, so the positions the holders captured
     * stay right.
     */
    public void remove(SettingObject object) {
        int index = values.indexOf(object);
        if (index >= 0) {
            values.remove(index);
            notifyDataSetChanged();
        }
    }

    /**
     * Rebinds every row equal to object; there can be more than one, e.g. the two trial rows.
     */
    public void update(SettingObject object) {
        for (int i = 0; i < values.size(); i++) {
            if (object.equals(values.get(i))) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Inserts object right after the first row equal to anchor, or appends it when there is none.
     */
    public void addAfter(SettingObject anchor, SettingObject object) {
        int index = values.indexOf(anchor);
        if (index >= 0) {
            values.add(index + 1, object);
        } else {
            values.add(object);
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        return getItemCount();
    }

    public SettingObject getItem(int position) {
        return values.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        SettingObject so = values.get(position);
        if (so instanceof SettingObjectHeadline) {
            return VIEW_TYPE_HEADLINE;
        }
        if (so instanceof SettingObjectVersion) {
            return VIEW_TYPE_VERSION;
        }
        if (so instanceof SettingObjectTrial) {
            return VIEW_TYPE_TRIAL;
        }
        if (so instanceof SettingObjectSim) {
            return VIEW_TYPE_SIM;
        }
        return VIEW_TYPE_SETTING;
    }

    @Override
    public SettingRecylcerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = R.layout.list_item_setting;
        if (viewType == VIEW_TYPE_HEADLINE) {
            layout = R.layout.list_item_setting_headline;
        } else if (viewType == VIEW_TYPE_VERSION || viewType == VIEW_TYPE_TRIAL) {
            layout = R.layout.list_item_setting_label;
        } else if (viewType == VIEW_TYPE_SIM) {
            layout = R.layout.list_item_setting_simcard;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new SettingRecylcerHolder(context, v);
    }

    @Override
    public void onBindViewHolder(SettingRecylcerHolder holder, int position) {
        // The listeners are read at bind time, so they must be set before the rows are bound.
        holder.bindSetting(values.get(position), position, clickListener, longClickListener);
    }

    @Override
    public int getItemCount() {
        return values.size();
    }
}
