/*
 * Holds the views of one SIM row and fills them from a SettingObjectSim. bindSim shows the name,
 * number, a one-based slot number tinted with the SIM's color, and the provider. It then decides
 * whether the row is usable. Inside DialogActivity, a SIM with no phone account or no signal has
 * its number cleared, a status text in place of the provider, and the whole row disabled. Any
 * other SIM, and every SIM outside DialogActivity, gets an enabled row whose clicks go to the
 * adapter's listener.
 */
package com.mivezo.multisimselector;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SimRecyclerHolder extends RecyclerView.ViewHolder {
    Context context;
    View rowView;
    TextView textViewDisplayName;
    TextView textViewNumber;
    TextView textViewId;
    TextView textViewProviderName;
    View innerLayout;

    public SimRecyclerHolder(Context context, View v) {
        super(v);

        this.context = context;
        rowView = v;

        textViewDisplayName = (TextView) v.findViewById(R.id.list_item_simcard_displayname);
        textViewNumber = (TextView) v.findViewById(R.id.list_item_simcard_number);
        textViewId = (TextView) v.findViewById(R.id.list_item_simcard_id);
        textViewProviderName = (TextView) v.findViewById(R.id.list_item_simcard_providername);
        innerLayout = v.findViewById(R.id.list_item_simcard_layout);
    }

    public void bindSim(final SettingObjectSim sim, final SimRecyclerArrayAdapter.OnItemClickListener listener) {
        textViewDisplayName.setText(sim.displayName);
        textViewNumber.setText(sim.number);
        // The id is zero-based while the label is one-based, so id 0 shows "1".
        textViewId.setText(String.format("%d", sim.id + 1));
        innerLayout.setBackgroundColor(MultiSimSelector.getBackgroundColor());
        // A SIM without a color leaves the tint the view already has.
        if (sim.color != null) {
            textViewId.setBackgroundTintList(MultiSimSelector.buildColorStateList(sim.color));
        }
        textViewProviderName.setText(sim.providerName);

        // disable views if the SIM has no phone account (inactive)
        if (MultiSimSelector.getPhoneAccountHandle(sim.id) == null && context instanceof DialogActivity) {
            textViewNumber.setText("");
            textViewProviderName.setText(context.getResources().getString(R.string.darkmodedisabled));
            SimRecyclerHolder.setViewAndChildrenEnabled(rowView, false);
            MultiSimSelector.getLogger().info(
                String.format("SIM %d is disabled", sim.id + 1)
            );
        }
        // disable views if there is no signal
        else if (!MultiSimSelector.hasSignal(sim.id) && context instanceof DialogActivity) {
            textViewNumber.setText("");
            textViewProviderName.setText(context.getResources().getString(R.string.nosignal));
            SimRecyclerHolder.setViewAndChildrenEnabled(rowView, false);
            MultiSimSelector.getLogger().info(
                String.format("SIM %d has no signal", sim.id + 1)
            );
        }
        // normal behaviour
        else {
            // Holders are reused, so a row disabled by an earlier bind must be enabled again here.
            SimRecyclerHolder.setViewAndChildrenEnabled(rowView, true);
            // Each bind sets a new click handler, replacing the one from the previous SIM bound to
            // this holder.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(sim);
                }
            });
        }
    }

    /**
     * Walks the tree depth-first, setting the view itself and then each child, so nested layouts
     * are switched as a whole.
     */
    private static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                setViewAndChildrenEnabled(child, enabled);
            }
        }
    }
}
