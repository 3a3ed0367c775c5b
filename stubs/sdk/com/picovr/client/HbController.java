// Stand-in for a Pico Hb controller (the headset SDK is not here): a device whose connect state,
// pose, buttons, trigger, touchpad and battery a run sets.
package com.picovr.client;

import java.util.EnumSet;
import java.util.Set;

public class HbController {
    public int connectState;
    public final Orientation orientation = new Orientation();
    public final float[] position = new float[3];
    public final Set<HbTool.ButtonNum> pressed = EnumSet.noneOf(HbTool.ButtonNum.class);
    public int triggerKeyEvent;
    public final float[] touchPosition = new float[2];
    public int batteryLevel;

    /** The run sets the state directly, so there is nothing to fetch. */
    public void update() {
    }

    public int getConnectState() {
        return connectState;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public float[] getPosition() {
        return position;
    }

    public boolean getButtonState(HbTool.ButtonNum button) {
        return pressed.contains(button);
    }

    public int getTrigerKeyEvent() {
        return triggerKeyEvent;
    }

    public float[] getTouchPosition() {
        return touchPosition;
    }

    public int getBattaryLevel() {
        return batteryLevel;
    }
}
