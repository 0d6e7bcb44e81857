/*
 * Static wrappers that pass a tag and message to android.util.Log at each level. The paired names
 * (d and debug, tagOf and createTag) give the same result.
 */
package com.belrito.android.logging;

import android.util.Log;

/**
 * The one logger of the project: a thin layer over {@link Log}.
 */
public final class Logger {

    private Logger() {
    }

    public static String tagOf(Class<?> type) {
        // The simple class name, e.g. "HomeScreenActivity"; an anonymous class has an empty simple
        // name.
        return type.getSimpleName();
    }

    public static String createTag(Class<?> type) {
        return tagOf(type);
    }

    public static void d(String tag, String message) {
        // String.valueOf turns a null message into "null" before it reaches Log.
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        d(tag, message);
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
