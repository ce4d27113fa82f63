package com.welnotix.mid.parser;

import com.welnotix.mid.net.ErrorCode;

/**
 * Reads the operator's token from an AAA response; result holds the token, or what was read
 * instead. A type with no parser of its own gets no token.
 */
public abstract class ResultParser {
    public Object result;

    public ErrorCode parse(String response) {
        result = response;
        return ErrorCode.AAA_GET_TOKEN_ERR;
    }

    /**
     * SUCCESS with the token, or the no-token error.
     */
    public final ErrorCode token(String token) {
        result = token;
        return token == null || token.isEmpty() ? ErrorCode.AAA_GET_TOKEN_ERR : ErrorCode.SUCCESS;
    }
}
