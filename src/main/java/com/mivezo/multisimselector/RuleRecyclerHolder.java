package com.mivezo.multisimselector;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one rule card of the rules list, looked up once per inflated card.
 */
public class RuleRecyclerHolder extends RecyclerView.ViewHolder {
    Context context;
    View rowView;
    View card;
    ImageView imageViewIcon;
    TextView textViewTitle;
    TextView textViewDescription;
    TextView textViewDialPrefix;
    TextView textViewSim;
    /**
     * The badge background and tint from the layout. The manual and block entries replace them,
     * so a reused card puts them back.
     */
    Drawable simBackground;
    ColorStateList simBackgroundTint;

    public RuleRecyclerHolder(Context context, View v) {
        super(v);
        this.context = context;
        rowView = v;

        card = v.findViewById(R.id.list_item_rule_card);
        imageViewIcon = (ImageView) v.findViewById(R.id.list_item_rule_card_icon);
        textViewTitle = (TextView) v.findViewById(R.id.list_item_rule_card_title);
        textViewDescription = (TextView) v.findViewById(R.id.list_item_rule_card_description);
        textViewDialPrefix = (TextView) v.findViewById(R.id.list_item_rule_card_dialprefix);
        textViewSim = (TextView) v.findViewById(R.id.list_item_rule_card_simid);
        simBackground = textViewSim.getBackground();
        simBackgroundTint = textViewSim.getBackgroundTintList();
    }

    /**
     * free is true for rules that work without a license; the others are shown inactive while
     * neither the full license nor a trial is active.
     */
    public void bindRule(RuleObject rule, boolean free) {
        // The search filter only clears the visible flag, so a filtered rule collapses here. The
        // row itself has no size of its own, so hiding the card leaves no gap.
        if (!rule.getVisible()) {
            card.setVisibility(View.GONE);
            return;
        }
        card.setVisibility(View.VISIBLE);

        imageViewIcon.setImageResource(rule.getIcon());
        textViewTitle.setText(rule.getTitle());
        textViewDescription.setText(rule.getDescription());

        // Only a prefix that dials something is shown.
        String dialPrefix = rule.getDialPrefix();
        if (dialPrefix != null && !dialPrefix.isEmpty()) {
            textViewDialPrefix.setText(MultiSimSelector.toTitle(context.getResources().getString(R.string.ruleNumberPrefix)) + ": " + dialPrefix);
            textViewDialPrefix.setVisibility(View.VISIBLE);
        } else {
            textViewDialPrefix.setVisibility(View.GONE);
        }

        bindSim(rule.getSim());

        boolean active = free || MultiSimSelector.isLicensedFull() || MultiSimSelector.isLicensedTrial();
        setViewAndChildrenEnabled(card, active);
        card.setAlpha(active ? 1f : 0.5f);
    }

    /**
     * As in the rule dialog: SIM ids from 0 up are shown one-based in the SIM's colour, -2
     * (manual selection) and -6 (block) as their icons in the text colour.
     */
    private void bindSim(int sim) {
        if (sim == -2) {
            textViewSim.setText("");
            textViewSim.setBackground(context.getDrawable(R.drawable.ic_touch));
            textViewSim.setBackgroundTintList(MultiSimSelector.buildColorStateList(MultiSimSelector.getTextColor()));
        } else if (sim == -6) {
            textViewSim.setText("");
            textViewSim.setBackground(context.getDrawable(R.drawable.ic_block));
            textViewSim.setBackgroundTintList(MultiSimSelector.buildColorStateList(MultiSimSelector.getTextColor()));
        } else {
            textViewSim.setBackground(simBackground);
            if (sim >= 0) {
                textViewSim.setText(String.format("%d", sim + 1));
            } else {
                textViewSim.setText("");
            }
            // A SIM that is not in the SIM list, or has no colour, shows the layout's tint.
            Integer color = null;
            for (SimObject so : MultiSimSelector.getSimObjects()) {
                if (so.id == sim) {
                    color = so.color;
                }
            }
            if (color != null) {
                textViewSim.setBackgroundTintList(MultiSimSelector.buildColorStateList(color));
            } else {
                textViewSim.setBackgroundTintList(simBackgroundTint);
            }
        }
    }

    /**
     * setEnabled does not pass down to child views, so the whole card is walked.
     */
    private static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setViewAndChildrenEnabled(viewGroup.getChildAt(i), enabled);
            }
        }
    }
}
