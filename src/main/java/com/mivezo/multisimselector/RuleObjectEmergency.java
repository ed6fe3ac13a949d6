/*
 * A rule matching the numbers the app's emergency check accepts, with a fixed SIM: setSim ignores
 * its argument and getSim reports -2, so no SIM choice can be stored on it.
 */
package com.mivezo.multisimselector;

import android.graphics.drawable.Drawable;

public class RuleObjectEmergency extends RuleObject {

    public RuleObjectEmergency() {

    }

    @Override
    public Boolean matchNumber(String Number) {
        return MultiSimSelector.isEmergencyNumber(Number);
    }

    @Override
    public Drawable getPic() {
        return MultiSimSelector.getAppContext().getResources().getDrawable(R.drawable.ic_blank);
    }

    @Override
    public String getTitle() {
        return MultiSimSelector.getAppContext().getResources().getString(R.string.emergencyNumber);
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getDialPrefix() {
        return null;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_emergency;
    }

    /**
     * Does nothing, so the inherited sim field is never changed through this class.
     */
    @Override
    public void setSim(int Sim) {

    }

    @Override
    public int getSim() {return -2;}
}
