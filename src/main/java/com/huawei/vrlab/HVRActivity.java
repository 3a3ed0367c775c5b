/*
 * Unity host activity that runs a library update on creation, keeps each new launch intent as the
 * current one, and forwards volume up and down presses to the Unity object HVRCamera.
 */
package com.huawei.vrlab;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.huawei.hvr.LibUpdateClient;
import com.unity3d.player.UnityPlayer;

public class HVRActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LibUpdateClient libUpdate = new LibUpdateClient(this);
        libUpdate.runUpdate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                UnityPlayer.UnitySendMessage("HVRCamera", "VolumeKeyCallBack", "KEYCODE_VOLUME_UP");
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                UnityPlayer.UnitySendMessage("HVRCamera", "VolumeKeyCallBack", "KEYCODE_VOLUME_DOWN");
                break;
            default:
                break;
        }
        // Both volume keys still reach the parent handler, which injects the event into the Unity
        // player.
        return super.onKeyDown(keyCode, event);
    }
}
