/*
 * Wraps android.util.Log so every message goes under the single tag "smvpsdk", prefixed with the
 * caller's name as "[name]:". Verbose and debug output appear only while DEBUG is true, while
 * info, warning and error always log. Their Throwable overloads append a newline and the stack
 * trace text.
 */
package cn.syrerix.android.sdk.util;

import android.util.Log;

public class SmvpLogger {
    private final static String TAG = "smvpsdk";
    /**
     * This is a compile-time constant, so when it is false the bodies of v and d never run.
     */
    public static final boolean DEBUG = true;

    public static void v(String className, String log) {
        if (DEBUG) {
            Log.v(TAG, "[" + className + "]:" + log);
        }
    }

    public static void d(String className, String log) {
        if (DEBUG) {
            Log.d(TAG, "[" + className + "]:" + log);
        }
    }

    public static void i(String className, String log) {
        // For example, i("FileUtils", "x") logs "[FileUtils]:x".
        Log.i(TAG, "[" + className + "]:" + log);
    }

    public static void i(String className, String log, Throwable tr) {
        Log.i(TAG, "[" + className + "]:" + log + "\n" + Log.getStackTraceString(tr));
    }

    public static void w(String className, String log) {
        Log.w(TAG, "[" + className + "]:" + log);
    }

    public static void w(String className, String log, Throwable tr) {

        Log.w(TAG, "[" + className + "]:" + log + "\n" + Log.getStackTraceString(tr));

    }

    public static void e(String className, String log) {
        Log.e(TAG, "[" + className + "]:" + log);
    }

    public static void e(String className, String log, Throwable tr) {

        Log.e(TAG, "[" + className + "]:" + log + "\n" + Log.getStackTraceString(tr));

    }
}
