/*
 * Represents a rule tied to one address-book contact, identified by its contact _ID and lookup
 * key. Each getter queries the contacts provider, preferring the lookup key and falling back to
 * the _ID, and most refresh both stored ids from the row they find. matchNumber compares these ids
 * with the contacts found for a dialed number, while the title and description fall back to
 * "contact gone" when permission is missing or the contact does not resolve.
 */
package com.mivezo.multisimselector;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class RuleObjectContact extends RuleObject {

    /**
     * Either id may be null; queries use lookupId when set, otherwise contactId.
     */
    String contactId = null;
    String lookupId = null;
    String dialprefix = null;

    /**
     * Leaves both ids null, so getTitle and getDescription report "contact gone" until an id is
     * set.
     */
    public RuleObjectContact () {

    }

    /**
     * The cursor is closed on both the found and not-found paths; a null cursor leaves both ids
     * null without throwing.
     */
    public RuleObjectContact (Uri contact) {

        //if the contact does not exist it throws IllegalArgumentException

        ContentResolver cr = MultiSimSelector.getAppContext().getContentResolver();
        final String[] PROJECTION = new String[]{
                ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY
        };

        Cursor cursor = cr.query(contact, PROJECTION, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                this.contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                this.lookupId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                cursor.close();

            } else {
                cursor.close();
                throw new IllegalArgumentException("contact not found");
            }
        }
    }

    /**
     * Only the _ID is known here; getTitle or getPic fills in the lookup key once the contact
     * resolves.
     */
    public RuleObjectContact(String contactId) {
        this.contactId = contactId;
    }

    /**
     * Checks the contacts found for the number by lookup key first, then by _ID, so a rule can
     * still match through one id when the other differs. A null stored id never matches, because
     * equals(null) is false.
     */
    public Boolean matchNumber(String Number) {
       for (String id :  MultiSimSelector.LookupContact(Number, ContactsContract.Contacts.LOOKUP_KEY)) {
           if (id.equals(lookupId)) return true;
       }
        for (String id :  MultiSimSelector.LookupContact(Number, ContactsContract.Contacts._ID)) {
            if (id.equals(contactId)) return true;
        }
        return false;
    }

    /**
     * Refreshes the ids, then loads the contact photo, falling back to a circle bitmap generated
     * from the title and _ID.
     */
    public Drawable getPic() {
        ContentResolver cr = MultiSimSelector.getAppContext().getContentResolver();
        final String[] PROJECTION = new String[]{
                ContactsContract.Contacts._ID,ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME
        };
        Cursor cursor = null;
        if (this.lookupId!=null){
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, ContactsContract.Contacts.LOOKUP_KEY + " = ?", new String[] {this.lookupId}, null);
        }
        else if (this.contactId != null) {
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, ContactsContract.Contacts._ID + " = ?", new String[] {this.contactId}, null);
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                this.contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                this.lookupId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            }
            cursor.close();
        }

        // Needs a numeric contactId: parseLong throws otherwise, which the dialog's contact row
        // catches.
        Drawable ret = MultiSimSelector.getPictureFromContact(Long.parseLong(this.contactId));
        if (ret == null) {
            ret = new BitmapDrawable(MultiSimSelector.getAppContext().getResources(), MultiSimSelector.generateCircleBitmap(this.getTitle(), this.contactId));
        }

        return ret;
    }


    public String getDialPrefix() {
        return this.dialprefix;
    }

    /**
     * Without contacts permission, or when neither id finds a row, returns "contact gone".
     */
    public String getTitle() {
        if (MultiSimSelector.testContactsPermissions()) {
            ContentResolver cr = MultiSimSelector.getAppContext().getContentResolver();
            final String[] PROJECTION = new String[]{
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME
            };
            Cursor cursor = null;
            if (this.lookupId != null) {
                cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, ContactsContract.Contacts.LOOKUP_KEY + " = ?", new String[]{this.lookupId}, null);
            } else if (this.contactId != null) {
                cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, ContactsContract.Contacts._ID + " = ?", new String[]{this.contactId}, null);
            }
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    // Both ids are refreshed from the found row before the name is read.
                    this.contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    this.lookupId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    cursor.close();
                    return name;

                }
                cursor.close();
            }
        }
        return "contact gone";
    }

    /**
     * Collects every phone number of the contact, queried by lookup key when known, else by
     * contact id, and passes them to StringJoin with " / " between them; with no ids or no
     * permission it returns "contact gone".
     */
    public String getDescription() {
        if (MultiSimSelector.testContactsPermissions()) {
            ContentResolver cr = MultiSimSelector.getAppContext().getContentResolver();
            Cursor phones;
            ArrayList<String> phoneNumbers = new ArrayList<String>();
            final String[] PROJECTION = new String[]{
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME
            };
            if (this.lookupId != null) {
                phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?", new String[]{this.lookupId}, null);
                while (phones.moveToNext()) {
                    phoneNumbers.add(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                }
                phones.close();
                return MultiSimSelector.StringJoin(phoneNumbers, " / ");
            } else if (this.contactId != null) {
                phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{this.contactId}, null);
                while (phones.moveToNext()) {
                    phoneNumbers.add(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                }
                phones.close();
                return MultiSimSelector.StringJoin(phoneNumbers, " / ");
            }
        }
        return "contact gone";
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_person;
    }
}
