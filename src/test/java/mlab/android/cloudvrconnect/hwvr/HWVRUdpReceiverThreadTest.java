/*
 * Tests HWVRUdpReceiverThread's connect and tick handling with the native manager and context
 * shadowed. receiver loads a direct connection, initializes a native context and builds the thread
 * with a callback that records connection events in order. The tests check that a failed manager
 * start still reports stopped, and that ticks reach native tracking only between connect and stop.
 */
package mlab.android.cloudvrconnect.hwvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cvrstubs.ShadowHWVRNativeContext;
import cvrstubs.ShadowUdpReceiverThread;
import mlab.android.cloudvrconnect.DeviceDescriptor;
import mlab.android.cloudvrconnect.IntentCVR;
import mlab.android.cloudvrconnect.Sessions;

@RunWith(RobolectricTestRunner.class)
public class HWVRUdpReceiverThreadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Event names in arrival order; tests compare the whole list, so order matters.
     */
    private final List<String> events = new ArrayList<>();

    private final HWVRUdpReceiverThread.Callback callback = new HWVRUdpReceiverThread.Callback() {
        @Override
        public void onConnected(int width, int height, int codec, int frameQueueSize) {
            events.add("connected");
        }

        @Override
        public void onChangeSettings(int enableTestMode, int suspend, int frameQueueSize) {
        }

        @Override
        public void onStopped(String serverAddress, int serverPort) {
            events.add("stopped");
        }

        @Override
        public void onDisconnect() {
            events.add("disconnected");
        }

        @Override
        public void onHapticsFeedback(long startTime, float amplitude, float duration, float frequency, boolean hand) {
        }
    };

    /**
     * Each call loads the direct-connection parameters again and builds a fresh native context,
     * which the shadow records as last.
     */
    private HWVRUdpReceiverThread receiver() {
        IntentCVR.CVRParameter param = new IntentCVR.CVRParameter("127.0.0.1", "gpu-token");
        param.setAppId("app-1");
        new IntentCVR(app).initiateLoad(param, null);
        HWVRNativeContext nativeContext = new HWVRNativeContext();
        nativeContext.initialize(null, app.getAssets(), null);
        return new HWVRUdpReceiverThread(app, callback, nativeContext);
    }

    @Test
    public void connectFailsWhenTheManagerDoesNotStart() {
        // Makes the shadowed manager start return -3 to force the failure path; reset in finally
        // because the field is static.
        ShadowUdpReceiverThread.initManagerResult = -3;
        try {
            HWVRUdpReceiverThread receiver = receiver();
            DeviceDescriptor descriptor = new DeviceDescriptor();
            descriptor.mRefreshRates[0] = 60;
            // A failed connect returns false, and stopping afterwards reports only stopped, with
            // no connected or disconnected event.
            assertFalse(receiver.connect(false, descriptor));
            receiver.stopAndWait();
            assertEquals("[stopped]", events.toString());
        } finally {
            ShadowUdpReceiverThread.initManagerResult = 0;
        }
    }

    @Test
    public void ticksReachTheNativeTrackingOnlyWhileConnected() throws Exception {
        HWVRUdpReceiverThread receiver = receiver();
        ShadowHWVRNativeContext nativeContext = ShadowHWVRNativeContext.last;
        // Before connect a tick does nothing, so the native tracking count stays at 0.
        receiver.onTick();
        assertEquals(0, nativeContext.trackingCalls);

        DeviceDescriptor descriptor = new DeviceDescriptor();
        descriptor.mRefreshRates[0] = 72;
        assertTrue(receiver.connect(true, descriptor));
        // The first refresh rate in the descriptor (72) is the second value passed to the manager.
        assertEquals(72, ShadowUdpReceiverThread.last.managerValues[1]);
        Sessions.await("ticks", () -> nativeContext.trackingCalls > 3);

        receiver.stopAndWait();
        // A connected receiver reports disconnect before stopped when stopped.
        assertEquals("[connected, disconnected, stopped]", events.toString());
        int calls = nativeContext.trackingCalls;
        // After stop, ticks no longer reach native tracking and the count stays where it was.
        receiver.onTick();
        assertEquals(calls, nativeContext.trackingCalls);
    }
}
