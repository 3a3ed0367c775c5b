// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer), which is not
// rebuilt here: a plain View that keeps what the activities send it, so that a run can read it.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends View {
    /** Every UnitySendMessage call as {object, method, message}. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public final List<InputEvent> injectedEvents = new ArrayList<>();
    public final List<Boolean> focusChanges = new ArrayList<>();
    public Configuration lastConfiguration;
    public boolean paused;
    public boolean quit;

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Only records the call, unlike Unity, which delivers the message to the named GameObject's
     * method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[]{gameObject, method, message});
    }

    public boolean injectEvent(InputEvent event) {
        injectedEvents.add(event);
        return true;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Only sets a flag here, whereas Unity's quit shuts the engine down.
     */
    public void quit() {
        quit = true;
    }

    public void configurationChanged(Configuration configuration) {
        lastConfiguration = configuration;
    }

    public void windowFocusChanged(boolean hasFocus) {
        focusChanges.add(hasFocus);
    }
}
