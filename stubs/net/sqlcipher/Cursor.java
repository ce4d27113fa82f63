/*
 * Stand-in for SQLCipher for Android (net.zetetic), whose native library cannot run here: a
 * cursor of the plain android.database.sqlite database behind SQLiteDatabase.
 */
package net.sqlcipher;

import android.database.CursorWrapper;

public class Cursor extends CursorWrapper {
    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
