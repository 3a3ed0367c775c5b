/*
 * Uploads six bitmaps as the faces of an OpenGL ES cube-map texture, using a GL ES level recorded
 * once from the device configuration. detectGlEsVersion must run before uploadCubeMapTexture,
 * which unboxes the stored level, and the upload needs a current GL context on the calling thread.
 */
package mlab.android.cloudvrconnect.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.os.Build;

public class GlCubeMapHelper {

    /**
     * Null until detectGlEsVersion finds an ActivityManager; afterwards 0, or 2 to 5 for GL ES
     * 2.0, 3.0, 3.1 and 3.2.
     */
    private static Integer glEsVersion = null;

    public static void detectGlEsVersion(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager != null) {
            int reqGlEsVersion = activityManager.getDeviceConfigurationInfo().reqGlEsVersion;
            // reqGlEsVersion holds the major version in the high 16 bits and the minor version in
            // the low 16 bits, so a device reporting 0x30001 fails this test and gets 4.
            if(reqGlEsVersion >= 0x30002) {
                glEsVersion = 5;
            } else if(reqGlEsVersion >= 0x30001) {
                glEsVersion = 4;
            } else if(reqGlEsVersion >= 0x30000) {
                glEsVersion = 3;
            } else if(reqGlEsVersion >= 0x20000) {
                glEsVersion = 2;
            } else {
                glEsVersion = 0;
            }
        }
    }

    public static boolean uploadCubeMapTexture(Context context, Bitmap[] bitmaps, int skyboxTexture) {
        if (bitmaps.length < 6) {
            return false;
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, skyboxTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // GL_TEXTURE_WRAP_R needs GL ES 3.0 and the GLES30 class needs API 18, so both checks must
        // pass.
        if (glEsVersion > 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES30.GL_TEXTURE_WRAP_R, GLES20.GL_CLAMP_TO_EDGE);
        }

        for(int i = 0; i < bitmaps.length; i++) {
            // Face targets are consecutive, so index i selects +X, -X, +Y, -Y, +Z, -Z in that
            // order, each at mip level 0.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, 0, bitmaps[i], 0);
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);

        return true;
    }

}
