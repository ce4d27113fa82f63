/*
 * Stand-in for SQLCipher for Android (net.zetetic): called around keying a database; with the
 * plain database behind this stand-in there is no key to apply.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
