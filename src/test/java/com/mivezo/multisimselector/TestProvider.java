/*
 * A ContentProvider backed by one in-memory SQLite database, registered under the contacts and
 * call log authorities. install builds the tables, add inserts rows, and query turns a URI's path
 * into a table name. A trailing number or looked-up phone number becomes a where clause. install
 * must run before add or query, because all three share the static database.
 */
package com.mivezo.multisimselector;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.List;

/** Stands in for the host's contacts and call log providers: one in-memory SQLite table per path the app reads. */
public class TestProvider extends ContentProvider {
    /**
     * Each entry is appended to CREATE TABLE. Columns without a type keep the strings that add
     * stores, while date INTEGER turns a numeric string such as "1000" into a number, so dates
     * sort numerically.
     */
    private static final String[] TABLES = {"phone_lookup (number, _id, lookup, display_name)",
            "phone_lookup_enterprise (number, _id)", "contacts (_id, lookup, display_name)",
            "data_phones (_id, contact_id, lookup, data1)", "data (contact_id, lookup, data1)",
            "groups (_id, title, account_name, account_type)", "raw_contacts (_id, contact_id, account_name, account_type)",
            "calls (number, date INTEGER, subscription_id)"};
    /**
     * Replaced by each call to install, so rows added earlier are gone after the next install.
     */
    private static SQLiteDatabase database;

    /** Registers it for both authorities, with empty tables. */
    static void install() {
        // A null path gives a database that lives only in memory.
        database = SQLiteDatabase.create(null);
        for (String table : TABLES) {
            database.execSQL("CREATE TABLE " + table);
        }
        Robolectric.setupContentProvider(TestProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(TestProvider.class, CallLog.AUTHORITY);
    }

    /** A row of the table of that path ("data/phones" is data_phones). */
    static void add(String path, String... columnsAndValues) {
        ContentValues row = new ContentValues();
        // Reads the arguments as column/value pairs; add("data/phones", "_id", "1", "data1",
        // "030") inserts one row with two columns, and an odd count throws on the last index.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        database.insert(path.replace('/', '_'), null, row);
    }

    /** A phone_lookup path's last segment is the number, a trailing id selects that row; a path with no table answers null. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String key = uri.getLastPathSegment();
        String column = path.get(0).startsWith("phone_lookup") ? "number" : TextUtils.isDigitsOnly(key) ? "_id" : null;
        if (column != null) {
            // The key segment is removed so that it is not taken into the table name, and it
            // replaces any selection the caller passed.
            path = path.subList(0, path.size() - 1);
            selection = column + " = ?";
            selectionArgs = new String[]{key};
        }
        try {
            // Segments are joined with "_", so data/phones reads data_phones; a path naming no
            // table raises SQLiteException and the caller gets null.
            return database.query(TextUtils.join("_", path), projection, selection, selectionArgs, null, null, sortOrder);
        } catch (SQLiteException e) {
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the last segment names the table, so a call log URI ending in calls deletes from
        // calls.
        return database.delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
