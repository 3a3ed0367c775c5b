// Stand-in for the Pico headset SDK's static entry points (the SDK is not here): one head sensor,
// whose resets it counts.
package com.psmart.vrlib;

public class PicovrSDK {
    public static int sensorResets;

    public static int GetMainSensor() {
        return 0;
    }

    public static void resetSensor(int sensor) {
        sensorResets++;
    }
}
