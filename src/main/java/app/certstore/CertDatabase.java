/*
 * Manages the app's SQLCipher-encrypted certificate database through SQLiteOpenHelper. The
 * constructor loads the native cipher library, onCreate builds the schema on first open, and
 * openEncrypted returns a writable encrypted handle. Before each open, openEncrypted compares the
 * engine version recorded in SharedPreferences with the one the loaded library reports. It runs
 * cipher_migrate once when the engine is major version 4 and the record is empty or starts with 3,
 * then stores the current version.
 */
package app.certstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welnotix.TWCANamingMembers;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import logapi.Logger;
import logapi.LoggerFactory;

public class CertDatabase extends SQLiteOpenHelper {
  /**
   * Passed to the helper, which calls onCreate for a missing database and onUpgrade when a stored
   * database has a lower version.
   */
  private static final int DATABASE_VERSION = 5;
  /**
   * Resolved by the helper and again by openEncrypted through getDatabasePath, so both address the
   * same file.
   */
  private static final String DATABASE_NAME = "twcacert2.db";

  /**
   * Shared with CipherMigrationHook through getLogger.
   */
  public final static Logger logger = LoggerFactory.getLogger(CertDatabase.class);

  public static Logger getLogger() {
    return logger;
  }

  public CertDatabase(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    // Assigned after super() because Java allows no use of this before it; upgradeCipherIfNeeded
    // and openEncrypted read it later.
    this.context = context;
    /* Load the libSQLCipher native library */
    SQLiteDatabase.loadLibs(context);
  }

  /**
   * Get sqlcipher version by SQLCipher's return.
   * @return SQLCipher version or null
   */
  public static String getSqlcipherVersion() {
    // Stays null if the query throws or returns no rows; upgradeCipherIfNeeded then skips both
    // migration and recording.
    String ver = null;
    SQLiteDatabase refdb = null;
    net.sqlcipher.Cursor curs = null;
    try {
      // A throwaway database, opened only to ask the loaded native library for its engine version,
      // so the native libraries must already be loaded.
      refdb = SQLiteDatabase.create(null, "");
      curs = refdb.rawQuery("PRAGMA cipher_version", null);
      // If several rows came back, the last one would win.
      while (curs.moveToNext()) {
        ver = curs.getString(0);
      }
    } catch (Exception e) {
      logger.error("getSqlcipherVer error.", e);
    } finally {
      // Each close has its own try, so a failing cursor close still lets the database close.
      try {
        if (null != curs) {
          curs.close();
        }
      } catch (Exception igr) { }
      try {
        if (null != refdb) {
          refdb.close();
        }
      } catch (Exception igr) { }
    }
    return ver;
  }

  /**
   * Hook that calls PRAGMA cipher_migrate after the key is set.
   */
  public class CipherMigrationHook implements SQLiteDatabaseHook {
    /**
     * Nothing has to run before the key is applied.
     */
    @Override
    public void preKey(SQLiteDatabase sqLiteDatabase) {
    }

    /**
     * Runs after the passphrase is applied, since cipher_migrate must read the existing file with
     * its key; the returned row is only logged, and an exception from rawQuery reaches the caller
     * of openOrCreateDatabase.
     */
    @Override
    public void postKey(SQLiteDatabase sqLiteDatabase) {
      net.sqlcipher.Cursor cur = null;
      try {
        cur = sqLiteDatabase.rawQuery("PRAGMA cipher_migrate", null);
        while (cur.moveToNext()) {
          CertDatabase.getLogger().debug("PRAGMA cipher_migrate rtn: {}", cur.getString(0));
        }
      } finally {
        try {
          if (null != cur) {
            cur.close();
          }
        } catch (Exception igr) { }
      }
    }
  }

  /**
   * Example: record "3.x", engine "4.y" migrates then records "4.y"; no record and engine "4.y"
   * also migrates, since an empty record counts as old format; record "4.x", engine "4.y" only
   * updates the record; a null engine version changes nothing.
   */
  public final void upgradeCipherIfNeeded(File dbFile, final String passphrase) {
    SharedPreferences pref = context.getApplicationContext().getSharedPreferences("twid_context", Context.MODE_PRIVATE);
    String prevCipherVersion = pref.getString("TWID_DB_SQLCIPHER_VER", null);
    String sqlcipherVer = getSqlcipherVersion();
    /* migrate the database when moving from a SQLCipher 3 engine to a SQLCipher 4 engine */
    if (!TextUtils.isEmpty(sqlcipherVer) &&
        sqlcipherVer.startsWith("4") &&
        (TextUtils.isEmpty(prevCipherVersion) ||
            prevCipherVersion.startsWith("3"))) {
      /* openOrCreateDatabase with CipherMigrationHook to run PRAGMA cipher_migrate */
      SQLiteDatabase.openOrCreateDatabase(dbFile, passphrase, null, new CipherMigrationHook()).close();
    }
    // Given a non-empty engine version, this holds exactly when the record differs from it, empty
    // record included.
    if (!TextUtils.isEmpty(sqlcipherVer) &&
        (TextUtils.isEmpty(prevCipherVersion) ||
            !TextUtils.equals(prevCipherVersion, sqlcipherVer))) {
      // commit writes before returning, so the new version is stored before the helper opens the
      // file; if migration threw above, this line is not reached and the next call tries again.
      pref.edit().putString("TWID_DB_SQLCIPHER_VER", sqlcipherVer).commit();
    }
  }

  /**
   * Get a encrypted writable database instance.
   * 
   * @return Encrypted database
   */
  public synchronized SQLiteDatabase openEncrypted() {
    // synchronized keeps two threads from running migration and the helper's open at the same
    // time.
    logger.debug("getWritableDatabase called");
    TWCANamingMembers twcaMembers = new TWCANamingMembers();
    twcaMembers.loadNativeLibrary();
    File currentDbFile = context.getDatabasePath(DATABASE_NAME);
    // Migration must happen before getWritableDatabase so the helper opens a file already in the
    // current engine's format. Both calls use the same passphrase from getM2(), read after loadNativeLibrary().
    upgradeCipherIfNeeded(currentDbFile, twcaMembers.getM2());
    return super.getWritableDatabase(twcaMembers.getM2());
  }

  /**
   * Set by the constructor and read on every openEncrypted call.
   */
  public Context context = null;

  @Override
  public void onCreate(SQLiteDatabase db) {
    // All statements run in one transaction; if any throws, endTransaction runs without
    // setTransactionSuccessful and the partial schema is rolled back.
    db.beginTransaction();
    try {
      // appwebsn holds the sn of a row in either webs or apps, as the two views join it.
      db.execSQL("CREATE TABLE certs (" +
          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "userid TEXT," +
          "state INTEGER NOT NULL," +
          "cn TEXT NOT NULL," +
          "sn TEXT NOT NULL," +
          "issdn TEXT NOT NULL," +
          "subdn TEXT NOT NULL," +
          "type INTEGER NOT NULL," +
          "appwebsn INTEGER," +
          "registered INTEGER NOT NULL," +
          "combinedn TEXT," +
          "certlevel INTEGER," +
          "authlevel INTEGER," +
          "businesscode INTEGER," +
          "comno TEXT," +
          "raname TEXT," +
          "ntb INTEGER NOT NULL," +
          "nta INTEGER NOT NULL," +
          "chn TEXT," +
          "preauth TEXT," +
          "certname TEXT," +
          "pwdcached INTEGER NOT NULL," +
          "pwdset INTEGER NOT NULL," +
          "pwd BLOB," +
          "key TEXT NOT NULL," +
          "cert BLOB" +
          ")");
      
      // ON CONFLICT REPLACE on sn means inserting an existing sn overwrites that app's row.
      db.execSQL("CREATE TABLE apps (" +
          "sn INTEGER," +
          "appname TEXT NOT NULL," +
          "appid TEXT NOT NULL," +
          "appcom TEXT NOT NULL," +
          "appcomno TEXT NOT NULL," +
          "desc TEXT," +
          "state INTEGER NOT NULL," +
          "kind INTEGER NOT NULL," +
          "certlevel TEXT NOT NULL," +
          "authlevel TEXT NOT NULL," +
          "businesscode TEXT NOT NULL," +
          "twidrule TEXT NOT NULL," +
          "outerrule TEXT NOT NULL," +
          "urlscheme TEXT NOT NULL," +
          "PRIMARY KEY(sn) ON CONFLICT REPLACE" +
          ")");
      
      db.execSQL("CREATE TABLE users (" +
          "_id TEXT," +
          "PRIMARY KEY(_id) ON CONFLICT REPLACE" +
          ")");
      
      // At most one value per (userid, name); a repeated insert replaces it.
      db.execSQL("CREATE TABLE user_attrs (" +
          "userid TEXT," +
          "name TEXT NOT NULL," +
          "value TEXT," +
          "authed INTEGER NOT NULL," +
          "PRIMARY KEY(userid,name) ON CONFLICT REPLACE" +
          ")");

      db.execSQL("CREATE TABLE webs (" +
          "sn INTEGER," +
          "url TEXT NOT NULL," +
          "desc TEXT NOT NULL," +
          "com TEXT NOT NULL," +
          "comno TEXT NOT NULL," +
          "state INTEGER NOT NULL," +
          "kind INTEGER NOT NULL," +
          "certlevel TEXT NOT NULL," +
          "authlevel TEXT NOT NULL," +
          "businesscode TEXT NOT NULL," +
          "twidrule TEXT NOT NULL," +
          "outerrule TEXT NOT NULL," +
          "icon BLOB," +
          "PRIMARY KEY(sn) ON CONFLICT REPLACE" +
          ")");
      
      // No primary key, so repeated (userid, websn) pairs are kept as separate rows.
      db.execSQL("CREATE TABLE user_webs (" +
          "userid TEXT NOT NULL," +
          "websn INTEGER NOT NULL," +
          "priority INTEGER NOT NULL" +
          ")");
      
      // A second insert for the same comno and uid replaces the stored deviceId.
      db.execSQL("CREATE TABLE com_users (" +
          "comno TEXT NOT NULL," +
          "uid TEXT NOT NULL," +
          "deviceId TEXT NOT NULL," +
          "PRIMARY KEY(comno,uid) ON CONFLICT REPLACE" +
          ")");
      
      // The LEFT JOIN keeps certs with no matching web or app, leaving app_com and app_comno null;
      // a web and an app sharing one sn yield two rows for that cert.
      db.execSQL("CREATE VIEW certs_with_app AS SELECT " +
          "c._id," +
          "c.userid," +
          "c.state," +
          "c.cn," +
          "c.sn," +
          "c.issdn," +
          "c.subdn," +
          "c.type," +
          "c.ntb," +
          "c.nta," +
          "c.chn," +
          "c.preauth," +
          "c.certname," +
          "c.pwdcached," +
          "c.pwdset," +
          "b.com AS app_com," +
          "b.comno AS app_comno " +
          "FROM certs AS c " +
          "LEFT JOIN (" +
          "SELECT " +
          "w.sn,w.com,w.comno " +
          "FROM webs AS w " +
          "UNION ALL " +
          "SELECT " +
          "a.sn,a.appcom,a.appcomno " +
          "FROM apps AS a" +
          ") AS b " +
          "ON c.appwebsn=b.sn");
      
      // Same join as certs_with_app, but exposes the rule-matching columns and names the joined
      // company fields rule_com and rule_comno.
      db.execSQL("CREATE VIEW certs_with_rule AS SELECT " +
          "c._id," +
          "c.userid," +
          "c.state," +
          "c.cn," +
          "c.sn," +
          "c.issdn," +
          "c.type," +
          "c.combinedn," +
          "c.certlevel," +
          "c.authlevel," +
          "c.businesscode," +
          "c.comno," +
          "c.ntb," +
          "c.nta," +
          "b.com AS rule_com," +
          "b.comno AS rule_comno " +
          "FROM certs AS c " +
          "LEFT JOIN (" +
          "SELECT " +
          "w.sn,w.com,w.comno " +
          "FROM webs AS w " +
          "UNION ALL " +
          "SELECT " +
          "a.sn,a.appcom,a.appcomno " +
          "FROM apps AS a" +
          ") AS b " +
          "ON c.appwebsn=b.sn");
      
      // A row is replaced when all four key columns match an existing one.
      db.execSQL("CREATE TABLE temp_keys (" +
          "tempkeysn INTEGER," +
          "ubn TEXT," +
          "csrcn TEXT," +
          "keyhash TEXT NOT NULL," +
          "pwdcached INTEGER NOT NULL," +
          "pwdset INTEGER NOT NULL," +
          "pwd BLOB," +
          "key TEXT NOT NULL," +
          "csr TEXT," +
          "PRIMARY KEY(tempkeysn,ubn,csrcn,keyhash) ON CONFLICT REPLACE" +
          ")");
      
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    /* Not supported */
  }
}
