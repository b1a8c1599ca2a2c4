/*
 * Sends the library's debug and error lines to android.util.Log; the one-argument debug uses the
 * fixed tag "Bluetooth", and the others take the caller's tag.
 */
package util;

/**
 * The library's logging, written to android.util.Log.
 */
public class Log {

    private static final String TAG = "Bluetooth";

    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void error(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

}
