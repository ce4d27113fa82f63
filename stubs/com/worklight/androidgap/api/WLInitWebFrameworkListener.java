/* Stand-in for the MobileFirst client API: told when the web framework has started. */
package com.worklight.androidgap.api;

public interface WLInitWebFrameworkListener {
    void onInitWebFrameworkComplete(WLInitWebFrameworkResult result);
}
