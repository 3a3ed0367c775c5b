/*
 * Gives the SDK a full-screen SurfaceView and forwards every lifecycle step and key event to the
 * CvrSDK singleton. The SDK connects once the surface exists and pauses, stops or tears down with
 * the activity. Pause, stop and destroy reach the SDK before super, so it acts while the activity
 * is still intact.
 */
package mlab.android.cloudvrconnect.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;

import mlab.android.cloudvrconnect.CvrSDK;

/**
 * The shortest caller's VR activity: a surface, with the lifecycle and keys forwarded to the SDK.
 */
public class VrActivity extends Activity {
    public SurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        // The SurfaceView is already the content view at this point, so the surface callbacks the
        // SDK adds can still fire when the surface is created.
        CvrSDK.getInstance().onActivityCreate(this, surfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CvrSDK.getInstance().onActivityResume();
    }

    @Override
    protected void onPause() {
        CvrSDK.getInstance().onActivityPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        CvrSDK.getInstance().onActivityStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        CvrSDK.getInstance().onActivityDestroy();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The SDK sees each key first; only keys it returns false for reach the normal dispatch,
        // which is every key on HwvrSDK.
        return CvrSDK.getInstance().handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }
}
