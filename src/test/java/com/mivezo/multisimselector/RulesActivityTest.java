/*
 * Robolectric tests that create, list, filter, reorder and delete rules in RulesActivity through
 * its floating button menu and RuleDialog. The saved list is read back from
 * MultiSimSelector.getRuleObjects. setUp provides two SIMs, contact read permission and a fake
 * contacts provider. That provider holds one contact with one phone row, two groups on one account
 * and two raw contacts on that account. The helpers open a dialog from the menu, build a dialog
 * row for the nth item of a class, type into it and press save, while stored and shown compare
 * what was saved with the cards on screen.
 */
package com.mivezo.multisimselector;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.InputType;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesActivityTest {

    @Before
    public void setUp() {
        TestSims.install(2);
        shadowOf(TestSims.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        TestProvider.install();
        // Contact 1, with lookup key lk1, is the contact the pickers return in the tests below;
        // its phone row has id 5.
        TestProvider.add("contacts", "_id", "1", "lookup", "lk1", "display_name", "Alice Example");
        TestProvider.add("data/phones", "_id", "5", "contact_id", "1", "lookup", "lk1", "data1", "+4930123456");
        // This data row links contact 1 to group row 8, the Work group added below.
        TestProvider.add("data", "contact_id", "1", "data1", "8");
        TestProvider.add("groups", "_id", "7", "title", "Family", "account_name", "me@example.com", "account_type", "com.example");
        TestProvider.add("groups", "_id", "8", "title", "Work", "account_name", "me@example.com", "account_type", "com.example");
        // Two raw contact rows on the same account, matching the count in the account rule's
        // expected description.
        TestProvider.add("raw_contacts", "account_name", "me@example.com", "account_type", "com.example");
        TestProvider.add("raw_contacts", "account_name", "me@example.com", "account_type", "com.example");
        // AsyncTasks run inline on the calling thread, so provider loads finish before the next
        // line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RulesActivity rules() {
        RulesActivity rules = Robolectric.buildActivity(RulesActivity.class).setup().get();
        // Drains work queued while the activity was set up, so the rules are on screen before
        // callers read them.
        idle();
        return rules;
    }

    /** Opens the FAB menu (regex by a long press on the FAB) and clicks or long-presses the row. */
    private static RuleDialog add(RulesActivity rules, int row, boolean longPress) {
        View fab = rules.findViewById(R.id.fab);
        // The regex row is reached only by a long press on the button; every other row by a normal
        // click.
        if (row == R.id.fabll_regex) {
            fab.performLongClick();
        } else {
            fab.performClick();
        }
        View rowView = rules.findViewById(row);
        // The row must be visible, which proves the menu opened.
        assertEquals(View.VISIBLE, rowView.getVisibility());
        if (longPress) {
            rowView.performLongClick();
        } else {
            rowView.performClick();
        }
        idle();
        // Returns null when the latest dialog is not a RuleDialog, as when a licence dialog opens
        // instead.
        return ShadowDialog.getLatestDialog() instanceof RuleDialog ? (RuleDialog) ShadowDialog.getLatestDialog() : null;
    }

    /** The row view the dialog's list shows for the nth item of that kind. */
    private static View row(RuleDialog dialog, Class<?> kind, int nth) {
        for (int i = 0; i < dialog.rdaa.getCount(); i++) {
            // nth is decremented only on a match, so that many matching items are skipped. getView
            // with a null convertView builds a new view on every call.
            if (kind.isInstance(dialog.rdaa.getItem(i)) && nth-- == 0) {
                return dialog.rdaa.getView(i, null, dialog.lvRuledialog);
            }
        }
        throw new AssertionError("no " + kind.getSimpleName() + " row");
    }

    private static void type(RuleDialog dialog, Class<?> kind, String text) {
        ((EditText) row(dialog, kind, 0).findViewById(R.id.edittext_number)).setText(text);
    }

    private static void save(RuleDialog dialog) {
        // Clicks the button inside the save row and idles so the dialog's checks and storing
        // complete before the caller asserts.
        row(dialog, RuleObjectSaveButton.class, 0).findViewById(R.id.rule_dialog_button_save).performClick();
        idle();
    }

    /**
     * Titles of the persisted rules, in stored order.
     */
    private static List<String> stored() {
        List<String> titles = new ArrayList<>();
        for (RuleObject rule : MultiSimSelector.getRuleObjects()) {
            titles.add(rule.getTitle());
        }
        return titles;
    }

    private static List<String> shown(RulesActivity rules) {
        RecyclerView list = rules.findViewById(R.id.recycler_view_rules);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RuleRecyclerHolder holder = (RuleRecyclerHolder) list.findViewHolderForAdapterPosition(i);
            // Cards that are not VISIBLE are left out, so the result reflects what the search
            // leaves showing; each holder must already be laid out.
            if (holder.card.getVisibility() == View.VISIBLE) {
                titles.add(holder.textViewTitle.getText().toString());
            }
        }
        return titles;
    }

    private static void storeNumbers(String... numbers) {
        // Replaces the stored rules with plain number rules in the given order.
        ArrayList<RuleObject> rules = new ArrayList<>();
        for (String number : numbers) {
            rules.add(new RuleObjectNumber(number));
        }
        MultiSimSelector.setRuleObjects(rules);
    }

    @Test
    public void rulesRowOpensTheStoredRulesAndSearchFiltersTheCards() {
        ArrayList<RuleObject> stored = new ArrayList<>();
        stored.add(new RuleObjectNumber("0301111"));
        stored.add(new RuleObjectNumberStartsWith("+44"));
        stored.add(new RuleObjectHistory());
        MultiSimSelector.setRuleObjects(stored);
        MultiSimSelector.setEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView settings = main.findViewById(R.id.setting_list);
        SettingRecyclerArrayAdapter adapter = (SettingRecyclerArrayAdapter) settings.getAdapter();
        int position = 0;
        // Walks the settings adapter to the rules row, then scrolls to it so its holder is bound
        // before the click.
        while (!(adapter.getItem(position) instanceof SettingObjectRules)) {
            position++;
        }
        settings.scrollToPosition(position);
        idle();
        settings.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RulesActivity.class.getName(), intent.getComponent().getClassName());

        RulesActivity rules = Robolectric.buildActivity(RulesActivity.class, intent).setup().get();
        idle();
        String history = new RuleObjectHistory().getTitle();
        // Cards appear in stored order, and the history rule shows its own title.
        assertEquals(asList("0301111", "+44", history), shown(rules));

        Toolbar toolbar = rules.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Submitting +44 leaves only that card, and an empty query brings all three back.
        search.setQuery("+44", true);
        idle();
        assertEquals(asList("+44"), shown(rules));
        search.setQuery("", false);
        idle();
        assertEquals(asList("0301111", "+44", history), shown(rules));
    }

    @Test
    public void numberRulesAreSavedWithTheirSimAndPrefixButNotEmptyOrEmergency() {
        RulesActivity rules = rules();
        RuleDialog dialog = add(rules, R.id.fabll_number, false);
        // Saving with no number keeps the dialog open. The emergency number 112 is refused with a
        // toast started through the POST_TOAST service, and nothing is stored.
        save(dialog);
        assertTrue(dialog.isShowing());
        type(dialog, RuleObjectNumber.class, "112");
        shadowOf(TestSims.app()).clearStartedServices();
        save(dialog);
        assertEquals("com.mivezo.multisimselector.POST_TOAST", shadowOf(TestSims.app()).getNextStartedService().getAction());
        assertTrue(dialog.isShowing());
        assertTrue(stored().isEmpty());
        type(dialog, RuleObjectNumber.class, "0301234");
        // Item 1 among the SIM rows selects the second SIM, which is stored as 1.
        row(dialog, SimObject.class, 1).performClick();
        save(dialog);
        assertFalse(dialog.isShowing());

        // A long press on the number row opens the dialog with a dial prefix field. Without a SIM
        // being picked, the rule is stored with SIM 0.
        RuleDialog prefixed = add(rules, R.id.fabll_number, true);
        type(prefixed, RuleObjectNumber.class, "0305678");
        type(prefixed, RuleObjectDialPrefix.class, "#31#");
        save(prefixed);

        List<RuleObject> saved = MultiSimSelector.getRuleObjects();
        assertEquals(asList("0301234", "0305678"), stored());
        assertEquals(1, saved.get(0).getSim());
        // A rule saved without a prefix keeps null rather than an empty prefix.
        assertEquals(null, saved.get(0).getDialPrefix());
        assertEquals(0, saved.get(1).getSim());
        assertEquals("#31#", saved.get(1).getDialPrefix());
        assertEquals(asList("0301234", "0305678"), shown(rules));
    }

    @Test
    public void patternRoamingAndHistoryRulesNeedTheLicenceAfterTheFirst() {
        RulesActivity rules = rules();
        // The first pattern rule is allowed without a licence. The regex after it opens the
        // licence dialog instead and stores nothing.
        RuleDialog startsWith = add(rules, R.id.fabll_numberstartswith, false);
        type(startsWith, RuleObjectNumberStartsWith.class, "+44");
        row(startsWith, SimObject.class, 1).performClick();
        save(startsWith);
        assertEquals(null, add(rules, R.id.fabll_regex, false));
        assertTrue(ShadowDialog.getLatestDialog() instanceof LicenseDialog);
        assertEquals(asList("+44"), stored());

        TestSims.buyLicence();
        RuleDialog regex = add(rules, R.id.fabll_regex, false);
        EditText pattern = row(regex, RuleObjectNumberRegex.class, 0).findViewById(R.id.edittext_number);
        // The regex field takes plain text rather than phone digits, so pattern characters can be
        // typed.
        assertEquals(InputType.TYPE_CLASS_TEXT, pattern.getInputType() & InputType.TYPE_MASK_CLASS);
        type(regex, RuleObjectNumberRegex.class, "^0[89]");
        save(regex);
        RuleDialog roaming = add(rules, R.id.fabll_roaming, false);
        // Picking item 2 among the roaming rows is expected to store roamingsim 1.
        row(roaming, RuleObjectRoaming.class, 2).performClick();
        save(roaming);
        // A history rule is stored from the menu tap alone. When the menu opens again its row is
        // gone, so the extra click adds no second history rule.
        add(rules, R.id.fabll_history, false);
        rules.findViewById(R.id.fab).performClick();
        assertEquals(View.GONE, rules.findViewById(R.id.fabll_history).getVisibility());
        rules.findViewById(R.id.fabll_history).performClick();

        List<RuleObject> saved = MultiSimSelector.getRuleObjects();
        assertEquals(asList("+44", "^0[89]", new RuleObjectRoaming(1).getTitle(), new RuleObjectHistory().getTitle()), stored());
        assertEquals(1, saved.get(0).getSim());
        assertEquals(0, saved.get(1).getSim());
        assertEquals(1, ((RuleObjectRoaming) saved.get(2)).roamingsim);
    }

    @Test
    public void contactGroupAndAccountRulesComeFromTheContactsProvider() {
        TestSims.buyLicence();
        RulesActivity rules = rules();
        add(rules, R.id.fabll_contact, false);
        // The contact row starts a pick intent. Answering it with contact 1 opens a dialog for
        // that contact, which is saved here with SIM 1.
        ShadowActivity.IntentForResult pick = shadowOf(rules).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(rules).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
        idle();
        RuleDialog contact = (RuleDialog) ShadowDialog.getLatestDialog();
        row(contact, SimObject.class, 1).performClick();
        save(contact);

        RuleDialog group = add(rules, R.id.fabll_group, false);
        // Item 1 of the group rows is Work, the second group; the account dialog is saved as soon
        // as it opens.
        row(group, RuleObjectGroup.class, 1).performClick();
        save(group);
        RuleDialog account = add(rules, R.id.fabll_source, false);
        save(account);

        List<RuleObject> saved = MultiSimSelector.getRuleObjects();
        assertEquals(asList("Alice Example", "Work", "me@example.com"), stored());
        // A contact rule describes itself by its number, a group by account type, account name and
        // a count, and an account by its type and a count.
        assertEquals("+4930123456", saved.get(0).getDescription());
        assertEquals(1, saved.get(0).getSim());
        assertEquals("com.example / me@example.com (1)", saved.get(1).getDescription());
        assertEquals("com.example (2)", saved.get(2).getDescription());
    }

    @Test
    public void swipeDeletesWithUndoAndDragStoresTheShownOrder() {
        storeNumbers("111", "222", "333");
        ActivityController<RulesActivity> controller = Robolectric.buildActivity(RulesActivity.class).setup();
        RulesActivity rules = controller.get();
        idle();
        RecyclerView list = rules.findViewById(R.id.recycler_view_rules);
        // The touch helper is built over the activity's own adapter, so its callbacks can be
        // called directly without real gestures.
        RuleRecyclerItemTouchHelper touch = new RuleRecyclerItemTouchHelper(rules, rules.rraa, false);

        // A left swipe on the middle card stores the deletion at once, and the snackbar's undo
        // action stores the card back in its place.
        touch.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        idle();
        assertEquals(asList("111", "333"), stored());
        rules.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals(asList("111", "222", "333"), stored());

        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // Dragging the first card to the end and ending the drag with clearView stores the new
        // order, which the reload on resume then shows.
        touch.onMove(list, first, list.findViewHolderForAdapterPosition(2));
        touch.clearView(list, first);
        controller.pause().resume();
        idle();
        assertEquals(asList("222", "333", "111"), shown(rules));
    }

    @Test
    public void numberImportedForAPrefixRuleKeepsThePrefixAndSim() {
        RulesActivity rules = rules();
        RuleDialog dialog = add(rules, R.id.fabll_number, true);
        // The SIM is chosen before the contact search. The number picked from phone row 5 opens a
        // new dialog that must keep that SIM and take the prefix typed afterwards.
        row(dialog, SimObject.class, 1).performClick();
        row(dialog, RuleObjectNumber.class, 0).findViewById(R.id.rule_dialog_button_search).performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(rules).getNextStartedActivityForResult();
        shadowOf(rules).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 5)));
        idle();
        RuleDialog imported = (RuleDialog) ShadowDialog.getLatestDialog();
        type(imported, RuleObjectDialPrefix.class, "#31#");
        save(imported);

        RuleObject rule = MultiSimSelector.getRuleObjects().get(0);
        assertEquals("+4930123456", rule.getTitle());
        assertEquals("#31#", rule.getDialPrefix());
        assertEquals(1, rule.getSim());
    }
}
