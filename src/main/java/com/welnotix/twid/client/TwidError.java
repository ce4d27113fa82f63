/*
 * Enumerates client error conditions, each with a fixed numeric code, and keeps a shared,
 * localized message table keyed by constant. The table starts empty and is filled only when
 * loadMessages is called with an Android Context, which resolves one string resource per constant.
 */
package com.welnotix.twid.client;

import android.content.Context;

import com.welnotix.twid.core.R;

import java.util.EnumMap;

public enum TwidError {
    /**
     * The hundreds digit groups related constants, e.g. TOKEN_INVALID, TOKEN_EXPIRED and
     * TOKEN_UNKNOWN_ERROR are 310, 320 and 390.
     */
    OK(0),
    TWID_NOT_INSTALLED(100),
    PARAM_INVALID(110),

    PLAINTEXT_ABSENT(210),
    APPNAME_UNAVAILABLE(220),
    TOKEN_UNAVAILABLE(230),
    APPNAME_INVALID(240),

    TOKEN_INVALID(310),
    TOKEN_EXPIRED(320),
    TOKEN_UNKNOWN_ERROR(390),

    CERT_NOT_APPLIED(410),
    CERT_UNAVAILABLE(420),
    SIGNING_TIME_UNAVAILABLE(430),

    GENERAL_ERROR(500),

    APP_OUT_OF_DATE(600);

    public final int code;

    private TwidError(int code) {
        this.code = code;
    }

    /**
     * Static and shared by every caller; an EnumMap iterates in declaration order, and this one
     * stays empty until loadMessages runs.
     */
    public static final EnumMap<TwidError, String> messages = new EnumMap<TwidError, String>(TwidError.class);

    public static void loadMessages(Context ctx) {
        // All fifteen constants get an entry; a second call overwrites each one with the string
        // resolved from the new Context.
        messages.put(OK, ctx.getString(R.string.twid_client_error_ok));
        messages.put(TWID_NOT_INSTALLED, ctx.getString(R.string.twid_client_error_twid_not_installed));
        messages.put(PARAM_INVALID, ctx.getString(R.string.twid_client_error_param_invalid));
        messages.put(PLAINTEXT_ABSENT, ctx.getString(R.string.twid_client_error_plaintext_absent));
        messages.put(APPNAME_UNAVAILABLE, ctx.getString(R.string.twid_client_error_appname_unavailable));
        messages.put(TOKEN_UNAVAILABLE, ctx.getString(R.string.twid_client_error_token_unavailable));
        messages.put(APPNAME_INVALID, ctx.getString(R.string.twid_client_error_appname_invalid));
        messages.put(TOKEN_INVALID, ctx.getString(R.string.twid_client_error_token_invalid));
        messages.put(TOKEN_EXPIRED, ctx.getString(R.string.twid_client_error_token_expired));
        messages.put(TOKEN_UNKNOWN_ERROR, ctx.getString(R.string.twid_client_error_unknown_error));
        messages.put(CERT_NOT_APPLIED, ctx.getString(R.string.twid_client_error_cert_not_applied));
        messages.put(CERT_UNAVAILABLE, ctx.getString(R.string.twid_client_error_cert_unavailable));
        messages.put(SIGNING_TIME_UNAVAILABLE, ctx.getString(R.string.twid_client_error_signing_time_unavailable));
        messages.put(GENERAL_ERROR, ctx.getString(R.string.twid_client_error_general));
        messages.put(APP_OUT_OF_DATE, ctx.getString(R.string.twid_client_error_app_out_of_date));
    }
}
