// Stand-in for the HWVR native renderer (native-lib, not in this repository), given to
// HWVRNativeContext's native methods as a Robolectric shadow.
package cvrstubs;

import android.app.Activity;
import android.content.res.AssetManager;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import mlab.android.cloudvrconnect.ControllerEntity;
import mlab.android.cloudvrconnect.hwvr.HWVRNativeContext;

/**
 * Robolectric routes HWVRNativeContext's native calls here: initialisation keeps the surface and
 * gives a non-zero handle, textures get fixed ids, render calls do nothing, and tracking input is
 * copied.
 */
@Implements(HWVRNativeContext.class)
public class ShadowHWVRNativeContext extends NativeContextStandIn {
    /** The context initialised last. */
    public static volatile ShadowHWVRNativeContext last;

    @Implementation
    protected long initializeNative(Activity context, AssetManager assetManager, Surface surface) {
        this.surface = surface;
        last = this;
        return handle();
    }

    @Implementation
    protected int getSurfaceTextureIDNative(long nativeHandle) {
        return SURFACE_TEXTURE;
    }

    @Implementation
    protected int getSkyboxTextureNative(long nativeHandle) {
        return SKYBOX_TEXTURE;
    }

    @Implementation
    protected void onResumeNative(long nativeHandle) {
        resumed = true;
    }

    @Implementation
    protected void destroyNative(long nativeHandle) {
        destroyed = true;
    }

    @Implementation
    protected void onSurfaceDestroyedNative(long nativeHandle) {
        surfaceDestroyed = true;
    }

    @Implementation
    protected void renderNative(long nativeHandle, long renderedFrameIndex) {
    }

    @Implementation
    protected void renderLoadingNative(long nativeHandle) {
    }

    @Implementation
    protected void fetchTrackingInfoNative(long nativeHandle, long pUdpManager, ControllerEntity inputController) {
        track(inputController);
    }
}
