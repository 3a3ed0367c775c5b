// Stand-in for a Pico CV controller (the headset SDK is not here): a device whose connect state,
// pose, buttons, trigger, touchpad and battery a run sets, and that counts its sensor resets.
package com.picovr.cvclient;

import java.util.EnumSet;
import java.util.Set;

public class CVController {
    public int connectState;
    /** Quaternion x, y, z, w, then position x, y, z. */
    public float[] pose = {0, 0, 0, 1, 0, 0, 0};
    public final Set<ButtonNum> pressed = EnumSet.noneOf(ButtonNum.class);
    public int triggerNum;
    public final int[] touchPad = new int[2];
    public int batteryLevel;
    public int sensorResets;

    public void resetSensor() {
        sensorResets++;
    }

    public int getConnectState() {
        return connectState;
    }

    public float[] getDataPredict(float predictTime) {
        return pose;
    }

    public boolean getButtonState(ButtonNum button) {
        return pressed.contains(button);
    }

    public int getTriggerNum() {
        return triggerNum;
    }

    public int[] getTouchPad() {
        return touchPad;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }
}
