// Stand-in for the native latency counters (native-lib, not in this repository), given to
// LatencyCollector's native methods as a Robolectric shadow: it keeps the last frame indexes.
package cvrstubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import mlab.android.cloudvrconnect.LatencyCollector;

@Implements(LatencyCollector.class)
public class ShadowLatencyCollector {
    public static long lastInput = -1;
    public static long lastOutput = -1;

    @Implementation
    protected static void decoderInput(long frameIndex) {
        lastInput = frameIndex;
    }

    @Implementation
    protected static void decoderOutput(long frameIndex) {
        lastOutput = frameIndex;
    }
}
