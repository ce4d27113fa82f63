/*
 * Defines the SDK's result codes as enum constants, each holding a code string and a message, and
 * builds composite results from them. The static factories withPrefix, of, fromServer and
 * fromCrypto do not create new values. Each one overwrites the code and message of the single
 * SDK_COMBINED_ERRNO constant and returns it, so all composite results share that one mutable
 * instance. The prefix applied depends on MidClient.errCodeType: 1 selects the numeric prefixes
 * and any other value selects the letter prefixes. fromCode maps a code string back to a constant,
 * and ResultBean pairs it with of as a fallback.
 */
package com.welnotix.mid.net;

import com.welnotix.mid.cert.MidClient;
import com.welnotix.taskqueue.Outcome;

public enum ErrorCode implements Outcome {
    /**
     * common error
     */
    SUCCESS("0000", "成功"),
    /**
     * withPrefix returns this instead of SUCCESS when errCodeType is 1. fromCode("0") also
     * resolves here rather than to TWID_OK, because this constant is declared first.
     */
    SUCCESS_NEW("0", "成功"),
    EXCEPTION_ERR("9999", "例外錯誤訊息"),

    /**
     * 環境
     * prefix: 1xxx
     */
    ENV_NO_REQ_PERM_ERR("1000", "執行的權限不足，請先允許開放權限。"),
    ENV_ROOTED_DEVICE_ERR("1001", "不支援已JB或Root的行動裝置"),

    ENV_CONNECT_WIFI_ERR("1002", "請關閉WiFi網路，改用4G網路。"),
    ENV_CONNECT_MOBILE_NETWORK_ERR("1003", "行動網路未連線，請開啟4G網路。"),
    ENV_UNSUPPORTED_SIM_ERR("1004", "使用的電信網路或漫遊網路不支援"),
    ENV_GEN_CONNECTION_ERR("1005", "一般連線異常"),
    ENV_SET_TLS_ERR("1006", "設定TLS異常"),
    ENV_REQ_TYPE_ERR("1007", "請求類型異常"),
    ENV_GET_DEVICE_INFO_ERR("1008", "獲取裝置資訊異常"),
    ENV_KEYGUARD_SERVICE_ERR("1009", "裝置解鎖異常"),

    /**
     * AAA
     * prefix: 2xxx
     */
    AAA_PARSE_PROFILE_ERR("2000", "下載資訊midProfile讀取失敗，請重新操作。"),
    AAA_DECRYPT_PROFILE_ERR("2001", "下載資訊midProfile驗證失敗，請重新操作。"),
    AAA_NETWORK_ERR("2002", "電信業者連線失敗，請確認網路連線後重新操作。"),
    AAA_GET_TOKEN_ERR("2003", "電信業者驗證失敗"),
    AAA_ALL_SIM_ERR("2004", "電信業者驗證失敗(雙卡機中2張SIM卡皆失敗)，"),
    AAA_GET_TOKEN_ERR_WITH_ROAMING("2005", "電信業者驗證失敗，漫遊服務不支援。"),
    AAA_TST_CIPHER_ERR("2010", "無法解析台星公鑰"),
    AAA_APTG_GET_IP_ERR("2011", "亞太電信取IP/Port連線失敗"),
    AAA_APTG_IP_FORMAT_ERR("2012", "亞太電信取IP/Port非預期格式"),

    /**
     * MID
     * prefix: 3xxx
     */
    MID_NO_DEVICE_LOCK("3000", "需要裝置解鎖驗證，請設置後重新操作。"),
    MID_CANCEL_INTERVENTION_ERR("3001", "裝置解鎖驗證取消，請重新操作。"),
    MID_NETWORK_ERR("3002", "TWID Portal連線失敗，請確認網路連線後重新操作。"),
    MID_PORTAL_TIMEOUT("3007", "TWID Portal連線失敗，TIMEOUT。"),
    MID_PARSE_RESPONSE_ERR("3003", "TWID Portal訊息無效，請稍後再試。"),
    MID_MISMATCH_INFO_ERR("3004", "TWID Portal服務異常，請稍後再試。"),
    MID_EMPTY_ID_ERR("3005", "未提供正確的身分證字號"),
    MID_EMPTY_MSISDN_ERR("3006", "未提供電話號碼"),

    /**
     * SDK
     * prefix: 5xxx
     */
    SDK_ERROR("5001", "未預期錯誤"),
    SDK_CANCEL("5070", "取消"),

    /**
     * PORTAL
     */
    PORTAL_NO_ACTION("4005", "作業異常，未確認憑證狀態，請重新操作。"),
    PORTAL_NO_NEED_TO_DO_CERT("4006", "作業異常，無需進行憑證作業，請重新操作。"),
    PORTAL_INVALID_PARAM("5005", "作業異常，參數錯誤，請重新操作。"),

    TWID_OK("0", ""),

    /**
     * Copies SUCCESS's code and message during class initialisation, which works because SUCCESS
     * is declared earlier. fromCode("0000") still returns SUCCESS, since the scan reaches it
     * first.
     */
    SDK_DEBUG_MODE(SUCCESS),
    /**
     * Its fields are overwritten by every call to withPrefix, of, fromServer or fromCrypto, so a
     * caller keeping an earlier result sees the latest values instead.
     */
    SDK_COMBINED_ERRNO("", ""),
    ;

    /**
     * Prefixes come in pairs: the letter form is used when MidClient.errCodeType is not 1 and the
     * numeric form when it is 1. The fields are public and non-final, so changing one alters every
     * later composite code.
     */
    public static String sourcePrefixS = "S";
    public static String sourcePrefixAlt = "113";
    public static String sourcePrefixM = "M";
    public static String sourcePrefixAltM = "203";
    public static String sourcePrefixN = "N";
    public static String sourcePrefixAltN = "160";
    public String code;
    public String message;

    ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    ErrorCode(ErrorCode errno) {
        this.code = errno.code;
        this.message = errno.message;
    }

    /**
     * Example: ENV_SET_TLS_ERR gives code "S1006" when errCodeType is 0 and "1131006" when it is
     * 1. SUCCESS with errCodeType 1 returns SUCCESS_NEW directly and leaves SDK_COMBINED_ERRNO
     * untouched.
     */
    public static ErrorCode withPrefix(ErrorCode err) {

        if (MidClient.errCodeType != 1) {
            SDK_COMBINED_ERRNO.code = sourcePrefixS + err.code;
        } else {
            if (err.code.equals(SUCCESS.code)) {
                return SUCCESS_NEW;
            }
            SDK_COMBINED_ERRNO.code = sourcePrefixAlt + err.code;
        }
        SDK_COMBINED_ERRNO.message = err.message;

        return SDK_COMBINED_ERRNO;
    }

    /**
     * Parse the string code to enum Errno.
     *
     * @param code Errno code.
     * @return If the string matches an enum code, it returns that enum.
     * Otherwise returns null.
     */
    public static ErrorCode fromCode(String code) {
        // Scans in declaration order and returns the first match. That match can be
        // SDK_COMBINED_ERRNO itself if its current code equals the input. A null or unknown code
        // returns null.
        for (ErrorCode errno : ErrorCode.values()) {
            if (errno.getCode().equals(code)) {
                return errno;
            }
        }
        return null;
    }

    /**
     * Create a combined scope errno.
     *
     * @param code    The errno code.
     * @param message String.
     * @return A combined scope errno.
     */
    public static ErrorCode of(String code, String message) {
        SDK_COMBINED_ERRNO.code = (new String(code));
        SDK_COMBINED_ERRNO.message = new String(message);
        return SDK_COMBINED_ERRNO;
    }

    /**
     * With errCodeType 1 the server code is stored unprefixed, so "4005" stays "4005"; otherwise
     * it becomes "M4005".
     */
    public static ErrorCode fromServer(String code, String message) {
        if (MidClient.errCodeType != 1) {
            code = sourcePrefixM + code;
        }
        SDK_COMBINED_ERRNO.code = code;
        SDK_COMBINED_ERRNO.message = new String(message);

        return SDK_COMBINED_ERRNO;
    }

    /**
     * Example: code "12" becomes "N12", or "16012" when errCodeType is 1.
     */
    public static ErrorCode fromCrypto(String code, String message) {
        if (MidClient.errCodeType != 1) {
            SDK_COMBINED_ERRNO.code = sourcePrefixN + code;
        } else {
            SDK_COMBINED_ERRNO.code = sourcePrefixAltN + code;
        }
        SDK_COMBINED_ERRNO.message = new String(message);
        return SDK_COMBINED_ERRNO;
    }

    @Override
    public final String getCode() {
        return new String(this.code);
    }

    @Override
    public final String getMessage() {
        return new String(this.message);
    }

    @Override
    public final String toString() {
        return "Errno{" +
                "name='" + this.name() + '\'' +
                ", code='" + this.getCode() + '\'' +
                ", msg='" + this.getMessage() + '\'' +
                '}';
    }
}
