/*
 * Holds a click listener and returns that same listener on request.
 */
package com.mivezo.multisimselector;

import android.view.View;

public class RuleObjectSaveButton {
    private View.OnClickListener ocl;

    public RuleObjectSaveButton(View.OnClickListener ocl)
    {
        this.ocl=ocl;
    }

    public View.OnClickListener getOnClickListener()
    {
        return ocl;
    }
}
