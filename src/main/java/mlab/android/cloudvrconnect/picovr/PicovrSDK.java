/*
 * Runs a session on the PicoVR native context. The context is created and initialized as soon as
 * the surface view is set. When the surface is created, the status screen goes up on the skybox
 * texture and a receiver thread starts against the stored GPU address, polling the controllers.
 * Receiver callbacks switch the status screen, and haptics go to the native context's vibrate.
 * Pause, resume and stop use the context without null checks, so they need setSurfaceView to have
 * run. Destroy unbinds the controllers and joins the receiver thread.
 */
package mlab.android.cloudvrconnect.picovr;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import mlab.android.cloudvrconnect.CvrSDK;
import mlab.android.cloudvrconnect.DeviceDescriptor;
import mlab.android.cloudvrconnect.IntentCVR;
import mlab.android.cloudvrconnect.util.Log;

/**
 * The SDK on a Pico headset: native context, status screen on its skybox, the receiver thread
 * with the controllers it polls, and haptics.
 */
public class PicovrSDK extends CvrSDK implements PicoVRUdpReceiverThread.ReceiverCallback {
    private static final String TAG = PicovrSDK.class.getSimpleName();

    private PicoVRNativeContext nativeContext;
    private PicoVRUdpReceiverThread receiver;

    @Override
    protected void setSurfaceView() {
        // The native context exists before any surface, so lifecycle calls work before
        // surfaceCreated.
        nativeContext = new PicoVRNativeContext();
        nativeContext.initialize((Activity) context, context.getAssets());
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                nativeContext.onSurfaceCreated(holder.getSurface());
                // The connecting screen shows before the receiver is started.
                showConnecting(nativeContext.getSkyboxTextureId());

                DeviceDescriptor descriptor = describeDisplay();
                IntentCVR.CVRParameter parameters = IntentCVR.getCvrParameters();
                receiver = new PicoVRUdpReceiverThread((Activity) context, PicovrSDK.this, nativeContext);
                receiver.setServer(parameters.getGpuIp(), parameters.getPort());
                // A first refresh rate of 72 or more passes true; if start fails, the failure
                // screen replaces the connecting screen.
                if (!receiver.start(descriptor.mRefreshRates[0] >= 72, descriptor)) {
                    showFailure(receiver);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                nativeContext.onSurfaceDestroyed();
            }
        });
    }

    @Override
    public void onActivityPause() {
        timestampPause = System.currentTimeMillis();
        // nativeContext is created in setSurfaceView, so pause needs onActivityCreate to have run.
        nativeContext.onPause();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        nativeContext.onResume();
    }

    @Override
    public void onActivityStop() {
        super.onActivityStop();
        // The base class handles stop first; only then is the native context stopped.
        nativeContext.onStop();
    }

    @Override
    public void onActivityDestroy() {
        if (receiver != null) {
            // Controllers are unbound before the thread is stopped, and the receiver is cleared so
            // a second destroy does nothing.
            receiver.unbindControllers();
            receiver.stopAndWait();
            receiver = null;
        }
    }

    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public void onReceiverStopped(String ip, int port) {
        Log.i(TAG, "receiver stopped: " + ip + ":" + port);
        // Passes the current receiver; it is null if this arrives after onActivityDestroy.
        showStopped(receiver);
    }

    @Override
    public void onConnected(int width, int height, int codec, int frameQueueSize) {
        Log.i(TAG, "connected " + width + "x" + height + " codec " + codec);
        showConnected();
    }

    @Override
    public void onDisconnect() {
        Log.i(TAG, "disconnected");
    }

    @Override
    public void onChangeSettings(int enableTestMode, int suspend, int frameQueueSize) {
        Log.i(TAG, "settings: test mode " + enableTestMode + ", suspend " + suspend);
    }

    @Override
    public void onHaptics(long startTime, float amplitude, float duration, float frequency, boolean hand) {
        // Forwards every parameter unchanged, including which hand, to the native context.
        nativeContext.vibrate(startTime, amplitude, duration, frequency, hand);
    }
}
