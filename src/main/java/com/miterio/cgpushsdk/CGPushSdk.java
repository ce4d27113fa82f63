package com.miterio.cgpushsdk;

import java.util.ArrayList;

/**
 * Push SDK for profile registration, push message decryption and OTP generation.
 */
public interface CGPushSdk {

    /**
     * Registers the given GSS Profile.
     * <p>
     * The value is Gss Profile in JSON string format. Please refer to the document for details.
     *
     * @param profile Gss Profile in JSON string format
     * @return RegInfo Registration information.
     */
    public RegInfo addProfile(String profile);

    /**
     * Checks the given data is for current token or not.
     * <p>
     * The value is PUSH Notification payload in JSON string format. Please refer to the document for details.
     *
     * @param data a Payload in JSON string format
     * @return true if the payload is for current token, or false if not.
     */
    public boolean checkTokenExist(String data);

    /**
     * Decrypts a Gss Server push message.
     * <p>
     * The value is a Payload in JSON string format. Please refer to the document for details.
     *
     * @param payload a Payload in JSON string format
     * @return the decrypted push message, or null if the payload is invalid
     */
    public String decryptPushMsg(String payload);

    /**
     * Returns a Challenge-Response one-time password.
     *
     * @param  challenge The `Challenge` required by the push message
     * @param  clientID  The `ClientID` required by the push message
     * @return The Challenge-Response one-time password (OTP), or null if the `Challenge` or `ClientID` is invalid.
     *
     * @see #decryptPushMsg(String)
     */
    public String getCrOTP(String challenge,String clientID);

    /**
     * Returns the motp device id.
     */
    public String getMotpDeviceID();

    /**
     * Returns the last error code.
     *
     * @return The last error code, one of {@link CGErrorCodeDef}.
     */
    public int getErrorCode();

    /**
     * Returns a profile.
     *
     * @param clientID The ClientID of profile.
     * @return a profile refer to 'clientID'
     */
    public Profile getProfile(String clientID);

    /**
     * Returns a list of registered ClientID.
     *
     * @return a list of registered ClientID
     */
    public ArrayList<String> getProfileList();

    /**
     * Requests a push ID asynchronously; the result is passed to the callback.
     *
     * @param sender sender ID for the push service.
     * @param callback callback function
     */
    public void getPushID(String sender, PushIDCallback callback);

    /**
     * Returns a Time based one-time password
     *
     * @param clientID a ClientID
     * @return A Time based one-time password, or null if the ClientID is invalid.
     *
     * @see #decryptPushMsg(String)
     */
    public String getTbOTP(String clientID);

    /**
     * Gets a push ID information
     *
     * @return updateInfo list
     */
    public UpdateInfo[] getUpdateInfo();

    /**
     * Gets SDK version
     *
     * @return SDK version
     */
    public String getVersion();

    /**
     * Registers IK, to get mOTP device id and serial number.
     *
     * @param ik mOTP IK
     * @return mOTP registration information
     */
    public RegInfo registerIK(String ik);

    /**
     * Remove a registered profile.
     *
     * @param clientID The ClientID you want to remove.
     * @return result code
     */
    public int removeProfile(String clientID);

    /**
     * Saves current token.
     *
     * @param token ClientID of a registered profile, or null / empty to clear it.
     */
    public void setCurrentToken(String token);

    /**
     * Set push ID
     *
     * @param pushID push notification device token
     * @return result code
     */
    public int setPushID(String pushID);

    /**
     * Update push ID for a registered profile.
     *
     * @param clientID client id
     * @return result code
     */
    public int updateProfile(String clientID);

}
