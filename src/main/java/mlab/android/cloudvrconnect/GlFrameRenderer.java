/*
 * Offers renderer lifecycle, texture and matrix methods, but every body here is empty and every
 * getter returns null. Callers get no drawing and must accept null matrices and a null name.
 */
package mlab.android.cloudvrconnect;

import android.app.Activity;
import android.opengl.EGLContext;

public class GlFrameRenderer {

    public GlFrameRenderer(EGLContext mEGLContext) {
    }

    public void release() {

    }

    public void bindActivity(Activity activity) {

    }

    public void start() {

    }

    public void stop() {

    }

    public void setTexture(int texId) {

    }

    public float[] getTransformMatrix() {
        return null;
    }

    public float[] getProjectionMatrix() {
        return null;
    }

    public String getName() {
        return null;
    }

    public void reset() {
    }
}
