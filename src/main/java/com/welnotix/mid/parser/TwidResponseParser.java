/*
 * Takes the token from a JSON body only when its code field equals SUCCESS's code. A body that is
 * not valid JSON, or that carries any other code, falls back to the base parse, which stores the
 * raw text and reports no token.
 */
package com.welnotix.mid.parser;

import com.welnotix.mid.net.ErrorCode;

import org.json.JSONObject;

/**
 * Type 0: a JSON body {"code":"0000","token":...}; any other code gives no token.
 */
public class TwidResponseParser extends ResultParser {
    @Override
    public ErrorCode parse(String response) {
        JSONObject obj;
        try {
            obj = new JSONObject(response);
        } catch (Exception e) {
            return super.parse(response);
        }
        if (!ErrorCode.SUCCESS.code.equals(obj.optString("code"))) {
            return super.parse(response);
        }
        return token(obj.optString("token"));
    }
}
