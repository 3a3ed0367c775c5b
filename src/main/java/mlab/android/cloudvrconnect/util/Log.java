/*
 * Wraps android.util.Log so that debug and verbose output follows the host app's debuggable flag,
 * while info and error lines are always written. The flag is static, so one initLog call covers
 * every caller.
 */
package mlab.android.cloudvrconnect.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The SDK's logger. It writes through android.util.Log; debug and verbose lines go out only while
 * the host app is debuggable (every line does until initLog has run).
 */
public class Log {
    private static boolean debuggable = true;

    public static void initLog(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // A context without ApplicationInfo turns debug and verbose output off, just as a release
        // build does.
        debuggable = info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void d(String tag, String msg) {
        if (debuggable) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (debuggable) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
