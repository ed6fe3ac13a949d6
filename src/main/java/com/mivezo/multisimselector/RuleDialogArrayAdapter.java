/*
 * Builds each row of the rule-editing dialog's list from a mixed list of model objects, choosing a
 * layout by each item's class and binding the row to that item. Radio-style rows (rules, SIMs,
 * groups, roaming entries) keep their selection in the model objects: a tap updates every item of
 * that kind and calls notifyDataSetChanged, which redraws all rows from the new state. Text rows
 * copy each edit straight back into their model object, so the model holds the current input
 * whenever the save button's listener reads it. getSimSelected reports the SIM chosen so far and
 * feeds the contact picker's request code.
 */
package com.mivezo.multisimselector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows are inflated fresh on every getView call instead of reusing convertView, so no row inherits
 * click listeners or text watchers from an earlier item.
 */
public class RuleDialogArrayAdapter extends ArrayAdapter<Object> {

    private final Context context;
    /**
     * The same list handed to the superclass; click handlers change its elements in place and
     * getView reads them back on the next redraw.
     */
    private final ArrayList<Object> values;
    /**
     * Closed right after the contact picker is launched from a number row.
     */
    Dialog parentDialog;
    /**
     * Starts the contact picker, so the picked number comes back through this activity's result
     * handling rather than through the adapter.
     */
    Activity startingActivity;

    public RuleDialogArrayAdapter(Context context, ArrayList<Object> values, Activity startingActivity, Dialog parentDialog) {
        super(context, R.layout.rule_dialog_list_item_rule, values);
        this.context = context;
        this.values = values;
        this.startingActivity = startingActivity;
        this.parentDialog = parentDialog;
    }

    /**
     * Scans in list order and returns the id of the first SimObject whose isDefault is set, or -2
     * when none is marked default or the list has no SimObject. Example: SIM rows with ids 0 and 1
     * where only id 1 is default return 1.
     */
    public int getSimSelected() {
        for (Object obj : this.values) {
            if (obj instanceof SimObject) {
                SimObject simobj = (SimObject) obj;
                if (simobj.isDefault)
                    return simobj.id;
            }
        }
        return -2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The branches are tested in order and the first instanceof match wins, so an item that
        // passes more than one test is drawn by the earliest branch.
        if (values.get(position) instanceof RuleObjectSource) {

            RuleObject ruleobject = (RuleObject) values.get(position);

            View rowView;
            // Rule rows hide the type icon and SIM badge, leaving the radio button, picture, title
            // and description.
            rowView = inflater.inflate(R.layout.rule_dialog_list_item_rule, parent, false);

            View type = rowView.findViewById(R.id.list_item_rule_type);
            RadioButton selectedbutton = (RadioButton) rowView.findViewById(R.id.list_item_rule_selected);
            TextView simid = (TextView) rowView.findViewById(R.id.list_item_rule_simid);

            type.setVisibility(View.GONE);
            simid.setVisibility(View.GONE);
            selectedbutton.setVisibility(View.VISIBLE);
            selectedbutton.setChecked(ruleobject.getSelected());
            // The tag is the model object itself, so the click handler can tell which item was
            // tapped.
            rowView.setTag(values.get(position));

            // Acts like a radio group across every RuleObject in the list: the tapped item is
            // selected and all others, including contact and group entries, are cleared. equals is
            // used, so a RuleObjectGroup compares by groupId rather than identity.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (Object obj : RuleDialogArrayAdapter.this.values) {
                        if (obj instanceof RuleObject) {
                            RuleObject ruleobj = (RuleObject) obj;
                            ruleobj.setSelected(obj.equals(v.getTag()));
                        }
                    }
                    // Redraws so each row's radio button is rebound from the updated flags.
                    RuleDialogArrayAdapter.this.notifyDataSetChanged();
                }
            });

            rowView.findViewById(R.id.list_item_rule_pic).setBackground(ruleobject.getPic());
            ((TextView) rowView.findViewById(R.id.list_item_rule_title)).setText(ruleobject.getTitle());
            ((TextView) rowView.findViewById(R.id.list_item_rule_description)).setText(ruleobject.getDescription());
            return rowView;


        }

        else if (values.get(position) instanceof RuleObjectSeperator) {
            // Separator rows are static and get no listener.
            View rowView;
            rowView = inflater.inflate(R.layout.rule_dialog_list_item_seperator, parent, false);
            return rowView;
        }

        else if (values.get(position) instanceof RuleObjectDialPrefix) {
            final RuleObjectDialPrefix rodp = (RuleObjectDialPrefix) values.get(position);

            // Reuses the number-entry layout with the prefix label.
            final View rowView = inflater.inflate(R.layout.rule_dialog_list_item_number, parent, false);

            ((TextView) rowView.findViewById(R.id.textview_number_label)).setText(
                    MultiSimSelector.toTitle(this.getContext().getResources().getString(R.string.ruleNumberPrefix)) + ":"
            );

            EditText edittext = (EditText) rowView.findViewById(R.id.edittext_number);

            // The stored text is set before the watcher is added, so loading it does not write
            // back into the model; the hint only shows while the field is empty.
            edittext.setText(rodp.number);
            edittext.setHint("#31#");

            // Only afterTextChanged does work: each edit overwrites rodp.number with the whole
            // current text.
            edittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    rodp.number = s.toString();
                }
            });

            return rowView;
        }

        else if (values.get(position) instanceof  SimObject) {
            // SIM rows show a display name, a badge and a radio button.
            View rowView = inflater.inflate(R.layout.list_item_defaultsim, parent, false);
            SimObject simobj = (SimObject) values.get(position);
            TextView displayname = (TextView) rowView.findViewById(R.id.list_item_defaultsim_displayname);
            TextView id = (TextView) rowView.findViewById(R.id.list_item_defaultsim_id);
            RadioButton selected = (RadioButton) rowView.findViewById(R.id.list_item_defaultsim_selected);

            displayname.setText(simobj.displayName);

            // Non-negative ids are shown one-based: id 0 reads "1", id 1 reads "2".
            if (simobj.id>=0) {
                id.setText(String.format("%d", (simobj.id + 1)));
            }

            else if (simobj.id==-2) {
                id.setText("");
                id.setBackground(MultiSimSelector.getAppContext().getDrawable(
                        R.drawable.ic_touch

                ));
            }

            else if (simobj.id==-6) {
                id.setText("");
                id.setBackground(MultiSimSelector.getAppContext().getDrawable(
                        R.drawable.ic_block
                ));
            }

            // The tint is applied after the background is chosen, so it also colors the icons set
            // for -2 and -6.
            if (simobj.color!=null) {
                id.setBackgroundTintList(MultiSimSelector.buildColorStateList(simobj.color));
            }

            selected.setChecked(simobj.isDefault);
            // The tag holds the SIM id, read back by the click handler.
            rowView.setTag(simobj.id);

            // Sets isDefault on each SimObject whose id equals the tapped id and clears it on the
            // rest; both sides are compared with intValue because they are boxed Integers and ==
            // would compare references. Example: tapping the id 1 row among ids 0, 1 and -2 leaves
            // only id 1 default, and getSimSelected then returns 1.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (Object obj : values) {
                        if (obj instanceof SimObject) {
                            SimObject simobj = (SimObject) obj;
                            simobj.isDefault = simobj.id.intValue() == ((Integer) v.getTag()).intValue();

                        }
                    }
                    RuleDialogArrayAdapter.this.notifyDataSetChanged();
                }
            });

            return rowView;
        }

        else if (values.get(position) instanceof RuleObjectContact) {
            View rowView;
            rowView = inflater.inflate(R.layout.rule_dialog_list_item_contacts, parent, false);

            RuleObjectContact contact = (RuleObjectContact) values.get(position);
            TextView title = (TextView) rowView.findViewById(R.id.rule_dialog_contact_title);
            TextView description = (TextView) rowView.findViewById(R.id.rule_dialog_contact_description);
            description.setText(

                            contact.getDescription()
            );
            title.setText(contact.getTitle());

            View pic = rowView.findViewById(R.id.rule_dialog_contact_pic);

            // Any exception while loading the picture is swallowed, leaving the picture view as
            // the layout set it so the title and description still show.
            try {
                pic.setBackground(

                        contact.getPic()

                );

            } catch (Exception ex) {}
            return rowView;


        }

        else if (values.get(position) instanceof RuleObjectGroup) {

            View rowView;

            RuleObjectGroup group = (RuleObjectGroup) values.get(position);

            // Group rows reuse the rule layout with the type icon and SIM badge hidden.
            rowView = inflater.inflate(R.layout.rule_dialog_list_item_rule, parent, false);

            TextView title = (TextView) rowView.findViewById(R.id.list_item_rule_title);
            TextView description = (TextView) rowView.findViewById(R.id.list_item_rule_description);
            View type = rowView.findViewById(R.id.list_item_rule_type);
            View simid = rowView.findViewById(R.id.list_item_rule_simid);
            description.setText(group.getDescription());
            title.setText(group.getTitle());
            type.setVisibility(View.GONE);
            simid.setVisibility(View.GONE);

            ((RadioButton) rowView.findViewById(R.id.list_item_rule_selected)).setChecked(group.isSelected);
            // The tag is the group's id string.
            rowView.setTag(group.groupId);

            // Sets isSelected on each RuleObjectGroup from comparing its groupId with the tapped
            // row's tag, then redraws; other RuleObject kinds are left untouched, unlike the
            // rule-row handler.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (Object obj : RuleDialogArrayAdapter.this.values) {
                        if (obj instanceof RuleObjectGroup) {
                            RuleObjectGroup group = (RuleObjectGroup) obj;

                            group.isSelected = (group.groupId == v.getTag());
                        }
                    }
                    RuleDialogArrayAdapter.this.notifyDataSetChanged();
                }
            });
            return rowView;


        }

        else if (values.get(position) instanceof RuleObjectSaveButton) {
            View rowView;

            rowView = inflater.inflate(R.layout.rule_dialog_list_item_savebutton, parent, false);

            Button  saveButton = (Button) rowView.findViewById(R.id.rule_dialog_button_save);
            // The listener comes from the RuleObjectSaveButton item, so what saving does is
            // decided by whoever built the list.
            saveButton.setOnClickListener(

                    ((RuleObjectSaveButton) values.get(position)).getOnClickListener()

            );

            return rowView;

        }
        else if (values.get(position) instanceof RuleObjectNumber) {

            final RuleObjectNumber ron = (RuleObjectNumber) values.get(position);
            // Number rows share the number-entry layout and add a contact import button.
            View rowView = inflater.inflate(R.layout.rule_dialog_list_item_number, parent, false);

            ((TextView) rowView.findViewById(R.id.textview_number_label)).setText(
                    MultiSimSelector.toTitle(this.getContext().getResources().getString(R.string.ruleNumber)) + ":"
            );

            EditText edittext = (EditText) rowView.findViewById(R.id.edittext_number);
            ImageButton importButton = (ImageButton) rowView.findViewById(R.id.rule_dialog_button_search);

            if (ron!=null) {
                // The import button is shown only while the number is empty and contacts
                // permission is granted; otherwise it keeps the layout's visibility.
                if (ron.number.isEmpty() && MultiSimSelector.testContactsPermissions()) {
                    importButton.setVisibility(View.VISIBLE);
                    importButton.setColorFilter(MultiSimSelector.getTextColor());

                    // Opens the phone-number picker and closes the dialog; the chosen number is
                    // handled by startingActivity, matched by the request code.
                    importButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                            // Example: default SIM id 1 gives request code 11866, or 22866 for a
                            // rule with a dial prefix. With no default, -2 gives 11863.
                            int simSelected = getSimSelected();
                            // request code carries the selected SIM on top of the contact pick base code
                            int base = ron.getDialPrefix() != null ? RulesActivity.PICK_CONTACT_NUMBER_PREFIX : RulesActivity.PICK_CONTACT_NUMBER;
                            RuleDialogArrayAdapter.this.startingActivity.startActivityForResult(intent, simSelected + base + 10);
                            // The dialog is closed once the picker is launched, so nothing in it
                            // is updated when the result arrives.
                            RuleDialogArrayAdapter.this.parentDialog.dismiss();
                        }
                    });
                }

                    // Text is loaded before the watcher is added, so filling the field does not
                    // write back into ron.number.
                    edittext.setText(ron.number);
                    edittext.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            ron.number = s.toString();
                        }
                    });

            }


            return rowView;


        }
        else if (values.get(position) instanceof RuleObjectNumberStartsWith) {

            // Starts-with rows use the same layout with their own label, and edits go to this
            // item's number field.
            final RuleObjectNumberStartsWith ron = (RuleObjectNumberStartsWith) values.get(position);
            View rowView = inflater.inflate(R.layout.rule_dialog_list_item_number, parent, false);

            ((TextView) rowView.findViewById(R.id.textview_number_label)).setText(
                    MultiSimSelector.toTitle(this.getContext().getResources().getString(R.string.ruleNumberStartsWith)) + ":"
            );

            EditText edittext = (EditText) rowView.findViewById(R.id.edittext_number);

            if (ron!=null) {

                edittext.setText(ron.number);
                edittext.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        ron.number = s.toString();
                    }
                });

            }


            return rowView;


        }
        else if (values.get(position) instanceof RuleObjectNumberRegex) {


            final RuleObjectNumberRegex ron = (RuleObjectNumberRegex) values.get(position);
            View rowView = inflater.inflate(R.layout.rule_dialog_list_item_number, parent, false);

            ((TextView) rowView.findViewById(R.id.textview_number_label)).setText(
                    MultiSimSelector.toTitle(this.getContext().getResources().getString(R.string.ruleRegex)) + ":"
            );

            EditText edittext = (EditText) rowView.findViewById(R.id.edittext_number);
            // Overrides the layout's input type so the regex field takes general text with
            // suggestions turned off.
            edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            if (ron!=null) {


                    edittext.setText(ron.number);
                    edittext.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            ron.number = s.toString();
                        }
                    });





            }


            return rowView;


        }

        else if (values.get(position) instanceof RuleObjectRoaming) {

            RuleObjectRoaming roaming = (RuleObjectRoaming) values.get(position);

            View rowView;

            // Roaming rows reuse the rule layout with the type icon and SIM badge hidden.
            rowView = inflater.inflate(R.layout.rule_dialog_list_item_rule, parent, false);

            TextView title = (TextView) rowView.findViewById(R.id.list_item_rule_title);
            TextView description = (TextView) rowView.findViewById(R.id.list_item_rule_description);
            View type = rowView.findViewById(R.id.list_item_rule_type);
            View simid = rowView.findViewById(R.id.list_item_rule_simid);

            description.setText(roaming.getDescription());
            title.setText(roaming.getTitle());
            type.setVisibility(View.GONE);
            simid.setVisibility(View.GONE);

            ((RadioButton) rowView.findViewById(R.id.list_item_rule_selected)).setChecked(roaming.isSelected);
            // The tag holds roamingsim, cast back to int in the handler.
            rowView.setTag(roaming.roamingsim);

            // Marks each RuleObjectRoaming selected when its roamingsim equals the tapped tag and
            // clears the rest, then redraws.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (Object obj : RuleDialogArrayAdapter.this.values) {
                        if (obj instanceof RuleObjectRoaming) {
                            RuleObjectRoaming roaming = (RuleObjectRoaming) obj;

                            roaming.isSelected = (roaming.roamingsim == (int) v.getTag());
                        }
                    }
                    RuleDialogArrayAdapter.this.notifyDataSetChanged();
                }
            });
            return rowView;


        }

        // Item kinds not matched above produce no row view.
        return null;
    }
}
