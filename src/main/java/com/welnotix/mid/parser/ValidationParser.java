/*
 * Takes the token from a JSON body only when its result field equals success, compared ignoring
 * case, so SUCCESS also passes. A body that is not valid JSON, or that has any other result, falls
 * back to the base no-token parse.
 */
package com.welnotix.mid.parser;

import com.welnotix.mid.net.ErrorCode;

import org.json.JSONObject;

/**
 * Type 5: a JSON body {"result":"success","token":...}; another result gives no token.
 */
public class ValidationParser extends ResultParser {
    @Override
    public ErrorCode parse(String response) {
        JSONObject obj;
        try {
            obj = new JSONObject(response);
        } catch (Exception e) {
            return super.parse(response);
        }
        if (!"success".equalsIgnoreCase(obj.optString("result"))) {
            return super.parse(response);
        }
        return token(obj.optString("token"));
    }
}
