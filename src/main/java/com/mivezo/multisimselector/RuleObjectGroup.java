/*
 * Represents a rule covering the contacts in one contacts group, identified by the group's row id.
 * matchNumber resolves a number to contact lookup keys and checks their group-membership data for
 * this id. The title and description query the Groups table and fall back to "Group gone" without
 * contacts permission. equals compares by class and groupId, which the dialog adapter relies on
 * when comparing a tapped item with the list.
 */
package com.mivezo.multisimselector;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import java.util.Objects;

public class RuleObjectGroup  extends RuleObject{

    String groupId = null;
    String dialprefix = null;

    public RuleObjectGroup() {

    }

    /**
     * The id is the group's _ID as a string, compared with GROUP_ROW_ID values.
     */
    public RuleObjectGroup(String Id) {
        this.groupId = Id;
    }
    @Override
    public Boolean matchNumber(String number) {
        // Returns true at the first data row whose group id equals groupId, closing the cursor
        // before returning. Example: a contact with membership rows for groups 3 and 7 matches a
        // rule for group "7" on the second row.
        for (String lookUpKey : MultiSimSelector.LookupContact(number)) {
            Cursor c = MultiSimSelector.getAppContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, ContactsContract.Data.LOOKUP_KEY},
                    ContactsContract.Data.LOOKUP_KEY + " = ?",
                    new String[]{lookUpKey},
                    null);
            while (c.moveToNext()) {
                String gID = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
                if (gID != null) {
                    if (gID.equals(this.groupId)) {
                        c.close();
                        return true;
                    }
                }
            }
            c.close();
        }
        return false;

    }

    @Override
    public Drawable getPic() {
        return MultiSimSelector.getAppContext().getResources().getDrawable(R.drawable.ic_blank);
    }

    @Override
    public String getDialPrefix() {
        return this.dialprefix;
    }


    /**
     * Returns the group's TITLE, or "" when that column is null; "Group gone" when permission is
     * missing, no row matches, or the query throws.
     */
    public String getTitle() {
        if (MultiSimSelector.testContactsPermissions()) {
            try {

                Cursor c = MultiSimSelector.getAppContext().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null, ContactsContract.Groups._ID + " = ?", new String[]{this.groupId}, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        String title = c.getString(c.getColumnIndex(ContactsContract.Groups.TITLE));

                        c.close();
                        if (title != null) {
                            return title;
                        }
                        return "";
                    }
                    c.close();

                }
            } catch (Exception ex) {
            }
        }
        return "Group gone";
    }

    /**
     * Builds "accountType / accountName (members)", with each account part passed through
     * getDisplayNameFromProvider. Each part has its own try, so if the account lookup fails ret
     * stays empty and a group with 3 members gives " (3)"; if counting fails, the account text
     * comes back without a count.
     */
    public String getDescription() {
        String ret = "";
        if (MultiSimSelector.testContactsPermissions()) {
            try {
                Cursor c = MultiSimSelector.getAppContext().getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                        new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE},
                        ContactsContract.Groups._ID + " = ?", new String[]{this.groupId},
                        null);
                if (c.moveToFirst()) {
                    try {
                        int accountname = c.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME);
                        int accounttype = c.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE);
                        ret += String.format("%s / %s", MultiSimSelector.getDisplayNameFromProvider(c.getString(accounttype)), MultiSimSelector.getDisplayNameFromProvider(c.getString(accountname)));

                    } catch (Exception ex) {
                    }
                }
                c.close();
            } catch (Exception ex) {
            }
            try {
                String[] projection = new String[] {ContactsContract.Data.CONTACT_ID};
                Cursor membercursor = MultiSimSelector.getAppContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        projection, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ?", new String[]{String.valueOf(this.groupId)}, null);
                // The member count is the number of data rows whose GROUP_ROW_ID equals groupId.
                int members = membercursor.getCount();
                membercursor.close();
                ret = String.format("%s (%d)", ret, members);
            } catch (Exception ex) {
            }

            return ret;
        }
        return "Group gone";
    }


    /**
     * Equal when the other object has the same runtime class name and the same groupId, nulls
     * included, so separate instances for one group compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass().getName().equals(this.getClass().getName()) && Objects.equals(((RuleObjectGroup) obj).groupId, this.groupId);
    }

    public String getGroupId() {
        return this.groupId;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_group;
    }
}
