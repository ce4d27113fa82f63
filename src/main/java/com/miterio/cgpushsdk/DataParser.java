package com.miterio.cgpushsdk;

import android.net.Uri;

import com.miterio.core.util.CryptoException;
import com.miterio.core.util.HexCodec;

/**
 * Reads an mOTP registration URL. The registration data is in its query, under the names of the
 * JSON registration (account, ik, pushKey in hex, flag, and ikName); the push URL is the URL
 * without its query. The URL is only parsed, not fetched.
 */
public class DataParser {
    public int errorCode;
    public String account;
    public byte[] serverKey;
    public String ik;
    public String ikName;
    public String pushUrl;
    public int flag;

    public DataParser(String url) {
        try {
            Uri uri = Uri.parse(url);
            account = uri.getQueryParameter("account");
            ik = uri.getQueryParameter("ik");
            ikName = uri.getQueryParameter("ikName");
            String key = uri.getQueryParameter("pushKey");
            String flagText = uri.getQueryParameter("flag");
            if (account == null || ik == null || key == null || flagText == null) {
                errorCode = CGErrorCodeDef.CG_ERROR_DATA_PARSE_ERROR;
                return;
            }
            serverKey = HexCodec.hexToBytes(key);
            flag = Integer.parseInt(flagText);
            pushUrl = url.split("\\?")[0];
            errorCode = CGErrorCodeDef.CG_SUCCESS;
        } catch (CryptoException | RuntimeException e) {
            e.printStackTrace();
            errorCode = CGErrorCodeDef.CG_ERROR_DATA_PARSE_ERROR;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAccount() {
        return account;
    }

    public byte[] getServerKey() {
        return serverKey;
    }

    public String getIk() {
        return ik;
    }

    public String getIkName() {
        return ikName;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public int getFlag() {
        return flag;
    }
}
