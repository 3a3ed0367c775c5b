// Stand-in for the Pico native renderer (native-lib, not in this repository), given to
// PicoVRNativeContext's native methods as a Robolectric shadow.
package cvrstubs;

import android.app.Activity;
import android.content.res.AssetManager;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import mlab.android.cloudvrconnect.ControllerEntity;
import mlab.android.cloudvrconnect.picovr.PicoVRNativeContext;

/**
 * Robolectric routes PicoVRNativeContext's native calls here: the surface comes with
 * onSurfaceCreatedNative, sensor resets are counted, textures get fixed ids, render calls do
 * nothing, and tracking input is copied.
 */
@Implements(PicoVRNativeContext.class)
public class ShadowPicoVRNativeContext extends NativeContextStandIn {
    /** The context initialised last. */
    public static volatile ShadowPicoVRNativeContext last;

    @Implementation
    protected long initializeNative(Activity activity, AssetManager assets) {
        last = this;
        return handle();
    }

    @Implementation
    protected void onResumeNative(long ref) {
        resumed = true;
    }

    @Implementation
    protected void renderNative(long ref, long renderedFrameIndex) {
    }

    @Implementation
    protected void onSurfaceCreatedNative(long ref, Surface surface) {
        this.surface = surface;
    }

    @Implementation
    protected void onSurfaceDestroyedNative(long ref) {
        surfaceDestroyed = true;
    }

    @Implementation
    protected void resetHMDSensorStateNative(long ref) {
        sensorResets++;
    }

    @Implementation
    protected void renderLoadingNative(long ref) {
    }

    @Implementation
    protected int getSkyboxTextureNative(long ref) {
        return SKYBOX_TEXTURE;
    }

    @Implementation
    protected int getSurfaceTextureIDNative(long ref) {
        return SURFACE_TEXTURE;
    }

    @Implementation
    protected void fetchTrackingInfoNative(long ref, long udpRef, ControllerEntity eg) {
        track(eg);
    }
}
