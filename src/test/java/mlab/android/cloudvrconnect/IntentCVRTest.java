/*
 * Checks IntentCVR's input rules: complete input is stored and starts the activity, incomplete
 * input or a malformed IAM domain is refused with nothing stored, the time limit is checked and
 * bounded, and the device ID needs both storage permissions. Each test records errors through the
 * static error callback, which is cleared after every test.
 */
package mlab.android.cloudvrconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentCVRTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> errors = new ArrayList<>();

    private final IntentCVR.CvrErrCallback recorder = new IntentCVR.CvrErrCallback() {
        @Override
        public void onErrMessage(String errCode, String errMsg) {
            errors.add(errCode + ": " + errMsg);
        }

        @Override
        public void onTokenOutdated() {
            errors.add("outdated");
        }
    };

    @After
    public void tearDown() {
        // The callback is static; clearing it keeps one test's recorder from collecting errors in
        // later tests.
        IntentCVR.setErrCallback(null);
    }

    @Test
    public void goodInputIsStoredAndStartsTheActivity() {
        IntentCVR.CVRParameter param = new IntentCVR.CVRParameter("127.0.0.1", "gpu-token");
        // "Succeed" is returned and the very parameter object is kept as the stored one.
        assertEquals("Succeed", new IntentCVR(app).initiateLoad(param, Activity.class));

        assertSame(param, IntentCVR.getCvrParameters());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is the only flag set, and it is needed because the launch comes
        // from the application context and not from an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void emptyInputAndBadIamDomainAreRefused() {
        IntentCVR.CVRParameter before = IntentCVR.getCvrParameters();
        IntentCVR loader = new IntentCVR(app);
        // A token without its project ID is no complete credential set.
        assertEquals("Failed : Empty input", loader.initiateLoad(new IntentCVR.CVRParameter("iam-token"), Activity.class));

        IntentCVR.CVRParameter param = new IntentCVR.CVRParameter("user", "domain", "password", "project");
        param.setIamDomain("iam.example.com:8443");
        // A domain written as host:port is refused with a format error, whatever the other fields
        // hold.
        assertEquals("Failed : Error input format", loader.initiateLoad(param, Activity.class));

        // Refused input leaves the stored parameters as they were and starts no activity.
        assertSame(before, IntentCVR.getCvrParameters());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void timeLimitBelowZeroIsReportedAndAboveLimitClamped() {
        IntentCVR.setErrCallback(recorder);
        IntentCVR.CVRParameter param = new IntentCVR.CVRParameter("127.0.0.1", "gpu-token");
        param.setTimeLimit(-1);
        // A negative limit is reported through the callback and replaced by 60.
        assertEquals(60, param.getTimeLimit());
        assertEquals("ERROR_INPUT_INVALID: TimeLimit value is invalid.", errors.get(0));

        param.setTimeLimit(200);
        // A limit above the top is bounded to 150 without an error, so the error count stays at
        // one.
        assertEquals(150, param.getTimeLimit());
        assertEquals(1, errors.size());
    }

    @Test
    public void deviceIdNeedsTheStoragePermissions() {
        IntentCVR.setErrCallback(recorder);
        IntentCVR.CVRParameter param = new IntentCVR.CVRParameter("127.0.0.1", "gpu-token");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // READ alone is not enough: the result is empty and ERROR_PER_DENIED is reported with its
        // string resource.
        assertEquals("", param.getDeviceID(app));
        assertEquals(IntentCVR.ERROR_PER_DENIED + ": " + app.getString(R.string.cvr_err_perdenied), errors.get(0));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String id = param.getDeviceID(app);
        // With both permissions and mounted storage, the ID is six uppercase hex digits and no new
        // error is reported.
        assertTrue(id, id.matches("[0-9A-F]{6}"));
        assertEquals(1, errors.size());
    }
}
