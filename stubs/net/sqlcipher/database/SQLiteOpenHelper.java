/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper (SQLCipher for Android): the
 * platform's android.database.sqlite.SQLiteOpenHelper (version check, onCreate / onUpgrade in a
 * transaction) handing SQLCipher's database type to the subclass. The passphrase is taken but not
 * applied; see SQLiteDatabase.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        // Each call wraps the platform helper's database in a new SQLiteDatabase object, and
        // onCreate and onUpgrade get wrappers of their own. SQLCipher's helper instead keeps one
        // open database and hands that same object back on later calls.
        return new SQLiteDatabase(helper.getWritableDatabase());
    }
}
