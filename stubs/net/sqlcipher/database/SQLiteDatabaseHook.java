/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook (SQLCipher for Android):
 * the calls made around keying a database when it is opened.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
