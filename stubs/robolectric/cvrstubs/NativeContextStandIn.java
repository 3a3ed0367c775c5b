// Stand-in for the native renderer (native-lib, not in this repository), shared by the shadows
// of HWVRNativeContext and PicoVRNativeContext: a non-zero handle and texture ids, the lifecycle
// calls it got, and a copy of the last tracking values it was handed.
package cvrstubs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import mlab.android.cloudvrconnect.ControllerEntity;

public class NativeContextStandIn {
    public static final int SKYBOX_TEXTURE = 7;
    public static final int SURFACE_TEXTURE = 8;

    public Object surface;
    public boolean resumed;
    public boolean surfaceDestroyed;
    public boolean destroyed;
    public int sensorResets;
    public volatile int trackingCalls;
    public volatile ControllerEntity lastTracking;

    protected long handle() {
        return System.identityHashCode(this) | 1L;
    }

    protected void track(ControllerEntity entity) {
        ControllerEntity copy = new ControllerEntity();
        try {
            for (Field field : ControllerEntity.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(copy, field.get(entity));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        lastTracking = copy;
        trackingCalls++;
    }
}
