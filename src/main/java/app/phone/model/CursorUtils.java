package app.phone.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Null-safe cursor helpers: a null cursor behaves as an empty one.
 */
public class CursorUtils {

    /**
     * Null when the query fails.
     */
    public static Cursor query(ContentResolver cr, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        try {
            return cr.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean moveToFirst(Cursor c) {
        return c != null && c.moveToFirst();
    }

    public static boolean moveToNext(Cursor c) {
        return c != null && c.moveToNext();
    }

    public static boolean moveToPrevious(Cursor c) {
        return c != null && c.moveToPrevious();
    }

    public static boolean isFirst(Cursor c) {
        return c != null && c.isFirst();
    }

    /**
     * True when the cursor has a row; it is then on the first one.
     */
    public static boolean hasRows(Cursor c) {
        return moveToFirst(c);
    }

    public static boolean isValid(Cursor c) {
        return moveToFirst(c);
    }

    /**
     * -1 when the cursor is null or lacks the column.
     */
    public static int getColumnIndex(Cursor c, String column) {
        return c == null ? -1 : c.getColumnIndex(column);
    }

    public static void close(Cursor c) {
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    public static void closeQuietly(Cursor c) {
        try {
            close(c);
        } catch (RuntimeException e) {
        }
    }
}
