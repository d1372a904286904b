package util;

import android.util.Log;

/**
 * Logs under the caller's class name; APP turns it off with setLoggable(false).
 */
public final class LogUtil {

    /**
     * 是否输出日志
     */
    private static boolean loggable = true;

    public static void setLoggable(boolean enable) {
        loggable = enable;
    }

    public static void log(Class<?> source, String message) {
        if(loggable) {
            Log.d(source.getSimpleName(), String.valueOf(message));
        }
    }
}
