/*
 * Binds one settings-list row view to a SettingObject for a RecyclerView. bindSetting first wires
 * the optional click and long-click listeners, then picks a branch by the object's concrete type
 * and fills whichever of that branch's views the row layout contains. Headline, version and trial
 * rows get only a title and are made non-clickable. SettingObjectSim rows show SIM details, and
 * every other object gets a title, a description and an optional switch. A final pass enables or
 * disables the row and all its descendants.
 */
package com.mivezo.multisimselector;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import static com.mivezo.multisimselector.MultiSimSelector.buildColorStateList;
import static com.mivezo.multisimselector.MultiSimSelector.getDisableWoBt;

public class SettingRecylcerHolder extends RecyclerView.ViewHolder {
    Context context;
    View rowView;
    /**
     * Only the headline branch assigns this field; the other branches use local views.
     */
    TextView textViewDisplayName;

    /**
     * The row view is kept so bindSetting can look up its children and attach listeners on each
     * bind.
     */
    public SettingRecylcerHolder(Context context, View v) {
        super(v);
        this.context = context;
        this.rowView = v;
    }

    /**
     * Runs on every bind of a recycled row, and the listeners capture this object and position, so
     * each bind installs fresh ones. A null listener argument leaves whatever listener the view
     * already had.
     */
    public void bindSetting(SettingObject settingObject, final int position, final SettingRecyclerArrayAdapter.OnItemClickListener clickListener, final SettingRecyclerArrayAdapter.OnItemLongClickListener longClickListener) {

        if (clickListener != null) {
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(settingObject, position, rowView);
                }
            });
        }
        if (longClickListener != null) {
            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return longClickListener.onItemLongClick(settingObject, position, rowView);
                }
            });
        }

        // Branch order matters: the first matching type wins, and only the final else branch
        // touches the description and switch views.
        if (settingObject instanceof SettingObjectHeadline) {
            textViewDisplayName = (TextView) rowView.findViewById(R.id.list_item_setting_displayname);
            if (textViewDisplayName != null) {
                textViewDisplayName.setText(settingObject.getDisplayName());
            }
            // Attaching a click listener marks a view clickable, so this reset must come after the
            // listener code above to keep the row non-clickable.
            rowView.setClickable(false);
            rowView.setFocusable(false);
        } else if (settingObject instanceof SettingObjectVersion) {
            TextView versionView = (TextView) rowView.findViewById(R.id.list_item_setting_displayname);
            if (versionView != null) {
                versionView.setText(settingObject.getDisplayName());
            }
            rowView.setClickable(false);
            rowView.setFocusable(false);
        } else if (settingObject instanceof SettingObjectTrial) {
            TextView trialView = (TextView) rowView.findViewById(R.id.list_item_setting_displayname);
            if (trialView != null) {
                // With a null trial message the title view is set to GONE rather than left blank.
                // Nothing in this method makes it visible again for a later bind.
                if (settingObject.getDisplayName() != null) {
                    trialView.setText(settingObject.getDisplayName());
                } else {
                    trialView.setVisibility(View.GONE);
                }
            }
            rowView.setClickable(false);
            rowView.setFocusable(false);
        } else if (settingObject instanceof SettingObjectSim){
            SettingObjectSim so = (SettingObjectSim) settingObject;
            TextView displayName = (TextView) rowView.findViewById(R.id.list_item_simcard_displayname);
            if (displayName != null) {
                displayName.setText(so.displayName);
            }

            TextView number = (TextView) rowView.findViewById(R.id.list_item_simcard_number);
            if (number != null) {
                number.setText(so.number);
            }

            TextView id = (TextView) rowView.findViewById(R.id.list_item_simcard_id);
            if (id != null) {
                // The id is shown one-based, so id 0 appears as "1" and id 1 as "2".
                id.setText(String.format("%d", so.id + 1));
                // The badge tint is only set when a color exists, so a recycled view with no color
                // keeps its earlier tint.
                if (so.color != null) {
                    id.setBackgroundTintList(buildColorStateList(so.color));
                }
            }

            TextView provider = (TextView) rowView.findViewById(R.id.list_item_simcard_providername);
            if (provider != null) {
                provider.setText(so.providerName);
            }

            TextView embedded = (TextView) rowView.findViewById(R.id.list_item_simcard_embedded);
            if (embedded != null) {
                // The embedded marker shows for an embedded SIM and is hidden for the others.
                if(so.isEmbedded){
                    embedded.setVisibility(View.VISIBLE);
                } else {
                    embedded.setVisibility(View.GONE);
                }
            }
        }
        else {
            TextView displayName = (TextView) rowView.findViewById(R.id.list_item_setting_displayname);
            if (displayName != null) {
                displayName.setText(settingObject.getDisplayName());
            }

            TextView description = (TextView) rowView.findViewById(R.id.list_item_setting_description);
            if (description != null) {
                description.setText(settingObject.getDescription());
            }

            Switch toggleSwitch = (Switch) rowView.findViewById(R.id.list_item_setting_switch);
            if (toggleSwitch != null) {
                // The switch is visible only when hasChecked is true, and its state comes from
                // getChecked. Clicks are handled by the row's listener, not by the switch.
                if (settingObject.hasChecked()) {
                    toggleSwitch.setVisibility(View.VISIBLE);
                    toggleSwitch.setChecked(settingObject.getChecked());
                } else {
                    toggleSwitch.setVisibility(View.GONE);
                }
            }
        }

        // Rows of these three types follow getDisableWoBt: when it returns true, they and all
        // child views are disabled. Every other row is enabled except the version row.
        if (settingObject instanceof SettingObjectUseDefaultSim
                || settingObject instanceof SettingObjectManual
                || settingObject instanceof SettingObjectManualBefore){
            setViewAndChildrenEnabled(rowView, !getDisableWoBt());
        }
        else{
            setViewAndChildrenEnabled(rowView, !(settingObject instanceof SettingObjectVersion));
        }
    }

    /**
     * Applies the flag depth-first to the view and every descendant, because setEnabled on a
     * ViewGroup does not reach its children.
     */
    private static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                setViewAndChildrenEnabled(viewGroup.getChildAt(idx), enabled);
            }
        }
    }
}
