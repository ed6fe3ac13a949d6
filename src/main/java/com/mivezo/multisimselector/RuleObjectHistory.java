/*
 * Rule that picks a SIM through MultiSimSelector.getSimByHistory: matchNumber stores the lookup's
 * answer in sim and reports a match for any non-negative result. sim therefore reflects a lookup
 * only after matchNumber has run. setSim does nothing, so calls to it never change the chosen SIM.
 */
package com.mivezo.multisimselector;

import android.graphics.drawable.Drawable;

public class RuleObjectHistory extends RuleObject {
    public RuleObjectHistory()
    {
        // -5 is negative, so the rule reads as unmatched until the first lookup.
        sim=-5;
    }

    @Override
    public Boolean matchNumber(String number) {
        sim=MultiSimSelector.getSimByHistory(number);
        return sim>=0;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_history;
    }

    @Override
    public Drawable getPic() {
        return MultiSimSelector.getAppContext().getResources().getDrawable(R.drawable.ic_history);
    }

    public String getTitle()
    {
        return MultiSimSelector.toTitle(MultiSimSelector.getAppContext().getResources().getString(R.string.history));
    }

    @Override
    public String getDescription()
    {
        return MultiSimSelector.toTitle(MultiSimSelector.getAppContext().getResources().getString(R.string.historydescription));
    }

    /**
     * Every history rule equals every other one, whatever its sim.
     */
    @Override
    public boolean equals(Object ro) {
        if(ro == null)
            return false;
        if(ro instanceof RuleObjectHistory)
            return true;
        return false;
    }

    @Override
    public String getDialPrefix() {
        return null;
    }

    @Override
    public void setSim(int sim) {

    }
}
