/*
 * Runs the SDK end to end under Robolectric and prints what each step gives, in three sessions.
 * run() loads parameters through IntentCVR and starts VrActivity from the recorded intent. It then
 * creates the surface, waits for Sessions to report CONNECTED, reads what the receiver and native
 * context recorded, and pauses past the time limit. pico() drives PicovrSDK by hand on a plain
 * Activity, moves the main controller and reads back tracking and haptics. unity() installs the
 * server app before building HVRActivity, so the library update inside onCreate takes the server
 * route. Every session learns progress only by polling the static status or recorded fields, never
 * through callbacks.
 */
package mlab.android.cloudvrconnect.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.SurfaceView;

import com.huawei.hvr.LibUpdateClient;
import com.huawei.hvr.LibUpdateServer;
import com.huawei.vrlab.HVRActivity;
import com.picovr.cvclient.CVController;
import com.picovr.cvclient.CVControllerManager;
import com.picovr.picovrlib.cvcontrollerclient.ControllerClient;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import cvrstubs.ShadowGLUtils;
import cvrstubs.ShadowHWVRNativeContext;
import cvrstubs.ShadowPicoVRNativeContext;
import cvrstubs.ShadowUdpReceiverThread;
import mlab.android.cloudvrconnect.IntentCVR;
import mlab.android.cloudvrconnect.Sessions;
import mlab.android.cloudvrconnect.picovr.InputConstants;
import mlab.android.cloudvrconnect.picovr.PicovrSDK;

/**
 * The example, not a test: a caller loads the SDK with a direct connection and runs a HWVR session,
 * then a Pico session, then the Unity host activity, under Robolectric, printing what each step gave. Run it with the README's
 * example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Turns Sessions.statusIcon into a printable word; any value that is not one of the three
     * known states prints as "none".
     */
    private static String status() {
        switch (Sessions.statusIcon()) {
            case Sessions.CONNECTING: return "connecting";
            case Sessions.CONNECTED: return "connected";
            case Sessions.FAILED: return "failed";
            default: return "none";
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The error callback is static, so it is set before initiateLoad and catches errors from
        // every later step of the run.
        IntentCVR.setErrCallback(new IntentCVR.CvrErrCallback() {
            @Override
            public void onErrMessage(String errCode, String errMsg) {
                System.out.println("error callback: " + errCode + " " + errMsg);
            }

            @Override
            public void onTokenOutdated() {
                System.out.println("error callback: onTokenOutdated");
            }
        });

        IntentCVR.CVRParameter param = new IntentCVR.CVRParameter("127.0.0.1", "example-gpu-token");
        param.setAppId("example-app");
        // A 30 s limit, which the 31 s pause further down is chosen to exceed by one second.
        param.setTimeLimit(30);
        // initiateLoad returns a status string and records the launch intent on the application
        // instead of starting an activity.
        System.out.println("initiateLoad: " + new IntentCVR(app).initiateLoad(param, VrActivity.class));
        ActivityController<VrActivity> controller =
                Robolectric.buildActivity(VrActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        System.out.println("activity started: " + controller.get().getClass().getSimpleName());

        // Fires the surface callbacks the SDK registered in onActivityCreate; on HwvrSDK this is
        // where the native context, the status screen and the receiver come into being.
        Sessions.createSurface(controller.get().surfaceView);
        System.out.println("status after the surface was created: " + status());
        // Polls until the status becomes CONNECTED, because the connection completes on the
        // receiver thread and not on this call.
        Sessions.await("connected", () -> Sessions.statusIcon() == Sessions.CONNECTED);
        System.out.println("status: " + status());

        // Reads the most recently created receiver, so the printed values are those the SDK passed
        // when the surface was created.
        ShadowUdpReceiverThread receiver = ShadowUdpReceiverThread.last;
        System.out.println("native receiver: protocol " + receiver.protocol + ", port " + receiver.socketPort
                + ", targets " + receiver.targets + ", app id " + receiver.appId + ", token " + receiver.token);
        // Gives the frame timer about 200 ms of ticks before the count is read; the count depends
        // on timing and is not fixed.
        Thread.sleep(200);
        System.out.println("tracking ticks that reached native code: " + ShadowHWVRNativeContext.last.trackingCalls);

        try (FileOutputStream out = new FileOutputStream("target/status-screen.png")) {
            // Saves one face of the status screen drawn on the skybox; PNG ignores the quality
            // argument of 100.
            ShadowGLUtils.cubeFaces[5].compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("front face written to target/status-screen.png");

        controller.pause();
        System.out.println("paused; 31 s pass");
        // Advances the main looper's clock by 31 s without waiting in real time, so resume sees a
        // pause one second longer than the limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        controller.resume();
        System.out.println("resumed after the 30 s time limit: activity finishing = " + controller.get().isFinishing());
        // Paused again before stop so the lifecycle stays in order; HwvrSDK.onActivityDestroy then
        // stops the receiver and destroys the native context.
        controller.pause().stop();
        controller.destroy();
        System.out.println("destroyed: native context destroyed = " + ShadowHWVRNativeContext.last.destroyed);
    }

    /** A Pico session: the same caller on a Pico Neo 3, with a controller the run moves. */
    @Test
    public void pico() throws Exception {
        // Sets Build.MODEL for this test, so code that branches on the model sees this value.
        ShadowBuild.setModel("Pico Neo 3");
        IntentCVR.CVRParameter param = new IntentCVR.CVRParameter("127.0.0.1", "example-gpu-token");
        param.setAppId("example-app");
        // No activity class is given; what matters is that the parameters are stored for
        // IntentCVR.getCvrParameters, which the surface callback reads.
        new IntentCVR(RuntimeEnvironment.getApplication()).initiateLoad(param, null);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        SurfaceView view = new SurfaceView(controller.get());
        // PicovrSDK is created directly and fed a plain Activity and its own SurfaceView, so the
        // session does not depend on VrActivity.
        PicovrSDK sdk = new PicovrSDK();
        sdk.onActivityCreate(controller.get(), view);
        Sessions.createSurface(view);
        Sessions.await("connected", () -> Sessions.statusIcon() == Sessions.CONNECTED);
        System.out.println("Pico status: " + status());

        CVController right = CVControllerManager.mainController;
        // Writes the main controller's fields the way the controller service would; the receiver
        // reads them on its next poll.
        right.pose = new float[]{0, 0, 0, 1, 0.2f, 1.6f, 0.4f};
        right.triggerNum = 255;
        right.connectState = 1;
        ShadowPicoVRNativeContext nativeContext = ShadowPicoVRNativeContext.last;
        // Waits for tracking with a nonzero right button mask, because the poll runs on the timer
        // thread and the first data may arrive before the fields are set.
        Sessions.await("tracking", () -> nativeContext.lastTracking != null && nativeContext.lastTracking.rightButtons != 0);
        System.out.println("Pico right controller reached native code: buttons " + nativeContext.lastTracking.rightButtons
                + " (trigger bit " + InputConstants.ButtonMask.maskOf(1) + ")");
        // PicovrSDK.onHaptics passes these values straight to the native context's vibrate; the
        // print then shows what ControllerClient recorded.
        sdk.onHaptics(0, 0.8f, 0.2f, 160, true);
        System.out.println("Pico haptics: controller " + ControllerClient.lastHand + " vibrates "
                + ControllerClient.lastTimeMs + " ms at " + ControllerClient.lastStrength);
        sdk.onActivityPause();
        sdk.onActivityStop();
        // onActivityDestroy unbinds the controllers before stopping the receiver, which is what
        // the boundServices print reflects.
        sdk.onActivityDestroy();
        System.out.println("Pico session destroyed: controller services still bound = " + CVControllerManager.boundServices);
    }

    /** The Unity host part: HVRActivity with the Unity stand-in, a volume key, the library update. */
    @Test
    public void unity() throws Exception {
        // The SDK server app 2.0 is installed, so the update that HVRActivity.onCreate runs loads
        // the stand-in LibUpdateServer.
        Application app = RuntimeEnvironment.getApplication();
        // The library folder must exist before the app is installed, because the update hands this
        // path on.
        File libDir = new File(app.getCacheDir(), "server/lib/arm64");
        libDir.mkdirs();
        // Must happen before buildActivity, since HVRActivity.onCreate runs the update during
        // setup.
        Sessions.installServerApp(app, libDir.getAbsolutePath());

        ActivityController<HVRActivity> controller = Robolectric.buildActivity(HVRActivity.class).setup();
        // The update logs under the tag LibUpdateCall, so its messages from onCreate can be read
        // back after setup.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("LibUpdateCall")) {
            System.out.println("library update in HVRActivity.onCreate: " + log.msg);
        }
        System.out.println("LibUpdateServer was handed: client " + LibUpdateServer.lastClientPackage
                + ", server " + LibUpdateServer.lastServerPackage + ", class " + LibUpdateServer.lastClientClass
                + ", library folder " + LibUpdateServer.lastLibPath);
        // HVRActivity puts the player as the first child of the content view; the cast depends on
        // that.
        UnityPlayer player = (UnityPlayer) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // A volume-up key goes through HVRActivity.dispatchKeyEvent, which sends a message into
        // UnityPlayer.sentMessages and injects the event into the player.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        for (String[] message : UnityPlayer.sentMessages) {
            System.out.println("Unity received UnitySendMessage" + Arrays.toString(message));
        }
        System.out.println("Unity player: " + player.injectedEvents.size() + " event(s) injected, has focus = " + player.hasFocus());
        // A second update, run outside onCreate against the same installed server app.
        System.out.println("library update (server app 2.0 installed) returned: "
                + new LibUpdateClient(controller.get()).runUpdate());
        // Destroy is what sets the player's quit flag printed below.
        controller.pause().stop().destroy();
        System.out.println("Unity player quit = " + player.quit);
    }
}
