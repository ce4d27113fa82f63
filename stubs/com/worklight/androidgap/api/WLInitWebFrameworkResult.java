/* Stand-in for the MobileFirst client API: the outcome of starting the web framework. */
package com.worklight.androidgap.api;

public class WLInitWebFrameworkResult {
    public static final int SUCCESS = 0;
    public static final int FAILURE_INTERNAL = 1;

    private final int statusCode;
    private final String message;

    public WLInitWebFrameworkResult(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
