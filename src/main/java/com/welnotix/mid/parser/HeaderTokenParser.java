package com.welnotix.mid.parser;

import com.welnotix.mid.net.ErrorCode;

/**
 * Type 2: the token was read from the response header "token".
 */
public class HeaderTokenParser extends ResultParser {
    @Override
    public ErrorCode parse(String response) {
        return token(response);
    }
}
