package com.welnotix.twid.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyboardUtils {

    public static final Logger LOG = LoggerFactory.getLogger(KeyboardUtils.class);

    /**
     * Clear Input method state for all focused input fields inside some View
     * hierarchy
     *
     * @param context
     *            Application Context
     * @param view
     *            view inside an Application, which view hierarchy is checked
     *            for Focus
     */
    public static void clearSoftInput(final Context context, final View view) {
        LOG.trace("clearSoftInput, root view: {}", view);
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the focused descendant's window token is used; if nothing in the hierarchy has
        // focus, the keyboard is left as it is.
        View focusView = view.findFocus();
        LOG.trace("clearSoftInput, current focus: {}", focusView);
        // getSystemService can return null; both checks avoid a NullPointerException.
        if (inputManager != null && focusView != null) {
            inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

}
