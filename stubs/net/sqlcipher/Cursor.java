/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (SQLCipher for Android), whose native engine
 * cannot load under Robolectric. As in SQLCipher, it is android.database.Cursor under SQLCipher's
 * name; the rows come from android.database.sqlite.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
