/*
 * A dialog in which a seek bar picks a timeout in seconds, with a label that is updated as the bar
 * moves. The flags endless and cancel decide how values above 30 are labelled and whether the bar
 * keeps its top position. The caller reads the result through getValue, which changes only when
 * Save is pressed, so dismissing any other way returns the starting value.
 */
package com.mivezo.multisimselector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class ManualSimDialog extends Dialog {
    /**
     * Live value that follows the seek bar.
     */
    int value;
    /**
     * Value reported to the caller; updated only by the Save button.
     */
    int valueret;
    /**
     * When true, values above 30 are labelled as endless.
     */
    boolean endless = true;
    /**
     * Used only when endless is false: values above 30 are then labelled as abort.
     */
    boolean cancel = false;
    SeekBar sbTimeoutPicker;
    TextView tvTimeoutValue;
    Button btSave;
    public ManualSimDialog(Activity parentActivity, int value) {
        super(parentActivity);
        this.value = value;
        this.valueret = value;
        endless = true;
        cancel = false;
    }

    public ManualSimDialog(Activity parentActivity, int value, boolean endless) {
        super(parentActivity);
        this.value = value;
        this.valueret = value;
        this.endless = endless;
        cancel = false;
    }

    public ManualSimDialog(Activity parentActivity, int value, boolean endless, boolean cancel) {
        super(parentActivity);
        this.value = value;
        this.valueret = value;
        this.endless = endless;
        this.cancel = cancel;
    }

    public int getValue() {
        return valueret;
    }

    /**
     * For example: 0 shows the disabled text, 1 shows "1" plus the singular unit, and 5 shows "5"
     * plus the plural unit. Above 30, the label is endless or abort depending on the flags. With
     * both flags off, a value above 30 leaves the label text as it was.
     */
    private void setValue(int value) {
        if (value > 30) {
            if (endless) {
                tvTimeoutValue.setText(getContext().getResources().getString(R.string.manualtimeoutendless));
            } else {
                if (cancel) {
                    tvTimeoutValue.setText(getContext().getResources().getString(R.string.manualtimeoutbefore_abort));
                }
            }
        } else if (value == 0) {
            tvTimeoutValue.setText(getContext().getResources().getString(R.string.manualtimeoutdisabled));
        } else if (value == 1) {
            tvTimeoutValue.setText(String.format("%d %s", value, getContext().getResources().getString(R.string.manualtimeoutsecond)));
        } else {
            tvTimeoutValue.setText(String.format("%d %s", value, getContext().getResources().getString(R.string.manualtimeoutseconds)));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manual_timeout_dialog);

        sbTimeoutPicker = (SeekBar) findViewById(R.id.manual_timeout_picker);
        tvTimeoutValue = (TextView) findViewById(R.id.manual_timeout_value);
        btSave = (Button) findViewById(R.id.manual_timeout_save);
        // The progress is set before the max is lowered; if it is above the new max, Android
        // clamps it.
        sbTimeoutPicker.setProgress(value);
        if ((!endless) && (!cancel)) {
            // With both endless and cancel off, this removes the highest position of the bar.
            sbTimeoutPicker.setMax(sbTimeoutPicker.getMax() - 1);
        }
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                valueret = value;
                dismiss();
            }
        });
        setValue(value);
        // The listener is attached after the initial setProgress and setMax, so those calls do not
        // overwrite value through onProgressChanged.
        sbTimeoutPicker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value = roundUp(progress);
                setValue(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Rounds to the nearest multiple of divideBy. With divideBy 1 the progress is returned
     * unchanged, for example 17 stays 17. With 5, 17 would become round(3.4) * 5 = 15.
     */
    int roundUp(int i){
        int divideBy = 1;
        return (int) Math.round((double) i / divideBy) * divideBy;
    }
}
