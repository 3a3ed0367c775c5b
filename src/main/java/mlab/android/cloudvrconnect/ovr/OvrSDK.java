/*
 * Keeps the base CvrSDK lifecycle, including resume and its pause timestamp, and ignores the
 * surface, destroy and keys.
 */
package mlab.android.cloudvrconnect.ovr;

import android.view.KeyEvent;

import mlab.android.cloudvrconnect.CvrSDK;

/**
 * There is no OVR native context: this keeps the base lifecycle (and its token expiry) working.
 */
public class OvrSDK extends CvrSDK {

    @Override
    protected void setSurfaceView() {
    }

    @Override
    public void onActivityPause() {
        // Only records when the pause happened, for the base resume.
        timestampPause = System.currentTimeMillis();
    }

    @Override
    public void onActivityDestroy() {
    }

    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        return false;
    }
}
