/*
 * Rule that ignores the dialled number and matches whenever MultiSimSelector reports the
 * configured SIM as roaming.
 */
package com.mivezo.multisimselector;

import android.graphics.drawable.Drawable;

public class RuleObjectRoaming extends RuleObject {
    /**
     * The constructor body runs after the field initializer, so roamingsim ends up as the passed
     * value, not -1.
     */
    public RuleObjectRoaming(int sim)
    {
        roamingsim=sim;
    }

    int roamingsim=-1;
    String dialprefix=null;

    @Override
    public Boolean matchNumber(String number) {
        return MultiSimSelector.isNetworkRoaming(roamingsim);
    }

    @Override
    public Drawable getPic() {
        return MultiSimSelector.getAppContext().getResources().getDrawable(R.drawable.ic_roaming);
    }

    @Override
    public String getDialPrefix() {
        return dialprefix;
    }

    public String getTitle()
    {
        return MultiSimSelector.toTitle(MultiSimSelector.getAppContext().getResources().getString(R.string.roaming));
    }

    @Override
    public String getDescription()
    {
        // A negative index shows the generic roaming text. Otherwise the SimObject at that list
        // index is shown as a one-based id and name, e.g. id 0 named Work gives 1: Work.
        if(roamingsim<0)
            return MultiSimSelector.toTitle(MultiSimSelector.getAppContext().getResources().getString(R.string.roamingdescription));
        SimObject so=MultiSimSelector.getSimObjects().get(roamingsim);
        return String.format("%d: %s",so.id+1,so.displayName);
    }

    /**
     * Ignores roamingsim, so any two roaming rules compare equal.
     */
    @Override
    public boolean equals(Object ro) {
        if(ro == null)
            return false;
        if(ro instanceof RuleObjectRoaming)
            return true;
        return false;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_roaming;
    }
}
