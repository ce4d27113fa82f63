package com.welnotix.mid.parser;

import com.welnotix.mid.net.ErrorCode;

/**
 * Type 4: the body is the token.
 */
public class TokenParser extends ResultParser {
    @Override
    public ErrorCode parse(String response) {
        return token(response.trim());
    }
}
