/*
 * Stand-in for SQLCipher for Android (net.zetetic): a statement of the plain
 * android.database.sqlite database behind SQLiteDatabase.
 */
package net.sqlcipher.database;

public class SQLiteStatement {
    public final android.database.sqlite.SQLiteStatement statement;

    public SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void execute() {
        statement.execute();
    }

    public void close() {
        statement.close();
    }
}
