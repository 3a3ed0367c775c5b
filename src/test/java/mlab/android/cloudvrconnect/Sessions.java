package mlab.android.cloudvrconnect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.function.BooleanSupplier;

import cvrstubs.ShadowGLUtils;

/**
 * What the session tests share: waiting on the SDK's threads, the surface callbacks, and the
 * status icon on the uploaded front face.
 */
public final class Sessions {
    public static final int CONNECTING = 0xFFF0B400;
    public static final int CONNECTED = 0xFF28C83C;
    public static final int FAILED = 0xFFDC2828;

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    public static void createSurface(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    /** The colour at the status icon's centre on the front face last uploaded. */
    public static int statusIcon() {
        synchronized (ShadowGLUtils.cubeFaces) {
            Bitmap front = ShadowGLUtils.cubeFaces[5];
            return front == null ? 0 : front.getPixel(front.getWidth() / 2, front.getHeight() * 3 / 5 + 32);
        }
    }
}
