/*
 * Runs a session on the HWVR native context. When the surface is created, the context is built on
 * it, the status screen goes up on its skybox texture and a receiver thread connects to the GPU
 * server from IntentCVR's stored parameters. The receiver reports back through the Callback
 * methods, which switch the status screen to connected or stopped. Pause and resume go to the
 * native context once it exists. Destroy stops the receiver thread and waits for it before
 * destroying the context, and the fields are cleared so destroy can run more than once.
 */
package mlab.android.cloudvrconnect.hwvr;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import mlab.android.cloudvrconnect.CvrSDK;
import mlab.android.cloudvrconnect.DeviceDescriptor;
import mlab.android.cloudvrconnect.IntentCVR;
import mlab.android.cloudvrconnect.util.Log;

/**
 * The SDK on a HWVR headset: native context on the surface, status screen on its skybox, and the
 * receiver thread with its frame timer.
 */
public class HwvrSDK extends CvrSDK implements HWVRUdpReceiverThread.Callback {
    private static final String TAG = HwvrSDK.class.getSimpleName();

    private HWVRNativeContext nativeContext;
    private HWVRUdpReceiverThread receiver;

    @Override
    protected void setSurfaceView() {
        // All work waits for surfaceCreated, so nothing connects and nothing is drawn until the
        // view has a surface.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                nativeContext = new HWVRNativeContext();
                // context must be an Activity, since the cast throws otherwise.
                nativeContext.initialize((Activity) context, context.getAssets(), holder.getSurface());
                // The connecting screen goes up before the connection is attempted, so it shows
                // while connect runs.
                showConnecting(nativeContext.getSkyboxTexture());

                DeviceDescriptor descriptor = describeDisplay();
                IntentCVR.CVRParameter parameters = IntentCVR.getCvrParameters();
                receiver = new HWVRUdpReceiverThread(context, HwvrSDK.this, nativeContext);
                receiver.setServer(parameters.getGpuIp(), parameters.getPort());
                // The first refresh rate picks the mode: for example 90 passes true, 60 passes
                // false. A false return from connect leaves the failure screen in place of the
                // connecting screen.
                if (!receiver.connect(descriptor.mRefreshRates[0] >= 72, descriptor)) {
                    showFailure(receiver);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Depends on surfaceCreated having run first, which is what sets nativeContext.
                nativeContext.onSurfaceDestroyed();
            }
        });
    }

    @Override
    public void onActivityPause() {
        // Stamps the pause time in the inherited field before pausing native code.
        timestampPause = System.currentTimeMillis();
        // Pause and resume can arrive before the surface exists or after destroy, when
        // nativeContext is null.
        if (nativeContext != null) {
            nativeContext.onPause();
        }
    }

    @Override
    public void onActivityResume() {
        // The base resume runs first; only then is native rendering resumed.
        super.onActivityResume();
        if (nativeContext != null) {
            nativeContext.onResume();
        }
    }

    @Override
    public void onActivityDestroy() {
        if (receiver != null) {
            // The receiver thread is stopped and joined first, so it is no longer running when the
            // native context it was given is destroyed.
            receiver.stopAndWait();
            receiver = null;
        }
        if (nativeContext != null) {
            nativeContext.destroy();
            nativeContext = null;
        }
    }

    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        // Never consumes a key, so callers fall back to their own dispatch.
        return false;
    }

    @Override
    public void onConnected(int width, int height, int codec, int frameQueueSize) {
        Log.i(TAG, "connected " + width + "x" + height + " codec " + codec);
        // Called from the receiver once the stream is set up; it replaces the connecting screen.
        showConnected();
    }

    @Override
    public void onChangeSettings(int enableTestMode, int suspend, int frameQueueSize) {
        Log.i(TAG, "settings: test mode " + enableTestMode + ", suspend " + suspend);
    }

    @Override
    public void onStopped(String serverAddress, int serverPort) {
        Log.i(TAG, "receiver stopped: " + serverAddress + ":" + serverPort);
        // Uses the receiver field as it is when the callback arrives; after onActivityDestroy that
        // field is null.
        showStopped(receiver);
    }

    @Override
    public void onDisconnect() {
        Log.i(TAG, "disconnected");
    }

    @Override
    public void onHapticsFeedback(long startTime, float amplitude, float duration, float frequency, boolean hand) {
    }
}
