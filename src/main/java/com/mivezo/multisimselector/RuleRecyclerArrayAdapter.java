/*
 * RecyclerView adapter over a rule list that it shares by reference with its creator. Mutating
 * methods change the list and then send the matching notify call, while updateFromPref and setItem
 * change it without notifying. filter only toggles each rule's visibility flag and leaves the list
 * intact. Binding passes each card a flag computed from the rules at and above its position.
 */
package com.mivezo.multisimselector;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;

public class RuleRecyclerArrayAdapter extends RecyclerView.Adapter<RuleRecyclerHolder> {
    private final Context context;

    private final ArrayList<RuleObject> values;
    /**
     * values is stored, not copied, so the caller's list and the adapter's list are the same
     * object.
     */
    public RuleRecyclerArrayAdapter(Context context, ArrayList<RuleObject> values) {
        this.context = context;
        this.values = values;
    }

    /**
     * Sends no notify call, so the caller must refresh the view after reloading.
     */
    public void updateFromPref()
    {
        values.clear();
        values.addAll(MultiSimSelector.getRuleObjects());
    }

    /**
     * Uses each rule's equals, so any RuleObjectRoaming counts as present if another one is.
     */
    public boolean contains(RuleObject ro)
    {
        return values.contains(ro);
    }

    /**
     * Case-insensitive substring match on title or description; a null or empty filter makes every
     * rule visible.
     */
    public void filter(String filter)
    {
        for(RuleObject ro:values)
        {
            if(filter==null || "".equals(filter))
            {
                ro.setVisible(true);
            }
            else
            {
                if(ro.getTitle().toLowerCase().contains(filter.toLowerCase()) || ro.getDescription().toLowerCase().contains(filter.toLowerCase()))
                {
                    ro.setVisible(true);
                }
                else
                {
                    ro.setVisible(false);
                }
            }
        }
        this.notifyDataSetChanged();
    }

    public void add(RuleObject object) {
        values.add(object);
        notifyItemInserted(values.size()-1);
    }

    public void removeAt(int position)
    {
        values.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Adjacent swaps shift the item one step at a time. Moving 1 to 3 swaps (1,2) then (2,3), so
     * the item lands at 3 and the two items after it move up one, which is what notifyItemMoved
     * reports.
     */
    public void move(int fromposition,int toPosition)
    {
        if(fromposition<toPosition)
        {
            for(int i= fromposition;i<toPosition;i++)
            {
                Collections.swap(values,i,i+1);
            }
        }
        else
        {
            for(int i= fromposition;i>toPosition;i--)
            {
                Collections.swap(values,i,i-1);
            }
        }
        notifyItemMoved(fromposition,toPosition);
    }

    /**
     * position may range from 0 to the current size; later items shift down one.
     */
    public void restoreAt(RuleObject ro,int position)
    {
        values.add(position,ro);
        notifyItemInserted(position);
    }

    @Override
    public RuleRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rule_dialog_list_item_rule_card, parent, false);
        return new RuleRecyclerHolder(context,v);
    }

    @Override
    public void onBindViewHolder(RuleRecyclerHolder ruleHolder, int position) {
        // Counted from the top for each bound position, whatever order the items are bound in.
        int licenseCount=0;
        // Example: rules Number, Source, History give counts 0, 1 and 2 at positions 0 to 2, so
        // only position 2 gets false.
        for(int i=0;i<=position;i++)
        {
            if(!(values.get(i) instanceof RuleObjectNumber))
            {
                licenseCount++;
            }
        }
        // The second argument stays true only until a second non-number rule stands at or before
        // this position.
        ruleHolder.bindRule(values.get(position),(licenseCount<=1));
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    public int getCount() {
        return getItemCount();
    }

    public RuleObject getItem(int position) {
        return values.get(position);
    }

    public void setItem(int position,RuleObject ruleObject) {
        values.set(position,ruleObject);
    }

    public ArrayList<RuleObject> getValues() {
        return values;
    }
}
