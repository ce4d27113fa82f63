/*
 * Opens and maintains an SQLCipher-encrypted store of certificates, app and web registrations,
 * users, company users, pending keys and settings. openEncryptedDatabase runs up to two one-off
 * file steps before the helper opens the file. If only the old file exists, it first exports that
 * file into an encrypted one. If the recorded SQLCipher major version was 3 (or none was recorded)
 * and the library now reports 4, it runs a cipher migration. It then calls getWritableDatabase,
 * which dispatches to onCreate or onUpgrade. onUpgrade applies numbered schema steps cumulatively
 * in one transaction, some of them re-parsing stored certificate blobs or replacing user
 * identifiers with hashes through the static helpers. Every encrypted open fetches the passphrase
 * from the same KeyProvider.
 */
package com.welnotix.twid.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.welnotix.device.ByteCodec;
import com.welnotix.crypto.CertParseException;
import com.welnotix.twid.keys.CertParser;
import com.welnotix.twid.keys.KeyProvider;
import com.welnotix.twid.keys.NamingProvider;
import com.welnotix.twid.model.type.CertState;
import com.welnotix.twid.model.type.CertType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertDatabase extends SQLiteOpenHelper {

	public final static Logger LOG = LoggerFactory.getLogger(CertDatabase.class);

	public Context context;

	/**
	 * Used only by encryptUserAttr; it may be null, in which case the version 9 upgrade step
	 * fails.
	 */
	public NamingProvider cryptoProvider;

	/**
	 * Supplies the passphrase string for the ATTACH, the reopen, the cipher-migrate open and the
	 * final getWritableDatabase call.
	 */
	public KeyProvider keyProvider;

	public CertDatabase(Context paramContext, final NamingProvider cryptoProvider, final KeyProvider keyProvider) {
		// Version 16 is the schema version the helper compares with the file's stored version: a
		// new file goes through onCreate, an older one through onUpgrade. The file name is the
		// same one openEncryptedDatabase checks for and migrates into.
		super(paramContext, "twidcert2.db", null, 16);
		this.context = paramContext;
		this.cryptoProvider = cryptoProvider;
		this.keyProvider = keyProvider;

		LOG.info("user kpp enabled: {}", Boolean.FALSE);
	}

	/**
	 * Turns the value into UTF-8 bytes, passes them through processPrimary and Base64-encodes the
	 * result. Any failure, including a null provider, becomes an AssertionError. That is an Error,
	 * so it passes through onUpgrade's try/finally without setTransactionSuccessful and the whole
	 * upgrade rolls back.
	 */
	private String encryptUserAttr(String value) {
		if (cryptoProvider == null) {
			throw new AssertionError("native crypto lib is required for user attr access");
		}

		try {
			return ByteCodec.base64Encode(cryptoProvider.processPrimary(ByteCodec.utf8Bytes(value)));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Collects the parsed key usage of every stored certificate by row id before writing anything.
	 * Writes wait until the cursor over the same table is closed. Rows whose parse throws or
	 * returns null are only logged and keep their current certkeyusage value.
	 */
	public static void migrateCertKeyUsage(SQLiteDatabase paramSQLiteDatabase) {
		Cursor localCursor = paramSQLiteDatabase.query("certs", new String[] {"_id", "cert"}, null, null, null, null, null);
		Map<Long, Long> keyUsageMap = new HashMap<Long, Long>();
		// Reassigned on every row before it is tested, so a value left over from the previous row
		// is never written for a later row.
		Long localCertKeyUsage = null;

		while (localCursor.moveToNext()) {
			byte[] certBytes = localCursor.getBlob(localCursor.getColumnIndex("cert"));
			try {
				localCertKeyUsage = CertParser.parseKeyUsage(certBytes);
				if (localCertKeyUsage!=null) {
					keyUsageMap.put(localCursor.getLong(localCursor.getColumnIndex("_id")), localCertKeyUsage);
					LOG.debug("cert keyusage: {}", localCertKeyUsage);
				}
				else {
					// Routes a null parse result into the same catch as a parser failure, so both
					// cases are logged and skipped alike.
					throw new Exception("parse cert keyusage fail.");
				}

			} catch (Exception localException) {
				LOG.error("get cert keyusage error", localException);
			}
		}
		localCursor.close();
		
		// One compiled statement is reused for every row; clearBindings resets both parameters
		// before each execute.
		SQLiteStatement localSQLiteStatement = paramSQLiteDatabase.compileStatement("UPDATE certs SET certkeyusage=? WHERE _id=?");
		for (Map.Entry<Long, Long> entry : keyUsageMap.entrySet()) {
			localSQLiteStatement.clearBindings();
			localSQLiteStatement.bindLong(1, entry.getValue());
			localSQLiteStatement.bindLong(2, entry.getKey());
			localSQLiteStatement.execute();
		}
		localSQLiteStatement.close();



	}

	/**
	 * Uses a distinct query (first argument true) over a single column and maps each non-null raw
	 * value to its hash. Keys already in the map are skipped, so an id found in several tables is
	 * hashed once and shares one entry. For example, "A123" in both certs.userid and users._id
	 * yields a single mapping.
	 */
	public static void collectHashedValues(SQLiteDatabase db, String table, String column, Map<String, String> rtn) {
		Cursor cursor = db.query(true, table, new String[] { column }, null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			String userId = cursor.getString(0);
			if ((userId != null) && (!rtn.containsKey(userId))) {
				rtn.put(userId, CertRepository.hashValue(userId));
			}
		}
		cursor.close();
	}

	/**
	 * Gives the inner CipherMigrateHook access to this class's logger.
	 */
	public static Logger getLogger() {
		return LOG;
	}

	/**
	 * 將證書內分析出來得值寫入至資料庫
	 * 
	 * @param mSQLiteDatabase
	 */
	public static void migrateCertClass(SQLiteDatabase mSQLiteDatabase) {
		// Unlike migrateCertKeyUsage, this catches only CertParseException. Such rows are logged
		// and left without a class, while any other exception propagates and aborts the
		// surrounding upgrade transaction.
		Cursor localCursor = mSQLiteDatabase.query("certs", new String[] {"_id", "cert"}, null, null, null, null, null);
		Map<Long, String> localMap = new HashMap<Long, String>() ;

		while (localCursor.moveToNext()) {
			byte[] certBytes = localCursor.getBlob(localCursor.getColumnIndex("cert"));
			try {
				String certClass = CertParser.parseCertClass(certBytes);
				localMap.put(localCursor.getLong(localCursor.getColumnIndex("_id")),  certClass);
				LOG.debug("cert class: {}", certClass);

			} catch (CertParseException localCertParseException) {
				LOG.error("get cert class error", localCertParseException);
			}

		}
		localCursor.close();
		
		SQLiteStatement localSQLiteStatement = mSQLiteDatabase.compileStatement("UPDATE certs SET certclass=? WHERE _id=?");
		for (Map.Entry<Long, String> entry : localMap.entrySet()) {
			localSQLiteStatement.clearBindings();
			localSQLiteStatement.bindString(1, entry.getValue());
			localSQLiteStatement.bindLong(2, entry.getKey());
			localSQLiteStatement.execute();
		}
		localSQLiteStatement.close();
	}

	/**
	 * Table and column are concatenated into the SQL text, and every caller shown passes fixed
	 * literals. Each map entry rewrites all rows whose column equals the raw key to its hash; for
	 * example, entry "A123"→h turns every "A123" in that column into h.
	 */
	public static void replaceHashedValues(SQLiteDatabase db, String table, String column, Map<String, String> map) {
		SQLiteStatement sql = db.compileStatement("UPDATE " + table + " SET " + column + "=? WHERE " + column + "=?");
		for (Map.Entry<String, String> entry : map.entrySet()) {
			sql.clearBindings();
			sql.bindString(1, (String) entry.getValue());
			sql.bindString(2, (String) entry.getKey());
			sql.execute();
		}
		sql.close();
	}

	public static String getSqlcipherVersion() {
		String currentVer = null;
		net.sqlcipher.database.SQLiteDatabase database = null;
		net.sqlcipher.Cursor c = null;
		try {
			database = net.sqlcipher.database.SQLiteDatabase.create((net.sqlcipher.database.SQLiteDatabase.CursorFactory) null, "");
			c = database.rawQuery("PRAGMA cipher_version", null);
			while (c.moveToNext()) {
				currentVer = c.getString(0);
			}
		} catch (Exception e) {
			LOG.error("getSqlcipherVer error.", e);
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
				}
			}
			if (database != null) {
				try {
					database.close();
				} catch (Exception e2) {
				}
			}
		}
		LOG.info("getSqlcipherVer empty.");
		return currentVer;
	}

	/**
	 * Order matters here. The user_attrs rows are inserted first, keyed by hash, with name "uid",
	 * the encrypted raw id as value and authed 0. Only after that are the four id columns
	 * overwritten with the hashes, because the raw ids are gone afterwards. A hash already present
	 * for "uid" is replaced, through the table's ON CONFLICT REPLACE key.
	 */
	private void migrateUserAttrs(SQLiteDatabase db) {
		Map<String, String> collectedUserIds = new HashMap<String, String>();

		collectHashedValues(db, "certs", "userid", collectedUserIds);
		collectHashedValues(db, "users", "_id", collectedUserIds);
		collectHashedValues(db, "com_users", "uid", collectedUserIds);
		collectHashedValues(db, "temp_keys", "csrcn", collectedUserIds);
		SQLiteStatement stat = db.compileStatement("INSERT INTO user_attrs VALUES(?,?,?,0)");

		for (Map.Entry<String, String> entry : collectedUserIds.entrySet()) {
			stat.clearBindings();
			stat.bindString(1, (String) entry.getValue());
			stat.bindString(2, "uid");
			stat.bindString(3, encryptUserAttr((String) entry.getKey()));
			stat.execute();
		}

		replaceHashedValues(db, "certs", "userid", collectedUserIds);
		replaceHashedValues(db, "users", "_id", collectedUserIds);
		replaceHashedValues(db, "com_users", "uid", collectedUserIds);
		replaceHashedValues(db, "temp_keys", "csrcn", collectedUserIds);
	}

	/**
	 * Synchronized so concurrent callers cannot run the file export or the cipher migration at the
	 * same time.
	 */
	public final synchronized SQLiteDatabase openEncryptedDatabase() {

		SQLiteDatabase db;
		LOG.info("getWritableDatabase called");
		SQLiteDatabase unenc_db = null;

		LOG.info("check db migration old");

		File unenc_path = context.getDatabasePath("twidcert2.db");
		// The old-file export happens only when the encrypted file is absent and the old file is
		// present; if both are absent, the helper later creates a fresh file through onCreate.
		if (!unenc_path.exists()) {
			LOG.info("missing db file: {}", unenc_path);

			File legacy = context.getDatabasePath("twidcert.db");
			if (legacy.exists()) {
				LOG.info("migrating twidcert.db");
				// The old file is opened with an empty passphrase.
				unenc_db = SQLiteDatabase.openOrCreateDatabase(legacy, "", null);
			} else {
				// unenc_path missing, legacy missing: nothing to do. 
			}

			if (unenc_db != null) {
				// Attaching a not-yet-existing path creates it encrypted with the provider's key.
				// sqlcipher_export copies schema and data into it, and the detach releases it
				// before the old handle is closed.
				unenc_db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", unenc_path.getAbsolutePath(), this.keyProvider.getKeyString()));
				unenc_db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
				unenc_db.rawExecSQL("DETACH DATABASE encrypted;");
				// The old file's schema version is read here and written onto the new file below.
				// The helper then compares against that version and runs only the onUpgrade steps
				// after it.
				int ver = unenc_db.getVersion();
				unenc_db.close();
				unenc_db = null;

				LOG.info("new db exists: {}", unenc_path.exists());

				db = SQLiteDatabase.openDatabase(unenc_path.getAbsolutePath(), this.keyProvider.getKeyString(), null, SQLiteDatabase.OPEN_READWRITE);
				db.setVersion(ver);
				db.close();

				// The delete result is only logged. Even if it fails, the encrypted file now
				// exists, so this branch is not entered again.
				boolean deleted = legacy.delete();
				File journal = new File(legacy.getParentFile(), "twidcert.db-journal");
				if (journal.exists()) {
					journal.delete();
				}

				LOG.info("old db removed: {}", deleted);
			}
		}

		unenc_path = context.getDatabasePath("twidcert2.db");

		final String newSqlcipherVer;
		{
			String password = this.keyProvider.getKeyString();
			SharedPreferences sp = this.context.getApplicationContext().getSharedPreferences("twid_context", Context.MODE_PRIVATE);
			String preSqlcipherVer = sp.getString("TWID_DB_SQLCIPHER_VER", null);
			newSqlcipherVer = getSqlcipherVersion();
			if (!TextUtils.isEmpty(newSqlcipherVer) && newSqlcipherVer.startsWith("4") && (TextUtils.isEmpty(preSqlcipherVer) || preSqlcipherVer.startsWith("3"))) {
				// 從3升4, 需要做cipher_migrate
				net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(unenc_path, password, (net.sqlcipher.database.SQLiteDatabase.CursorFactory) null, (new CipherMigrateHook())).close();
			}
			// Stores the current version whenever it differs from the stored one. When the version
			// query returned null or empty, nothing is stored and the check repeats on the next
			// call.
			if (!TextUtils.isEmpty(newSqlcipherVer) && (TextUtils.isEmpty(preSqlcipherVer) || !TextUtils.equals(preSqlcipherVer, newSqlcipherVer))) {
				sp.edit().putString("TWID_DB_SQLCIPHER_VER", newSqlcipherVer).commit();
			}
		}
		// The helper opens with the key and calls onCreate or onUpgrade according to the file's
		// stored version.
		return super.getWritableDatabase(this.keyProvider.getKeyString());
	} 

	@Override
	public void onCreate(SQLiteDatabase paramSQLiteDatabase) {
		LOG.debug("onCreate db {}, ver {}", "twidcert3.db", 16);
		// All tables and views are created in one transaction. An exception is logged and
		// swallowed, and the transaction is then ended without being marked successful.
		paramSQLiteDatabase.beginTransaction();
		try {
			paramSQLiteDatabase.execSQL("CREATE TABLE certs (_id INTEGER PRIMARY KEY AUTOINCREMENT," + "userid TEXT," + "state INTEGER NOT NULL," + "cn TEXT NOT NULL," + "sn TEXT NOT NULL," + "issdn TEXT NOT NULL," + "subdn TEXT NOT NULL," + "type INTEGER NOT NULL," + "appwebsn INTEGER," + "registered INTEGER NOT NULL," + "combinedn TEXT," + "certlevel INTEGER," + "authlevel INTEGER," + "businesscode INTEGER," + "comno TEXT," + "raname TEXT," + "ntb INTEGER NOT NULL," + "nta INTEGER NOT NULL," + "chn TEXT," + "preauth TEXT," + "certname TEXT," + "pwdcached INTEGER NOT NULL," + "pwdset INTEGER NOT NULL," + "pwd BLOB," + "key TEXT NOT NULL," + "cert BLOB," + "errtry INTEGER NOT NULL," + "errlimit INTEGER," + "iserasekey INTEGER NOT NULL," + "errtime INTEGER," + "isdevicebinding INTEGER NOT NULL," + "patternpwd BLOB," + "certclass TEXT," + "certkeyusage INTEGER NOT NULL)");
			paramSQLiteDatabase.execSQL("CREATE TABLE apps (" + "sn INTEGER," + "appname TEXT NOT NULL," + "appid TEXT NOT NULL," + "appcom TEXT NOT NULL," + "appcomno TEXT NOT NULL," + "desc TEXT," + "state INTEGER NOT NULL," + "kind INTEGER NOT NULL," + "certlevel TEXT NOT NULL," + "authlevel TEXT NOT NULL," + "businesscode TEXT NOT NULL," + "twidrule TEXT NOT NULL," + "outerrule TEXT NOT NULL," + "urlscheme TEXT NOT NULL," + "authiv TEXT," + "PRIMARY KEY(sn) ON CONFLICT REPLACE" + ")");
			paramSQLiteDatabase.execSQL("CREATE TABLE users (_id TEXT,PRIMARY KEY(_id) ON CONFLICT REPLACE)");
			paramSQLiteDatabase.execSQL("CREATE TABLE user_attrs (" + "userid TEXT," + "name TEXT NOT NULL," + "value TEXT," + "authed INTEGER NOT NULL," + "PRIMARY KEY(userid,name) ON CONFLICT REPLACE)");
			paramSQLiteDatabase.execSQL("CREATE TABLE webs (" + "sn INTEGER,url TEXT NOT NULL," + "desc TEXT NOT NULL," + "com TEXT NOT NULL," + "comno TEXT NOT NULL," + "state INTEGER NOT NULL," + "kind INTEGER NOT NULL," + "certlevel TEXT NOT NULL," + "authlevel TEXT NOT NULL," + "businesscode TEXT NOT NULL," + "twidrule TEXT NOT NULL," + "outerrule TEXT NOT NULL," + "icon BLOB," + "iswebview INTEGER DEFAULT 1 NOT NULL," + "allowwebsn TEXT NOT NULL," + "authiv TEXT," + "autoapplycert INTEGER DEFAULT 0," + "isloading INTEGER DEFAULT 1," + "isdevicebound INTEGER DEFAULT 0," + "isneedpwd INTEGER DEFAULT 0," + "isshowpartnerlist INTEGER DEFAULT 1," + "PRIMARY KEY(sn) ON CONFLICT REPLACE" + ")");
			paramSQLiteDatabase.execSQL("CREATE TABLE user_webs (userid TEXT NOT NULL,websn INTEGER NOT NULL,priority INTEGER NOT NULL)");
			paramSQLiteDatabase.execSQL("CREATE TABLE com_users (comno TEXT NOT NULL,uid TEXT NOT NULL,deviceId TEXT NOT NULL,PRIMARY KEY(comno,uid) ON CONFLICT REPLACE)");
			/*- key-value table -*/
			paramSQLiteDatabase.execSQL("CREATE TABLE conf (key TEXT NOT NULL,value TEXT NOT NULL,PRIMARY KEY(key) ON CONFLICT REPLACE)");
			// Joins each certificate to the web or app whose sn equals its appwebsn; webs and apps
			// are merged with UNION ALL. The LEFT JOIN keeps certificates with no match, giving
			// null app_com and app_comno. patternpwd NOTNULL turns the stored pattern into a 1/0
			// flag.
			paramSQLiteDatabase.execSQL("CREATE VIEW certs_with_app AS SELECT c._id,c.userid,c.state,c.cn,c.sn,c.issdn,c.subdn,c.type,c.ntb,c.nta,c.chn,c.preauth,c.certname,c.pwdcached,c.pwdset,c.isdevicebinding,c.patternpwd NOTNULL AS app_pattern_enabled,c.certclass,c.certkeyusage,c.comno AS comno,b.com AS app_com,b.comno AS app_comno FROM certs AS c LEFT JOIN " + "(SELECT w.sn,w.com,w.comno FROM webs AS w UNION ALL SELECT a.sn,a.appcom,a.appcomno FROM apps AS a)" + " AS b ON c.appwebsn=b.sn");
			// Same join as certs_with_app but exposes the rule columns (combinedn, levels,
			// businesscode) with the partner's com and comno.
			paramSQLiteDatabase.execSQL("CREATE VIEW certs_with_rule AS SELECT c._id,c.userid,c.state,c.cn,c.sn,c.issdn,c.type,c.combinedn,c.certlevel,c.authlevel,c.businesscode,c.comno,c.ntb,c.nta,b.com AS rule_com,b.comno AS rule_comno FROM certs AS c LEFT JOIN " + "(SELECT w.sn,w.com,w.comno FROM webs AS w UNION ALL SELECT a.sn,a.appcom,a.appcomno FROM apps AS a)" + " AS b ON c.appwebsn=b.sn");
			// The four-column key with REPLACE means a second key with the same serial, ubn, CN
			// and hash overwrites the first.
			paramSQLiteDatabase.execSQL("CREATE TABLE temp_keys (" + "tempkeysn INTEGER,ubn TEXT," + "csrcn TEXT," + "keyhash TEXT NOT NULL," + "pwdcached INTEGER NOT NULL," + "pwdset INTEGER NOT NULL," + "pwd BLOB," + "key TEXT NOT NULL," + "csr TEXT," + "errlimit INTEGER," + "iserasekey INTEGER NOT NULL," + "isdevicebinding INTEGER NOT NULL," + "certname TEXT," + "PRIMARY KEY(tempkeysn,ubn,csrcn,keyhash) ON CONFLICT REPLACE)");
			paramSQLiteDatabase.setTransactionSuccessful();
			return;
		} catch (Exception e) {
			LOG.error("create db schema fail.", e);
			return;
		} finally {
			paramSQLiteDatabase.endTransaction();
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int oldVersion, int newVersion) {
		// Nothing to apply when the versions match.
		if (oldVersion == newVersion)
			return;
		LOG.debug("onUpgrade db old ver {}, new ver {}", oldVersion, newVersion);
		// One transaction covers every step, and there is no catch: any exception skips
		// setTransactionSuccessful, rolls back all steps and propagates.
		paramSQLiteDatabase.beginTransaction();
		try {
			// Each step k is guarded by oldVersion <= k-1 and newVersion >= k, so steps run in
			// ascending order. For example, 8→16 runs steps 9 through 15 and then the final view
			// rebuild.
			if (oldVersion <= 1 && newVersion >= 2) {
				paramSQLiteDatabase.execSQL("DROP TABLE user_attrs");
				paramSQLiteDatabase.execSQL("CREATE TABLE user_attrs (" + "userid TEXT," + "name TEXT NOT NULL," + "value TEXT," + "authed INTEGER NOT NULL," + "PRIMARY KEY(userid,name) ON CONFLICT REPLACE" + ")");
			}
			if (oldVersion <= 2 && newVersion >= 3) {
				paramSQLiteDatabase.execSQL("CREATE TABLE com_users (comno TEXT NOT NULL,uid TEXT NOT NULL,deviceId TEXT NOT NULL,PRIMARY KEY(comno,uid) ON CONFLICT REPLACE)");

				ContentValues value = new ContentValues();
				value.put("state", CertState.DELETED.code);
				// Revoked certificates are relabelled as deleted.
				paramSQLiteDatabase.update("certs", value, "state=" + CertState.REVOKED.code, null);
			}
			if (oldVersion <= 3 && newVersion >= 4) {
				paramSQLiteDatabase.execSQL("ALTER TABLE user_webs ADD priority INTEGER DEFAULT 0 NOT NULL");
				// Seeds each existing row's priority with its ROWID, giving existing rows distinct
				// priorities.
				paramSQLiteDatabase.execSQL("UPDATE user_webs " + "SET priority= " + "ROWID");
			}
			if (oldVersion <= 4 && newVersion >= 5) {
				paramSQLiteDatabase.execSQL("ALTER TABLE temp_keys ADD csr TEXT");
			}
			if (oldVersion <= 5 && newVersion >= 6) {
				paramSQLiteDatabase.execSQL("ALTER TABLE webs ADD iswebview INTEGER DEFAULT 1 NOT NULL");
			}

			if (oldVersion <= 6 && newVersion >= 7) {
				// Certificates of type OTHER with no userid get the first 10 characters of their
				// cn as userid.
				paramSQLiteDatabase.execSQL("UPDATE certs " + "SET userid=" + " SUBSTR(cn,1,10)" + " WHERE type=" + CertType.OTHER.code + " AND userid IS NULL");
			}
			if (oldVersion <= 7 && newVersion >= 8) {
				paramSQLiteDatabase.execSQL("ALTER TABLE certs ADD errtry INTEGER DEFAULT 0 NOT NULL");
				paramSQLiteDatabase.execSQL("ALTER TABLE certs ADD errlimit INTEGER");
				paramSQLiteDatabase.execSQL("ALTER TABLE certs ADD iserasekey INTEGER DEFAULT 0 NOT NULL");
				paramSQLiteDatabase.execSQL("ALTER TABLE certs ADD errtime INTEGER");
				paramSQLiteDatabase.execSQL("ALTER TABLE certs ADD isdevicebinding INTEGER DEFAULT 0 NOT NULL");
				paramSQLiteDatabase.execSQL("ALTER TABLE temp_keys ADD errlimit INTEGER");
				paramSQLiteDatabase.execSQL("ALTER TABLE temp_keys ADD iserasekey INTEGER DEFAULT 0 NOT NULL");
				paramSQLiteDatabase.execSQL("ALTER TABLE temp_keys ADD isdevicebinding INTEGER DEFAULT 0 NOT NULL");
			}

			if (oldVersion <= 8 && newVersion >= 9) {
				// Replaces raw user ids with hashes, then sets key to an empty string on deleted
				// certificates; an empty string is used because key is NOT NULL.
				migrateUserAttrs(paramSQLiteDatabase);

				ContentValues localContentValues = new ContentValues();
				localContentValues.put("key", "");
				paramSQLiteDatabase.update("certs", localContentValues, "state=" + CertState.DELETED.code, null);
			}

			if (oldVersion <= 9 && newVersion >= 10) {
				paramSQLiteDatabase.execSQL("ALTER TABLE temp_keys ADD certname TEXT");
			}

			if (oldVersion <= 10 && newVersion >= 11) {
				paramSQLiteDatabase.execSQL("ALTER TABLE certs ADD patternpwd BLOB");
			}

			// V12版新增的栏位
			if (oldVersion <= 11 && newVersion >= 12) {
				paramSQLiteDatabase.execSQL("ALTER TABLE certs ADD certclass TEXT");
				paramSQLiteDatabase.execSQL("ALTER TABLE webs ADD allowwebsn TEXT DEFAULT '*' NOT NULL");

				// Runs after the ALTER above, so the certclass column exists before it is filled.
				migrateCertClass(paramSQLiteDatabase);

				// 因為certs多了certclass 所以certs_with_app 要重建
				paramSQLiteDatabase.execSQL("DROP VIEW IF EXISTS certs_with_app");
				paramSQLiteDatabase.execSQL("CREATE VIEW certs_with_app AS SELECT c._id,c.userid,c.state,c.cn,c.sn,c.issdn,c.subdn,c.type,c.ntb,c.nta,c.chn,c.preauth,c.certname,c.pwdcached,c.pwdset,c.isdevicebinding,c.patternpwd NOTNULL AS app_pattern_enabled,c.certclass,c.certkeyusage,c.comno AS comno,b.com AS app_com,b.comno AS app_comno FROM certs AS c LEFT JOIN " + "(SELECT w.sn,w.com,w.comno FROM webs AS w UNION ALL SELECT a.sn,a.appcom,a.appcomno FROM apps AS a)" + " AS b ON c.appwebsn=b.sn");
			}

			if (oldVersion <= 12 && newVersion >= 13) {
				LOG.debug("update db schema to version 13");
				paramSQLiteDatabase.execSQL("ALTER TABLE certs ADD certkeyusage TEXT");

				paramSQLiteDatabase.execSQL("ALTER TABLE apps ADD authiv TEXT");
				paramSQLiteDatabase.execSQL("ALTER TABLE webs ADD authiv TEXT");

				// Runs after certkeyusage has been added, so the update statement has a column to
				// write.
				migrateCertKeyUsage(paramSQLiteDatabase);

				// 因为certs多了certkeyusage 所以certs_with_app 要重建
				paramSQLiteDatabase.execSQL("DROP VIEW IF EXISTS certs_with_app");
				paramSQLiteDatabase.execSQL("CREATE VIEW certs_with_app AS SELECT c._id,c.userid,c.state,c.cn,c.sn,c.issdn,c.subdn,c.type,c.ntb,c.nta,c.chn,c.preauth,c.certname,c.pwdcached,c.pwdset,c.isdevicebinding,c.patternpwd NOTNULL AS app_pattern_enabled,c.certclass,c.certkeyusage,c.comno AS comno,b.com AS app_com,b.comno AS app_comno FROM certs AS c LEFT JOIN " + "(SELECT w.sn,w.com,w.comno FROM webs AS w UNION ALL SELECT a.sn,a.appcom,a.appcomno FROM apps AS a)" + " AS b ON c.appwebsn=b.sn");
			}

			if(oldVersion <= 13 && newVersion >= 14) {
				LOG.debug("update db schema to version 14");
				paramSQLiteDatabase.execSQL("CREATE TABLE conf (key TEXT NOT NULL,value TEXT NOT NULL,PRIMARY KEY(key) ON CONFLICT REPLACE)");
			}

			if(oldVersion <= 14 && newVersion >= 15) {
				paramSQLiteDatabase.execSQL("ALTER TABLE webs ADD autoapplycert INTEGER DEFAULT 0");
				paramSQLiteDatabase.execSQL("ALTER TABLE webs ADD isloading INTEGER DEFAULT 1");
				paramSQLiteDatabase.execSQL("ALTER TABLE webs ADD isdevicebound INTEGER DEFAULT 0");
				paramSQLiteDatabase.execSQL("ALTER TABLE webs ADD isneedpwd INTEGER DEFAULT 0");
				paramSQLiteDatabase.execSQL("ALTER TABLE webs ADD isshowpartnerlist INTEGER DEFAULT 1");
			}

			// Runs for every file at version 15 or lower, so the view always ends up matching the
			// definition used by onCreate.
			if (oldVersion <= 15) {
				paramSQLiteDatabase.execSQL("DROP VIEW IF EXISTS certs_with_app");
				paramSQLiteDatabase.execSQL("CREATE VIEW certs_with_app AS SELECT c._id,c.userid,c.state,c.cn,c.sn,c.issdn,c.subdn,c.type,c.ntb,c.nta,c.chn,c.preauth,c.certname,c.pwdcached,c.pwdset,c.isdevicebinding,c.patternpwd NOTNULL AS app_pattern_enabled,c.certclass,c.certkeyusage,c.comno AS comno,b.com AS app_com,b.comno AS app_comno FROM certs AS c LEFT JOIN " + "(SELECT w.sn,w.com,w.comno FROM webs AS w UNION ALL SELECT a.sn,a.appcom,a.appcomno FROM apps AS a)" + " AS b ON c.appwebsn=b.sn");
			}

			paramSQLiteDatabase.setTransactionSuccessful();
			return;
		} finally {
			paramSQLiteDatabase.endTransaction();
		}

	}



	public final class CipherMigrateHook implements SQLiteDatabaseHook {
		public CipherMigrateHook() {
		}

		@Override
		public final void preKey(net.sqlcipher.database.SQLiteDatabase db) {
		}

		@Override
		public final void postKey(SQLiteDatabase db) {
			net.sqlcipher.Cursor cursor = null;
			try {

				cursor = db.rawQuery("PRAGMA cipher_migrate", null);
				while (cursor.moveToNext()) {
					getLogger().info("PRAGMA cipher_migrate rtn: {}", cursor.getString(0));
				}
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e2) {
						// no-op
					}
				}
			}
		}
	}
}
