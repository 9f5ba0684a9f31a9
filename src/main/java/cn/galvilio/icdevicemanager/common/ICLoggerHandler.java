/*
 * Each level method builds its line through format and differs only in the logcat priority. Every
 * SDK message shares one logcat tag, while the bracketed tag shows which part of the SDK wrote it.
 */
package cn.galvilio.icdevicemanager.common;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The SDK's log, written to logcat under the tag "ICDeviceManager". Messages are String.format
 * patterns; one that does not format with its arguments is logged as it is.
 */
public class ICLoggerHandler {
    private static final String TAG = "ICDeviceManager";

    public static void logDebug(String tag, String fmt, Object... args) {
        Log.d(TAG, format(tag, fmt, args));
    }

    public static void logInfo(String tag, String fmt, Object... args) {
        Log.i(TAG, format(tag, fmt, args));
    }

    public static void logWarn(String tag, String fmt, Object... args) {
        Log.w(TAG, format(tag, fmt, args));
    }

    public static void logError(String tag, String fmt, Object... args) {
        Log.e(TAG, format(tag, fmt, args));
    }

    private static String format(String tag, String fmt, Object... args) {
        String msg = fmt;
        // With no arguments the text is not formatted, so a message such as "100%" is logged as it
        // is.
        if (args.length > 0) {
            try {
                msg = String.format(fmt, args);
            } catch (IllegalFormatException e) {
                msg = fmt;
            }
        }
        return "[" + tag + "] " + msg;
    }
}
