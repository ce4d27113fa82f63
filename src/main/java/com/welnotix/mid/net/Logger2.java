package com.welnotix.mid.net;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * <h1>Log to LogCat</h1>
 * Log class that writes to LogCat when enabled and keeps every
 * message at or above the current level in memory.
 */
public final class Logger2 {
    public static final String TAG = "b";

    public static boolean enabled;
    public static String infoTag = "[info]";
    public static String warnTag = "[warn]";
    public static String debugTag = "[debug]";
    public static String errorTag = "[error]";
    public static String wtfTag = "[WTF]";
    public static String verboseTag = "[verb]";
    public static ArrayList entries = new ArrayList();
    public static int level = Log.VERBOSE;

    /**
     * clear all record message
     */
    public static void clear() {
        entries.clear();
    }

    /**
     * log info message
     *
     * @param message info message
     */
    public static void info(String message) {
        if (Log.INFO >= level) {
            if (enabled) {
                Log.i(Logger2.TAG, message);
            }
            append(Logger2.infoTag, message);
        }
    }

    /**
     * dump all messages
     *
     * @return all messages
     */
    public static String dump() {
        return entries.toString();
    }

    /**
     * log warn message
     *
     * @param message warn message
     */
    public static void warn(String message) {
        if (Log.WARN >= level) {
            if (enabled) {
                Log.w(Logger2.TAG, message);
            }
            append(Logger2.warnTag, message);
        }
    }

    /**
     * log debug message
     *
     * @param message debug message
     */
    public static void debug(String message) {
        if (Log.DEBUG >= level) {
            if (enabled) {
                Log.d(Logger2.TAG, message);
            }
            append(Logger2.debugTag, message);
        }
    }

    /**
     * log error message
     *
     * @param tag     tag
     * @param message error message
     */
    public static void logError(String tag, String message) {
        if (Log.ERROR >= level) {
            if (enabled) {
                Log.e(tag, message);
            }
            append(Logger2.errorTag, message);
        }
    }

    /**
     * log debug message
     *
     * @param tag     tag
     * @param message debug message
     */
    public static void logDebug(String tag, String message) {
        if (Log.DEBUG >= level) {
            if (enabled) {
                Log.d(tag, message);
            }
            append(Logger2.debugTag, message);
        }
    }

    /**
     * log error message
     *
     * @param message error message
     */
    public static void logErrorMessage(String message) {
        if (Log.ERROR >= level) {
            if (enabled) {
                Log.e(Logger2.TAG, message);
            }
            append(Logger2.errorTag, message);
        }
    }

    /**
     * log error message with tag: WTF
     *
     * @param message WTF message
     */
    public static void wtf(String message) {
        if (Log.ERROR >= level) {
            if (enabled) {
                Log.e(Logger2.TAG, message);
            }
            append(Logger2.wtfTag, message);
        }
    }

    /**
     * log verbose message
     *
     * @param message verbose message
     */
    public static void verbose(String message) {
        if (Log.VERBOSE >= level) {
            if (enabled) {
                Log.v(Logger2.TAG, message);
            }
            append(Logger2.verboseTag, message);
        }
    }

    /**
     * append message
     *
     * @param prefix  prefix
     * @param message message
     */
    public static void append(String prefix, String message) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);

        String currentDateTime = simpleDateFormat.format(Calendar.getInstance().getTime());

        String entry = currentDateTime + ": " + prefix + " " + message + "\n";
        entries.add(entry);

    }

    /**
     * Turn on or off the debug message
     *
     * @param enabled enable Message
     */
    public static void setEnabled(boolean enabled) {
        Logger2.enabled = enabled;
    }
}
