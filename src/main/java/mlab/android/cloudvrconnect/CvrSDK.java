/*
 * Base for the cloud VR client back ends, reached through a lazily built singleton and fed the
 * host activity's lifecycle. onActivityCreate must run first: it stores the context and surface
 * the other methods use and lets the subclass attach to the surface. On resume, if a pause time
 * was recorded and credentials exist, the time away is checked against the session limit and the
 * activity finishes once it is exceeded; onActivityStop then reports the expired token.
 * showConnecting must come before the other show methods because it creates the renderer they use.
 */
package mlab.android.cloudvrconnect;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.WindowManager;

import mlab.android.cloudvrconnect.hwvr.HWVRUdpReceiverThread;
import mlab.android.cloudvrconnect.hwvr.HwvrSDK;
import mlab.android.cloudvrconnect.ovr.OvrSDK;
import mlab.android.cloudvrconnect.picovr.PicovrSDK;
import mlab.android.cloudvrconnect.util.Log;
import mlab.android.cloudvrconnect.util.SerialNumberHelper;

/**
 * CVR客户端SDK具体实现的基类
 */

public abstract class CvrSDK {
    private static final String TAG = CvrSDK.class.getName();

    private static CvrSDK instance;
    protected Context context;
    protected SurfaceView surfaceView;
    /**
     * -1 means no pause is recorded; onActivityResume only checks the time limit when a value is
     * set, and resets it after a check.
     */
    protected long timestampPause = -1;
    protected boolean isTokenOutDate = false;
    private StatusRenderer statusRenderer;

    public static CvrSDK getInstance() {
        if (instance == null) {
            // The string is fixed, so only the HwvrSDK branch runs.
            String platformType = "HWVR";
            switch (platformType) {
                case "Pico":
                    instance = new PicovrSDK();
                    break;
                case "HWVR":
                    instance = new HwvrSDK();
                    break;
                default:
                    instance = new OvrSDK();
                    break;
            }
        }
        return instance;
    }

    /**
     * Called when the activity is first created.
     *
     * @param context activity context
     * @param surfaceView surface used for rendering
     */
    public void onActivityCreate(Context context, SurfaceView surfaceView) {
        this.context = context;
        this.surfaceView = surfaceView;
        isTokenOutDate = false;
        // Logging is set up here, before the subclass attaches to the surface.
        Log.initLog(context);
        setSurfaceView();
    }

    protected abstract void setSurfaceView();

    public abstract void onActivityPause();

    public void onActivityResume() {
        Log.i(TAG, "timestampResume");
        String gpuIp = IntentCVR.getCvrParameters().getGpuIp();
        String gpuToken = IntentCVR.getCvrParameters().getGpuToken();
        String iamToken = IntentCVR.getCvrParameters().getIamToken();
        int timeLimit = IntentCVR.getCvrParameters().getTimeLimit();

        if (timestampPause != -1) {
            // Needs both GPU address and token, or an IAM token; without credentials the pause
            // time is kept for a later resume.
            if ((!TextUtils.isEmpty(gpuIp) && !TextUtils.isEmpty(gpuToken)) || !TextUtils.isEmpty(iamToken)) {
                Log.i(TAG, "timestampResume:" + System.currentTimeMillis());
                // timeLimit is in seconds: with 60, a pause at 1,000,000 ms and a resume at
                // 1,061,000 ms gives 61,000 >= 60,000, so the token is marked expired.
                if (System.currentTimeMillis() - timestampPause >= timeLimit * 1000) {
                    isTokenOutDate = true;
                    //end connection
                    ((Activity) context).finish();
                }
                timestampPause = -1;
            }
        }

    }

    public void onActivityStop() {
        // The flag set on resume is reported here, after finish leads the activity to stop.
        if (isTokenOutDate && IntentCVR.getErrCallback() != null) {
            Log.i(TAG, "onTokenOutdated");
            IntentCVR.getErrCallback().onTokenOutdated();
        }
    }

    public abstract void onActivityDestroy();

    public abstract boolean handleKeyEvent(KeyEvent event);

    /**
     * The display's size and refresh rate, as the receivers hand them to native code.
     */
    protected DeviceDescriptor describeDisplay() {
        DeviceDescriptor descriptor = new DeviceDescriptor();
        // The first entry is the width and the second the height.
        int[] size = HWVRUdpReceiverThread.getScreenSize(context);
        descriptor.mRenderWidth = size[0];
        descriptor.mRenderHeight = size[1];
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Only the first of the four refresh-rate slots is filled, rounded to an int, so 59.94 Hz
        // becomes 60; the rest stay 0.
        descriptor.mRefreshRates[0] = Math.round(display.getRefreshRate());
        return descriptor;
    }

    /**
     * Puts the status screen on the skybox texture, with version and device serial, showing
     * "connecting".
     */
    protected synchronized void showConnecting(int skyboxTextureId) {
        // Each call builds a new renderer, replacing any earlier one; status 0 shows connecting.
        statusRenderer = new StatusRenderer(context);
        statusRenderer.setTextureId(skyboxTextureId);
        statusRenderer.setAppVersion(getVersionName());
        statusRenderer.setDeviceId(SerialNumberHelper.getSerialNumber(context));
        statusRenderer.showStatus(0);
    }

    protected synchronized void showConnected() {
        statusRenderer.showStatus(1);
    }

    /**
     * Shows "failed" with the receiver's error text, which also goes to the error callback.
     */
    protected synchronized void showFailure(UdpReceiverThread receiver) {
        // Status 2 is failure; these synchronized methods share the instance lock, so status
        // updates do not interleave.
        statusRenderer.updateFromResult(2, receiver.getResponseCode(), receiver.getLastResult());
    }

    /**
     * A receiver that stopped with an error shows it; a plain stop leaves the screen as it is.
     */
    protected void showStopped(UdpReceiverThread receiver) {
        // A null receiver counts as a plain stop.
        if (receiver != null && receiver.getLastResult() != null) {
            showFailure(receiver);
        }
    }

    public String getVersionName() {
        String appName = context.getString(R.string.cvr_app_name);
        IntentCVR.CVRParameter parameter = IntentCVR.getCvrParameters();
        String parameterName = parameter.getAppName();
        // A non-empty app name from the launch parameters replaces the resource name, giving for
        // example "Demo v1.2" for version 1.2.
        if (!TextUtils.isEmpty(parameterName)) {
            appName = parameterName;
        }
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            return appName + " v" + version;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "exception", e);
        }
        // Reached only when the package lookup fails.
        return appName + " Unknown version";
    }

    static {
        // Runs once when the class is initialized; the support libraries load before native-lib.
        System.loadLibrary("c++_shared");
        System.loadLibrary("crypto");
        System.loadLibrary("srt");
        System.loadLibrary("ssl");
        System.loadLibrary("native-lib");
    }
}
