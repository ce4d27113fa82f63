package com.welnotix.mid;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import java.util.Arrays;
import java.util.List;

public final class DialogFactory {

    /**
     * A builder showing the given view, which the user must answer through its buttons.
     */
    public static AlertDialog.Builder createBuilder(Activity activity, View view) {
        return new AlertDialog.Builder(activity).setView(view).setCancelable(false);
    }

    /**
     * Splits the portal's TobeSignArr, whose items are joined with "||" as the signer joins its
     * batch results.
     */
    public static List<String> toHashArray(String tobeSignArr) {
        return Arrays.asList(tobeSignArr.split("\\|\\|"));
    }
}
