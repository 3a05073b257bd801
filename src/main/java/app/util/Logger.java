package app.util;

import android.util.Log;

/**
 * The app's log output through android.util.Log; nothing is logged while enabled is false
 * (Main2Activity switches it off).
 */
public abstract class Logger {
    /**
     * Checked on every call, so switching it off silences all four methods from then on.
     */
    public static boolean enabled = true;

    public static void debug(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    /**
     * Writes at verbose level, below debug.
     */
    public static void log(String tag, String msg) {
        if (enabled) Log.v(tag, msg);
    }
}
