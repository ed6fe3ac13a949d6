/*
 * Shows the SIMs as a single-choice list for picking the default one. Each row shows the SIM's
 * display name, its one-based number tinted with the SIM's color when one is set, and a radio
 * button for isDefault. Clicking a row makes that SIM the default, clears the flag on the others,
 * and redraws the list. The choice lives only in the shared SettingObjectSim objects; this adapter
 * does not save it.
 */
package com.mivezo.multisimselector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class DefaultSimArrayAdapter  extends ArrayAdapter<SettingObjectSim> {
    private final Context context;
    private final ArrayList<SettingObjectSim> values;

    public DefaultSimArrayAdapter(Context context, ArrayList<SettingObjectSim> values) {
        super(context, R.layout.list_item_defaultsim, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_item_defaultsim, parent, false);
        final TextView textViewDisplayName = rowView.findViewById(R.id.list_item_defaultsim_displayname);
        textViewDisplayName.setText(values.get(position).displayName);
        final TextView textViewPosition = rowView.findViewById(R.id.list_item_defaultsim_id);
        // id starts at zero, so the SIM with id 0 is shown as "1".
        textViewPosition.setText(String.format("%d", values.get(position).id + 1));
        if(values.get(position).color != null) {
            textViewPosition.setBackgroundTintList(MultiSimSelector.buildColorStateList(values.get(position).color));
        }
        final RadioButton radioButton = rowView.findViewById(R.id.list_item_defaultsim_selected);
        radioButton.setChecked(values.get(position).isDefault);
        // The tag holds the SIM id as an Integer, which the click listener compares against each
        // SIM.
        rowView.setTag(values.get(position).id);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Integer tag is unboxed and compared with intValue, so values are compared
                // rather than object identity. With unique ids, exactly the clicked SIM ends up as
                // the default.
                for(SettingObjectSim object: values) {
                    if (object.id.intValue() == (Integer) view.getTag())
                        object.isDefault = true;
                    else
                        object.isDefault = false;
                }
                notifyDataSetChanged();
            }
        });
        return rowView;
    }
}
