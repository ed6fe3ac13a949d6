/*
 * A titleless dialog that shows a premium-feature description with an OK button that cancels it.
 * The text depends on the type of the activity that opened it. From the main activity, an optional
 * rule title is quoted after the text, and MultiSimSelector's trial message is appended when one
 * exists.
 */
package com.mivezo.multisimselector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class LicenseDialog extends Dialog {


    Activity parentActivity;
    String ruleTitle = null;

    public LicenseDialog(Context context) {
        super(context);
        // The context must be an Activity, or this cast throws ClassCastException.
        parentActivity = (Activity) context;
    }

    public LicenseDialog(Context context, String ruleTitle) {
        super(context);
        parentActivity = (Activity) context;
        this.ruleTitle = ruleTitle;
    }

    /**
     * From RulesActivity it gives the rule description. From MainActivity with ruleTitle "Work" it
     * gives the main description followed by ` "Work"`. Any other activity starts from an empty
     * string.
     */
    public String getText() {
        String text = "";
        if (parentActivity instanceof RulesActivity) {
            text = getContext().getResources().getString(R.string.premium_description_rule);
        } else if (parentActivity instanceof MainActivity) {
            if (ruleTitle == null) {
                text = getContext().getResources().getString(R.string.premium_description_main);
            } else {
                text = getContext().getResources().getString(R.string.premium_description_main) + " \"" + ruleTitle + "\"";
            }
        }

        String trialyMSG = MultiSimSelector.getTrialyMessage();
        if (trialyMSG != null) {
            // A blank line separates the trial message from the description.
            text = text + "\r\n\r\n" + trialyMSG;
        }

        return text;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.license_dialog);
        // Touching outside does not close the dialog; only the button or the back key does.
        setCanceledOnTouchOutside(false);

        TextView textView = (TextView) findViewById(R.id.license_dialog_description_dynamic);
        Button btCancel = (Button) findViewById(R.id.license_dialog_button_ok);
        btCancel.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               cancel();
                                           }
                                       }
        );
        textView.setText(getText());
    }

}
