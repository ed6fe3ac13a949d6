/*
 * Shows a dialog for editing one SIM's display name and color, with read-only details looked up by
 * the SIM id. The constructor stores the starting name and color twice. One is a working copy that
 * the text field and color picker change; the other is a result copy exposed by getDisplayname and
 * getColor. Only the save button copies the working values into the results, sets the saved flag
 * and dismisses, so any other close reports the starting values and getSaved false. Which details
 * appear depends on the Android release and, for the number, on testPhoneNumbersPermissions.
 */
package com.mivezo.multisimselector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import yuku.ambilwarna.AmbilWarnaDialog;

import static com.mivezo.multisimselector.MultiSimSelector.buildColorStateList;
import static com.mivezo.multisimselector.MultiSimSelector.getIMEIBySimId;
import static com.mivezo.multisimselector.MultiSimSelector.getNumberBySimId;
import static com.mivezo.multisimselector.MultiSimSelector.getProviderBySimId;
import static com.mivezo.multisimselector.MultiSimSelector.getSimCardSerial;
import static com.mivezo.multisimselector.MultiSimSelector.testPhoneNumbersPermissions;

public class SimDialog extends Dialog {
// iccid / imei / number / name / color
    Activity parent;
    /**
     * The id given here is the one every detail lookup in onCreate uses.
     */
    public SimDialog(Activity parent, int color, String displayname, int id) {
        super(parent);
        this.parent = parent;
        this.color = color;
        colorret = color;
        this.displayname = displayname;
        displaynameret = displayname;
        this.id = id;
    }
    /**
     * Result copies, changed only by the save button.
     */
    private int colorret = 0;
    private String displaynameret = "";
    public int getColor(){return colorret;}
    public String getDisplayname(){return displaynameret;}

    /**
     * Working copies, changed by the text watcher and the color picker. color is boxed and unboxed
     * when copied into colorret.
     */
    private Integer color = 0;
    private String displayname = "";
    private int id = 0;

    private EditText etDisplayName;
    private Button btSave;
    private TextView tvNumber;
    private TextView tvNumberLabel;
    private TextView tvImei;
    private TextView tvImeiLabel;
    private TextView tvProvider;
    private TextView tvSimSerial;
    private TextView tvSimSerialLabel;
    /**
     * Set only by the save button, so false means the dialog was closed without saving.
     */
    boolean saved = false;
    public boolean getSaved(){return saved;}


    private View vwColorBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.edit_sim_dialog);

        etDisplayName = (EditText) findViewById(R.id.et_displayname_textbox);
        vwColorBox = findViewById(R.id.vw_color_box);
        btSave = (Button) findViewById(R.id.edit_sim_dialog_save);
        tvNumber = (TextView) findViewById(R.id.tv_number);
        tvNumberLabel = (TextView) findViewById(R.id.tv_number_label);
        tvImei = (TextView) findViewById(R.id.tv_imei);
        tvImeiLabel = (TextView) findViewById(R.id.tv_imei_label);
        tvProvider = (TextView) findViewById(R.id.tv_provider);
        tvSimSerial = (TextView) findViewById(R.id.tv_simserial);
        tvSimSerialLabel = (TextView) findViewById(R.id.tv_simserial_label);


        // From Android 10 (Q) the IMEI row is hidden and getIMEIBySimId is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tvImei.setVisibility(View.GONE);
            tvImeiLabel.setVisibility(View.GONE);
        }
        else {
            tvImei.setText(getIMEIBySimId(id));
        }
        // From Android 11 (R) the number is read only if testPhoneNumbersPermissions passes; on
        // older releases it is always read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !testPhoneNumbersPermissions()){
            tvNumber.setVisibility(View.GONE);
            tvNumberLabel.setVisibility(View.GONE);
        }
        else {
            tvNumber.setText(getNumberBySimId(id));
        }
        tvProvider.setText(getProviderBySimId(id));
        // From Android 11 (R) the SIM serial row is hidden instead of calling getSimCardSerial.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            tvSimSerial.setVisibility(View.GONE);
            tvSimSerialLabel.setVisibility(View.GONE);
        }
        else {
            tvSimSerial.setText(getSimCardSerial(id));
        }

        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying here rather than on each edit keeps the starting values in the getters
                // when the dialog is closed without saving.
                displaynameret = displayname;
                colorret = color;
                saved = true;
                dismiss();
            }});

        // The field is filled before the watcher is attached, so this initial text does not pass
        // through afterTextChanged.
        etDisplayName.setText(displayname);

        vwColorBox.setBackgroundTintList(buildColorStateList(color));

        vwColorBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current working color, so a second pick starts from the
                // first pick's result.
                AmbilWarnaDialog dialog = new AmbilWarnaDialog(parent, color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int retcolor) {
                        // Only the working color and the swatch change here; the result still
                        // needs the save button.
                        color = retcolor;
                        vwColorBox.setBackgroundTintList(buildColorStateList(color));
                    }
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }
                });
                dialog.show();
            }
        });

        etDisplayName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing the field to an empty string, becomes the working
                // name.
                displayname = s.toString();
            }
        });
    }

}
