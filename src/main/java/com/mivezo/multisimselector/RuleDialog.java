/*
 * Shows a dialog for editing one routing rule and hands the edited rule back to the caller. The
 * dialog lists the rule's own entries, an optional dial prefix, the SIM choices and a save button.
 * The constructor stores the rule and overwrites its SIM with the given default. onCreate inflates
 * the layout and starts a background task that fills the adapter through innerCreate, after which
 * the list takes the place of the progress bar. The rule's concrete type decides which entries and
 * which save handler are added, and a save handler sets the saved flag that getRule checks before
 * returning anything.
 */
package com.mivezo.multisimselector;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements the item touch listener only so the adapter can be given this dialog as its listener;
 * both callbacks are left empty.
 */
public class RuleDialog extends Dialog implements RuleRecyclerItemTouchHelper.RuleRecyclerItemTouchHelperListener {
    ListView lvSims;
    DefaultSimArrayAdapter simadapter;

    /**
     * List view that shows every row of the dialog; it receives its adapter only after the
     * background fill has finished.
     */
    ListView lvRuledialog;
    /**
     * Single adapter holding rule entries, separators, the dial prefix row, SIM rows and the save
     * button, all as plain Objects; the save handlers search it by type to read back what the user
     * chose.
     */
    RuleDialogArrayAdapter rdaa;
    /**
     * The caller's SIM list itself, not a copy, so the extra rows appended in onCreate and the
     * isDefault flags set in innerCreate are visible to the caller too.
     */
    private ArrayList<SettingObjectSim> sims;

    public final int PICK_CONTACT = 11833;
    /**
     * Stays false until a save handler runs, so getRule returns null when the dialog is dismissed
     * any other way.
     */
    private Boolean ruleSaved = false;
    /**
     * Starts as the rule passed in; the source, roaming and group save handlers replace it with
     * the list item the user selected.
     */
    RuleObject rule;
    Activity startingActivity;
    ProgressBar progressBar;


    public RuleDialog(Activity context, ArrayList<SettingObjectSim> sims, int defaultSim, RuleObject rule) {
        super(context);
        this.sims = sims;
        this.rule = rule;
        // The passed rule is changed here, before the dialog is shown, so its SIM is the default
        // even if nothing is saved.
        this.rule.setSim(defaultSim);
        this.startingActivity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Appends a manual-selection row with id -2 to the SIM list. Because the caller's list is
        // appended to, creating the dialog again with the same list would show this row twice.
        sims.add(new SettingObjectSim("", "", -2, MultiSimSelector.toTitle(getContext().getResources().getString(R.string.manualselection)), "", "", MultiSimSelector.getTextColor(), false, false));
        // A block row with id -6 is offered only when the ignore-single-sim setting is on.
        if (MultiSimSelector.getIgnoreSingleSim()) {
            sims.add(new SettingObjectSim("", "", -6, MultiSimSelector.toTitle(getContext().getResources().getString(R.string.simblock)), "", "", MultiSimSelector.getTextColor(), false, false));
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rule_dialog);

        this.lvRuledialog = findViewById(R.id.list_view_content_ruledialog);
        this.progressBar = findViewById(R.id.progressBar);

        // The adapter starts empty and is filled later off the main thread; this dialog is passed
        // as its listener.
        this.rdaa = new RuleDialogArrayAdapter(this.getContext(), new ArrayList<Object>(), this.startingActivity,this);

        // Fill the list in the background, the progress bar is shown meanwhile
        new DoInnerCreate().execute();

    }

    /**
     * Runs on the AsyncTask's background thread and only adds items to the adapter. The order is
     * fixed: rule-specific entries, separator, optional dial prefix and separator, SIM rows,
     * separator, then one save button chosen by the rule's concrete type.
     */
    private void innerCreate() {
        // Contact, number, starts-with and regex rules show the rule itself as their only entry,
        // so edits made in that row change the passed rule directly.
        if (this.rule instanceof RuleObjectContact) {
            this.rdaa.add(this.rule);
        }

        if (this.rule instanceof RuleObjectNumber) {
            this.rdaa.add(this.rule);
        }

        if (this.rule instanceof RuleObjectNumberStartsWith) {
            this.rdaa.add(this.rule);
        }

        if (this.rule instanceof RuleObjectNumberRegex) {
            this.rdaa.add(this.rule);
        }

        if (this.rule instanceof RuleObjectRoaming) {
            List<RuleObjectRoaming> rors = new ArrayList<>();

            boolean anyselected = false;

            // Entry -1 always comes first, so it is the fallback selection when the rule's roaming
            // SIM matches no entry.
            RuleObjectRoaming roe0 = new RuleObjectRoaming(-1);
            rors.add(roe0);

            // Per-SIM roaming entries are added only when the SDK level is above M; on M and older
            // the list holds just the -1 entry.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                for (SimObject so : MultiSimSelector.getSimObjects()) {
                    RuleObjectRoaming roe = new RuleObjectRoaming(so.id);
                    rors.add(roe);
                }
            }

            // Marks each entry whose roamingsim equals the rule's. Example: rule roamingsim 3 and
            // SIM ids 1 and 3 give entries -1, 1, 3, and the third one is selected.
            for (int i = 0; i < rors.size(); i++) {
                if (this.rule != null) {
                    if (rors.get(i).roamingsim == ((RuleObjectRoaming) this.rule).roamingsim) {
                        rors.get(i).isSelected = true;
                        anyselected = true;
                    }
                }
            }

            // The list always holds at least the -1 entry, so when nothing matched that entry
            // becomes selected.
            if (rors.size() > 0) {
                if (!anyselected) {
                    rors.get(0).isSelected = true;
                }
            }

            this.rdaa.addAll(rors);
        }

        if (this.rule instanceof RuleObjectSource) {
            RuleObject selectedObject = this.rule;

            List<RuleObjectSource> rors = new ArrayList<>();

            boolean anyselected = false;

            // One entry per account; an entry is preselected only when both its name and its type
            // equal those of the rule's account. A rule with a null account preselects nothing
            // here.
            for (CustomAccount ca : CustomAccount.getAll()) {
                RuleObjectSource ror = new RuleObjectSource(ca);
                if (selectedObject != null) {
                    if (((RuleObjectSource) selectedObject).account != null) {
                        if ((ror.account.name.equals(((RuleObjectSource) this.rule).account.name)) && (ror.account.type.equals(((RuleObjectSource) this.rule).account.type))) {
                            ror.isSelected = true;
                            anyselected = true;
                        }
                    }
                }
                rors.add(ror);
            }

            // Both branches sort by title with the same comparator; List.sort exists only from API
            // level N, so older devices use Collections.sort.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rors.sort(new Comparator<RuleObjectSource>() {
                    @Override
                    public int compare(RuleObjectSource sso, RuleObjectSource t1) {
                        return sso.getTitle().compareTo(t1.getTitle());
                    }
                });
            } else {
                Collections.sort(rors, new Comparator<RuleObjectSource>() {
                    @Override
                    public int compare(RuleObjectSource sso, RuleObjectSource t1) {
                        return sso.getTitle().compareTo(t1.getTitle());
                    }
                });
            }

            // The fallback selection is applied after sorting, so with no match the alphabetically
            // first account is selected; an empty account list selects nothing.
            if (rors.size() > 0) {
                if (!anyselected) {
                    rors.get(0).isSelected = true;
                }
            }

            this.rdaa.addAll(rors);
        }

        if (this.rule instanceof RuleObjectGroup) {
            List<RuleObjectGroup> rogs = new ArrayList<>();

            boolean anyselected = false;

            // Only the group id column is read; each RuleObjectGroup works out its own title from
            // that id.
            String[] projection = new String[]{ContactsContract.Groups._ID};
            Cursor cursor = MultiSimSelector.getAppContext().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, null, null, null);
            // Every group row becomes an entry, and an entry is preselected when its id equals the
            // rule's group id.
            while (cursor.moveToNext()) {
                RuleObjectGroup rog = new RuleObjectGroup(
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Groups._ID))
                );
                if (this.rule != null) {
                    if (rog.getGroupId().equals(((RuleObjectGroup) this.rule).getGroupId())) {
                        rog.isSelected = true;
                        anyselected = true;
                    }
                }
                rogs.add(rog);
            }
            cursor.close();

            // Any exception thrown while sorting is swallowed, and the groups then stay in the
            // order the query returned them.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    rogs.sort(new Comparator<RuleObjectGroup>() {
                        @Override
                        public int compare(RuleObjectGroup sso, RuleObjectGroup t1) {
                            return sso.getTitle().compareTo(t1.getTitle());
                        }
                    });
                } else {
                    Collections.sort(rogs, new Comparator<RuleObjectGroup>() {
                        @Override
                        public int compare(RuleObjectGroup sso, RuleObjectGroup t1) {
                            return sso.getTitle().compareTo(t1.getTitle());
                        }
                    });
                }
            } catch (Exception e) {
            }

            if (rogs.size() > 0) {
                if (!anyselected) {
                    rogs.get(0).isSelected = true;
                }
            }

            this.rdaa.addAll(rogs);
        }

        // The separator is added for every rule type, marking the end of the rule-specific
        // entries.
        this.rdaa.add(new RuleObjectSeperator());

        // The dial prefix row and its separator appear only when the rule already has a non-null
        // prefix; without that row every save handler saves a null prefix.
        if (this.rule.getDialPrefix() != null) {
            this.rdaa.add(new RuleObjectDialPrefix(this.rule.getDialPrefix()));
            this.rdaa.add(new RuleObjectSeperator());
        }

        // Exactly the rows whose id equals the rule's SIM are flagged as default, and every other
        // row is cleared, because rows in the shared list may still carry flags from an earlier
        // dialog.
        for (int i = 0; i < this.sims.size(); i++) {
            if (this.sims.get(i).id == this.rule.getSim()) {
                this.sims.get(i).isDefault = true;
            } else {
                this.sims.get(i).isDefault = false;
            }
        }

        this.rdaa.addAll(this.sims);

        this.rdaa.add(new RuleObjectSeperator());

        // Each rule type gets its own save button; the rule types are separate classes, so each
        // instanceof test below adds a button only for its own type.
        if (this.rule instanceof RuleObjectSource) {
            this.rdaa.add(new RuleObjectSaveButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String dialprefix = null;
                    // The last dial prefix row found wins; without one the prefix stays null.
                    for (int i = 0; i < rdaa.getCount(); i++) {
                        if (rdaa.getItem(i) instanceof RuleObjectDialPrefix) {
                            dialprefix = ((RuleObjectDialPrefix) rdaa.getItem(i)).number;
                        }
                    }

                    RuleObjectSource rule = null;
                    // The selected account entry replaces the dialog's rule and takes the selected
                    // SIM and prefix. If nothing is selected, the loop saves nothing and the
                    // dialog stays open.
                    for (int i = 0; i < rdaa.getCount(); i++) {
                        if (rdaa.getItem(i) instanceof RuleObjectSource) {
                            if (((RuleObjectSource) rdaa.getItem(i)).getSelected()) {
                                rule = ((RuleObjectSource) rdaa.getItem(i));
                                rule.setSim(rdaa.getSimSelected());
                                rule.dialprefix = dialprefix;
                                RuleDialog.this.rule = rule;
                                RuleDialog.this.ruleSaved = true;
                                RuleDialog.this.dismiss();
                            }
                        }
                    }
                }
            }));
        }

        if (this.rule instanceof RuleObjectNumber) {
            this.rdaa.add(new RuleObjectSaveButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String dialprefix = null;
                    for (int i = 0; i < rdaa.getCount(); i++) {
                        if (rdaa.getItem(i) instanceof RuleObjectDialPrefix) {
                            dialprefix = ((RuleObjectDialPrefix) rdaa.getItem(i)).number;
                        }
                    }

                    // The number row is the dialog's own rule, so rule and rule2 are normally the
                    // same object and the copy of the number is a no-op.
                    for (int i = 0; i < rdaa.getCount(); i++) {
                        if (rdaa.getItem(i) instanceof RuleObjectNumber) {
                            RuleObjectNumber rule = (RuleObjectNumber) RuleDialog.this.rule;
                            RuleObjectNumber rule2 = ((RuleObjectNumber) rdaa.getItem(i));

                            // An emergency number is refused: a toast is posted and the handler
                            // returns, leaving the dialog open and the rule unsaved.
                            if (MultiSimSelector.isEmergencyNumber(rule2.number)) {
                                MultiSimSelector.postToastMessage(new RuleObjectEmergency());
                                return;
                            }

                            // An empty number is ignored without any message, so the dialog stays
                            // open until a number is entered.
                            if (!(rule2.number.isEmpty())) {
                                rule.number = rule2.number;
                                rule.setSim(rdaa.getSimSelected());
                                rule.dialprefix = dialprefix;
                                RuleDialog.this.ruleSaved = true;
                                RuleDialog.this.dismiss();
                            }
                        }
                    }
                }
            }));
        }

        if (this.rule instanceof RuleObjectNumberStartsWith) {
            this.rdaa.add(new RuleObjectSaveButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String dialprefix = null;
                    for (int i = 0; i < rdaa.getCount(); i++) {
                        if (rdaa.getItem(i) instanceof RuleObjectDialPrefix) {
                            dialprefix = ((RuleObjectDialPrefix) rdaa.getItem(i)).number;
                        }
                    }

                    for (int i = 0; i < rdaa.getCount(); i++) {
                        if (rdaa.getItem(i) instanceof RuleObjectNumberStartsWith) {
                            RuleObjectNumberStartsWith rule = (RuleObjectNumberStartsWith) RuleDialog.this.rule;
                            RuleObjectNumberStartsWith rule2 = ((RuleObjectNumberStartsWith) rdaa.getItem(i));

                            // As with plain numbers, an empty prefix leaves the dialog open, but
                            // there is no emergency number check here.
                            if (!(rule2.number.isEmpty())) {
                                rule.number = rule2.number;
                                rule.setSim(rdaa.getSimSelected());
                                rule.dialprefix = dialprefix;
                                RuleDialog.this.ruleSaved = true;
                                RuleDialog.this.dismiss();
                            }
                        }
                    }
                }
            }));
        }

        if (this.rule instanceof RuleObjectNumberRegex) {
            this.rdaa.add(new RuleObjectSaveButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String dialprefix = null;
                    for (int i = 0; i < rdaa.getCount(); i++) {
                        if (rdaa.getItem(i) instanceof RuleObjectDialPrefix) {
                            dialprefix = ((RuleObjectDialPrefix) rdaa.getItem(i)).number;
                        }
                    }

                    for (int i = 0; i < rdaa.getCount(); i++) {
                        if (rdaa.getItem(i) instanceof RuleObjectNumberRegex) {
                            RuleObjectNumberRegex rule = (RuleObjectNumberRegex) RuleDialog.this.rule;
                            RuleObjectNumberRegex rule2 = ((RuleObjectNumberRegex) rdaa.getItem(i));

                            // An empty pattern keeps the dialog open; the pattern is stored as
                            // typed, and its syntax is not checked here.
                            if (!(rule2.number.isEmpty())) {
                                rule.number = rule2.number;
                                rule.setSim(rdaa.getSimSelected());
                                rule.dialprefix = dialprefix;
                                RuleDialog.this.ruleSaved = true;
                                RuleDialog.this.dismiss();
                            }
                        }
                    }
                }
            }));
        }

        if (this.rule instanceof RuleObjectContact) {
            this.rdaa.add(new RuleObjectSaveButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String dialprefix = null;
                    for (int i = 0; i < rdaa.getCount(); i++) {
                        if (rdaa.getItem(i) instanceof RuleObjectDialPrefix) {
                            dialprefix = ((RuleObjectDialPrefix) rdaa.getItem(i)).number;
                        }
                    }

                    // Contact rules are saved without any check: only the selected SIM and the
                    // prefix are written onto the passed rule.
                    RuleObjectContact rule = (RuleObjectContact) RuleDialog.this.rule;
                    rule.setSim(rdaa.getSimSelected());
                    rule.dialprefix = dialprefix;
                    RuleDialog.this.ruleSaved = true;
                    RuleDialog.this.dismiss();
                }
            }));
        }

        if (this.rule instanceof RuleObjectRoaming) {
            this.rdaa.add(new RuleObjectSaveButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String dialprefix = null;
                    for (int i = 0; i < rdaa.getCount(); i++) {
                        if (rdaa.getItem(i) instanceof RuleObjectDialPrefix) {
                            dialprefix = ((RuleObjectDialPrefix) rdaa.getItem(i)).number;
                        }
                    }

                    RuleObjectRoaming rule = null;
                    // The selected roaming entry becomes the saved rule; the fallback selection in
                    // innerCreate makes sure that an entry is selected when the list first
                    // appears.
                    for (int i = 0; i < rdaa.getCount(); i++) {
                        if (rdaa.getItem(i) instanceof RuleObjectRoaming) {
                            if (((RuleObjectRoaming) rdaa.getItem(i)).getSelected()) {
                                rule = ((RuleObjectRoaming) rdaa.getItem(i));
                                rule.setSim(rdaa.getSimSelected());
                                rule.dialprefix = dialprefix;
                                RuleDialog.this.rule = rule;
                                RuleDialog.this.ruleSaved = true;
                                RuleDialog.this.dismiss();
                            }
                        }
                    }
                }
            }));
        }

        if (this.rule instanceof RuleObjectGroup) {
            this.rdaa.add(new RuleObjectSaveButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String dialprefix = null;
                    for (int i = 0; i < rdaa.getCount(); i++) {
                        if (rdaa.getItem(i) instanceof RuleObjectDialPrefix) {
                            dialprefix = ((RuleObjectDialPrefix) rdaa.getItem(i)).number;
                        }
                    }

                    RuleObjectGroup rule = null;
                    // Saves the selected group entry. When the query returned no groups, no entry
                    // is selected and the button does nothing.
                    for (int i = 0; i < rdaa.getCount(); i++) {
                        if (rdaa.getItem(i) instanceof RuleObjectGroup) {
                            if (((RuleObjectGroup) rdaa.getItem(i)).getSelected()) {
                                rule = ((RuleObjectGroup) rdaa.getItem(i));
                                rule.setSim(rdaa.getSimSelected());
                                rule.dialprefix = dialprefix;
                                RuleDialog.this.rule = rule;
                                RuleDialog.this.ruleSaved = true;
                                RuleDialog.this.dismiss();
                            }
                        }
                    }
                }
            }));
        }
    }

    /**
     * Call after the dialog is dismissed: this returns the possibly replaced rule only if a save
     * button ran, and null otherwise.
     */
    public RuleObject getRule() {
        if (this.ruleSaved) {
            return this.rule;
        } else {
            return null;

        }
    }

    @Override
    public void onSwiped(int position, RuleObject ro) {

    }

    @Override
    public void onClicked(int position, RuleObject ro) {

    }

    /**
     * Fills the adapter in the background; there is no result to hand on.
     */
    private class DoInnerCreate extends AsyncTask<String, Void, Void> {



        @Override
        protected Void doInBackground(String... strings) {
            // Builds the whole item list before the adapter is attached to any view.
            innerCreate();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);
            lvRuledialog.setAdapter(rdaa);
            lvRuledialog.setVisibility(View.VISIBLE);
        }
    }
}
