/*
 * Gives out a stable device id for each pair of web and user, kept in the com_users table of the
 * repository's database. The uid is hashed before it is used in either the lookup or the insert.
 * An existing row wins; otherwise a new random id is made and stored. The method is synchronized,
 * so concurrent first calls on this instance for the same pair do not create two ids.
 */
package com.welnotix.twid.client;

import android.content.ContentValues;
import android.database.Cursor;

import com.welnotix.twid.store.CertRepository;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the device ids in com_users: one random id per web and (hashed) user, made on first use.
 */
@Singleton
public class DeviceIdStore implements DeviceIdProvider {
    public CertRepository repository;

    @Inject
    public DeviceIdStore(CertRepository repository) {
        this.repository = repository;
    }

    @Override
    public synchronized String getDeviceId(String comNo, String uid) {
        String userId = CertRepository.hashValue(uid);
        Cursor cursor = repository.db.query("com_users", new String[]{"deviceId"}, "comno=? and uid=?",
                new String[]{comNo, userId}, null, null, null);
        try {
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        // A random UUID with its four dashes removed and upper-cased, which gives 32 hex
        // characters.
        String deviceId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        ContentValues values = new ContentValues();
        values.put("comno", comNo);
        values.put("uid", userId);
        values.put("deviceId", deviceId);
        // SQLiteDatabase.insert returns -1 on failure. That case yields null, so the caller never
        // gets an id that was not stored.
        return repository.db.insert("com_users", null, values) < 0 ? null : deviceId;
    }
}
