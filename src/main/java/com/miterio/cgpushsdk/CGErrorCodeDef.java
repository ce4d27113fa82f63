package com.miterio.cgpushsdk;

/**
 * Public constants for SDK error codes.
 */
public class CGErrorCodeDef {

    /** Operation completed successfully. */
    public static final int CG_SUCCESS = 0;

    /** General / unclassified error. */
    public static final int CG_ERROR_GENERAL = 25001;

    /** A device identifier could not be obtained. */
    public static final int CG_ERROR_GET_DEVICE_ID_FAILED = 25003;

    /** An invalid or illegal parameter was provided. */
    public static final int CG_ERROR_INVALID_PARAM = 25005;

    /** SDK initialization failed. */
    public static final int CG_ERROR_SDK_INITIAL_FAILED = 25016;

    /** The operation or message type is not supported. */
    public static final int CG_ERROR_UNSUPPORT_MODE = 25018;

    /** General data parse error. */
    public static final int CG_ERROR_DATA_PARSE_ERROR = 25023;

    /** IK of profile is error during registration. */
    public static final int CG_ERROR_IK_ERROR = 25024;

    /** Register a duplicate profile. */
    public static final int CG_ERROR_PROFILE_DUPLICATE = 25025;

    /** No registered profile exists. */
    public static final int CG_ERROR_NO_PROFILE = 25026;

    /** Decryption of the PUSH message failed. */
    public static final int CG_ERROR_DECRYPT_ERROR = 25100;

    /** Encryption key is invalid. */
    public static final int CG_ERROR_ENC_KEY_ERROR = 25102;

    /** No Google Play Services installed on this device. */
    public static final int CG_ERROR_NO_GOOGLE_PLAY_SERVICE = 25401;

    /** An I/O error occurred while obtaining the push ID. */
    public static final int CG_ERROR_GET_PUSH_ID_IO_FAIL = 25402;

    /** The push ID has changed. */
    public static final int CG_ERROR_PUSH_ID_IS_CHANGED = 25403;

    /** Push ID is not set. */
    public static final int CG_ERROR_PUSH_ID_IS_NOT_SET = 25404;
}
