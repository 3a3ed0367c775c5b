package com.huawei.vrlab;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;

public class HVRPlugin {

    private static final String TAG = "HVRPlugin";

    /**
     * Shows a message dialog for three seconds on a new Looper of the calling thread.
     * @param activity activity that owns the dialog
     * @param str target string
     */
    public static void AlertBox(final Activity activity, final String str) {
        // This method needs a thread with no Looper yet. A caller that already has one, such as
        // the UI thread, gets no dialog.
        if (Looper.myLooper() != null) {
            Log.e("AlertBox", "Looper is already used, cancel to display AlertBox");
            return;
        }
        Looper.prepare();

        // Save current Looper for quitting it later
        final Looper alertBoxLooper = Looper.myLooper();

        final AlertDialog mAlertDialog = new AlertDialog.Builder(activity).setMessage(str).create();
        mAlertDialog.show();

        // Get handler bound to the current Looper and use it to quit the AlertBox's Looper
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mAlertDialog.dismiss();
                if (alertBoxLooper != null) {
                    alertBoxLooper.quit();
                }
            }
        }, 3000);

        // Blocks the caller for about 3000 ms, until the posted runnable dismisses the dialog and
        // quits this Looper.
        Looper.loop();
    }

    public static void InitSafeModePlugin() {
    }

    /**
     * The safe-mode camera calls report no camera: false for status checks and -1 for both sizes.
     */
    public static boolean OpenSafeModeCamera() {
        return false;
    }

    public static void CloseSafeModeCamera() {
    }

    public static boolean GetOpeningCameraStatus() {
        return false;
    }

    public static int GetSafeModeCameraWidth() {
        return -1;
    }
    public static int GetSafeModeCameraHeight() {
        return -1;
    }

    public static boolean IsSafeModeCameraReady() {
        return false;
    }

    public static boolean isLanguageZh() {
        String language = Locale.getDefault().toString();
        // Matches any locale string containing zh_CN, so script or variant suffixes after it still
        // count.
        return language.contains("zh_CN");
    }

    /**
     * Get system language
     * @return 0 English, 1 Chinese (simplified)，2 Chinese (traditional)
     */
    public static int GetLanguage() {
        int language;
        String locale = Locale.getDefault().toString();
        if(locale.contains("zh_CN")) { // Chinese (simplified)
            language = 1;
        } else if(locale.contains("zh_HK") || locale.contains("zh_TW")) { // Chinese (traditional)
            language = 2;
        } else {
            language = 0;
        }
        return language;
    }
}
