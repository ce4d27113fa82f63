package com.miterio.cgpushsdk;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONArray;

import com.miterio.crypto.KeyManager;

/**
 * The registered profiles (JSON strings), kept in a file in the app's files directory,
 * encrypted with the KeyManager's key.
 */
public class ProfileStore {
    public static final String FILE_NAME = "PROFILES";

    public Context context;
    public KeyManager keyManager;

    public ProfileStore(Activity activity, KeyManager keyManager) {
        this.context = activity;
        this.keyManager = keyManager;
    }

    /**
     * @return the stored profiles, empty when none are stored or the store cannot be read
     */
    public Vector<String> load() {
        Vector<String> list = new Vector<String>();
        try (InputStream in = context.openFileInput(FILE_NAME)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bos.write(buf, 0, n);
            }
            JSONArray arr = new JSONArray(new String(keyManager.decrypt(bos.toByteArray()), "UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getString(i));
            }
        } catch (FileNotFoundException e) {
            // nothing stored yet
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Replaces the stored profiles.
     *
     * @param list profiles in JSON string format
     */
    public void save(Vector<String> list) {
        try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
            out.write(keyManager.encrypt(new JSONArray(list).toString().getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
