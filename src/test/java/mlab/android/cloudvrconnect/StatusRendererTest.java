/*
 * Checks that StatusRenderer paints the connecting and failed states on the front cube face,
 * reports a failure once through the error callback, and skips work when the same result is given
 * twice. redPixelRows counts rows below the icon that hold strong red, which is how the error text
 * is detected.
 */
package mlab.android.cloudvrconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cvrstubs.ShadowGLUtils;
import mlab.android.cloudvrconnect.util.HttpsController;

@RunWith(RobolectricTestRunner.class)
public class StatusRendererTest {

    /**
     * Counts rows from fromY down that have at least one red pixel (red above 150, green below
     * 80); it stops scanning a row at its first hit, so each row counts once.
     */
    private static int redPixelRows(Bitmap face, int fromY) {
        int rows = 0;
        for (int y = fromY; y < face.getHeight(); y++) {
            for (int x = 0; x < face.getWidth(); x++) {
                int pixel = face.getPixel(x, y);
                // Shifts the ARGB pixel to pull out the red byte (bits 16 to 23) and the green
                // byte (bits 8 to 15).
                if ((pixel >> 16 & 0xFF) > 150 && (pixel >> 8 & 0xFF) < 80) {
                    rows++;
                    break;
                }
            }
        }
        return rows;
    }

    @Test
    public void failedStatusDrawsTheTwoErrorLinesOnceAndReportsTheError() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> reported = new ArrayList<>();
        IntentCVR.setErrCallback(new IntentCVR.CvrErrCallback() {
            @Override
            public void onErrMessage(String errCode, String errMsg) {
                reported.add(errCode + "|" + errMsg);
            }

            @Override
            public void onTokenOutdated() {
            }
        });
        StatusRenderer renderer = new StatusRenderer(app);
        renderer.setTextureId(7);
        renderer.setAppVersion("CloudVR v1.0.0");
        renderer.setDeviceId("ABC123");
        // Status 0 is connecting: the amber icon with no red text beneath it.
        renderer.showStatus(0);
        assertEquals(Sessions.CONNECTING, Sessions.statusIcon());
        // The first row below the 64 px icon, which starts at three fifths of the face height.
        int iconEnd = ShadowGLUtils.cubeFaces[5].getHeight() * 3 / 5 + 64;
        assertEquals(0, redPixelRows(ShadowGLUtils.cubeFaces[5], iconEnd));

        HttpsController.ErrorResult error = new HttpsController.ErrorResult();
        error.errorCode = "CVR.0012";
        // The upload count is taken before the failure so the six uploads it causes can be counted
        // exactly.
        int uploads = ShadowGLUtils.uploads;
        renderer.updateFromResult(2, 0, error);
        assertEquals(uploads + 6, ShadowGLUtils.uploads);
        assertEquals(Sessions.FAILED, Sessions.statusIcon());
        // Two lines of red text below the icon: more red rows than one 18 px line holds.
        assertTrue(redPixelRows(ShadowGLUtils.cubeFaces[5], iconEnd) > 18);
        assertEquals(1, reported.size());
        // The reported message starts with the code and the localized text, joined by "|" in this
        // callback.
        assertTrue(reported.get(0).startsWith("CVR.0012|" + error.getLocalizedMessage(app)));

        // The same failure given again uploads nothing and reports nothing, so the counts stay at
        // +6 and 1.
        renderer.updateFromResult(2, 0, error);
        assertEquals(uploads + 6, ShadowGLUtils.uploads);
        assertEquals(1, reported.size());
        IntentCVR.setErrCallback(null);
    }
}
