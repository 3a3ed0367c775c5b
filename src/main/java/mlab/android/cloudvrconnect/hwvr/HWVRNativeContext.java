/*
 * Wraps one native VR rendering object: initialize stores the handle that initializeNative
 * returns, and every other method passes that handle to its matching native method. initialize
 * must therefore run before any other call, and destroy ends the object's use; onPause does
 * nothing on the Java side.
 */
package mlab.android.cloudvrconnect.hwvr;

import android.app.Activity;
import android.content.res.AssetManager;
import android.view.Surface;

import mlab.android.cloudvrconnect.ControllerEntity;

public class HWVRNativeContext {

    /**
     * Zero until initialize runs; it is an opaque value that only the native code interprets.
     */
    private long nativeHandle;


    public int getSurfaceTextureId() {
        return getSurfaceTextureIDNative(nativeHandle);
    }

    public int getSkyboxTexture() {
        return getSkyboxTextureNative(nativeHandle);
    }

    public void onResume() {
        onResumeNative(nativeHandle);
    }

    public void onPause() {

    }

    public void initialize(Activity context, AssetManager assetManager, Surface surface) {

        nativeHandle = initializeNative(context, assetManager, surface);

    }

    public void onSurfaceDestroyed() {
        onSurfaceDestroyedNative(nativeHandle);

    }

    public void destroy() {
        destroyNative(nativeHandle);

    }

    /**
     * The frame index is passed through unchanged to the native renderer.
     */
    public void render(long renderedFrameIndex) {
        renderNative(nativeHandle, renderedFrameIndex);

    }

    public void renderLoading() {
        renderLoadingNative(nativeHandle);
    }

    private native long initializeNative(Activity context,
                                         AssetManager assetManager,
                                         Surface surface);

    private native int getSurfaceTextureIDNative(long nativeHandle);

    private native int getSkyboxTextureNative(long nativeHandle);

    private native void onResumeNative(long nativeHandle);

    private native void destroyNative(long nativeHandle);

    private native void onSurfaceDestroyedNative(long nativeHandle);

    private native void renderNative(long nativeHandle, long renderedFrameIndex);

    private native void renderLoadingNative(long nativeHandle);

    /**
     * pUdpManager is the receiver's native pointer, as HWVRUdpReceiverThread passes getPointer(),
     * and the native side receives inputController along with it.
     */
    public void fetchTrackingInfo(long pUdpManager, ControllerEntity inputController) {
        fetchTrackingInfoNative(nativeHandle, pUdpManager, inputController);
    }

    private native void fetchTrackingInfoNative(long nativeHandle,
                                                long pUdpManager,
                                                ControllerEntity inputController);





}
