/*
 * Drives a PicovrSDK session end to end under Robolectric and checks what reaches the native
 * tracking call. Each test calls start, which picks a device model, installs fresh static
 * controllers, loads a direct connection, creates the surface and waits until the status icon
 * shows connected. The test then changes controller fields and waits for tracking ticks before
 * reading the last ControllerEntity the native context received. The Neo-style models use the CV
 * controller manager and the G2 model uses the Hb controller.
 */
package mlab.android.cloudvrconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.SurfaceView;

import com.picovr.client.HbController;
import com.picovr.client.HbManager;
import com.picovr.client.HbTool;
import com.picovr.cvclient.ButtonNum;
import com.picovr.cvclient.CVController;
import com.picovr.cvclient.CVControllerManager;
import com.picovr.picovrlib.cvcontrollerclient.ControllerClient;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import cvrstubs.ShadowPicoVRNativeContext;
import mlab.android.cloudvrconnect.picovr.InputConstants.ButtonMask;
import mlab.android.cloudvrconnect.picovr.PicovrSDK;

@RunWith(RobolectricTestRunner.class)
public class PicoSessionTest {
    /**
     * The activity hosting the session, built again by each call to start.
     */
    private ActivityController<Activity> activity;
    /**
     * Set by start and destroyed in tearDown, so a test that destroys the SDK itself sets this to
     * null first.
     */
    private PicovrSDK sdk;

    /** A Pico session of the given model from an activity, connected directly. */
    private ShadowPicoVRNativeContext start(String model) throws Exception {
        // The model string decides which controller path the SDK takes: the CV main and sub
        // controllers, or the single Hb controller.
        ShadowBuild.setModel(model);
        // Fresh static controllers for every test, so presses, poses and reset counts from an
        // earlier test never carry over.
        CVControllerManager.mainController = new CVController();
        CVControllerManager.subController = new CVController();
        HbManager.controller = new HbController();
        IntentCVR.CVRParameter param = new IntentCVR.CVRParameter("127.0.0.1", "gpu-token");
        param.setAppId("app-1");
        // A null activity class only stores the parameters; the session is started by hand below.
        new IntentCVR(RuntimeEnvironment.getApplication()).initiateLoad(param, null);

        activity = Robolectric.buildActivity(Activity.class).setup();
        SurfaceView view = new SurfaceView(activity.get());
        sdk = new PicovrSDK();
        sdk.onActivityCreate(activity.get(), view);
        // The SDK starts its session from the surface callbacks, so nothing connects until this
        // runs.
        Sessions.createSurface(view);
        // Connection is judged by the status icon's colour on the uploaded front face, polled for
        // up to 10 seconds.
        Sessions.await("connected status", () -> Sessions.statusIcon() == Sessions.CONNECTED);
        return ShadowPicoVRNativeContext.last;
    }

    @After
    public void tearDown() {
        // Null when start failed before creating the SDK, or when the test already destroyed it.
        if (sdk != null) {
            sdk.onActivityDestroy();
        }
    }

    /**
     * Waits until the native context has seen at least the given number of tracking calls beyond
     * the count at entry, so each field change is read by fresh ticks.
     */
    private static void awaitTracking(ShadowPicoVRNativeContext nativeContext, int ticks) throws Exception {
        int from = nativeContext.trackingCalls;
        Sessions.await(ticks + " ticks", () -> nativeContext.trackingCalls >= from + ticks);
    }

    @Test
    public void neoSessionConnectsAndSendsTracking() throws Exception {
        ShadowPicoVRNativeContext nativeContext = start("Pico Neo 3");
        // A Neo 3 session binds exactly one controller service.
        assertEquals(1, CVControllerManager.boundServices);
        // Pose layout as the assertions read it: indices 0 to 3 are rotation and 4 to 6 are
        // position, so index 5 (1.5) becomes rightPosY.
        CVControllerManager.mainController.pose = new float[]{0, 0, 0, 1, 0.1f, 1.5f, 0.3f};
        CVControllerManager.mainController.connectState = 1;
        awaitTracking(nativeContext, 2);
        assertEquals(1.5f, nativeContext.lastTracking.rightPosY, 0);

        // Destroying the SDK must unbind the service, bringing the count back to 0; sdk is cleared
        // so tearDown does not destroy it twice.
        sdk.onActivityDestroy();
        sdk = null;
        assertEquals(0, CVControllerManager.boundServices);
    }

    @Test
    public void cvControllersMapTriggerTouchpadAndPosition() throws Exception {
        ShadowPicoVRNativeContext nativeContext = start("Pico Neo 2");
        CVController right = CVControllerManager.mainController;
        // The main controller maps to the right hand: index 2 (0.3) is expected as rightRotZ and
        // index 6 (3) comes out negated as rightPosZ -3.
        right.pose = new float[]{0.1f, 0.2f, 0.3f, 0.9f, 1, 2, 3};
        // A raw trigger of 255 is expected as 1.0.
        right.triggerNum = 255;
        right.batteryLevel = 80;
        right.pressed.add(ButtonNum.buttonAX);
        right.connectState = 1;
        CVController left = CVControllerManager.subController;
        // The touchpad axes are swapped and scaled to -1..1: touchPad[1] = 100 gives X =
        // 100/255*2-1 ≈ -0.216 and touchPad[0] = 200 gives Y ≈ 0.569.
        left.touchPad[0] = 200;
        left.touchPad[1] = 100;
        left.batteryLevel = 7;
        left.connectState = 1;
        awaitTracking(nativeContext, 2);

        ControllerEntity entity = nativeContext.lastTracking;
        assertEquals(1.0f, entity.rightTriggerValue, 0);
        // The pressed A/X button and the trigger at full scale are expected as bits 1 and 8 of the
        // right mask.
        assertEquals(ButtonMask.maskOf(1) | ButtonMask.maskOf(8), entity.rightButtons);
        assertEquals(-3f, entity.rightPosZ, 0);
        assertEquals(0.3f, entity.rightRotZ, 0);
        assertEquals(80, entity.rightBatteryPercentRemaining);
        assertEquals(100f / 255 * 2 - 1, entity.leftTouchpadAxisX, 1e-6);
        assertEquals(200f / 255 * 2 - 1, entity.leftTouchpadAxisY, 1e-6);
        // With the left touchpad off centre, only bit 6 is set on the left.
        assertEquals(ButtonMask.maskOf(6), entity.leftButtons);
        assertEquals(0, entity.leftTriggerValue, 0);
        // "neo 2" reports a percentage already.
        assertEquals(7, entity.leftBatteryPercentRemaining);
    }

    @Test
    public void holdingHomeResetsTheSensorsOncePerHold() throws Exception {
        ShadowPicoVRNativeContext nativeContext = start("Pico Neo 3");
        CVController right = CVControllerManager.mainController;
        right.connectState = 1;
        // Two holds in a row prove that one hold gives one reset and a second hold gives a second
        // one.
        for (int hold = 1; hold <= 2; hold++) {
            right.pressed.add(ButtonNum.home);
            awaitTracking(nativeContext, 2);
            // Home is held across the main looper advancing 151 ms, then five more ticks give the
            // SDK time to act on the long press.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(151));
            awaitTracking(nativeContext, 5);
            // One hold resets both CV controllers and the native context together, so all three
            // counts equal the hold number.
            assertEquals(hold, right.sensorResets);
            assertEquals(hold, CVControllerManager.subController.sensorResets);
            assertEquals(hold, nativeContext.sensorResets);
            // Home is released and two ticks pass so the next hold starts from a released state.
            right.pressed.remove(ButtonNum.home);
            awaitTracking(nativeContext, 2);
        }
    }

    @Test
    public void holdingHomeOnTheHbControllerResetsTheSensors() throws Exception {
        ShadowPicoVRNativeContext nativeContext = start("Pico G2 4K");
        // The head sensor count is static and may already be non-zero from other tests, so only
        // its increase is checked.
        int headResets = com.psmart.vrlib.PicovrSDK.sensorResets;
        HbController hb = HbManager.controller;
        hb.pressed.add(HbTool.ButtonNum.home);
        // The Hb controller reports connected with state 2, where the CV controllers use 1.
        hb.connectState = 2;
        awaitTracking(nativeContext, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(151));
        awaitTracking(nativeContext, 5);
        assertEquals(1, nativeContext.sensorResets);
        // A long home press on the Hb controller resets the head sensors once as well as the
        // native context.
        assertEquals(headResets + 1, com.psmart.vrlib.PicovrSDK.sensorResets);
    }

    @Test
    public void hbControllerMapsAndVolumeButtonsRestoreTheVolume() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 is set before the session starts, so that is the level the session records.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ShadowPicoVRNativeContext nativeContext = start("Pico G2 4K");
        // The G2 model takes the Hb path and binds no CV controller service.
        assertEquals(0, CVControllerManager.boundServices);
        // The volume is changed behind the session's back to see whether a volume button brings it
        // back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);

        HbController hb = HbManager.controller;
        hb.orientation.x = 0.5f;
        hb.position[2] = 2;
        hb.triggerKeyEvent = 1;
        hb.batteryLevel = 3;
        // Pressing volume up is expected to restore the stream to the 5 it held at start rather
        // than raise it from 9.
        hb.pressed.add(HbTool.ButtonNum.volumeUp);
        hb.connectState = 2;
        awaitTracking(nativeContext, 2);

        ControllerEntity entity = nativeContext.lastTracking;
        assertEquals(0.5f, entity.leftRotX, 0);
        assertEquals(2f, entity.leftPosZ, 0);
        assertEquals(1f, entity.leftTriggerValue, 0);
        // Battery level 3 is expected as 75 percent, unlike the CV controllers on the Neo 2, which
        // already report a percentage.
        assertEquals(75, entity.leftBatteryPercentRemaining);
        // A touchpad at 0 is no touch.
        assertEquals(ButtonMask.maskOf(1) | ButtonMask.maskOf(3), entity.leftButtons);
        // The trigger event and the volume button show as bits 1 and 3 of the left mask.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void hapticsVibrateTheNamedHandForTheDurationInMs() throws Exception {
        start("Pico Neo 3");
        // Amplitude passes through as strength, duration 0.25 is converted to 250 ms, and hand
        // false selects controller 1.
        sdk.onHaptics(0, 0.6f, 0.25f, 160, false);
        assertEquals(0.6f, ControllerClient.lastStrength, 0);
        assertEquals(250, ControllerClient.lastTimeMs);
        assertEquals(1, ControllerClient.lastHand);
        // Hand true selects controller 0.
        sdk.onHaptics(0, 1f, 0.1f, 160, true);
        assertEquals(0, ControllerClient.lastHand);
    }
}
