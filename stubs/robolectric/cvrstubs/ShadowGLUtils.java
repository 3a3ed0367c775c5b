// Stand-in for the GPU behind GLUtils (there is none under Robolectric), as a Robolectric shadow:
// it keeps a copy of the last bitmap uploaded to each cube map face, so that a run can look at it.
package cvrstubs;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLUtils.class)
public class ShadowGLUtils {
    /** Right, left, top, bottom, back, front: the order of GL_TEXTURE_CUBE_MAP_POSITIVE_X + i. */
    public static final Bitmap[] cubeFaces = new Bitmap[6];
    public static volatile int uploads;

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        // Records cube map faces only and uploads nothing, while real GLUtils uploads to whatever
        // texture is bound to the target.
        int face = target - GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X;
        if (face >= 0 && face < 6) {
            synchronized (cubeFaces) {
                cubeFaces[face] = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            uploads++;
        }
    }
}
