/*
 * Stand-in for the ZBar scanner library's result (the library is not served): the decoded text.
 */
package com.calrovel.zbarcdvplugin.zbar;

public class Result {

    private final String contents;

    public Result(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
