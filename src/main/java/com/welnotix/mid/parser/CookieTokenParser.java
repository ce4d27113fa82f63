package com.welnotix.mid.parser;

import com.welnotix.mid.net.ErrorCode;

/**
 * Type 3: a cookie-style body "name=value; name=value" with a "token" pair.
 */
public class CookieTokenParser extends ResultParser {
    @Override
    public ErrorCode parse(String response) {
        for (String pair : response.split(";")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("token")) {
                return token(kv[1]);
            }
        }
        return super.parse(response);
    }
}
