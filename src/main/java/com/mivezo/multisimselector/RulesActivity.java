/*
 * Shows the user's call-routing rules in a swipeable list and lets the user add, search,
 * undo-delete and reload them. A floating action button opens a menu of rule kinds. Each kind
 * either builds an empty rule and opens a RuleDialog, or first opens the system contact picker and
 * builds the rule in onActivityResult. A rule the dialog hands back is appended to the adapter.
 * Every notifyDataSetChanged on that adapter fires the observer registered in onCreate, which
 * hands the adapter's values to MultiSimSelector.setRuleObjects, so all edits reach the shared
 * rule list through that one path. Contact-based kinds check contacts permission first; a denied
 * check comes back through onRequestPermissionsResult with a request code that reruns the same
 * flow.
 */
package com.mivezo.multisimselector;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class RulesActivity extends AppCompatActivity implements RuleRecyclerItemTouchHelper.RuleRecyclerItemTouchHelperListener {
    /**
     * Main button that opens and closes the menu of rule kinds; it rotates forward on open and
     * backward on close.
     */
    FloatingActionButton fab;
    /**
     * One row per rule kind in the menu; all start GONE, and the main button's click treats the
     * menu as closed only when every row is GONE.
     */
    LinearLayout fabll_contact, fabll_source, fabll_number, fabll_group, fabll_numberstartswith, fabll_history, fabll_roaming, fabll_regex;
    TextView fab_contact_lbl, fab_number_lbl, fab_source_lbl, fab_group_lbl, fab_numberstartswith_lbl, fab_history_lbl, fab_roaming_lbl, fab_regex_lbl;
    RecyclerView listView_rules_recycler;
    /**
     * Holds the rule list shown in the recycler; its observer, registered in onCreate, mirrors
     * each data-set change into MultiSimSelector.
     */
    protected RuleRecyclerArrayAdapter rraa;
    Animation rotate_forward, rotate_backward;
    CoordinatorLayout coordinatorLayout;

    /**
     * Request codes for the contact picker; the PREFIX code marks the long-press variant so
     * onActivityResult can set the rule's dial prefix.
     */
    public static final int PICK_CONTACT = 11833;
    public static final int PICK_CONTACT_PREFIX = 22833;

    /**
     * Base values for ranges of request codes rather than single codes: onActivityResult accepts
     * base+1 to base+19 and reads a SIM id from the offset.
     */
    public static final int PICK_CONTACT_NUMBER = 11855;
    public static final int PICK_CONTACT_NUMBER_PREFIX = 22855;

    @Override
    protected void onResume() {
        // Reload first and notify second, so the observer passes the fresh preference data, not
        // stale adapter contents, to MultiSimSelector.
        rraa.updateFromPref();
        rraa.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rules_menu, menu);
        // The search field filters the adapter: submitting applies the query, and clearing the
        // text or closing the field restores the full list.
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // Listener for the search field
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView carry out its default submit action after
                // the filter is applied.
                rraa.filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Typing does not filter live; only an empty query is passed on, so clearing the
                // field drops the earlier filter.
                if ("".equals(query) || query==null) { rraa.filter(query); }
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing resets the filter to the empty query; returning false keeps the
                // SearchView's default close behaviour.
                rraa.filter("");
                return false;
            }
        });

        // True makes the inflated menu visible.
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        // for a specific contact
        if ((requestCode == PICK_CONTACT || requestCode == PICK_CONTACT_PREFIX) && resultCode == Activity.RESULT_OK)
        {
            // The picked contact's URI is the input for a contact rule; with PICK_CONTACT_PREFIX
            // the same rule also gets its dial prefix field set.
            Uri uri = data.getData();
            final RuleObjectContact rule = new RuleObjectContact(uri);

            if (requestCode == PICK_CONTACT_PREFIX) {
                // The empty string is assigned only on the long-press path; each other rule kind
                // uses the same assignment for its prefix variant.
                rule.dialprefix = "";
            }


            // The dialog opens with the SIM id from getDefaultSimId(0) preselected.
            final RuleDialog dialog = new RuleDialog(this, MultiSimSelector.getSimDisplayList(), MultiSimSelector.getDefaultSimId(0), rule);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog2) {
                    // A null rule from the dialog adds nothing; a non-null rule is appended, and
                    // the notify call then hands the new list to MultiSimSelector through the
                    // observer.
                    RuleObject rule2 = dialog.getRule();
                    if (rule2 != null) {
                        rraa.add(rule2);
                        rraa.notifyDataSetChanged();
                    }
                }
            });
            dialog.show();
        }

        // for a phone number or prefix
        if ((( (requestCode > PICK_CONTACT_NUMBER) & (requestCode < (PICK_CONTACT_NUMBER + 20) ) ) | ( (requestCode > PICK_CONTACT_NUMBER_PREFIX) & (requestCode < (PICK_CONTACT_NUMBER_PREFIX + 20) ) )) && resultCode == Activity.RESULT_OK) {

            // Reached for request codes 11856 to 11874 or 22856 to 22874; both bounds are
            // exclusive, so the base codes themselves are not matched here.
            Uri uri = data.getData();

            // Only the first row's NUMBER column is read. With a null or empty cursor, phoneNumber
            // stays empty and the rule is built with an empty number.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);

            String phoneNumber = "";
            if (cursor != null && cursor.moveToFirst()) {
                phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }

            if (cursor != null) {
                // The number has already been read into phoneNumber, so the cursor is closed before
                // the dialog opens.
                cursor.close();
            }

            // The SIM id comes from the request code's offset from its base, minus 10.
            // So 11865 gives 0, 11866 gives 1, and the range 11856 to 11874 gives -9 to 9.
            int simID = (requestCode - 10) - PICK_CONTACT_NUMBER;

            // A number rule is prefilled with the number read from the picked entry.
            final RuleObjectNumber rule = new RuleObjectNumber(phoneNumber);

            // In the prefix range the SIM id is recomputed from the prefix base, since the line
            // above used the plain base; 22866 gives (22866 - 10) - 22855 = 1.
            if (requestCode > PICK_CONTACT_NUMBER_PREFIX && requestCode < (PICK_CONTACT_NUMBER_PREFIX + 20)) {
                rule.dialprefix = "";
                simID = (requestCode - 10) - PICK_CONTACT_NUMBER_PREFIX;
            }

            // Unlike the contact path, the dialog preselects the SIM id taken from the request
            // code instead of the default SIM.
            final RuleDialog dialog = new RuleDialog(this, MultiSimSelector.getSimDisplayList(), simID, rule);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog2) {
                    RuleObject rule2 = dialog.getRule();
                    if (rule2 != null) {
                        rraa.add(rule2);
                        rraa.notifyDataSetChanged();
                    }
                }
            });
            dialog.show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow does the same as the back key; true marks the navigation as
        // handled.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the layout is inflated
        // with it.
        setTheme(MultiSimSelector.getThemePreference());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow that onSupportNavigateUp handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        // colored statusbar
        Window window = getWindow();
        // The status bar color only applies when the window draws system bar backgrounds and is
        // not translucent, so both flags are set before the color.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(this.getColor(R.color.colorPrimaryDark));

        // Title and menu labels are passed through MultiSimSelector.toTitle before display.
        setTitle(MultiSimSelector.toTitle(getResources().getString(R.string.rules)));

        fab = findViewById(R.id.fab);

        fabll_contact = findViewById(R.id.fabll_contact);
        fabll_number = findViewById(R.id.fabll_number);
        fabll_source = findViewById(R.id.fabll_source);
        fabll_group = findViewById(R.id.fabll_group);
        fabll_numberstartswith = findViewById(R.id.fabll_numberstartswith);
        fabll_history = findViewById(R.id.fabll_history);
        fabll_roaming = findViewById(R.id.fabll_roaming);
        fabll_regex = findViewById(R.id.fabll_regex);

        fab_contact_lbl = findViewById(R.id.fab_contact_lbl);
        fab_number_lbl = findViewById(R.id.fab_number_lbl);
        fab_source_lbl = findViewById(R.id.fab_source_lbl);
        fab_group_lbl = findViewById(R.id.fab_group_lbl);
        fab_numberstartswith_lbl = findViewById(R.id.fab_numberstartswith_lbl);
        fab_history_lbl = findViewById(R.id.fab_history_lbl);
        fab_roaming_lbl = findViewById(R.id.fab_roaming_lbl);
        fab_regex_lbl = findViewById(R.id.fab_regex_lbl);

        fab_contact_lbl.setText(MultiSimSelector.toTitle(getResources().getString(R.string.ruleContact)));
        fab_number_lbl.setText(MultiSimSelector.toTitle(getResources().getString(R.string.ruleNumber)));
        fab_source_lbl.setText(MultiSimSelector.toTitle(getResources().getString(R.string.ruleSource)));
        fab_group_lbl.setText(MultiSimSelector.toTitle(getResources().getString(R.string.ruleGroup)));
        fab_numberstartswith_lbl.setText(MultiSimSelector.toTitle(getResources().getString(R.string.ruleNumberStartsWith)));
        fab_history_lbl.setText(MultiSimSelector.toTitle(getResources().getString(R.string.history)));
        fab_roaming_lbl.setText(MultiSimSelector.toTitle(getResources().getString(R.string.roaming)));
        fab_regex_lbl.setText(MultiSimSelector.toTitle(getResources().getString(R.string.ruleRegex)));

        // Loaded once and reused for every open and close of the menu.
        rotate_forward = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_forward);
        rotate_backward = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_backward);

        // Starting with every row GONE keeps the main button's toggle test true on its first
        // click.
        fabll_contact.setVisibility(View.GONE);
        fabll_number.setVisibility(View.GONE);
        fabll_source.setVisibility(View.GONE);
        fabll_group.setVisibility(View.GONE);
        fabll_numberstartswith.setVisibility(View.GONE);
        fabll_history.setVisibility(View.GONE);
        fabll_roaming.setVisibility(View.GONE);
        fabll_regex.setVisibility(View.GONE);

        coordinatorLayout = findViewById(R.id.coordinator_layout);

        // The adapter starts empty and is filled from preferences in innerCreate, or later in
        // onResume.
        rraa = new RuleRecyclerArrayAdapter(this, new ArrayList<RuleObject>());
        // Any notifyDataSetChanged on the adapter, whether from add, undo or reload, pushes its
        // values into MultiSimSelector here.
        rraa.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                MultiSimSelector.setRuleObjects(rraa.getValues());
                super.onChanged();
            }
        });

        listView_rules_recycler = findViewById(R.id.recycler_view_rules);
        listView_rules_recycler.setLayoutManager(new LinearLayoutManager(this));
        listView_rules_recycler.setItemAnimator(new DefaultItemAnimator());
        listView_rules_recycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // The touch helper reports swipes back through this activity's onSwiped, which offers an
        // undo.
        RuleRecyclerItemTouchHelper rrih = new RuleRecyclerItemTouchHelper(this, rraa, false);

        new ItemTouchHelper(rrih).attachToRecyclerView(listView_rules_recycler);


        listView_rules_recycler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.toString();
            }
        });

        // The adapter is attached after the layout manager, animator and decoration are set.
        listView_rules_recycler.setAdapter(rraa);




        // Tap flow for a contact rule: close the menu, pass the license and rules check, then
        // check contacts permission. If permission is missing, REQUEST_CODE_CONTACTS comes back in
        // onRequestPermissionsResult, which opens the picker after a grant.
        fabll_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFab(View.GONE);
                MultiSimSelector.testLicenseAndRules(RulesActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        boolean hasPermission = MultiSimSelector.testContactsPermissions(RulesActivity.this, REQUEST_CODE_CONTACTS);
                        if (hasPermission) {
                            innerOnClickListenerContacts(false);
                        }
                    }
                });
            }
        });


        // Long press gives the same flow but with the prefix request code and addPrefix true;
        // returning true consumes the press so no tap follows.
        fabll_contact.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setFab(View.GONE);
                MultiSimSelector.testLicenseAndRules(RulesActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        boolean hasPermission = MultiSimSelector.testContactsPermissions(RulesActivity.this, REQUEST_CODE_CONTACTS_PREFIX);
                        if (hasPermission) {
                            innerOnClickListenerContacts(true);
                        }
                    }
                });
                return true;
            }
        });


        // Source rules follow the same license and permission path as contact rules, with
        // REQUEST_CODE_SOURCE and REQUEST_CODE_SOURCE_PREFIX.
        fabll_source.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFab(View.GONE);
                MultiSimSelector.testLicenseAndRules(RulesActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        boolean hasPermission = MultiSimSelector.testContactsPermissions(RulesActivity.this, REQUEST_CODE_SOURCE);
                        if (hasPermission) {
                            innerOnClickListenerSource(false);
                        }
                    }
                });
            }
        });

        fabll_source.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setFab(View.GONE);
                MultiSimSelector.testLicenseAndRules(RulesActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        boolean hasPermission = MultiSimSelector.testContactsPermissions(RulesActivity.this, REQUEST_CODE_SOURCE_PREFIX);
                        if (hasPermission) {
                            innerOnClickListenerSource(true);
                        }
                    }
                });
                return true;
            }
        });

        // Group rules follow the same license and permission path, with REQUEST_CODE_GROUP and
        // REQUEST_CODE_GROUP_PREFIX.
        fabll_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFab(View.GONE);
                MultiSimSelector.testLicenseAndRules(RulesActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        boolean hasPermission = MultiSimSelector.testContactsPermissions(RulesActivity.this, REQUEST_CODE_GROUP);
                        if (hasPermission) {
                            innerOnClickListenerGroup(false);
                        }
                    }
                });
            }
        });

        fabll_group.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setFab(View.GONE);
                MultiSimSelector.testLicenseAndRules(RulesActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        boolean hasPermission = MultiSimSelector.testContactsPermissions(RulesActivity.this, REQUEST_CODE_GROUP_PREFIX);
                        if (hasPermission) {
                            innerOnClickListenerGroup(true);
                        }
                    }
                });
                return true;
            }
        });


        // Number rules skip the license and rules check and only test contacts permission before
        // opening the dialog.
        fabll_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFab(View.GONE);

                boolean hasPermission = MultiSimSelector.testContactsPermissions(RulesActivity.this, REQUEST_CODE_NUMBER);
                if (hasPermission) {
                    innerOnClickListenerNumber(false);
                }
            }
        });

        fabll_number.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setFab(View.GONE);

                boolean hasPermission = MultiSimSelector.testContactsPermissions(RulesActivity.this, REQUEST_CODE_NUMBER_PREFIX);
                if (hasPermission) {
                    innerOnClickListenerNumber(true);
                }
                return true;
            }
        });


        // Number-starts-with rules need no contacts permission, so only the license and rules
        // check runs before the dialog.
        fabll_numberstartswith.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFab(View.GONE);
                MultiSimSelector.testLicenseAndRules(RulesActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        innerOnClickListenerNumberStartsWith(false);
                    }
                });

            }
        });

        fabll_numberstartswith.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setFab(View.GONE);
                MultiSimSelector.testLicenseAndRules(RulesActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        innerOnClickListenerNumberStartsWith(true);
                    }
                });
                return true;
            }
        });



        // The history rule has no long-press variant and no checks; it is added directly without a
        // dialog.
        fabll_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFab(View.GONE);
                innerOnClickListenerHistory();
            }
        });



        // Roaming rules go through the license and rules check only, like number-starts-with.
        fabll_roaming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFab(View.GONE);
                MultiSimSelector.testLicenseAndRules(RulesActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        innerOnClickListenerRoaming(false);
                    }
                });
            }
        });

        fabll_roaming.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setFab(View.GONE);
                MultiSimSelector.testLicenseAndRules(RulesActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        innerOnClickListenerRoaming(true);
                    }
                });
                return true;
            }
        });


        // Regex rules go through the license and rules check only.
        fabll_regex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFab(View.GONE);
                MultiSimSelector.testLicenseAndRules(RulesActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        innerOnClickListenerRegex(false);
                    }
                });
            }
        });

        fabll_regex.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setFab(View.GONE);
                MultiSimSelector.testLicenseAndRules(RulesActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        innerOnClickListenerRegex(true);
                    }
                });
                return true;
            }
        });


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu counts as closed only if every row is GONE; any visible row, even regex
                // alone, makes a tap close the whole menu.
                if (fabll_contact.getVisibility() == View.GONE && fabll_source.getVisibility() == View.GONE && fabll_number.getVisibility() == View.GONE && fabll_group.getVisibility() == View.GONE && fabll_numberstartswith.getVisibility() == View.GONE && fabll_history.getVisibility() == View.GONE && fabll_roaming.getVisibility() == View.GONE && fabll_regex.getVisibility() == View.GONE) {
                    setFab(View.VISIBLE);
                } else {
                    setFab(View.GONE);
                }
            }
        });

        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press is the only way to reveal the regex row, since setFab(View.VISIBLE)
                // leaves it untouched; a second long press closes the whole menu.
                if (fabll_regex.getVisibility() == View.GONE) {
                    fabll_regex.setVisibility(View.VISIBLE);
                    fab.startAnimation(rotate_forward);
                } else {
                    setFab(View.GONE);
                    fab.startAnimation(rotate_backward);
                }
                return true;
            }
        });

        // Loading rules is split out of onCreate so it can be retried after a permission grant
        // with REQUEST_CODE_ONCREATE.
        innerCreate();

    }

    /**
     * Builds an empty rule, lets the user fill it in the dialog with the default SIM preselected,
     * and appends the result if one comes back. innerOnClickListenerRegex, Number, Roaming, Source
     * and Group use the same pattern.
     */
    public void innerOnClickListenerNumberStartsWith(boolean addPrefix) {
        final RuleObjectNumberStartsWith rule = new RuleObjectNumberStartsWith();
        if (addPrefix) { rule.dialprefix = ""; }
        final RuleDialog dialog = new RuleDialog(this, MultiSimSelector.getSimDisplayList(), MultiSimSelector.getDefaultSimId(0), rule);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog2) {
                RuleObject rule2 = dialog.getRule();
                if (rule2 != null) {
                    rraa.add(rule2);
                    rraa.notifyDataSetChanged();
                }
            }
        });
        dialog.show();
    }

    /**
     * Same dialog pattern as innerOnClickListenerNumberStartsWith, for a regex rule.
     */
    public void innerOnClickListenerRegex(boolean addPrefix) {
        final RuleObjectNumberRegex rule = new RuleObjectNumberRegex();
        if (addPrefix) { rule.dialprefix = ""; }
        final RuleDialog dialog = new RuleDialog(this, MultiSimSelector.getSimDisplayList(), MultiSimSelector.getDefaultSimId(0), rule);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog2) {
                RuleObject rule2 = dialog.getRule();
                if (rule2 != null) {
                    rraa.add(rule2);
                    rraa.notifyDataSetChanged();
                }
            }
        });
        dialog.show();
    }

    /**
     * Same dialog pattern, starting from a number rule with no number set, unlike the
     * contact-picker path that prefills one.
     */
    public void innerOnClickListenerNumber(boolean addPrefix) {
        final RuleObjectNumber rule = new RuleObjectNumber();
        if (addPrefix) { rule.dialprefix = ""; }
        final RuleDialog dialog = new RuleDialog(this, MultiSimSelector.getSimDisplayList(), MultiSimSelector.getDefaultSimId(0), rule);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog2) {
                RuleObject rule2 = dialog.getRule();
                if (rule2 != null) {
                    rraa.add(rule2);
                    rraa.notifyDataSetChanged();
                }
            }
        });
        dialog.show();
    }

    /**
     * Adds the rule at once with no dialog; setFab also hides the history row while such a rule is
     * in the adapter.
     */
    public void innerOnClickListenerHistory() {
        final RuleObjectHistory rule = new RuleObjectHistory();
        // Test for History rule to exist because it is just there once - nothing more to enter here
        if (! rraa.contains(rule) ){
            rraa.add(rule);
            rraa.notifyDataSetChanged();
        }
    }

    /**
     * Same dialog pattern, with the roaming rule built from -1.
     */
    public void innerOnClickListenerRoaming(boolean addPrefix) {
        final RuleObjectRoaming rule = new RuleObjectRoaming(-1);
        if (addPrefix) { rule.dialprefix = ""; }
        final RuleDialog dialog = new RuleDialog(this, MultiSimSelector.getSimDisplayList(), MultiSimSelector.getDefaultSimId(0), rule);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog2) {
                RuleObject rule2 = dialog.getRule();
                if (rule2 != null) {
                    rraa.add(rule2);
                    rraa.notifyDataSetChanged();
                }
            }
        });
        dialog.show();
    }


    /**
     * When MultiSimSelector already holds rules, they are loaded only once contacts permission is
     * held. Otherwise the method returns and the permission result with REQUEST_CODE_ONCREATE
     * calls it again. With no stored rules, loading goes ahead without the check.
     */
    void innerCreate() {
        boolean ruleObjectsNecessary = MultiSimSelector.getRuleObjects().size()> 0;
        if (ruleObjectsNecessary && !MultiSimSelector.testContactsPermissions(RulesActivity.this, REQUEST_CODE_ONCREATE)) {
            return;
        }
        rraa.updateFromPref();
    }

    /**
     * Same dialog pattern as the other rule kinds, for a source rule.
     */
    private void innerOnClickListenerSource(boolean addPrefix) {
        RuleObjectSource rule = new RuleObjectSource();
        if (addPrefix) { rule.dialprefix = ""; }
        final RuleDialog dialog = new RuleDialog(RulesActivity.this, MultiSimSelector.getSimDisplayList(), MultiSimSelector.getDefaultSimId(0), rule);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog2) {
                RuleObject rule2 = dialog.getRule();
                if (rule2 != null) {
                    rraa.add(rule2);
                    rraa.notifyDataSetChanged();
                }
            }
        });
        dialog.show();
    }

    /**
     * Permission request codes: each prefix variant is its plain code plus 20, e.g. contacts 1 and
     * 21. onRequestPermissionsResult dispatches codes 0 to 4 and 21 to 24.
     */
    private final static Integer REQUEST_CODE_ONCREATE = 0;
    private final static Integer REQUEST_CODE_CONTACTS = 1;
    private final static Integer REQUEST_CODE_SOURCE = 2;
    private final static Integer REQUEST_CODE_GROUP = 3;
    private final static Integer REQUEST_CODE_NUMBER = 4;
    private final static Integer REQUEST_CODE_NUMBER_STARTSWITH = 5;
    private final static Integer REQUEST_CODE_HISTORY = 6;
    private final static Integer REQUEST_CODE_REGEX = 7;
    private final static Integer REQUEST_CODE_ROAMING = 8;
    private final static Integer REQUEST_CODE_CONTACTS_PREFIX = 21;
    private final static Integer REQUEST_CODE_SOURCE_PREFIX = 22;
    private final static Integer REQUEST_CODE_GROUP_PREFIX = 23;
    private final static Integer REQUEST_CODE_NUMBER_PREFIX = 24;
    private final static Integer REQUEST_CODE_NUMBER_STARTSWITH_PREFIX = 25;
    private final static Integer REQUEST_CODE_HISTORY_PREFIX = 26;
    private final static Integer REQUEST_CODE_REGEX_PREFIX = 27;
    private final static Integer REQUEST_CODE_ROAMING_PREFIX = 28;

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // Counts as granted only if no entry in grantResults is a denial; an empty array leaves
        // granted true.
        boolean granted = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            // Each code reruns the step that asked for permission, so a grant continues the user's
            // original action.
            if (requestCode == REQUEST_CODE_CONTACTS) {
                innerOnClickListenerContacts(false);
            }
            if (requestCode == REQUEST_CODE_SOURCE) {
                innerOnClickListenerSource(false);
            }
            if (requestCode == REQUEST_CODE_GROUP) {
                innerOnClickListenerGroup(false);
            }
            if (requestCode == REQUEST_CODE_NUMBER) {
                innerOnClickListenerNumber(false);
            }

            if (requestCode == REQUEST_CODE_CONTACTS_PREFIX) {
                innerOnClickListenerContacts(true);
            }
            if (requestCode == REQUEST_CODE_SOURCE_PREFIX) {
                innerOnClickListenerSource(true);
            }
            if (requestCode == REQUEST_CODE_GROUP_PREFIX) {
                innerOnClickListenerGroup(true);
            }
            if (requestCode == REQUEST_CODE_NUMBER_PREFIX) {
                innerOnClickListenerNumber(true);
            }

            // Resumes the rule loading that innerCreate skipped while permission was missing.
            if (requestCode == REQUEST_CODE_ONCREATE) {
                innerCreate();
            }
        } else {
            // asking again only makes sense if the system still shows a rationale for every permission
            boolean ask_again = true;
            // One permission with no rationale is enough to set ask_again false and send the user
            // to app settings instead.
            for (int i = 0; i < permissions.length; i++) {
                if (!shouldShowRequestPermissionRationale(permissions[i])) {
                    ask_again = false;
                }
            }
            // The dialog style follows the app's dark-mode setting.
            AlertDialog.Builder builder;
            if (MultiSimSelector.getDarkMode()) {
                builder = new AlertDialog.Builder(this, R.style.AppTheme_UserDialog_Dark);
            } else {
                builder = new AlertDialog.Builder(this, R.style.AppTheme_UserDialog);
            }

            builder.setTitle(R.string.no_contact_permission_title);
            builder.setMessage(R.string.no_contact_permission_dialog);
            builder.setNegativeButton(R.string.no_permission_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            // If asking again is still possible, the positive button repeats the request with the
            // same code, so a grant still resumes the original action.
            if (ask_again) {
                builder.setPositiveButton(R.string.no_permission_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        MultiSimSelector.testContactsPermissions(RulesActivity.this, requestCode);
                        dialog.cancel();
                    }
                });
            } else {
                // Otherwise the positive button opens this app's system details screen where
                // permission can be changed by hand; a failure to launch is only logged.
                builder.setPositiveButton(R.string.no_permission_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // open preferences to change permission in android
                        try {
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + "com.mivezo.multisimselector"));
                            RulesActivity.this.startActivity(i);
                        } catch (Exception ex) {
                            Log.e("RulesActivity", "onRequestPermissionsResult builder.setPositiveButton", ex);
                        }
                        dialog.cancel();
                    }
                });
            }
            // Button colors are set in the show listener because the dialog's buttons can only be
            // fetched once it is shown.
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInner) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(MultiSimSelector.getAppContext().getColor(R.color.colorAccent));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(MultiSimSelector.getTextColor());
                }
            });
            dialog.show();
        }
    }

    private void innerOnClickListenerContacts(boolean addPrefix) {
        // The picker's result returns to onActivityResult with PICK_CONTACT or
        // PICK_CONTACT_PREFIX, where the contact rule and its dialog are built.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

        if (addPrefix) {
            startActivityForResult(intent, PICK_CONTACT_PREFIX);
        } else {
            startActivityForResult(intent, PICK_CONTACT);
        }
    }

    /**
     * Same dialog pattern as the other rule kinds, for a group rule.
     */
    private void innerOnClickListenerGroup(boolean addPrefix) {
        RuleObjectGroup rule = new RuleObjectGroup();
        if (addPrefix) { rule.dialprefix = ""; }
        final RuleDialog dialog = new RuleDialog(RulesActivity.this, MultiSimSelector.getSimDisplayList(), MultiSimSelector.getDefaultSimId(0), rule);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog2) {
                RuleObject rule2 = dialog.getRule();
                if (rule2 != null) {
                    rraa.add(rule2);
                    rraa.notifyDataSetChanged();
                }
            }
        });
        dialog.show();
    }

    /**
     * Opens or closes the menu. Opening shows every row except regex, and shows history only when
     * no history rule exists. Closing hides all rows, regex and history included. Each call also
     * starts the matching rotation on the main button.
     */
    private void setFab (int visibility) {
        fabll_contact.setVisibility(visibility);
        fabll_source.setVisibility(visibility);
        fabll_number.setVisibility(visibility);
        fabll_group.setVisibility(visibility);
        fabll_numberstartswith.setVisibility(visibility);
        fabll_roaming.setVisibility(visibility);
        if (visibility == View.VISIBLE)  {
            if (!rraa.contains(new RuleObjectHistory())) {
                fabll_history.setVisibility(visibility);
            }
            fab.startAnimation(rotate_forward);
        } else {
            fabll_history.setVisibility(visibility);
            fabll_regex.setVisibility(visibility);
            fab.startAnimation(rotate_backward);
        }
    }

    @Override
    public void onSwiped(final int deletedIndex, final RuleObject deletedItem) {
        String prompt = deletedItem.getTitle();
        // Shown for 5000 ms; the undo action stays available only while the bar is visible.
        Snackbar snackbar = Snackbar.make(coordinatorLayout, prompt + " " + getResources().getString(R.string.deleted), 5000);
        if (MultiSimSelector.getDarkMode()) {
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.windowBackgroundDark));
        } else {
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.windowBackground));
        }
        snackbar.setAction(getResources().getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undo puts the removed rule back at its old index; the notify call then hands the
                // restored list to MultiSimSelector through the observer.
                rraa.restoreAt(deletedItem, deletedIndex);
                rraa.notifyDataSetChanged();
            }
        });
        snackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
        snackbar.show();
    }

    @Override
    public void onClicked(int pos, RuleObject ro) {
    }
}
