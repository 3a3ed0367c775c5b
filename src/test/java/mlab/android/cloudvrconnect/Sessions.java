/*
 * Shared helpers for the session tests. await polls a condition every 10 ms and fails after 10
 * seconds, because the SDK works on its own threads. createSurface fires the fake holder's
 * callbacks so a session starts without a real surface. statusIcon samples the last uploaded front
 * face. installServerApp writes a minimal APK and registers it with the shadow package manager.
 */
package mlab.android.cloudvrconnect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.huawei.hvr.LibUpdate;
import com.huawei.hvr.LibUpdateServer;

import cvrstubs.ShadowGLUtils;

/**
 * What the session tests share: waiting on the SDK's threads, the surface callbacks, the
 * status icon on the uploaded front face, and the SDK server app for the library update.
 */
public final class Sessions {
    /**
     * ARGB colours the status renderer paints at the icon centre for connecting, connected and
     * failed.
     */
    public static final int CONNECTING = 0xFFF0B400;
    public static final int CONNECTED = 0xFF28C83C;
    public static final int FAILED = 0xFFDC2828;

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 seconds in nanoseconds; nanoTime is used so wall-clock changes cannot
        // cut the wait short.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    public static void createSurface(SurfaceView view) {
        // Delivers surfaceCreated to every callback registered on the fake holder, with the view's
        // own holder as argument.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    /** The colour at the status icon's centre on the front face last uploaded. */
    public static int statusIcon() {
        synchronized (ShadowGLUtils.cubeFaces) {
            // Reads under the same lock as the face array so a face is not read half-replaced;
            // cubeFaces[5] is the front face.
            Bitmap front = ShadowGLUtils.cubeFaces[5];
            // Returns 0 before any upload. The icon starts at three fifths of the face height and
            // is 64 px tall, so +32 is its centre: a 500 px face is sampled at row 332.
            return front == null ? 0 : front.getPixel(front.getWidth() / 2, front.getHeight() * 3 / 5 + 32);
        }
    }

    /**
     * Installs the SDK server app: its APK (holding a classes.dex) and its native library folder, and
     * clears what the update stand-ins kept.
     */
    public static void installServerApp(Application app, String nativeLibraryDir) throws IOException {
        File apk = new File(app.getCacheDir(), "server.apk");
        // The APK holds a manifest entry and a classes.dex entry, so code that looks for the dex
        // finds one.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[]{1, 2, 3});
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex\n035\0".getBytes("ISO-8859-1"));
        }
        PackageInfo server = new PackageInfo();
        server.packageName = "com.huawei.hvrsdkserverapp";
        server.applicationInfo = new ApplicationInfo();
        server.applicationInfo.packageName = server.packageName;
        server.applicationInfo.sourceDir = apk.getAbsolutePath();
        server.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        server.applicationInfo.nativeLibraryDir = nativeLibraryDir;
        // Registers the package so lookups by the server package name find these source and native
        // library paths.
        shadowOf(app.getPackageManager()).installPackage(server);
        // Resets the static records of the update classes so one test's update does not show up in
        // the next.
        LibUpdateServer.lastLibPath = null;
        LibUpdate.updated = false;
    }
}
