/*
 * Maps each content URI to a table by its first path segment, and an optional second segment to a
 * _id condition joined with the caller's selection. Reads and writes go straight to the database
 * that DatabaseManager opens. Each query registers for changes on the authority root. A successful
 * insert and every update or delete notify their own URI, which lies under that root, so each
 * cursor watching it hears of the change.
 */
package com.ellazo.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Serves DatabaseManager's tables and views under content://com.ellazo.data/<table>[/<id>].
 * view_history_noGroup is view_history's rows as they are. Every change is announced on the
 * authority, so any open list of it reloads.
 */
public class DatabaseProvider extends ContentProvider {

    /**
     * Queries watch this root with descendants included, so a change notified on any table or row
     * URI reaches them.
     */
    static final Uri ROOT = Uri.parse("content://com.ellazo.data");
    static final List<String> TABLES = Arrays.asList("account", "tpaccount", "pbxgroup", "pbxcontact",
        "pbxExtension", "pbxphone", "remote", "newhistory", "subscribe", "records", "session", "cextension",
        "message", "callrule", "view_session", "view_history");

    /**
     * Set once in onCreate, before any query or change is served.
     */
    DatabaseManager database;

    @Override
    public boolean onCreate() {
        database = new DatabaseManager(getContext());
        return true;
    }

    static String table(Uri uri) {
        // A URI with no path segment makes get(0) throw IndexOutOfBoundsException.
        String table = uri.getPathSegments().get(0);
        if ("view_history_noGroup".equals(table)) {
            return "view_history";
        }
        // Only names in TABLES reach SQL as a table name; anything else fails here.
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    /**
     * A trailing id narrows the selection to that row.
     */
    static String selection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No GROUP BY or HAVING; the rows come back exactly as the table or view gives them.
        Cursor c = database.openReadableDatabase().query(table(uri), projection, selection(uri, selection),
            selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), ROOT);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.openWritableDatabase().insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, so the caller gets null and no change is
        // announced.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database.openWritableDatabase().update(table(uri), values, selection(uri, selection), selectionArgs);
        // Announced even when no row matched, so watching lists may reload with nothing changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = database.openWritableDatabase();
        int count = db.delete(table(uri), selection(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are reported for any URI.
        return null;
    }
}
