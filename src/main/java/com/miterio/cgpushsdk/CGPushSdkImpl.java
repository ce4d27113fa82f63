/*
 * Implements the push SDK on Android around a list of profile records kept as JSON strings: each
 * public method loads the list afresh through ProfileStore, finds a record by its ClientID with
 * findProfileIndex and, when it changes the list, writes the whole list back through saveProfiles.
 * A push ID has to be held in memory first, set with setPushID or obtained through getPushID and
 * its callback, because registration copies it into each record and decryption derives the AES key
 * from a record's hex ServerKey and its stored PushID. Payload decryption checks bit 0 of FG,
 * decrypts CONT when needed and returns the value under the key chosen by findModeKey. OTP methods
 * load a record's Ik into a new MotpEngine. Outcomes are reported through the shared errorCode
 * field that getErrorCode returns.
 */
package com.miterio.cgpushsdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Vector;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

import com.miterio.crypto.AesCrypter;
import com.miterio.crypto.KeyManager;
import com.miterio.core.util.ChecksumUtil;
import com.miterio.core.util.CryptoException;
import com.miterio.core.util.HexCodec;

/**
 * Implementation of {@link CGPushSdk}.
 */
public class CGPushSdkImpl implements CGPushSdk {
    public static final String LOG_TAG = "CGPushSdkImpl";

    /**
     * Last result code, overwritten by most public methods and also by the background thread of
     * PushIdTask; read it through getErrorCode right after the call it belongs to.
     */
    public int errorCode;
    public Activity activity;
    public MotpEngine motpEngine;
    /**
     * Set only by a successful registerIK; the profile-based OTP methods read the Ik from the
     * stored record instead.
     */
    public String ik;
    /**
     * Push ID held in memory only and never persisted here, so it is null after construction until
     * setPushID runs; addProfile, getUpdateInfo and updateProfile refuse to work while it is null.
     */
    public String pushId;
    /**
     * Shared by every ProfileStore and MotpEngine this class creates, so all of them use the same
     * KeyManager instance.
     */
    public KeyManager keyManager;
    /**
     * Only one callback is kept: a second getPushID call replaces it, and the earlier task then
     * reports to the newer callback.
     */
    public PushIDCallback pushIdCallback;

    /**
     * A constructor to initialize CGPushSdk.
     *
     * @param activity the current activity of App
     */
    public CGPushSdkImpl(Activity activity) {
        this.activity = activity;
        // The KeyManager is built first because the MotpEngine built on the next line takes it as
        // an argument.
        keyManager = new KeyManager(this.activity);
        // This long-lived engine is used for the IK check, device ID and serial number; the OTP
        // methods build their own engines instead.
        motpEngine = new MotpEngine(this.activity, keyManager);
    }

    /**
     * Find profile position from profile vector list.
     *
     * @param list is a vector of profile
     * @param id is the profile id you want to find
     * @return position index
     */
    private int findProfileIndex(Vector<String> list, String id) {
        // Linear scan that returns the first match, so if two records share a ClientID the later
        // one can never be found. A null id never matches and gives -1.
        for(int i=0; i<list.size(); i++) {
            String profileJson = list.get(i);
            try {
                JSONObject profile = new JSONObject(profileJson);
                if(profile.getString("ClientID").equals(id)) {
                    return i;
                }
            } catch (JSONException e) {
                // A record that cannot be parsed, or that has no ClientID (getString throws), is
                // skipped rather than ending the search.
                e.printStackTrace();
            }

        }
        return -1;
    }

    /**
     * Derived a key by hashing server key and push id.
     *
     * @param serverKey A key used by GSS Server.
     * @param pushId PUSH notification device token.
     * @return An binary data of derived key.
     */
    private byte[] deriveKey(byte[] serverKey, String pushId) {
        byte[] derivedKey;
        try {
            // Each SHA-1 digest is 20 bytes, and digest() resets the MessageDigest, so the second
            // call hashes pushId alone and does not mix in serverKey.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] dervBase = md.digest(serverKey);
            byte[] dervCustom = md.digest(pushId.getBytes());

            // Key layout: bytes 0 to 15 are the first 16 bytes of SHA-1(serverKey) and bytes 16 to
            // 31 are the first 16 bytes of SHA-1(pushId); the last 4 bytes of each digest are
            // dropped. Encryption in getUpdateInfo and decryption in decryptContent and
            // getSignature must all build the key this same way.
            derivedKey = new byte[32];
            System.arraycopy(dervBase, 0, derivedKey, 0, 16);
            System.arraycopy(dervCustom, 0, derivedKey, 16, 16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        return derivedKey;
    }

    /**
     * Find correct text plain data to return, according to JSON mode
     *
     * @param obj is the decrypted content JSON object
     * @return key of the mode found, or null if none
     */
    private String findModeKey(JSONObject obj) {
        // Fixed order of preference: OD, od, CR, cr, SI, si, TB, tb. For example, an object that
        // has both "cr" and "SI" yields "cr". If none of them is present the result is null.
        String key = null;
        if(obj.has("OD")) {
            key = "OD";
        } else if(obj.has("OD".toLowerCase())) {
            key = "OD".toLowerCase();
        } else if(obj.has("CR")) {
            key = "CR";
        } else if(obj.has("CR".toLowerCase())) {
            key = "CR".toLowerCase();
        } else if(obj.has("SI")) {
            key = "SI";
        } else if(obj.has("SI".toLowerCase())) {
            key = "SI".toLowerCase();
        } else if(obj.has("TB")) {
            key = "TB";
        } else if(obj.has("TB".toLowerCase())) {
            key = "TB".toLowerCase();
        }
        return key;
    }

    /**
     * Decrypt PUSH notification content.
     *
     * @param content PUSH notification message in JSON string format.
     * @param token unused.
     * @return PUSH notification content to JSON string in plain text.
     */
    private String decryptContent(String content, String token) {
        String cont = null;
        try {
            JSONObject jObj = new JSONObject(content);
            // The payload's SN is matched against the stored ClientID field, so the server must
            // put the ClientID of the registered profile in SN.
            String sn = jObj.getString("SN");
            Vector<String> jsonArr = new ProfileStore(this.activity, this.keyManager).load();
            int regIndex = findProfileIndex(jsonArr, sn);
            if(regIndex == -1) {
                System.out.println("No register record");
                errorCode = CGErrorCodeDef.CG_ERROR_NO_PROFILE;
                return null;
            } else {
                String profile = jsonArr.get(regIndex);
                JSONObject proObj = new JSONObject(profile);
                String pushId = proObj.getString("PushID");
                if(pushId == null) {
                    errorCode = CGErrorCodeDef.CG_ERROR_PUSH_ID_IS_NOT_SET;
                    return null;
                }
                // ServerKey is stored hex-encoded, both by registerFromUrl and as given in
                // registerMotpProfile, and is turned back into bytes here before the key is
                // derived.
                String serverKey = proObj.getString("ServerKey");
                byte[] aesKey = deriveKey(HexCodec.hexToBytes(serverKey), pushId);

                // Bit 0 of FG marks CONT as encrypted. For example, FG=3 gives 3 & 1 = 1, so CONT
                // is decrypted; FG=2 gives 0, so CONT is used as plain text. Other bits are
                // ignored.
                int fgVal = jObj.getInt("FG");
                int isEncrypt = fgVal & 0x01;

                String c = jObj.getString("CONT");

                if(isEncrypt == 1) {
                    cont = aesDecrypt(aesKey, c);
                } else {
                    cont = c;
                }
                // aesDecrypt returns null on any failure, such as a wrong key or bad Base64, and
                // that null is reported here as DECRYPT_ERROR.
                if(cont == null) {
                    errorCode = CGErrorCodeDef.CG_ERROR_DECRYPT_ERROR;
                    return null;
                }
                // The plain content must itself be JSON, and the value under the chosen mode key
                // is the string this method returns.
                jObj = new JSONObject(cont);
                String modeKey = findModeKey(jObj);
                cont = jObj.getString(modeKey);

                errorCode = CGErrorCodeDef.CG_SUCCESS;
                return cont;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = CGErrorCodeDef.CG_ERROR_DATA_PARSE_ERROR;
        } catch (CryptoException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Register profile of server key.
     * <p>
     * Upon successful, the profile will be added to the store.
     *
     * @param data gss push message
     * @return register info of account
     */
    private RegInfo registerProfile(String data) {
        // The list is loaded before parsing so that the duplicate check and the append both work
        // on the same snapshot.
        Vector<String> jsonArr = new ProfileStore(activity, keyManager).load();
        try {
            JSONObject jObj = new JSONObject(data);
            // The input uses lowercase "clientId", but the record stores it as "ClientID" because
            // findProfileIndex matches on that key.
            String cid = jObj.getString("clientId");
            // A ClientID that is already stored is rejected as a duplicate instead of being
            // overwritten.
            if(findProfileIndex(jsonArr, cid) == -1) {
                JSONObject profile = new JSONObject();
                profile.put("Type","profile");
                profile.put("ClientID",cid);
                // The current push ID is stored in the record; decryptContent later derives the
                // key from this stored value and not from the field.
                profile.put("PushID",pushId);
                jsonArr.add(profile.toString());
                saveProfiles(jsonArr);
                RegInfo regInfo = new RegInfo();
                regInfo.setClientID(cid);
                regInfo.setPushID(pushId);
                return regInfo;
            } else {
                Log.d(LOG_TAG, "Profile Duplicate");
                errorCode = CGErrorCodeDef.CG_ERROR_PROFILE_DUPLICATE;
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = CGErrorCodeDef.CG_ERROR_INVALID_PARAM;
            return null;
        }
    }

    /**
     * Save profiles
     *
     * @param jsonArr profiles vector list
     */
    private void saveProfiles(Vector<String> jsonArr){
        new ProfileStore(activity, keyManager).save(jsonArr);
    }

    /**
     * Register mOTP profile of IK and server key.
     * <p>
     * Upon successful, the profile will be added to the store.
     *
     * @param data gss push message
     * @return mOTP register info
     */
    private RegInfo registerMotpProfile(String data) {
        try {
            JSONObject motpObj = new JSONObject(data);
            RegInfo info = new RegInfo();
            info.setAccount(motpObj.getString("account"));
            info.setPushID(pushId);

            String ik = motpObj.getString("ik");
            // The IK is accepted only when its check value is a multiple of 10. For example, a
            // check value of 1230 passes and 1234 is rejected with IK_ERROR.
            long ikChk = motpEngine.computeIkCheck(ik);

            if((ikChk % 10) == 0) {
                Vector<String> jsonArr = new ProfileStore(activity, keyManager).load();
                // The serial number from the engine becomes the record's ClientID, so the
                // duplicate check here is done by serial number.
                String sn = motpEngine.getSn();

                if(findProfileIndex(jsonArr, sn) != -1) {
                    errorCode = CGErrorCodeDef.CG_ERROR_PROFILE_DUPLICATE;
                    return null;
                } else {
                    // The device ID is only returned in RegInfo and is not stored in the record.
                    String deviceID = motpEngine.getDeviceId(false);

                    info.setDeviceID(deviceID);
                    info.setSN(sn);
                    info.setClientID(sn);
                    Log.d(LOG_TAG, "setSn finish");
                    JSONObject profile = new JSONObject();
                    profile.put("Type", "motpprofile");
                    profile.put("ClientID",sn);
                    profile.put("Account", motpObj.getString("account"));
                    profile.put("Ik", ik);
                    profile.put("Sn",sn);
                    profile.put("Mode",34);
                    // pushKey is stored as given, so decryptContent and getUpdateInfo expect it to
                    // already be hex text that HexCodec.hexToBytes can read.
                    profile.put("ServerKey", motpObj.getString("pushKey"));
                    profile.put("Flag",motpObj.getInt("flag"));
                    profile.put("PushID",pushId);
                    jsonArr.add(profile.toString());
                    // The new record is appended and the whole list is written back in one save.
                    saveProfiles(jsonArr);
                    errorCode = CGErrorCodeDef.CG_SUCCESS;
                    return info;
                }
            } else {
                System.out.println("IK error");
                errorCode = CGErrorCodeDef.CG_ERROR_IK_ERROR;
                return null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = CGErrorCodeDef.CG_ERROR_DATA_PARSE_ERROR;
            return null;
        }
    }

    /**
     * Register profile from registration data url.
     * <p>
     * Upon successful, the profile will be added to the store.
     *
     * @param url mOTP registration url
     * @return mOTP register info
     */
    private RegInfo registerFromUrl(String url) {
        DataParser dataParser = new DataParser(url);
        // A non-zero code from DataParser is copied into errorCode and ends registration before
        // anything is stored.
        errorCode = dataParser.getErrorCode();
        if(0 != errorCode) {
            System.out.println("data parse error");
            return null;
        }

        System.out.println("dataParser finish");

        RegInfo info = new RegInfo();
        info.setAccount(dataParser.getAccount());
        info.setPushID(pushId);

        byte[] pushServerKey = dataParser.getServerKey();
        String ik = dataParser.getIk();
        // The same rule as registerMotpProfile: the IK check value must be a multiple of 10.
        long ikChk = motpEngine.computeIkCheck(ik);

        if((ikChk % 10) == 0) {
            Vector<String> jsonArr = new ProfileStore(activity, keyManager).load();
            String sn = motpEngine.getSn();

            // Unlike registerMotpProfile, this path treats the account as the ClientID, so
            // duplicates are detected by account and not by serial number.
            if(findProfileIndex(jsonArr, dataParser.getAccount()) != -1) {
                errorCode = CGErrorCodeDef.CG_ERROR_PROFILE_DUPLICATE;
                return null;
            } else {
                String deviceID = motpEngine.getDeviceId(false);

                info.setDeviceID(deviceID);
                info.setSN(sn);
                System.out.println("setSn finish");
                // The derived key is not kept; a null result (SHA-1 unavailable) aborts before
                // saving with ENC_KEY_ERROR.
                byte[] aesKey = deriveKey(pushServerKey, pushId);
                if(aesKey == null) {
                    System.out.println("deriveKey error");
                    errorCode = CGErrorCodeDef.CG_ERROR_ENC_KEY_ERROR;
                    return null;
                }

                System.out.println("deriveKey finish");
                JSONObject profile = new JSONObject();
                try {
                    profile.put("Type", "motpprofile");
                    profile.put("ClientID",dataParser.getAccount());
                    profile.put("Account",dataParser.getAccount());
                    profile.put("Ik",ik);
                    profile.put("Sn",sn);
                    profile.put("IkName",dataParser.getIkName());
                    profile.put("Mode",34);
                    // The raw server key bytes are stored as hex so that the later hexToBytes
                    // calls can recover them.
                    profile.put("ServerKey", HexCodec.bytesToHex(pushServerKey));
                    profile.put("PushUrl",dataParser.getPushUrl());
                    profile.put("Flag",dataParser.getFlag());
                    profile.put("PushID",pushId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArr.add(profile.toString());
                saveProfiles(jsonArr);
                errorCode = CGErrorCodeDef.CG_SUCCESS;
                return info;
            }
        } else {
            System.out.println("IK error");
            errorCode = CGErrorCodeDef.CG_ERROR_IK_ERROR;
            return null;
        }
    }

    /**
     * Encrypt data using AES/CTR/NoPadding mode
     *
     * @param key AES Key
     * @param in Original data
     * @return Encrypted data
     */
    private byte[] aesEncrypt(byte[] key, String in) {
        // Returns null on any exception, so callers must expect null and not an exception.
        byte[] out = null;
        try {
            AesCrypter crypter = new AesCrypter(key, "AES/CTR/NoPadding");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            out = crypter.crypt(Cipher.ENCRYPT_MODE, in.getBytes(), bos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Decrypt data using AES/CTR/PKCS5Padding mode
     *
     * @param key AES Key
     * @param in Base64 encoded encrypted data
     * @return Original data
     */
    private String aesDecrypt(byte[] key, String in) {
        try {
            AesCrypter crypter = new AesCrypter(key, "AES/CTR/PKCS5Padding");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The input is Base64 text decoded with the DEFAULT flags, and the result is turned
            // into a String with the platform default charset; any failure gives null, which
            // decryptContent and getSignature turn into DECRYPT_ERROR.
            byte[] out = crypter.crypt(Cipher.DECRYPT_MODE, Base64.decode(in, Base64.DEFAULT), bos);
            return new String(out);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Registers the given GSS Profile.
     * <p>
     * The value is Gss Profile in JSON string format. Please refer to the document for details.
     *
     * @param data Gss Profile in JSON string format
     * @return RegInfo Registration information.
     */
    @Override
    public RegInfo addProfile(String data) {
        System.out.println("addProfile");
        if(data == null || data.length() == 0) {
            errorCode = CGErrorCodeDef.CG_ERROR_INVALID_PARAM;
            return null;
        }

        // A push ID is needed before any registration because every record stores it, and key
        // derivation later depends on it.
        if(pushId == null) {
            System.out.println("PushID is not set yet");
            errorCode = CGErrorCodeDef.CG_ERROR_PUSH_ID_IS_NOT_SET;
            return null;
        }

        try {
            if(data.toLowerCase().startsWith("http")){
                return registerFromUrl(data);
            }
            JSONObject jObj = new JSONObject(data);
            // Routing: a "type" equal to motpProfile (case ignored) goes to registerMotpProfile,
            // any other "type" is refused as unsupported, and no "type" at all means a plain
            // profile.
            if(jObj.has("type")) {
                String type = jObj.getString("type");
                if (type.equalsIgnoreCase("motpProfile")) {
                    return registerMotpProfile(data);
                } else {
                    errorCode = CGErrorCodeDef.CG_ERROR_UNSUPPORT_MODE;
                    return null;
                }
            } else {
                return registerProfile(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = CGErrorCodeDef.CG_ERROR_DATA_PARSE_ERROR;
            return null;
        }
    }

    /**
     * Checks the given data is for current token or not.
     * <p>
     * The value is PUSH Notification payload in JSON string format. Please refer to the document for details.
     *
     * @param data a Payload in JSON string format
     * @return true if the payload is for current token, or false if not.
     */
    @Override
    public boolean checkTokenExist(String data) {
        // The token is the value saved by setCurrentToken in the private "Data" preferences under
        // "current_token".
        SharedPreferences spf = activity.getSharedPreferences("Data", Activity.MODE_PRIVATE);
        String token = spf.getString("current_token", null);
        // With no token saved, every payload is accepted and nothing is parsed, so even null data
        // returns true and errorCode is left unchanged.
        if(token == null) {
            return true;
        }
        try {
            JSONObject jObj = new JSONObject(data);
            String sn = jObj.getString("SN");
            Vector<String> jsonArr = new ProfileStore(this.activity, this.keyManager).load();
            int regIndex = findProfileIndex(jsonArr, sn);
            if(regIndex == -1) {
                System.out.println("No register record");
                errorCode = CGErrorCodeDef.CG_ERROR_NO_PROFILE;
                return false;
            } else {
                // The SN must be both registered and equal to the saved token; a registered but
                // different SN returns false without changing errorCode.
                if(sn.equals(token)) {
                    errorCode = CGErrorCodeDef.CG_SUCCESS;
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = CGErrorCodeDef.CG_ERROR_DATA_PARSE_ERROR;
            return false;
        }
    }

    /**
     * Decrypts a Gss Server push message.
     * <p>
     * The value is a Payload in JSON string format. Please refer to the document for details.
     *
     * @param data a Payload in JSON string format
     * @return the decrypted push message, or null if the payload is invalid
     */
    @Override
    public String decryptPushMsg(String data) {
        if(data == null) {
            System.out.println("pushMsg is null");
            errorCode = CGErrorCodeDef.CG_ERROR_INVALID_PARAM;
            return null;
        } else {
            // Only a null payload is refused here; an empty or malformed string reaches
            // decryptContent and ends as DATA_PARSE_ERROR.
            return decryptContent(data, "");
        }
    }

    /**
     * Returns a Challenge-Response one-time password.
     *
     * @param  challenge The `Challenge` required by the push message
     * @param  clientID  The `ClientID` required by the push message
     * @return The Challenge-Response one-time password (OTP), or null if the `Challenge` or `ClientID` is invalid.
     *
     * @see #decryptPushMsg(String)
     */
    public String getCrOTP(String challenge, String clientID) {
        if(clientID == null || clientID.length() == 0) {
            errorCode = CGErrorCodeDef.CG_ERROR_INVALID_PARAM;
            return null;
        }
        try {
            // A new engine is built for each call, so no IK state carries over between calls or
            // leaks into the shared motpEngine.
            MotpEngine engine = new MotpEngine(this.activity, this.keyManager);
            Vector<String> jsonArr = new ProfileStore(this.activity, this.keyManager).load();
            // An empty store and an unknown ClientID both report NO_PROFILE.
            if(jsonArr.size() == 0) {
                System.out.println("No register record");
                errorCode = CGErrorCodeDef.CG_ERROR_NO_PROFILE;
                return null;
            }
            int regIndex = findProfileIndex(jsonArr, clientID);

            if(regIndex == -1) {
                errorCode = CGErrorCodeDef.CG_ERROR_NO_PROFILE;
                return null;
            } else {
                String profileJson = jsonArr.get(regIndex);
                JSONObject proObj = new JSONObject(profileJson);
                // Plain "profile" records have no Ik, so for them getString throws and the call
                // ends with DATA_PARSE_ERROR. The text "None" is treated as a missing IK.
                String ik = proObj.getString("Ik");
                if((ik == null) || (ik.equals("None"))) {
                    errorCode = CGErrorCodeDef.CG_ERROR_IK_ERROR;
                    return null;
                }
                engine.setIk(ik);
                // OCRA suite: HOTP with SHA-1 cut to 6 digits, an alphanumeric challenge of up to
                // 64 characters (QA64) and a 30-second time step (T30S).
                String otp = engine.generateOcraOtp("OCRA-1:HOTP-SHA1-6:QA64-T30S", challenge);

                if(otp != null) {
                    errorCode = CGErrorCodeDef.CG_SUCCESS;
                    return otp;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = CGErrorCodeDef.CG_ERROR_SDK_INITIAL_FAILED;
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = CGErrorCodeDef.CG_ERROR_DATA_PARSE_ERROR;
            return null;
        }
        // Reached only when the engine returned a null OTP.
        errorCode = CGErrorCodeDef.CG_ERROR_GENERAL;
        return null;
    }

    /**
     * Returns the last error code.
     *
     * @return The last error code, one of {@link CGErrorCodeDef}.
     */
    @Override
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the motp device id.
     */
    public String getMotpDeviceID() {
        // Uses the long-lived engine; a null ID sets GET_DEVICE_ID_FAILED, while a non-null ID
        // leaves errorCode as it was.
        String deviceID = motpEngine.getMotpDeviceId();
        if(deviceID == null) {
            errorCode = CGErrorCodeDef.CG_ERROR_GET_DEVICE_ID_FAILED;
        }

        return deviceID;
    }

    /**
     * Returns a profile.
     *
     * @param clientID The ClientID of profile.
     * @return a profile refer to 'clientID'
     */
    public Profile getProfile(String clientID) {
        if(clientID == null || clientID.length() == 0) {
            errorCode = CGErrorCodeDef.CG_ERROR_INVALID_PARAM;
            return null;
        }

        Vector<String> jsonArr = new ProfileStore(this.activity, this.keyManager).load();
        int regIndex = findProfileIndex(jsonArr, clientID);

        if(regIndex == -1) {
            errorCode = CGErrorCodeDef.CG_ERROR_NO_PROFILE;
            return null;
        } else {
            String profileJson = jsonArr.get(regIndex);
            try {
                JSONObject jObj = new JSONObject(profileJson);
                String type = jObj.getString("Type");
                String id = jObj.getString("ClientID");
                // Every record type has to carry Type, ClientID and PushID, or the lookup ends
                // with DATA_PARSE_ERROR.
                String pushId = jObj.getString("PushID");

                if (type.equals("profile")) {
                    Profile profile = new Profile();
                    profile.setType(type);
                    profile.setClientId(id);
                    profile.setPushId(pushId);
                    errorCode = CGErrorCodeDef.CG_SUCCESS;
                    return profile;
                }else if (type.equals("motpprofile")) {
                    String sn = jObj.getString("Sn");
                    String account = jObj.getString("Account");
                    MOTPProfile profile = new MOTPProfile();
                    profile.setClientId(id);
                    profile.setType(type);
                    profile.setPushId(pushId);
                    profile.setSn(sn);
                    profile.setAccount(account);
                    errorCode = CGErrorCodeDef.CG_SUCCESS;
                    return profile;
                } else {
                    // An unknown Type returns null without changing errorCode.
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = CGErrorCodeDef.CG_ERROR_DATA_PARSE_ERROR;
                return null;
            }
        }
    }

    /**
     * Returns a list of registered ClientID.
     *
     * @return a list of registered ClientID
     */
    @Override
    public ArrayList<String> getProfileList() {
        ArrayList<String> list = new ArrayList<String>();
        Vector<String> jsonArr = new ProfileStore(this.activity, this.keyManager).load();
        try {
            // An empty store returns null rather than an empty list, with NO_PROFILE.
            if(jsonArr.size() == 0) {
                errorCode = CGErrorCodeDef.CG_ERROR_NO_PROFILE;
                return null;
            }
            for(String prof : jsonArr) {

                    // One record without a readable ClientID aborts the whole list with
                    // DATA_PARSE_ERROR.
                    JSONObject jObj = new JSONObject(prof);
                    String id = jObj.getString("ClientID");
                    list.add(id);
            }
            errorCode = CGErrorCodeDef.CG_SUCCESS;
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = CGErrorCodeDef.CG_ERROR_DATA_PARSE_ERROR;
            return null;
        }
    }

    /**
     * Requests a push ID asynchronously; the result is passed to the callback.
     *
     * @param sender sender ID for the push service.
     * @param callback callback function
     */
    @Override
    public void getPushID(String sender, PushIDCallback callback) {
        // The callback has to be stored before the task starts, because onPostExecute reads it
        // from the field.
        pushIdCallback = callback;
        // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread,
        // so the result arrives later and this method returns at once.
        new PushIdTask().execute(sender);
    }

    /**
     * Returns a signature OTP for an SI mode push message.
     *
     * @param base64Jwt Base64 encoded JSON message with "msginfo" and "content" objects
     * @return signature, or null if the message is invalid.
     */
    public String getSignature(String base64Jwt) {
        if(base64Jwt == null) {
            errorCode = CGErrorCodeDef.CG_ERROR_INVALID_PARAM;
            return null;
        }

        // Expected shape after decoding: an object with "msginfo" holding "clientid", and
        // "content" holding SN, FG and CONT.
        String jwsText = new String(Base64.decode(base64Jwt, Base64.NO_WRAP));
        String msgInfo;
        String cid;
        String cont;
        try {
            msgInfo = new JSONObject(jwsText).getJSONObject("msginfo").toString();
            // The record is looked up by msginfo's clientid; the SN inside content is required but
            // not used for the lookup.
            cid = new JSONObject(msgInfo).getString("clientid");
            cont = new JSONObject(jwsText).getJSONObject("content").toString();
        } catch (JSONException e) {
            errorCode = CGErrorCodeDef.CG_ERROR_DATA_PARSE_ERROR;
            e.printStackTrace();
            return null;
        }

        try {
            JSONObject jObj = new JSONObject(cont);
            // fails with a parse error when the content has no SN
            jObj.getString("SN");
            Vector<String> jsonArr = new ProfileStore(this.activity, this.keyManager).load();
            int regIndex = findProfileIndex(jsonArr, cid);
            if(regIndex == -1) {
                System.out.println("No register record");
                errorCode = CGErrorCodeDef.CG_ERROR_NO_PROFILE;
                return null;
            } else {
                String profileJson = jsonArr.get(regIndex);
                JSONObject proObj = new JSONObject(profileJson);
                String pushId = proObj.getString("PushID");
                if(pushId == null) {
                    errorCode = CGErrorCodeDef.CG_ERROR_PUSH_ID_IS_NOT_SET;
                    return null;
                }
                String serverKey = proObj.getString("ServerKey");
                // Key derivation and the FG bit test repeat decryptContent, so the two methods
                // must change together.
                byte[] aesKey = deriveKey(HexCodec.hexToBytes(serverKey), pushId);
                String ik = proObj.getString("Ik");

                int fgVal = jObj.getInt("FG");
                int isEncrypt = fgVal & 0x01;
                String c = jObj.getString("CONT");

                if(isEncrypt == 1) {
                    cont = aesDecrypt(aesKey, c);
                } else {
                    cont = c;
                }
                System.out.println("cont=" + cont);
                if(cont == null) {
                    errorCode = CGErrorCodeDef.CG_ERROR_DECRYPT_ERROR;
                    return null;
                }
                jObj = new JSONObject(cont);
                String modeKey = findModeKey(jObj);
                // Only SI content is accepted for a signature; OD, CR or TB, or no mode key at
                // all, give UNSUPPORT_MODE.
                if(modeKey == null || !modeKey.equalsIgnoreCase("SI")) {
                    System.out.println("unsupport mode=" + modeKey);
                    errorCode = CGErrorCodeDef.CG_ERROR_UNSUPPORT_MODE;
                    return null;
                }
                String challenge = jObj.getString(modeKey);

                try {
                    MotpEngine engine = new MotpEngine(this.activity, this.keyManager);
                    engine.setIk(ik);
                    // Unlike getCrOTP, this engine is initialised before the OTP is made.
                    engine.init();
                    // challenges over 128 bytes are replaced by the lowercase hex of their digest
                    if (challenge.getBytes().length > 128) {
                        challenge = HexCodec.bytesToHex(ChecksumUtil.digest(challenge.getBytes())).toLowerCase();
                        System.out.printf("len=%d, digestHex=%s\n", challenge.length(), challenge);
                    }
                    // The same OCRA suite as getCrOTP, so the challenge has to fit QA64; the
                    // shortening above applies only when the challenge is longer than 128 bytes.
                    String otp = engine.generateOcraOtp("OCRA-1:HOTP-SHA1-6:QA64-T30S", challenge);

                    if (otp != null) {
                        errorCode = CGErrorCodeDef.CG_SUCCESS;
                        return otp;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    errorCode = CGErrorCodeDef.CG_ERROR_SDK_INITIAL_FAILED;
                    return null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = CGErrorCodeDef.CG_ERROR_DATA_PARSE_ERROR;
            return null;
        } catch (CryptoException e) {
            // A CryptoException falls through to the GENERAL error below.
            e.printStackTrace();
        }
        errorCode = CGErrorCodeDef.CG_ERROR_GENERAL;
        return null;
    }

    /**
     * Returns a Time based one-time password
     *
     * @param clientID a ClientID
     * @return A Time based one-time password, or null if the ClientID is invalid.
     *
     * @see #decryptPushMsg(String)
     */
    @Override
    public String getTbOTP(String clientID) {
        if(clientID == null || clientID.length() == 0) {
            errorCode = CGErrorCodeDef.CG_ERROR_INVALID_PARAM;
            return null;
        }
        try {
            // The same lookup and Ik checks as getCrOTP, but here the engine is initialised before
            // a time-based OTP is generated.
            MotpEngine engine = new MotpEngine(this.activity, this.keyManager);
            Vector<String> jsonArr = new ProfileStore(this.activity, this.keyManager).load();
            if(jsonArr.size() == 0) {
                System.out.println("No register record");
                errorCode = CGErrorCodeDef.CG_ERROR_NO_PROFILE;
                return null;
            }
            int regIndex = findProfileIndex(jsonArr, clientID);

            if(regIndex == -1) {
                errorCode = CGErrorCodeDef.CG_ERROR_NO_PROFILE;
                return null;
            } else {
                String profileJson = jsonArr.get(regIndex);
                JSONObject proObj = new JSONObject(profileJson);
                String ik = proObj.getString("Ik");
                if((ik == null) || (ik.equals("None"))) {
                    errorCode = CGErrorCodeDef.CG_ERROR_IK_ERROR;
                    return null;
                }
                engine.setIk(ik);
                engine.init();
                String otp = engine.generateOtp(0);

                if(otp != null) {
                    errorCode = CGErrorCodeDef.CG_SUCCESS;
                    return otp;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = CGErrorCodeDef.CG_ERROR_SDK_INITIAL_FAILED;
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = CGErrorCodeDef.CG_ERROR_DATA_PARSE_ERROR;
            return null;
        }
        errorCode = CGErrorCodeDef.CG_ERROR_GENERAL;
        return null;
    }

    /**
     * Gets a push ID information
     *
     * @return updateInfo list
     */
    public UpdateInfo[] getUpdateInfo() {
        // The current push ID is compared with each record's stored PushID, so it has to be set
        // first.
        if(pushId == null) {
            errorCode = CGErrorCodeDef.CG_ERROR_PUSH_ID_IS_NOT_SET;
            return null;
        }
        ArrayList<UpdateInfo> infoList = new ArrayList<UpdateInfo>();

        Vector<String> jsonArr = new ProfileStore(activity, this.keyManager).load();
        if(jsonArr.size() == 0) {
            errorCode = CGErrorCodeDef.CG_ERROR_NO_PROFILE;
            return null;
        }
        try {
            for(String prof : jsonArr) {
            JSONObject jObj = new JSONObject(prof);
            String type = jObj.getString("Type");
            // Only mOTP records get an encrypted push ID; every other record type gets the current
            // push ID in plain text.
            if (type.equals("motpprofile")) {
                String oldPushId = jObj.getString("PushID");
                // mOTP records that already hold the current push ID are left out of the result,
                // so an empty array is possible.
                if(oldPushId.equals(pushId)) {//Do not need update
                    continue;
                }
                String account = jObj.getString("Account");
                String serverKey = jObj.getString("ServerKey");
                // The key is derived from the old stored push ID, so the server, which knows that
                // ID, can decrypt the new one. Call this before updateProfile, because
                // updateProfile replaces the stored PushID and the record would then be skipped.
                byte[] derivedKey = deriveKey(HexCodec.hexToBytes(serverKey), oldPushId);
                byte[] aesOut = aesEncrypt(derivedKey, pushId);
                byte[] chk = ChecksumUtil.checksum(pushId.getBytes());
                // Layout: the ciphertext followed by the last 4 bytes of the checksum of the new
                // push ID. For example, a 152-byte aesOut gives a 156-byte buffer and a
                // 312-character hex string.
                byte[] newBuf = new byte[aesOut.length + 4];
                System.arraycopy(aesOut, 0, newBuf, 0, aesOut.length);
                System.arraycopy(chk, chk.length - 4, newBuf, aesOut.length, 4);
                String encPushId = HexCodec.bytesToHex(newBuf);
                String sn = jObj.getString("Sn");
                String clientID = jObj.getString("ClientID");
                UpdateInfo info = new UpdateInfo();

                info.setSn(sn);
                info.setEncPushID(encPushId);
                info.setClientID(clientID);
                info.setAccount(account);
                // Nothing is saved here; stored PushIDs change only through updateProfile.
                infoList.add(info);
            }else {
                UpdateInfo info = new UpdateInfo();
                String clientID = jObj.getString("ClientID");
                info.setEncPushID(pushId);
                info.setClientID(clientID);
                infoList.add(info);
            }
            }
            errorCode = CGErrorCodeDef.CG_SUCCESS;
            return infoList.toArray(new UpdateInfo[infoList.size()]);
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = CGErrorCodeDef.CG_ERROR_DATA_PARSE_ERROR;
        } catch (CryptoException e) {
            e.printStackTrace();
            errorCode = CGErrorCodeDef.CG_ERROR_GENERAL;
        }
        return null;
    }

    /**
     * Gets SDK version
     *
     * @return SDK version
     */
    public String getVersion() {
        return "1.0.22.0214";
    }

    /**
     * Registers IK, to get mOTP device id and serial number.
     *
     * @param ik mOTP IK
     * @return mOTP registration information
     */
    @Override
    public RegInfo registerIK(String ik) {

        try {
            MotpEngine engine = new MotpEngine(this.activity, this.keyManager);

            // The IK check uses the long-lived engine, while OTP setup uses the new engine; the
            // device ID and serial number come from the long-lived engine.
            long ikChk = this.motpEngine.computeIkCheck(ik);

            if((ikChk % 10) == 0) {
                engine.setIk(ik);
                engine.init();
                // Generating one OTP makes sure the IK works before it is kept; its value is
                // discarded.
                engine.generateOtp(0);
                // The IK is kept only in memory and no profile record is created.
                this.ik = ik;
                errorCode = CGErrorCodeDef.CG_SUCCESS;
                String deviceID = this.motpEngine.getDeviceId(false);
                String sn = this.motpEngine.getSn();
                RegInfo info = new RegInfo();
                info.setDeviceID(deviceID);
                info.setSN(sn);
                return info;
            } else {
                System.out.println("IK error");
                errorCode = CGErrorCodeDef.CG_ERROR_IK_ERROR;
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = CGErrorCodeDef.CG_ERROR_SDK_INITIAL_FAILED;
            return null;
        }
    }

    /**
     * Remove a registered profile.
     *
     * @param clientID The ClientID you want to remove.
     * @return result code
     */
    @Override
    public int removeProfile(String clientID) {
        if(clientID == null || clientID.length() == 0) {
            // An empty argument returns INVALID_PARAM without changing errorCode.
            return CGErrorCodeDef.CG_ERROR_INVALID_PARAM;
        }

        Vector<String> jsonArr = new ProfileStore(this.activity, this.keyManager).load();
        int regIndex = findProfileIndex(jsonArr, clientID);

        if(regIndex != -1) {
            // Only the first matching record is removed.
            jsonArr.remove(regIndex);
            saveProfiles(jsonArr);
            errorCode = CGErrorCodeDef.CG_SUCCESS;
            return CGErrorCodeDef.CG_SUCCESS;
        } else {
            errorCode = CGErrorCodeDef.CG_ERROR_NO_PROFILE;
            return CGErrorCodeDef.CG_ERROR_NO_PROFILE;
        }
    }

    /**
     * Saves current token.
     *
     * @param token ClientID of a registered profile, or null / empty to clear it.
     */
    public void setCurrentToken(String token) {
        SharedPreferences spf = activity.getSharedPreferences("Data", Activity.MODE_PRIVATE);
        if(token == null || token.length() == 0) {
            // commit() writes synchronously, so checkTokenExist sees the change at once; clearing
            // makes checkTokenExist accept every payload.
            spf.edit().putString("current_token", null).commit();
            errorCode = CGErrorCodeDef.CG_SUCCESS;
        } else {
            Vector<String> jsonArr = new ProfileStore(this.activity, this.keyManager).load();
            int regIndex = findProfileIndex(jsonArr, token);
            // Only a ClientID that is already stored can become the current token; otherwise
            // nothing is saved and NO_PROFILE is set.
            if(regIndex != -1) {
                spf.edit().putString("current_token", token).commit();
                errorCode = CGErrorCodeDef.CG_SUCCESS;
            } else {
                errorCode = CGErrorCodeDef.CG_ERROR_NO_PROFILE;
            }
        }
    }

    /**
     * Set push ID
     *
     * @param pushID push notification device token
     * @return result code
     */
    @Override
    public int setPushID (String pushID){
        if(pushID == null ) {
            System.out.println("pushID is null");
            return  CGErrorCodeDef.CG_ERROR_INVALID_PARAM;
        }

        // Stored only in memory, so it is lost when this object is recreated; already saved
        // records keep their old PushID until updateProfile.
        this.pushId = pushID;

        errorCode = CGErrorCodeDef.CG_SUCCESS;
        return CGErrorCodeDef.CG_SUCCESS;
    }

    /**
     * Update push ID for a registered profile.
     *
     * @param clientID client id
     * @return result code
     */
    public int updateProfile (String clientID){
        if(pushId == null) {
            return CGErrorCodeDef.CG_ERROR_PUSH_ID_IS_NOT_SET;
        }

        Vector<String> jsonArr = new ProfileStore(this.activity, this.keyManager).load();
        if(jsonArr.size() == 0) {
            System.out.println("No register record");
            errorCode = CGErrorCodeDef.CG_ERROR_NO_PROFILE;
            return CGErrorCodeDef.CG_ERROR_NO_PROFILE;
        }

        int regIndex = findProfileIndex(jsonArr, clientID);

        if(regIndex != -1) {
            String profile = jsonArr.get(regIndex);
            // The record is removed and then appended again, so an updated record moves to the end
            // of the list.
            jsonArr.remove(regIndex);
            JSONObject jObj;
            try {
                jObj = new JSONObject(profile);
                jObj.put("PushID",pushId);
            } catch (JSONException e) {
                // Returning here skips saveProfiles, so the stored list stays unchanged.
                return CGErrorCodeDef.CG_ERROR_DATA_PARSE_ERROR;
            }
            jsonArr.add(jObj.toString());
            // Only the chosen record's PushID changes; other records still hold their old values,
            // which getUpdateInfo relies on.
            saveProfiles(jsonArr);
            return CGErrorCodeDef.CG_SUCCESS;
        } else {
            errorCode = CGErrorCodeDef.CG_ERROR_NO_PROFILE;
            return CGErrorCodeDef.CG_ERROR_NO_PROFILE;
        }
    }

    /**
     * An AsyncTask to get a push ID.
     */
    public class PushIdTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... strings) {
            PushIdClient client = new PushIdClient();
            // strings[0] is the sender passed to getPushID; errorCode is written from this worker
            // thread.
            String pushID = client.requestPushId(activity, strings[0]);
            if(pushID == null) {
                errorCode = client.getErrorCode();
            } else {
                errorCode = CGErrorCodeDef.CG_SUCCESS;
            }
            return pushID;
        }

        @Override
        public void onPostExecute(String pushID) {
            super.onPostExecute(pushID);
            // On failure the callback receives null, and the reason is left in errorCode.
            if(pushIdCallback != null) {
                pushIdCallback.callback(pushID);
            }
        }

    }
}
