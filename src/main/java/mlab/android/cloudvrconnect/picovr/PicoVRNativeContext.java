/*
 * Wraps a native rendering context from the "native-lib" library. initialize stores the handle
 * that the native side returns, and every other call passes that handle back to a matching native
 * method, so initialize must run before any of them. Surface lifecycle, frame and loading-screen
 * rendering, texture ids, HMD sensor reset and the tracking fetch all go through this handle.
 * onPause and onStop do nothing. Vibration skips the native code and calls the controller client
 * directly.
 */
package mlab.android.cloudvrconnect.picovr;

import android.app.Activity;
import android.content.res.AssetManager;
import android.view.Surface;

import com.picovr.picovrlib.cvcontrollerclient.ControllerClient;

import mlab.android.cloudvrconnect.ControllerEntity;

public class PicoVRNativeContext {
    static{
        // Runs once when the class is first initialized, so the library is loaded before any
        // native method below can be called.
        System.loadLibrary("native-lib");
    }
    /**
     * Opaque pointer owned by the native side. It stays 0 until initialize returns.
     */
    private long nativeHandle;

    public int getSurfaceTextureId() { return getSurfaceTextureIDNative(this.nativeHandle); }
    public int getSkyboxTextureId() { return getSkyboxTextureNative(this.nativeHandle); }

    public void onResume() { onResumeNative(this.nativeHandle); }
    public void onPause() { }

    public void onStop() { }

    public void initialize(Activity vrActivity, AssetManager assets) {
        this.nativeHandle = initializeNative(vrActivity, assets);
    }

    /**
     * Called when the native surface is available.
     * @param surface surface
     */
    public void onSurfaceCreated(Surface surface) {
        onSurfaceCreatedNative(this.nativeHandle, surface);
    }

    /**
     * Called when the native surface is about to be destroyed.
     */
    public void onSurfaceDestroyed(){
        onSurfaceDestroyedNative(this.nativeHandle);
    }

    /**
     * Render a frame.
     * @param renderedFrameIndex Frame index
     */
    public void renderFrame(long renderedFrameIndex) {
        renderNative(this.nativeHandle, renderedFrameIndex);
    }

    /** Resets the HMD sensor state. */
    public void resetHmdSensors(){
        resetHMDSensorStateNative(this.nativeHandle);
    }

    public void renderLoading() {
        renderLoadingNative(this.nativeHandle);
    }

    public void fetchTrackingInfo(long udpNativeContext, ControllerEntity controllerEntity) {
        // Gives the native side this context's handle, the UDP receiver's native pointer, and the
        // controller entity that the caller filled just before.
        fetchTrackingInfoNative(this.nativeHandle, udpNativeContext, controllerEntity);
    }

    // duration is converted to milliseconds; hand selects controller index 0, otherwise 1
    public void vibrate(long startTime, float amplitude, float duration, float frequency, boolean hand) {
        // For example, a duration of 0.25 becomes 250, and hand false picks controller 1.
        ControllerClient.vibrateCV2ControllerStrength(amplitude, Math.round(duration * 1000.0f), hand ? 0 : 1);
    }

    private native long initializeNative(Activity activity, AssetManager assets);
    private native void onResumeNative(long ref);
    private native void renderNative(long ref, long renderedFrameIndex);
    private native void onSurfaceCreatedNative(long ref, Surface surface);
    private native void onSurfaceDestroyedNative(long ref);
    private native void resetHMDSensorStateNative(long ref);
    private native void renderLoadingNative(long ref);
    private native int getSkyboxTextureNative(long ref);
    private native int getSurfaceTextureIDNative(long ref);
    private native void fetchTrackingInfoNative(long ref, long udpRef, ControllerEntity controllerEntity);
}
