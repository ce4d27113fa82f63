package com.welnotix.mid.parser;

import com.welnotix.mid.net.ErrorCode;

/**
 * Type 1: an XML body whose <token> element holds the token.
 */
public class XmlTokenParser extends ResultParser {
    @Override
    public ErrorCode parse(String response) {
        int start = response.indexOf("<token>");
        int end = response.indexOf("</token>");
        if (start < 0 || end < start) {
            return super.parse(response);
        }
        return token(response.substring(start + "<token>".length(), end).trim());
    }
}
