/*
 * Hosts a Unity player as the activity's whole content view and forwards lifecycle, configuration,
 * focus and input events to it. onCreate builds the player before anything else touches
 * mUnityPlayer, so every later callback depends on it having run.
 */
package com.huawei.vrlab;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;

public class UnityPlayerActivity extends Activity{
    protected UnityPlayer mUnityPlayer;

    /**
     * Tries a public constructor taking exactly Context, then one taking exactly ContextWrapper,
     * through reflection; if both lookups or calls fail, the plain constructor call below builds
     * the player instead.
     */
    private void autoCreateUnityPlayer() {
        Class<?> unityPlayerClass = UnityPlayer.class;
        Object unityPlayer = null;
        try {
            Constructor<?> c = unityPlayerClass.getConstructor(Context.class);

            unityPlayer = c.newInstance(this);

            Log.i("HVRActivity", "HVRActivity find Context Constructor");
        } catch (Exception e1) {
            Log.w("HVRActivity", "HVRActivity can not find Context Constructor,try ContextWrapper Constructor");

            try {
                Constructor<?> c = unityPlayerClass.getConstructor(ContextWrapper.class);

                unityPlayer = c.newInstance(this);

                Log.i("HVRActivity", "HVRActivity find ContextWrapper Constructor");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        if(unityPlayer != null) {
            mUnityPlayer = (UnityPlayer) unityPlayer;
        } else {
            mUnityPlayer = new UnityPlayer(this);
            Log.i("HVRActivity", "HVRActivity use default Constructor");
        }
    }

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // Window features must be requested before content is set, so this runs before
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Opaque 32-bit surface format with no alpha channel.
        getWindow().setFormat(PixelFormat.RGBX_8888);

        autoCreateUnityPlayer();

        setContentView(mUnityPlayer);
        // Focus on the player lets its view receive key events first.
        mUnityPlayer.requestFocus();
    }

    @Override protected void onDestroy ()
    {
        // The player is shut down before the activity's own teardown runs.
        mUnityPlayer.quit();
        super.onDestroy();
    }

    // Forward pause and resume to UnityPlayer
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }
    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)          { return mUnityPlayer.injectEvent(event); }
    /**
     * Returns whatever the player reports, so a key it does not consume is not handled by the
     * activity either.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)        { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)          {
        return mUnityPlayer.injectEvent(event);
    }
    public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer.injectEvent(event); }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    /**
     * ACTION_MULTIPLE events go straight to the player; all others take normal dispatch, which
     * reaches the onKeyDown and onKeyUp overrides above.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
}
