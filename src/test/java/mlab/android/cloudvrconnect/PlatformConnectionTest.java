/*
 * Checks the platform sign-in chain against a local PlatformStandIn serving HTTPS. The steps
 * IntentCVR reports through its message callback are collected as short labels, so each test can
 * compare the whole sequence. connect loads the parameters, points the IAM domain at the local
 * port, starts the direct-connection checkout on a UdpReceiverThread and waits for a given step.
 * The receiver's shadow then shows what reached the native layer: targets, ports, protocol, app id
 * and link token. The last test calls the HttpsController requests directly and counts what the
 * platform received.
 */
package mlab.android.cloudvrconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import cvrstubs.PlatformStandIn;
import cvrstubs.ShadowUdpReceiverThread;
import mlab.android.cloudvrconnect.util.HttpsController;

@RunWith(RobolectricTestRunner.class)
public class PlatformConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the callback runs on the receiver's threads while the test thread reads
     * it.
     */
    private final List<String> steps = Collections.synchronizedList(new ArrayList<String>());
    private PlatformStandIn platform;
    private String domain;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the platform pick a free port; the account, project, GPU port and app id
        // passed here are what the tests expect back.
        platform = new PlatformStandIn(0, "alice", "secret", "alice-domain", "cn-north-4", "project-42", 9955, "app-1");
        domain = "localhost:" + platform.getPort();
        IntentCVR.setMsgCallback(new IntentCVR.CvrMsgCallback() {
            @Override
            public void onStepUpdated(String step, String error) {
                // Keeps only the first seven characters ("Step 01") plus any error text, so the
                // recorded list stays comparable across languages.
                steps.add(step.substring(0, 7) + (error.isEmpty() ? "" : " " + error));
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Clears the static callback so later tests in the same JVM do not write into this list.
        IntentCVR.setMsgCallback(null);
        platform.close();
    }

    /** Loads the parameters as a caller would, then points the IAM domain at the stand-in. */
    private UdpReceiverThread connect(IntentCVR.CVRParameter param, String lastStep) throws Exception {
        // The service domain is set before loading so the scheduler requests go to the local
        // platform.
        param.setServiceDomain(domain);
        assertEquals("Succeed", new IntentCVR(app).initiateLoad(param, null));
        // The IAM domain is pointed at the local platform after loading, just before the receiver
        // checks out the connection.
        param.setIamDomain(domain);
        UdpReceiverThread receiver = new UdpReceiverThread();
        receiver.checkOutDirectConnection(app);
        // Polls the collected labels for up to 10 seconds until the named step appears.
        Sessions.await(lastStep, () -> steps.toString().contains(lastStep));
        return receiver;
    }

    /**
     * Builds a user-account parameter that differs only in its password.
     */
    private static IntentCVR.CVRParameter account(String password) {
        IntentCVR.CVRParameter param = new IntentCVR.CVRParameter("alice", "alice-domain", password, "cn-north-4");
        param.setAppId("app-1");
        return param;
    }

    @Test
    public void userAccountGetsAGpuTargetAndLinkToken() throws Exception {
        ShadowUdpReceiverThread nativeReceiver = Shadow.extract(connect(account("secret"), "Step 07"));
        Sessions.await("the link token", () -> nativeReceiver.token != null);
        // A successful account run reports only the odd steps 01, 03, 05 and 07.
        assertEquals("[Step 01, Step 03, Step 05, Step 07]", steps.toString());
        // The GPU target and port come from the platform response; the same port is used for the
        // socket.
        assertEquals(Arrays.asList("127.0.0.2"), nativeReceiver.targets);
        assertEquals(9955, nativeReceiver.targetPort);
        assertEquals(9955, nativeReceiver.socketPort);
        assertEquals("udp", nativeReceiver.protocol);
        assertEquals("app-1", nativeReceiver.appId);
        assertTrue(nativeReceiver.token, nativeReceiver.token.startsWith("link-"));
    }

    @Test
    public void suppliedTokenSkipsTheRequestAndARefusalIsKept() throws Exception {
        // The platform accepts this token, so the account sign-in step is skipped and the run
        // starts at step 03.
        platform.acceptToken("given-token");
        IntentCVR.CVRParameter param = new IntentCVR.CVRParameter("given-token");
        param.setProjectID("project-42");
        param.setAppId("app-unknown");
        UdpReceiverThread receiver = connect(param, "Step 04");

        assertEquals(404, receiver.getResponseCode());
        assertEquals("CVR.0012", receiver.getLastResult().errorCode);
        assertEquals("The application app-unknown does not exist.", receiver.getLastResult().errorMessage);
        assertEquals("[Step 03, Step 04 " + receiver.getLastResult().getDisplayMessage(app) + "]", steps.toString());
        // Only the scheduler request reaches the platform; no token request is made.
        assertEquals(1, platform.requests);
        ShadowUdpReceiverThread nativeReceiver = Shadow.extract(receiver);
        // After the 404 refusal nothing is handed to the native layer: no targets and no token.
        assertTrue(nativeReceiver.targets.isEmpty());
        assertNull(nativeReceiver.token);
    }

    @Test
    public void wrongPasswordEndsWithTokenNull() throws Exception {
        // A rejected password stops the chain at step 02.
        UdpReceiverThread receiver = connect(account("wrong"), "Step 02");
        Sessions.await("the last result", () -> receiver.getLastResult() != null);
        assertEquals("[Step 01, Step 02]", steps.toString());
        // Response code 0 with TOKEN_NULL means the failure came from the token request, not from
        // a scheduler reply.
        assertEquals(0, receiver.getResponseCode());
        assertEquals("TOKEN_NULL", receiver.getLastResult().errorCode);
        // The protocol stays null because the native connection was never set up.
        assertNull(((ShadowUdpReceiverThread) Shadow.extract(receiver)).protocol);
    }

    @Test
    public void tokenRequestsAndMissingSchedulerFields() {
        // The IAM domain is set directly on the shared parameters; there is no connect call in
        // this test.
        IntentCVR.getCvrParameters().setIamDomain(domain);
        String url = "https://" + domain + "/v3/auth/tokens?nocatalog=true&noroles=true";
        HttpsController.TokenResult good = HttpsController.requestToken(url, "alice", "alice-domain", "secret", "cn-north-4");
        assertTrue(good.token, good.token.startsWith("iam-"));
        assertEquals("project-42", good.projectId);

        HttpsController.TokenResult wrong = HttpsController.requestToken(url, "alice", "alice-domain", "wrong", "cn-north-4");
        assertNull(wrong.token);
        assertNull(wrong.projectId);
        // An empty domain name yields no token and sends no request, so the count below stays at 2
        // after three calls.
        assertNull(HttpsController.requestToken(url, "alice", "", "secret", "cn-north-4").token);
        assertEquals(2, platform.requests);

        String scheduler = "https://" + domain + "/v1/project-42/cvr/node/scheduler";
        // An empty second field makes requestGpuInfo return null before any request, which the
        // unchanged count of 2 confirms.
        assertNull(HttpsController.requestGpuInfo(scheduler, "app-1", "", "brand", good.token, new String[0], null));
        assertEquals(2, platform.requests);
    }
}
