/*
 * Persists certificates, pending temporary keys, per-company device IDs and the app and web
 * catalogues in an SQLCipher database that the constructor opens once, implementing
 * CertRepository. Each operation builds ContentValues or a where clause, runs one query or write
 * on db, and maps cursor rows back into entities through the read helpers, which must stay in step
 * with the matching writers that build values. Key passwords are stored only when a record is
 * flagged and its cache mode is REMEMBER; they are encrypted, decrypted and signed with the single
 * KeyHolder key. Multi-step writes in sync, importCert and getDeviceId run inside one transaction,
 * so a failure or a false result rolls all of them back. Single-row lookups throw StoreException
 * when nothing matches, except getTempKey, which returns null.
 */
package app.certstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import codec.Base64Codec;

import cert.model.CacheMode;
import cert.model.CertStatus;
import cert.model.TwidKind;

import crypto.CryptoException;
import crypto.CryptoUtils;

import entity.AppInfo;
import entity.Cert;
import entity.CertEntityEditor;
import entity.CertIdentity;
import entity.Link;
import entity.Token;

import logapi.Logger;
import logapi.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

public class CertDatabase2 implements CertRepository {
	public static final Logger log = LoggerFactory.getLogger(CertDatabase2.class);

	/**
	 * Opened by the constructor and shared by every method; clear closes it but keeps the
	 * reference.
	 */
	public SQLiteDatabase db;
	/**
	 * Holds the one key used to encrypt and decrypt stored passwords and to compute their signs,
	 * so a read must use the same key as the write that stored the blob.
	 */
	public KeyHolder keyHolder;
	
	public CertDatabase2(Context context) {
		// openEncrypted yields the SQLCipher handle that every query in this class goes through.
		db = new CertDatabase(context).openEncrypted();
		keyHolder = new KeyHolder();
	}
	
	@Override
	public void clear() {
		if (db != null) {
			db.close();
		}
	}
	
	@Override
	public CertEntityEditor save(CertEntityEditor entity) {
		log.debug("insert temp key: {}", entity);
		// tempKeyToValues may clear the editor's flag as a side effect, so the returned entity
		// reflects what was stored.
		ContentValues values = tempKeyToValues(entity);
		// replace inserts the row or, where a uniqueness constraint on temp_keys matches,
		// overwrites the existing one; a negative row id means the write failed.
		if (db.replace("temp_keys", null, values) < 0) {
			throw new StoreException("insert temp key error");
		}
		return entity;
	}
	
	@Override
	public CertEntityEditor getTempKey(long sn, String comNo, String csrCn, String keyHash) {
		log.debug("getTempKey, sn: {}, comNo: {}, csrCn: {}, keyHash: {}", sn, comNo, csrCn, keyHash);
		
		// The numeric sn is appended directly, while the string keys are bound as parameters.
		String where = "tempkeysn=" + sn + " and ubn=? and csrcn=?";
		String[] params;
		
		// With a null keyHash the keyhash filter is dropped, so any key for that sn, company and
		// csrcn may match, and only the first row is returned.
		if (keyHash != null) {
			where += " and keyhash=?";
			params = new String[]{comNo, csrCn, keyHash};
		} else {
			params = new String[]{comNo, csrCn};
		}
		
		Cursor cursor = db.query("temp_keys", null, where, params, null, null, null);
		
		// No match yields null rather than an exception, unlike getCertId, find and load.
		if (cursor.moveToFirst()) {
			CertEntityEditor editor = readTempKey(cursor);
			cursor.close();
			
			log.trace("gotTempKey: {}", editor);
			return editor;
		} else {
			cursor.close();
			return null;
		}
	}
	
	@Override
	public Long getCertId(CertIdentity identity) {
		log.debug("get cert id by issdn: {}, serial: {}", identity.getAlias(), identity.getSerialNo());
		
		String[] columns = new String[]{"_id"};
		String where;
		String[] params;
		
		// With an alias, issdn may equal either the alias itself or StringUtils.reverseCsv of it,
		// and the serial must match too; with no alias the serial alone selects, and the first
		// matching row wins.
		if (identity.getAlias() != null) {
			where = "(issdn=? or issdn=?) and sn=?";
			params = new String[]{identity.getAlias(), StringUtils.reverseCsv(identity.getAlias()), identity.getSerialNo()};
		} else {
			where = "sn=?";
			params = new String[]{identity.getSerialNo()};
		}
		
		Cursor cursor = db.query("certs", columns, where, params, null, null, null);
		if (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			cursor.close();
			return id;
		}
		
		cursor.close();
		throw new StoreException("cert not exist");
	}
	
	@Override
	public Link find(long sn) {
		log.trace("getWebInfo by sn: {}", sn);
		String[] columns = new String[]{"sn", "url", "desc", "com", "comno", "kind", "certlevel", "authlevel", "businesscode", "twidrule" ,"outerrule", "icon"};
		// sn is a long, so it is concatenated without binding; the selected columns are exactly
		// the ones readWebInfo reads by name.
		String where = "sn=" + sn;
		
		Cursor cursor = db.query("webs", columns, where, null, null, null, null);
		if (cursor.moveToNext()) {
			Link info = readWebInfo(cursor);
			cursor.close();
			return info;
		}
		
		cursor.close();
		throw new StoreException("web info not exist");
	}
	
	@Override
	public boolean deleteTempKeys(String comNo, String csrCn) {
		log.debug("delete temp keys by comNo: {}, uid: {}", comNo, csrCn);
		// csrcn is matched as a prefix: csrCn "abc" becomes "abc%" and removes rows for both "abc"
		// and "abc12" within the given company.
		String where = "ubn=? and csrcn like ?";
		String[] params = new String[]{comNo, csrCn +"%"};
		
		int result = db.delete("temp_keys", where, params);
		log.trace("delete key result: {}", result);
		
		return result >= 0;
	}
	
	@Override
	public boolean updateState(long id, CertStatus status) {
		ContentValues values = new ContentValues();
		// Only the state column changes; the result is true only when a row with this _id existed.
		values.put("state", status.getCode());
		String where = "_id=" + id;
		
		log.debug("update cert state to {} by id: {}", status, id);
		int result = db.update("certs", values, where, null);
		
		return result > 0;
	}
	
	@Override
	public String getDeviceId(String comNo, String uid) {
		log.debug("getComUserDeviceId, comNo: {}, uid: {}", comNo, uid);
		String deviceId;
		String[] columns = new String[]{"deviceId"};
		String where = "comno=? and uid=?";
		String[] params = new String[]{comNo, uid};
		
		// The lookup and the fallback insert commit together; if resetDeviceId throws,
		// setTransactionSuccessful is skipped and endTransaction rolls back.
		db.beginTransaction();
		Cursor cursor = db.query("com_users", columns, where, params, null, null, null);
		try {
			// An existing row wins, so the ID stays stable across calls; only the first call for a
			// comNo and uid pair generates and stores a new one.
			if (cursor.moveToFirst()) {
				deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
			} else {
				deviceId = resetDeviceId(comNo, uid);
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			cursor.close();
		}
		
		return deviceId;
	}
	
	@Override
	public List<Long> queryIds(String comNo, String arg, CertStatus... states) {
		log.debug("getMyWebCertInfo. comNo: {}, cnPart: {}, states: {}", comNo, arg, states);
		
		// Only certificates of type TwidKind.OTHER in certs_with_app are searched, and arg may
		// appear anywhere in cn because it is wrapped in % signs.
		String where = "app_comno=? and cn like ? and type=" + TwidKind.OTHER.getCode();
		// A null or empty states array means no state filter at all.
		if (states != null && states.length > 0) {
			where += " and state in " + formatStateList(states);
		}
		String[] params = new String[]{comNo, "%" + arg + "%"};
		// Newest notBefore comes first, since ntb holds epoch milliseconds.
		String orderBy = "ntb desc";
		
		Cursor cursor = db.query("certs_with_app", new String[]{"_id"}, where, params, null, null, orderBy);
		List<Long> result = new ArrayList<>();
		
		while (cursor.moveToNext()) {
			result.add(cursor.getLong(0));
		}
		cursor.close();
		
		return result;
	}
	
	@Override
	public Cert load(long id) {
		log.debug("getCert, id: {}", id);
		// Every column is read because readCert looks each one up by name; a missing row throws
		// StoreException.
		String where = "_id=" + id;
		Cursor cursor = db.query("certs", null, where, null, null, null, null);
		
		if (cursor.moveToFirst()) {
			Cert cert = readCert(cursor);
			cursor.close();
			return cert;
		}
		
		cursor.close();
		throw new StoreException("cert not exist");
	}
	
	@Override
	public boolean sync(Collection<AppInfo> app, Collection<Token> webToken, boolean isDelta, Check checker) {
		log.info("updateAppLists (transaction)");
		// Apps and webs change together: any false result from the updaters or from checker leaves
		// setTransactionSuccessful uncalled, so endTransaction rolls both back.
		db.beginTransaction();
		
		try {
			// updateWebs runs only when updateApps succeeded, because of short-circuit evaluation.
			if (updateApps(app, isDelta) && updateWebs(webToken, isDelta)) {
				// checker runs after the writes but before the commit, so it sees the new rows
				// inside the transaction; a null checker skips this step.
				if (checker != null) {
					if (!checker.test()) {
						log.warn("updateAppLists failed, rollback");
						return false;
					}
				}
			} else {
				return false;
			}
			
			log.info("updateAppLists succeeded, commit");
			db.setTransactionSuccessful();
		} catch (SQLException e1) {
			// SQLException is wrapped; other exceptions propagate unchanged, and in both cases
			// finally rolls back.
			throw new StoreException("updateAppLists error", e1);
		} finally {
			db.endTransaction();
		}
		
		return true;
	}
	
	@Override
	public boolean importCert(Cert cert, CertEntityEditor editor) {
		log.debug("import cert with temp key: {}", editor);
		// Deleting the temp key and inserting the certificate commit together, so a failed insert
		// restores the temp key.
		db.beginTransaction();
		
		try {
			// deleteTempKey is true only when a row matched exactly, so an import requires that
			// this temp key is still stored.
			if (!deleteTempKey(editor)) {
				return false;
			}
			
			insertCert(cert);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		return true;
	}
	
	/**
	 * Builds a partial update: the builder drops null strings and negative ints, so fields left
	 * unset keep their stored values; sn is absent because it selects the row.
	 */
	public final ContentValues appToUpdateValues(AppInfo app) {
		return new ContentValuesBuilder()
				.putString("appname", app.getAppName())
				.putString("appid", app.getAppId())
				.putString("appcom", app.getAppCom())
				.putString("appcomno", app.getAppComNo())
				.putString("desc", app.getDesc())
				.putInt("state", app.getState())
				.putInt("kind", app.getKind())
				.putString("certlevel", app.getCertLevel())
				.putString("authlevel", app.getAuthLevel())
				.putString("businesscode", app.getBusinessCode())
				.putString("twidrule", app.getTwidRule())
				.putString("outerrule", app.getOuterRule())
				.putString("urlscheme", app.getUrlScheme())
				.getValues();
	}
	
	/**
	 * Same partial-update rule as appToUpdateValues, plus the icon blob, which is skipped when
	 * null.
	 */
	public final ContentValues webToUpdateValues(Token token) {
		return new ContentValuesBuilder()
				.putString("url", token.getUrl())
				.putString("desc", token.getDesc())
				.putString("com", token.getCom())
				.putString("comno", token.getComNo())
				.putInt("state", token.getStatus())
				.putInt("kind", token.getType())
				.putString("certlevel", token.getCertLevel())
				.putString("authlevel", token.getAuthLevel())
				.putString("businesscode", token.getBusinessCode())
				.putString("twidrule", token.getTwidRule())
				.putString("outerrule", token.getOuterRule())
				.putBlob("icon", token.getIcon())
				.getValues();
	}
	
	/**
	 * Reads by column name, so it works with any query that selects these twelve columns, as find
	 * does.
	 */
	public final Link readWebInfo(Cursor cursor) {
		Link link = new Link();
		
		link.setSn(cursor.getLong(cursor.getColumnIndex("sn")));
		link.setUrl(cursor.getString(cursor.getColumnIndex("url")));
		link.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
		link.setCom(cursor.getString(cursor.getColumnIndex("com")));
		link.setComNo(cursor.getString(cursor.getColumnIndex("comno")));
		link.setKind(cursor.getInt(cursor.getColumnIndex("kind")));
		link.setCertLevel(cursor.getString(cursor.getColumnIndex("certlevel")));
		link.setAuthLevel(cursor.getString(cursor.getColumnIndex("authlevel")));
		link.setBusinessCode(cursor.getString(cursor.getColumnIndex("businesscode")));
		link.setTwidRule(cursor.getString(cursor.getColumnIndex("twidrule")));
		link.setOuterRule(cursor.getString(cursor.getColumnIndex("outerrule")));
		link.setIcon(cursor.getBlob(cursor.getColumnIndex("icon")));
		
		return link;
	}
	
	/**
	 * Mirrors certToValues: columns that certToValues leaves out for negative values are checked
	 * with isNull here, and the setter is then not called instead of receiving 0.
	 */
	public final Cert readCert(Cursor cursor) {
		Cert cert = new Cert();
		cert.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		cert.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
		cert.setStatus(cursor.getInt(cursor.getColumnIndex("state")));
		cert.setCommonName(cursor.getString(cursor.getColumnIndex("cn")));
		cert.setSerialNo(cursor.getString(cursor.getColumnIndex("sn")));
		cert.setIssuer(cursor.getString(cursor.getColumnIndex("issdn")));
		cert.setSubject(cursor.getString(cursor.getColumnIndex("subdn")));
		cert.setType(cursor.getInt(cursor.getColumnIndex("type")));
		if (!cursor.isNull(cursor.getColumnIndex("appwebsn"))) {
			cert.setWebSn(cursor.getLong(cursor.getColumnIndex("appwebsn")));
		}
		cert.setRegistered(cursor.getInt(cursor.getColumnIndex("registered")));
		cert.setIssuerSubject(cursor.getString(cursor.getColumnIndex("combinedn")));
		if (!cursor.isNull(cursor.getColumnIndex("certlevel"))) {
			cert.setCertLevel(cursor.getInt(cursor.getColumnIndex("certlevel")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("authlevel"))) {
			cert.setAuthLevel(cursor.getInt(cursor.getColumnIndex("authlevel")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("businesscode"))) {
			cert.setBusinessCode(cursor.getInt(cursor.getColumnIndex("businesscode")));
		}
		cert.setComNo(cursor.getString(cursor.getColumnIndex("comno")));
		cert.setRaName(cursor.getString(cursor.getColumnIndex("raname")));
		cert.setNotBefore(new Date(cursor.getLong(cursor.getColumnIndex("ntb"))));
		cert.setNotAfter(new Date(cursor.getLong(cursor.getColumnIndex("nta"))));
		cert.setChn(cursor.getString(cursor.getColumnIndex("chn")));
		cert.setPreAuth(cursor.getString(cursor.getColumnIndex("preauth")));
		cert.setCertName(cursor.getString(cursor.getColumnIndex("certname")));
		cert.setCacheMode(cursor.getInt(cursor.getColumnIndex("pwdcached")));
		cert.setPinned(cursor.getInt(cursor.getColumnIndex("pwdset")));
		// Three cases: flagged and REMEMBER decrypts pwd and signs it, unflagged gets the default
		// sign, and flagged with any other cache mode gets neither password nor sign.
		if (cert.isPinned() && cert.getCacheMode() == CacheMode.REMEMBER) {
			try {
				// Uses the same KeyHolder key that certToValues encrypted with; a CryptoException
				// becomes StoreException.
				String pwd = CryptoUtils.decryptString(keyHolder.getKey(), cursor.getBlob(cursor.getColumnIndex("pwd")));
				cert.setKeyPwd(pwd);
				cert.setKeyPwdSign(keyHolder.sign(pwd));
			} catch (CryptoException e) {
				throw new StoreException("decrypt cert pwd error: ", e);
			}
		} else if (!cert.isPinned()) {
			cert.setKeyPwdSign(keyHolder.getDefaultSign());
		}
		
		cert.setKeySet(cursor.getString(cursor.getColumnIndex("key")));
		cert.setCertBytes(cursor.getBlob(cursor.getColumnIndex("cert")));
		
		return cert;
	}
	
	/**
	 * Uses insert, not replace: a negative row id throws; otherwise the new _id is written back
	 * into the passed cert, which is also returned.
	 */
	public Cert insertCert(Cert cert) {
		log.debug("insert cert: {}", cert);
		ContentValues values = certToValues(cert);
		long row = db.insert("certs", null, values);
		if (row >= 0) {
			cert.setId(row);
			return cert;
		} else {
			throw new StoreException("insert cert error");
		}
	}
	
	/**
	 * Produces a parenthesised list for an SQL in clause, for example two states give "(a,b)",
	 * with each entry rendered by StringUtils.join.
	 */
	public final String formatStateList(CertStatus... stateList) {
		return "(" + StringUtils.join(Arrays.asList(stateList), ",") + ")";
	}
	
	/**
	 * Delta mode updates known sn rows field by field and inserts unknown ones; full mode deletes
	 * every app and inserts the list. The result is true only when every item counted as a
	 * success: 3 apps with one failed replace give 2 != 3 and false, which makes sync roll back.
	 */
	public boolean updateApps(Collection<AppInfo> appList, boolean isDelta) {
		log.debug("update apps, count: {}, is delta: {}", appList.size(), isDelta);
		ContentValues values;
		String whereClause;
		int succeedCount = 0;
		
		// An empty delta changes nothing and succeeds; an empty full list still deletes all apps
		// and returns true because 0 equals 0.
		if (isDelta && appList.size() == 0) {
			return true;
		}
		
		if (isDelta) {
			// Existing sns are loaded once up front, so each item is classified by a set lookup
			// instead of a query.
			Set<Long> remaining = loadIds("apps", "sn");
			
			for (AppInfo app : appList) {
				if (remaining.contains(app.getSn())) {
					log.trace("update app: {}", app);
					whereClause = "sn=" + app.getSn();
					values = appToUpdateValues(app);
					
					if (values.size() > 0) {
						// Adds the number of rows changed; an update that matches no row adds 0
						// and makes the final count fall short.
						succeedCount += db.update("apps", values, whereClause, null);
					} else {
						// nothing to update still counts as success
						++succeedCount;
					}
				} else {
					log.trace("insert app: {}", app);
					values = appToInsertValues(app);
					
					if (db.replace("apps", null, values) >= 0) {
						++succeedCount;
					}
				}
			}
		} else {
			// Full sync clears the whole table first; inside sync's transaction this is undone if
			// any insert fails.
			db.delete("apps", null, null);
			
			for (AppInfo app : appList) {
				log.trace("insert app: {}", app);
				values = appToInsertValues(app);
				
				if (db.replace("apps", null, values) >= 0) {
					++succeedCount;
				}
			}
		}
		
		return succeedCount == appList.size();
	}
	
	/**
	 * Unlike appToUpdateValues, every field is written, including sn, nulls and negatives.
	 */
	public final ContentValues appToInsertValues(AppInfo app) {
		ContentValues values = new ContentValues();
		values.put("sn", app.getSn());
		values.put("appname", app.getAppName());
		values.put("appid", app.getAppId());
		values.put("appcom", app.getAppCom());
		values.put("appcomno", app.getAppComNo());
		values.put("desc", app.getDesc());
		values.put("state", app.getState());
		values.put("kind", app.getKind());
		values.put("certlevel", app.getCertLevel());
		values.put("authlevel", app.getAuthLevel());
		values.put("businesscode", app.getBusinessCode());
		values.put("twidrule", app.getTwidRule());
		values.put("outerrule", app.getOuterRule());
		values.put("urlscheme", app.getUrlScheme());
		return values;
	}
	
	/**
	 * Mutates the passed cert: a REMEMBER cert with no password is unflagged before pwdset is
	 * written, so readCert will not try to decrypt a missing pwd.
	 */
	public final ContentValues certToValues(Cert cert) {
		ContentValues values = new ContentValues();
		
		values.put("userid", cert.getUserId());
		values.put("state", cert.getStatus());
		values.put("cn", cert.getCommonName());
		values.put("sn", cert.getSerialNo());
		values.put("issdn", cert.getAlias());
		values.put("subdn", cert.getSubject());
		values.put("type", cert.getType());
		// Negative webSn, certLevel, authLevel and businessCode mean unset and leave the column
		// out, which readCert detects with isNull.
		if (cert.getWebSn() >= 0L) {
			values.put("appwebsn", cert.getWebSn());
		}
		values.put("registered", cert.getRegistered());
		values.put("combinedn", cert.getIssuerSubject());
		if (cert.getCertLevel() >= 0) {
			values.put("certlevel", cert.getCertLevel());
		}
		if (cert.getAuthLevel() >= 0) {
			values.put("authlevel", cert.getAuthLevel());
		}
		if (cert.getBusinessCode() >= 0) {
			values.put("businesscode", cert.getBusinessCode());
		}
		values.put("comno", cert.getComNo());
		values.put("raname", cert.getRaName());
		// Dates are stored as epoch milliseconds from getTime.
		if (cert.getNotBefore() != null) {
			values.put("ntb", cert.getNotBefore().getTime());
		}
		if (cert.getNotAfter() != null) {
			values.put("nta", cert.getNotAfter().getTime());
		}
		values.put("chn", cert.getChn());
		values.put("preauth", cert.getPreAuth());
		values.put("certname", cert.getCertName());
		values.put("pwdcached", cert.getCacheModeCode());
		if (cert.getKeyPwd() == null && cert.getCacheMode() == CacheMode.REMEMBER) {
			cert.setPinned(false);
		}
		values.put("pwdset", cert.getPinned());
		// The password is stored, encrypted with the KeyHolder key, only for a flagged REMEMBER
		// cert; otherwise no pwd column is written.
		if (cert.isPinned() && cert.getCacheMode() == CacheMode.REMEMBER) {
			try {
				values.put("pwd", CryptoUtils.encryptString(keyHolder.getKey(), cert.getKeyPwd()));
			} catch (CryptoException e) {
				throw new StoreException("encrypt cert pwd error: ", e);
			}
		}
		
		// A null key set or null cert bytes leaves that column out of the insert.
		if (cert.getKeySet() != null) {
			values.put("key", cert.getKeySet());
		}
		
		if (cert.getCertBytes() != null) {
			values.put("cert", cert.getCertBytes());
		}
		
		return values;
	}
	
	/**
	 * Full insert row for a web entry keyed by its webSn, with every field present even when null.
	 */
	public final ContentValues webToInsertValues(Token token) {
		ContentValues values = new ContentValues();
		values.put("sn", token.getWebSn());
		values.put("url", token.getUrl());
		values.put("desc", token.getDesc());
		values.put("com", token.getCom());
		values.put("comno", token.getComNo());
		values.put("state", token.getStatus());
		values.put("kind", token.getType());
		values.put("certlevel", token.getCertLevel());
		values.put("authlevel", token.getAuthLevel());
		values.put("businesscode", token.getBusinessCode());
		values.put("twidrule", token.getTwidRule());
		values.put("outerrule", token.getOuterRule());
		values.put("icon", token.getIcon());
		return values;
	}
	
	/**
	 * Mirrors tempKeyToValues column for column: tempkeysn, ubn, csrcn and keyhash map back to
	 * webSn, comNo, uid and keyId, and the password follows the same three cases as readCert.
	 */
	public final CertEntityEditor readTempKey(Cursor cursor) {
		CertEntityEditor editor = new CertEntityEditor();
		editor.setWebSn(cursor.getLong(cursor.getColumnIndex("tempkeysn")));
		editor.setComNo(cursor.getString(cursor.getColumnIndex("ubn")));
		editor.setUid(cursor.getString(cursor.getColumnIndex("csrcn")));
		editor.setKeyId(cursor.getString(cursor.getColumnIndex("keyhash")));
		editor.setCacheMode(cursor.getInt(cursor.getColumnIndex("pwdcached")));
		editor.setFlagged(cursor.getInt(cursor.getColumnIndex("pwdset")));
		if (editor.isFlagged() && editor.getCacheMode() == CacheMode.REMEMBER) {
			try {
				String pwd = CryptoUtils.decryptString(keyHolder.getKey(), cursor.getBlob(cursor.getColumnIndex("pwd")));
				editor.setPin(pwd);
				editor.setPinSign(keyHolder.sign(pwd));
			} catch (CryptoException e) {
				throw new StoreException("decrypt temp key pwd error: ", e);
			}
		} else if (!editor.isFlagged()) {
			editor.setPinSign(keyHolder.getDefaultSign());
		}
		
		editor.setPublicKey(cursor.getString(cursor.getColumnIndex("key")));
		editor.setCsr(cursor.getString(cursor.getColumnIndex("csr")));
		
		return editor;
	}
	
	/**
	 * Always generates a fresh UUID; replace overwrites a row where a uniqueness constraint
	 * matches and otherwise inserts, and a negative result throws.
	 */
	public String resetDeviceId(String comNo, String uid) {
		log.debug("resetComUserDeviceId, comNo: {}, uid: {}", comNo, uid);
		String uuid = StringUtils.newUuid();
		ContentValues values = new ContentValues();
		values.put("comno", comNo);
		values.put("uid", uid);
		values.put("deviceId", uuid);
		
		if (db.replace("com_users", null, values) < 0) {
			throw new StoreException("replace device id error");
		}
		
		return uuid;
	}
	
	/**
	 * All four identifying columns must match exactly, unlike the prefix match of deleteTempKeys;
	 * true means at least one row was removed.
	 */
	public boolean deleteTempKey(CertEntityEditor key) {
		log.debug("delete temp key: {}", key);
		String where = "tempkeysn=" + key.getWebSn() + " and ubn=? and csrcn=? and keyhash=?";
		String[] params = new String[]{key.getComNo(), key.getUid(), key.getKeyId()};
		
		int result = db.delete("temp_keys", where, params);
		log.trace("delete key result: {}", result);
		
		return result > 0;
	}
	
	/**
	 * Same delta and full-sync rules and success count as updateApps, applied to the webs table
	 * and keyed by each token's webSn.
	 */
	public boolean updateWebs(Collection<Token> webs, boolean isDelta) {
		log.debug("update webs, count: {}, is delta: {}", webs.size(), isDelta);
		ContentValues values;
		String whereClause;
		int succeedCount = 0;
		
		if (isDelta && webs.size() == 0) {
			return true;
		}
		
		if (isDelta) {
			Set<Long> remaining = loadIds("webs", "sn");
			
			for (Token token : webs) {
				if (remaining.contains(token.getWebSn())) {
					log.trace("update web: {}", token);
					whereClause = "sn=" + token.getWebSn();
					values = webToUpdateValues(token);
					
					if (values.size() > 0) {
						succeedCount += db.update("webs", values, whereClause, null);
					} else {
						// nothing to update still counts as success
						++succeedCount;
					}
				} else {
					log.trace("insert web: {}", token);
					values = webToInsertValues(token);
					
					if (db.replace("webs", null, values) >= 0) {
						++succeedCount;
					}
				}
			}
		} else {
			db.delete("webs", null, null);
			
			for (Token token : webs) {
				log.trace("insert web: {}", token);
				values = webToInsertValues(token);
				
				if (db.replace("webs", null, values) >= 0) {
					++succeedCount;
				}
			}
		}
		
		return succeedCount == webs.size();
	}
	
	/**
	 * Mutates the editor as certToValues mutates a cert: a REMEMBER editor without a pin is
	 * unflagged, and the pin is encrypted only for a flagged REMEMBER editor.
	 */
	public final ContentValues tempKeyToValues(CertEntityEditor editor) {
		ContentValues values = new ContentValues();
		values.put("tempkeysn", editor.getWebSn());
		values.put("ubn", editor.getComNo());
		values.put("csrcn", editor.getUid());
		values.put("keyhash", editor.getKeyId());
		values.put("pwdcached", editor.getCacheModeCode());
		
		if (editor.getPin() == null && editor.getCacheMode() == CacheMode.REMEMBER) {
			editor.setFlagged(false);
		}
		
		values.put("pwdset", editor.getFlagged());
		if (editor.isFlagged() && editor.getCacheMode() == CacheMode.REMEMBER) {
			try {
				values.put("pwd", CryptoUtils.encryptString(keyHolder.getKey(), editor.getPin()));
			} catch (CryptoException e) {
				throw new StoreException("encrypt temp key pwd error: ", e);
			}
		}
		
		values.put("key", editor.getPrivateKey());
		values.put("csr", editor.getCsr());
		
		return values;
	}
	
	/**
	 * Reads one column of every row as a long into a set, used to decide between update and
	 * insert; duplicate values collapse into one entry.
	 */
	public final Set<Long> loadIds(String table, String column) {
		log.trace("select key {} from {}", column, table);
		Cursor cursor = db.query(table, new String[]{column}, null, null, null, null, null);
		Set<Long> remaining = new HashSet<>();
		
		while (cursor.moveToNext()) {
			remaining.add(cursor.getLong(0));
		}
		cursor.close();
		return remaining;
	}
	
	/**
	 * Collects only meaningful values, so an update changes just the columns supplied.
	 */
	public static class ContentValuesBuilder {
		public ContentValues values = new ContentValues();
		
		public ContentValues getValues() {
			return values;
		}
		
		/**
		 * Negative ints are treated as unset and skipped, so 0 is written but -1 is not.
		 */
		public ContentValuesBuilder putInt(String key, int value) {
			if (value >= 0) {
				values.put(key, value);
			}
			return this;
		}
		
		public ContentValuesBuilder putString(String key, String value) {
			if (value != null) {
				values.put(key, value);
			}
			return this;
		}
		
		public ContentValuesBuilder putBlob(String key, byte[] value) {
			if (value != null) {
				values.put(key, value);
			}
			return this;
		}
	}
	
	/**
	 * Derives the storage key once per instance; every instance gets the same bytes because both
	 * inputs are fixed strings.
	 */
	public static class KeyHolder {
		public byte[] key;
		public String keyText;
		
		public KeyHolder() {
			try {
				// xorSha256Strings combines the two fixed strings into the key bytes, and keyText
				// caches their Base64 form for sign(null); a CryptoException becomes
				// StoreException.
				key = CryptoUtils.xorSha256Strings("KEY_SEED_PLACEHOLDER", "00:00:00:00:00:00");
				keyText = Base64Codec.encode(key);
			} catch (CryptoException e) {
				throw new StoreException("key generation error");
			}
		}
		
		/**
		 * A null input returns the cached Base64 of the key itself; any other string returns the
		 * Base64 of CryptoUtils.xorSha256WithString over the key and that string, so equal
		 * passwords always give equal signs.
		 */
		public String sign(String str) {
			if (str == null) {
				return keyText;
			}
			
			try {
				byte[] hash = CryptoUtils.xorSha256WithString(key, str);
				return Base64Codec.encode(hash);
			} catch (CryptoException e) {
				throw new StoreException("key generation error");
			}
		}
		
		public byte[] getKey() {
			return key;
		}
		
		/**
		 * The sign given to records with no password flag, always equal to sign(null).
		 */
		public String getDefaultSign() {
			return sign(null);
		}
	}
}
