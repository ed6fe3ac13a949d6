/*
 * Lists the contact accounts on the device with the number of raw contacts each one holds, and
 * notes whether a work profile is present. getAll reads the account name and type of every raw
 * contact and merges entries that are equal by name and type, counting them. On Android N and
 * later it then adds a single workprofile entry with count 0 if an enterprise directory id
 * appears. Both queries go through MultiSimSelector.getAppContext, so that context must already be
 * set.
 */
package com.mivezo.multisimselector;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class CustomAccount {
    public String name;
    public String type;
    public int count;

    public CustomAccount(String name, String type, int count) {
        this.name = name;
        this.type = type;
        this.count = count;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof CustomAccount) {
            CustomAccount ca = (CustomAccount) o;
            // A null name or type makes equals false, even when comparing an object with itself.
            // getAll skips such rows before building entries.
            if(ca.name == null || ca.type == null || this.name == null || this.type == null) {
                return false;
            }
            if(ca.name.equals(this.name) && ca.type.equals(this.type)) {
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    public static CustomAccount[]
    getAll() {
        ArrayList<CustomAccount> accounts = new ArrayList<CustomAccount>();
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        String[] projection = new String[] { ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE };

        Cursor cursor = MultiSimSelector.getAppContext().getContentResolver().query(uri, projection, null, null, null);
        
        if (cursor != null) {
            // Example: raw contacts (a,x), (a,x), (b,y) give [(a,x,2), (b,y,1)], in the order each
            // account first appears.
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                String type = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                if(name != null && type != null) {
                    CustomAccount ca = new CustomAccount(name, type, 1);
                    // contains and indexOf both use equals, so the entry whose count goes up is
                    // the one with the same name and type.
                    if (!accounts.contains(ca)){
                        accounts.add(ca);
                    } else {
                        CustomAccount existingEntry = accounts.get(accounts.indexOf(ca));
                        existingEntry.count++;
                    }
                }
            }
            cursor.close();
        }
        // Enterprise directories are only queried on Android N and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uriWork = ContactsContract.Directory.ENTERPRISE_CONTENT_URI;
            String[] projectionWork = new String[] { ContactsContract.Directory._ID, ContactsContract.Directory.PACKAGE_NAME};

            Cursor cursorWork = MultiSimSelector.getAppContext().getContentResolver().query(uriWork, projectionWork, null, null, null);

            if (cursorWork != null) {
                while (cursorWork.moveToNext()) {
                    long d_id = cursorWork.getLong(0);
                    // Only an enterprise directory id adds the entry. Its count stays 0 because no
                    // contacts are counted here, and contains keeps it to one entry however many
                    // directories match.
                    if(ContactsContract.Directory.isEnterpriseDirectoryId(d_id)){
                        CustomAccount ca = new CustomAccount("workprofile", "workprofile", 0);
                        if (!accounts.contains(ca)){
                            accounts.add(ca);
                        }
                    }
                }
                cursorWork.close();
            }
        }
        return accounts.toArray(new CustomAccount[accounts.size()]);
    }
}
