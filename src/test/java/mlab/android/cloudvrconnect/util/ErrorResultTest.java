/*
 * Pins, under Robolectric so that string resources resolve, the text that
 * HttpsController.ErrorResult derives from its code and message.
 */
package mlab.android.cloudvrconnect.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mlab.android.cloudvrconnect.R;

@RunWith(RobolectricTestRunner.class)
public class ErrorResultTest {

    /**
     * Fills the two public fields directly, and each assertion builds a fresh result, so no state
     * carries from one check to the next.
     */
    private static HttpsController.ErrorResult result(String code, String message) {
        HttpsController.ErrorResult result = new HttpsController.ErrorResult();
        result.errorCode = code;
        result.errorMessage = message;
        return result;
    }

    @Test
    public void knownCodesUseTheirStringAndLongTextsBreakAt15() {
        Application app = RuntimeEnvironment.getApplication();
        String known = app.getString(R.string.cvr_err_msg0012);
        // Assumes the resource text has at least 15 characters, since substring(0, 15) would throw
        // on a shorter one; the newline goes after the fifteenth character.
        String expected = known.substring(0, 15) + "\n" + known.substring(15);
        assertEquals(expected, result("CVR.0012", "ignored").getLocalizedMessage(app));
        assertEquals("连接错误: CVR.0012 " + expected, result("CVR.0012", "ignored").getDisplayMessage(app));

        assertEquals("short text", result("CVR.9999", "short text").getLocalizedMessage(app));
        // A text of exactly 15 characters still gets the newline, here appended at its end.
        assertEquals("fifteen chars!!\n", result("CVR.9999", "fifteen chars!!").getLocalizedMessage(app));
        // A null code gives empty text even when a message is set.
        assertEquals("", result(null, "no code").getLocalizedMessage(app));
    }
}
