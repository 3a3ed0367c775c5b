/*
 * Runs whole sessions through the example VrActivity with HwvrSDK as the platform SDK. load hands
 * the direct-connection parameters to IntentCVR, which starts the activity; the test then builds
 * that activity from the started intent. One test follows a session to the connected status and
 * checks what reached the shadowed receiver and that teardown releases it. The other checks that
 * the session time limit is judged on resume and that stopping an expired session reports it
 * through onTokenOutdated.
 */
package mlab.android.cloudvrconnect.hwvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cvrstubs.ShadowHWVRNativeContext;
import cvrstubs.ShadowUdpReceiverThread;
import mlab.android.cloudvrconnect.CvrSDK;
import mlab.android.cloudvrconnect.IntentCVR;
import mlab.android.cloudvrconnect.Sessions;
import mlab.android.cloudvrconnect.example.VrActivity;

@RunWith(RobolectricTestRunner.class)
public class HwvrSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> reported = new ArrayList<>();

    @After
    public void tearDown() {
        IntentCVR.setErrCallback(null);
    }

    /**
     * Loads with the given time limit and builds the very intent IntentCVR started, taking the
     * activity through create, start and resume.
     */
    private ActivityController<VrActivity> load(int timeLimit) {
        IntentCVR.CVRParameter param = new IntentCVR.CVRParameter("127.0.0.1", "gpu-token");
        param.setAppId("app-1");
        param.setTimeLimit(timeLimit);
        assertEquals("Succeed", new IntentCVR(app).initiateLoad(param, VrActivity.class));
        // getNextStartedActivity returns the intent initiateLoad sent for VrActivity.
        return Robolectric.buildActivity(VrActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    public void directSessionShowsConnectedWithTheTargetAndTokenGiven() throws Exception {
        // Under these tests the SDK singleton is the HWVR implementation.
        assertTrue(CvrSDK.getInstance() instanceof HwvrSDK);
        ActivityController<VrActivity> controller = load(60);
        Sessions.createSurface(controller.get().surfaceView);
        Sessions.await("connected status", () -> Sessions.statusIcon() == Sessions.CONNECTED);

        ShadowUdpReceiverThread receiver = ShadowUdpReceiverThread.last;
        assertEquals(Arrays.asList("127.0.0.1"), receiver.targets);
        // With a direct target and no port given, the receiver is handed port 9944.
        assertEquals(9944, receiver.targetPort);
        assertEquals("udp", receiver.protocol);
        assertEquals("app-1", receiver.appId);
        assertEquals("gpu-token", receiver.token);

        // Full teardown destroys the native context and removes the target from the receiver.
        controller.pause().stop().destroy();
        assertTrue(ShadowHWVRNativeContext.last.destroyed);
        assertFalse(receiver.targets.contains("127.0.0.1"));
    }

    @Test
    public void resumeAfterTheTimeLimitFinishesAndStopReportsTheExpiry() {
        IntentCVR.setErrCallback(new IntentCVR.CvrErrCallback() {
            @Override
            public void onErrMessage(String errCode, String errMsg) {
                reported.add(errCode);
            }

            @Override
            public void onTokenOutdated() {
                reported.add("outdated");
            }
        });
        // A 30-second limit with 29 seconds spent paused: resume keeps the activity and nothing is
        // reported.
        ActivityController<VrActivity> within = load(30);
        within.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        within.resume().pause().stop().destroy();
        assertFalse(within.get().isFinishing());
        assertTrue(reported.isEmpty());

        ActivityController<VrActivity> after = load(30);
        after.pause();
        // Spending the full 30 seconds paused reaches the limit, so resume finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        after.resume();
        assertTrue(after.get().isFinishing());
        after.pause().stop();
        // Stopping the expired session reports it through onTokenOutdated, not as an error code.
        assertEquals(Arrays.asList("outdated"), reported);
        after.destroy();
    }
}
