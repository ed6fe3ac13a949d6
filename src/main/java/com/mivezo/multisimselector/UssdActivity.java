/*
 * Shows a USSD response passed in through intent extras, as a dialog-styled activity that closes
 * when touched outside.
 */
package com.mivezo.multisimselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class UssdActivity extends Activity {

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dialog theme has to be set before super.onCreate for the window to take it.
        setTheme(MultiSimSelector.getThemeDialogPreference());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ussd);
        setFinishOnTouchOutside(true);

        TextView tvtitle = (TextView) findViewById(R.id.tvtitle);
        TextView tvmessage = (TextView) findViewById(R.id.tvmessage);

        Intent intent = getIntent();
        // The title is optional and gets a colon appended, so "Balance" shows as "Balance:";
        // without it the layout's own title text stays.
        if (intent.hasExtra("com.example.MultiSimSelector.UssdResponseTitle")) {
            tvtitle.setText(intent.getStringExtra("com.example.MultiSimSelector.UssdResponseTitle") + ":");
        }
        if (intent.hasExtra("com.example.MultiSimSelector.UssdResponseString")) {
            tvmessage.setText(intent.getStringExtra("com.example.MultiSimSelector.UssdResponseString"));
        } else {
            // nothing to show without a response
            finish();
        }
    }
}
