/*
 * Checks the HVR host side under Robolectric. HVRActivity drives the UnityPlayer lifecycle and
 * reports volume keys as UnitySendMessage calls, and LibUpdateClient picks between its server
 * route and a dex fallback depending on the installed server app's library folder. HVRPlugin shows
 * its alert box only from a thread without a looper and maps the default locale to a language
 * number. AidlClient registers with the automation service and routes its getJSON to a registered
 * RegisterCallback. The AIDL proxies are exercised through a binder that forces transact.
 */
package com.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.huawei.automation.IAutomationAidl;
import com.huawei.automation.ISDKCallback;
import com.huawei.dfx.AidlClient;
import com.huawei.dfx.RegisterCallback;
import com.huawei.hvr.LibUpdate;
import com.huawei.hvr.LibUpdateClient;
import com.huawei.hvr.LibUpdateServer;
import com.huawei.vrlab.HVRActivity;
import com.huawei.vrlab.HVRPlugin;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import cvrstubs.AutomationServiceStandIn;
import mlab.android.cloudvrconnect.Sessions;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hvrActivityDrivesThePlayerAndReportsVolumeKeys() {
        // sentMessages is static, so it is cleared first to make the counts below reflect only
        // this test.
        UnityPlayer.sentMessages.clear();
        ActivityController<HVRActivity> controller = Robolectric.buildActivity(HVRActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        UnityPlayer player = (UnityPlayer) content.getChildAt(0);
        assertTrue(player.hasFocus());
        assertFalse(player.paused);

        KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        KeyEvent volumeDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // This constructor creates an ACTION_MULTIPLE event carrying characters, a kind of event
        // other than a plain key press.
        KeyEvent multiple = new KeyEvent(0, "text", 0, 0);
        for (KeyEvent event : new KeyEvent[]{volumeUp, volumeDown, back, multiple}) {
            controller.get().dispatchKeyEvent(event);
        }
        // All four events reach the player, the multiple event last and as the same object, while
        // only the two volume keys produce a message.
        assertEquals(4, player.injectedEvents.size());
        assertSame(multiple, player.injectedEvents.get(3));
        assertEquals(2, UnityPlayer.sentMessages.size());
        // A message is stored as object, method and argument, so joining with spaces gives this
        // string and index 2 holds the key name.
        assertEquals("HVRCamera VolumeKeyCallBack KEYCODE_VOLUME_UP", String.join(" ", UnityPlayer.sentMessages.get(0)));
        assertEquals("KEYCODE_VOLUME_DOWN", UnityPlayer.sentMessages.get(1)[2]);

        controller.pause();
        assertTrue(player.paused);
        controller.get().onWindowFocusChanged(false);
        // Only the latest focus change is checked, since setup may already have recorded earlier
        // ones.
        assertEquals(Boolean.FALSE, player.focusChanges.get(player.focusChanges.size() - 1));
        Configuration configuration = new Configuration();
        controller.get().onConfigurationChanged(configuration);
        assertSame(configuration, player.lastConfiguration);
        controller.resume();
        assertFalse(player.paused);
        controller.pause().stop().destroy();
        // Destroy is what makes the player quit.
        assertTrue(player.quit);
    }

    @Test
    public void runUpdateWithoutAServerAppFails() {
        LibUpdateClient client = new LibUpdateClient(app);
        assertFalse(client.runUpdate());
        // Without the server app the update returns false, logs "can't find apk" and still reports
        // the app's private SdkLibs folder as the library path.
        assertTrue(ShadowLog.getLogsForTag("LibUpdateCall").stream().anyMatch(log -> log.msg.equals("can't find apk")));
        assertEquals(app.getDir("SdkLibs", 0).getAbsolutePath(), LibUpdateClient.getVrSdkLibPath(app));
    }

    @Test
    public void runUpdateHandsTheServerLibraryFolderToServer2() throws Exception {
        File libDir = new File(app.getCacheDir(), "server/lib/arm64");
        assertTrue(libDir.mkdirs());
        // The folder is passed with a trailing slash; the server is expected to receive it without
        // one.
        Sessions.installServerApp(app, libDir.getAbsolutePath() + "/");

        assertTrue(new LibUpdateClient(app).runUpdate());
        assertEquals(app.getPackageName(), LibUpdateServer.lastClientPackage);
        assertEquals("com.huawei.hvrsdkserverapp", LibUpdateServer.lastServerPackage);
        assertSame(LibUpdateClient.class, LibUpdateServer.lastClientClass);
        assertEquals(libDir.getAbsolutePath(), LibUpdateServer.lastLibPath);
        // On this route no classes.dex is copied and LibUpdate does not run.
        assertFalse(new File(app.getDir("SdkLibs", 0), "classes.dex").exists());
        assertFalse(LibUpdate.updated);
    }

    @Test
    public void runUpdateFallsBackToTheDexOfServer1ForA32BitServer() throws Exception {
        // A library folder ending in lib/arm makes the update fall back to copying classes.dex
        // into SdkLibs and running LibUpdate, and the server route is never called.
        Sessions.installServerApp(app, "/data/app/com.huawei.hvrsdkserverapp/lib/arm");

        assertTrue(new LibUpdateClient(app).runUpdate());
        assertTrue(new File(app.getDir("SdkLibs", 0), "classes.dex").exists());
        assertTrue(LibUpdate.updated);
        assertEquals(app.getPackageName(), LibUpdate.lastPackage);
        assertNull(LibUpdateServer.lastLibPath);
    }

    @Test
    public void alertBoxShowsForThreeSecondsOnlyFromAThreadWithoutLooper() throws Exception {
        ActivityController<HVRActivity> controller = Robolectric.buildActivity(HVRActivity.class).setup();
        HVRPlugin.AlertBox(controller.get(), "from the main thread");
        // Called on the main thread, AlertBox shows nothing.
        assertNull(ShadowDialog.getLatestDialog());

        Thread caller = new Thread(() -> HVRPlugin.AlertBox(controller.get(), "hello"));
        caller.start();
        Sessions.await("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("hello", shadowOf(dialog).getMessage());
        // The caller is still alive after 100 ms, so AlertBox blocks while its dialog shows.
        Thread.sleep(100);
        assertTrue(caller.isAlive());
        // Advancing the main looper by the full 3000 ms dismisses the dialog and releases the
        // caller; the join is bounded so a hang fails and does not stall the run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        caller.join(5000);
        assertFalse(caller.isAlive());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void languageFollowsTheDefaultLocale() {
        Locale before = Locale.getDefault();
        try {
            // Simplified Chinese maps to 1, Hong Kong Chinese to 2 and US English to 0, and only
            // the first counts as isLanguageZh.
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            assertEquals(1, HVRPlugin.GetLanguage());
            assertTrue(HVRPlugin.isLanguageZh());
            Locale.setDefault(new Locale("zh", "HK"));
            assertEquals(2, HVRPlugin.GetLanguage());
            assertFalse(HVRPlugin.isLanguageZh());
            Locale.setDefault(Locale.US);
            assertEquals(0, HVRPlugin.GetLanguage());
        } finally {
            // The default locale is global to the JVM, so it is restored even when an assertion
            // fails.
            Locale.setDefault(before);
        }
    }

    @Test
    public void automationServiceReachesTheRegisteredCallback() throws Exception {
        AutomationServiceStandIn service = new AutomationServiceStandIn();
        ComponentName name = new ComponentName("com.huawei.vrhandle", "com.huawei.vrhandle.automation.AidlService");
        // Makes bindService for that component deliver this service; idling the main looper then
        // runs the connection callback.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, service);
        AidlClient client = new AidlClient();
        client.initConnection(app);
        shadowOf(Looper.getMainLooper()).idle();
        // initConnection registers one callback with the service; until a RegisterCallback is set,
        // the service's getJSON returns its own default text.
        assertEquals(1, service.callbacks.size());
        assertEquals("getJSON status", service.getJSON("status"));

        client.registerJsonCallback(new RegisterCallback() {
            @Override
            public String getJson(String cmd) {
                return "{\"cmd\":\"" + cmd + "\"}";
            }
        });
        // Once registered, the automation call reaches RegisterCallback.getJson with the same cmd.
        assertEquals("{\"cmd\":\"status\"}", service.getJSON("status"));
        client.unInit(app);
        // unInit unbinds exactly the one connection made by initConnection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /** A binder in another process, as far as asInterface can tell: calls go through transact. */
    private static IBinder remote(final Binder local) {
        // A plain Binder with no attached interface makes queryLocalInterface return null, so
        // asInterface builds a proxy and every call goes through marshalling and transact.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void aidlProxiesCarryCallsAcrossATransact() throws Exception {
        AutomationServiceStandIn service = new AutomationServiceStandIn();
        IAutomationAidl proxy = IAutomationAidl.Stub.asInterface(remote(service));
        ISDKCallback.Stub callback = new ISDKCallback.Stub() {
            @Override
            public String getJSON(String cmd) {
                return "answer to " + cmd;
            }
        };
        proxy.registerCallback(callback);
        // The callback's binder crosses the parcel and comes back as the same local object, so the
        // service holds the stub itself.
        assertSame(callback, service.callbacks.get(0));
        assertEquals("answer to ping", proxy.getJSON("ping"));
        // The callback is wrapped too, so the ISDKCallback proxy path is also exercised.
        assertEquals("answer to pong", ISDKCallback.Stub.asInterface(remote(callback)).getJSON("pong"));
        proxy.unregisterCallback(callback);
        assertTrue(service.callbacks.isEmpty());
    }
}
