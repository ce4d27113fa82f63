/*
 * Stand-in for SQLCipher for Android (net.zetetic), whose native library cannot run here: hands
 * each call on to a plain android.database.sqlite database. The password and the cipher PRAGMAs
 * have no effect, so the file is not encrypted.
 */
package net.sqlcipher.database;

import android.content.ContentValues;

import java.io.File;

/**
 * Every method forwards to the plain Android database in db, and the password and cursor factory
 * arguments are ignored. A file encrypted by SQLCipher itself therefore cannot be opened through
 * this class.
 */
public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    public interface CursorFactory {
    }

    public final android.database.sqlite.SQLiteDatabase db;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase create(CursorFactory factory, String password) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.create(null));
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return openOrCreateDatabase(file, password, factory, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
        SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
        // preKey and postKey run one right after the other with no key applied between them,
        // whereas SQLCipher keys the database in that gap.
        if (hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    /**
     * Runs a statement that may return rows, such as a PRAGMA.
     */
    public void rawExecSQL(String sql) {
        rawQuery(sql, null).close();
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] args) {
        android.database.Cursor cursor = db.rawQuery(sql, args);
        cursor.getCount();
        return new net.sqlcipher.Cursor(cursor);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public android.database.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                         String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public android.database.Cursor query(boolean distinct, String table, String[] columns, String selection,
                                         String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void close() {
        db.close();
    }
}
