/*
 * Checks that SerialNumberHelper makes a serial of six upper-case hex digits, writes it to
 * cloudvr/sn on external storage and to its preferences, and still returns the same serial from
 * the preferences once the file is gone.
 */
package mlab.android.cloudvrconnect.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SerialNumberHelperTest {

    @Test
    public void serialIsKeptInStorageAndPreferences() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is marked mounted because the test expects the serial in a file on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        String serial = SerialNumberHelper.getSerialNumber(app);
        assertTrue(serial, serial.matches("[0-9A-F]{6}"));
        File file = new File(Environment.getExternalStorageDirectory(), "cloudvr/sn");
        // The file must hold the serial's bytes alone, with no trailing newline.
        assertEquals(serial, new String(Files.readAllBytes(file.toPath())));
        assertEquals(serial, SerialNumberHelper.getSerialNumber(app));

        // Without the file, the preferences still give the same serial.
        assertTrue(file.delete());
        // The preferences are named after the helper's class name and hold the serial under
        // serialnum.
        assertEquals(serial, app.getSharedPreferences(SerialNumberHelper.class.getName(), Context.MODE_PRIVATE)
                .getString("serialnum", null));
        assertEquals(serial, SerialNumberHelper.getSerialNumber(app));
    }
}
