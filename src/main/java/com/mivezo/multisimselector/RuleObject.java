/*
 * Abstract base for a rule that tests phone numbers and carries a chosen SIM; subclasses supply
 * the title, description, picture, icon, dial prefix and number test.
 */
package com.mivezo.multisimselector;

import android.graphics.drawable.Drawable;

public abstract class  RuleObject {
    /**
     * visible and isSelected are transient, so of these fields only sim belongs to serialized
     * state.
     */
    transient boolean visible = true;
    transient boolean isSelected=false;
    int sim=0;

    public void setSelected(Boolean value) {isSelected = value;}
    public Boolean getSelected() {return isSelected;}

    public int getSim() {return this.sim;}
    public void setSim(int sim) {
        this.sim = sim;
    }

    abstract String getTitle();
    abstract String getDescription();
    abstract String getDialPrefix();
    abstract Drawable getPic();
    abstract int getIcon();
    abstract Boolean matchNumber(String Number);

    public boolean getVisible() {return this.visible;}
    public void setVisible(boolean visible) {this.visible = visible;}
}
