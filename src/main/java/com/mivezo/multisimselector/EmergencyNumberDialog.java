/*
 * Shows the emergency numbers from MultiSimSelector, one per line, in a dialog without a title.
 * Its OK button cancels the dialog. Both constructors cast the context to Activity, so passing any
 * other kind of Context throws ClassCastException.
 */
package com.mivezo.multisimselector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class EmergencyNumberDialog extends Dialog {

    Activity parentActivity;

    public String getText() {
        // Joins the numbers with a carriage return and line feed; for example, 112 and 911 give
        // "112\r\n911".
        return TextUtils.join("\r\n", MultiSimSelector.getEmergencyNumbers());
    }

    public EmergencyNumberDialog(@NonNull Context context) {
        super(context);
        parentActivity = (Activity) context;
    }

    public EmergencyNumberDialog(@NonNull Context context, String title) {
        super(context);
        parentActivity = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.emergencynumber_dialog);
        // Touches outside the dialog are ignored, so only OK or the back key closes it.
        setCanceledOnTouchOutside(false);

        final TextView description = findViewById(R.id.emergencynumber_dialog_description_dynamic);

        Button ok = findViewById(R.id.emergencynumber_dialog_button_ok);

        ok.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // The text is built each time onCreate runs, so it reflects the list at that moment.
        description.setText(getText());
    }
}
