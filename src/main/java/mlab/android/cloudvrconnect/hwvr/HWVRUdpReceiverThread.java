/*
 * Runs a UDP receiver on a worker thread: connect starts the thread and blocks until onThreadRun
 * has set up the native manager or failed, then starts a 60 or 72 Hz frame timer. On each timer
 * tick, while connected, tracking data is pulled into the native VR context. Events delivered to
 * this class, such as connection, settings changes, disconnection and haptics, are forwarded to
 * the Callback. The initialized and failed flags are the only handshake between the two threads
 * and are written and waited on under this object's monitor.
 */
package mlab.android.cloudvrconnect.hwvr;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import mlab.android.cloudvrconnect.ControllerEntity;
import mlab.android.cloudvrconnect.DeviceDescriptor;
import mlab.android.cloudvrconnect.NAL;
import mlab.android.cloudvrconnect.UdpReceiverThread;
import mlab.android.cloudvrconnect.util.Log;
import mlab.android.cloudvrconnect.util.SerialNumberHelper;

public class HWVRUdpReceiverThread extends UdpReceiverThread  implements RefreshRateController.Listener {

    AudioManager        audioManager;
    private boolean                      initialized  = false;
    private boolean                      failed       = false;
    private static final String          TAG         = HWVRUdpReceiverThread.class.getName();
    private String serverAddress;
    private int serverPort;

    private HWVRUdpReceiverThread.Callback  callback;
    private RefreshRateController frameTimer;
    private DeviceDescriptor             deviceDescriptor;
    private HWVRNativeContext mVrContext;
    ControllerEntity            controllerEntity    =  new ControllerEntity();


    public interface Callback {
        public void onConnected(int width, int height, int codec, int frameQueueSize);
        public void onChangeSettings(int enableTestMode, int suspend, int frameQueueSize);
        public void onStopped(String serverAddress, int serverPort);
        public void onDisconnect();
        public void onHapticsFeedback(long startTime, float amplitude,
                float duration, float frequency, boolean hand);
    }


    public HWVRUdpReceiverThread(Context context, HWVRUdpReceiverThread.Callback callback, HWVRNativeContext vrContext) {
        this.context = context;
        this.callback = callback;
        mVrContext = vrContext;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }


    /**
     * From API 18 it reads the real display size, which includes system decoration areas; API 13
     * to 17 use getSize; below API 13 the result stays {0, 0}.
     */
    public static int[] getScreenSize(Context cx) {
        int[] res = new int[2];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            WindowManager wm = (WindowManager)cx.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(size);
            } else {
                display.getSize(size);
            }
            res[0] = size.x;
            res[1] = size.y;
        }

        return res;
    }

    /**
     * Must be called before connect, since the worker thread passes these values to runLoop.
     */
    public void setServer(String serverAddress, int serverPort) {
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }

    /**
     * Returns true only once initialization has succeeded; for example, is72Hz false gives a 60 Hz
     * timer.
     */
    public boolean connect(boolean is72Hz, DeviceDescriptor deviceDescriptor) {

        int refreshRate;
        if (is72Hz) {
            refreshRate = 72;
        }
        else {
            refreshRate = 60;
        }

        frameTimer = new RefreshRateController(refreshRate);
        frameTimer.setListener(this);
        this.deviceDescriptor = deviceDescriptor;
        frameTimer.setContext(context);
        super.startThread();

        // Wait until we are initialized
        synchronized (this) {
            // The loop guards against spurious wakeups; onThreadRun sets one of the flags and
            // calls notifyAll.
            while (!initialized && !failed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }

        // Start the frame timer only on success
        if (!failed) {

            // The timer starts only after success, so onTick never runs before the native manager
            // exists.
            frameTimer.startTimer();
        }

        return !failed;
    }



    @Override
    public void stopAndWait() {
        // The timer is stopped first so that no tick reaches fetchTrackingInfo during teardown;
        // interruptNative is then called before the join in ThreadBase.
        frameTimer.stopAndWait();

        interruptNative();
        super.stopAndWait();
    }


    @Override
    protected void onThreadRun() {
        try {


            checkOutDirectConnection(context);
            // A return of 0 means success; the screen size is queried twice, once for the width
            // and once for the height.
            int res = initManager(
                    getDeviceBrand(), deviceDescriptor.mRefreshRates[0], SerialNumberHelper.getSerialNumber(context),
                    HWVRUdpReceiverThread.getScreenSize(context)[0], HWVRUdpReceiverThread.getScreenSize(context)[1],
                    deviceDescriptor.mFov,
                    deviceDescriptor.mDeviceType,
                    NAL.class);

            Log.d(TAG, "initializeSocket,the ret is " + res);
            if (res == 0) {

                // Notify waiting thread
                synchronized (this) {
                    initialized = true;
                    notifyAll();
                }

                synchronized (lock) {
                    Log.d(TAG, "waiting for gpu info");
                }
                // After this, runLoop holds the thread until the receive loop ends, and only then
                // does the finally block run.
                Log.v(TAG, "HWVRUdpReceiverThread initialized.");
                // Run main loop
                runLoop(serverAddress, serverPort);
            } else {
                Log.d(TAG, "Error on initializing socket. Code=" + res + ".");

                // Notify waiting thread
                synchronized (this) {
                    failed = true;
                    notifyAll();
                }
            }
        } finally {
            // Notify
            callback.onStopped(getServerAddress(), getServerPort());

            // Reached on success, on failed setup and on exceptions alike, after onStopped has
            // already been reported.
            closeSocket();
            Log.v(TAG, "HWVRUdpReceiverThread stopped.");
        }
    }

    // Called on every frame timer tick
    @Override
    public void onTick() {
        // Ticks that arrive before a connection is up do nothing.
        if (isTrackingReady()){
            mVrContext.fetchTrackingInfo(getPointer(), controllerEntity);
        }
    }

    public boolean isTrackingReady() {
        return isConnected();
    }


    public String getDebugInfo() {
        return null;
    }


    /**
     * The methods from here on forward their arguments unchanged to the Callback given at
     * construction.
     */
    public void onHapticsFeedback(long startTime, float amplitude, float duration, float frequency, boolean hand) {
        callback.onHapticsFeedback(startTime,amplitude,duration,frequency,hand);
    }


    public void onConnected(int width, int height, int codec, int frameQueueSize) {
        Log.v(TAG, "Cloud VR\u00a0Native.");
        callback.onConnected(width,height,codec,frameQueueSize);
    }


    public void onDisconnected() {
        Log.v(TAG, "onDisconnected is called.");
        callback.onDisconnect();
    }




    public void onChangeSettings(int enableTestMode, int suspend, int frameQueueSize) {
        callback.onChangeSettings(enableTestMode, suspend, frameQueueSize);
    }


}
