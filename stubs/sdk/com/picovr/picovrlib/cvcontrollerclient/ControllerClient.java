// Stand-in for the Pico headset SDK's controller client (the SDK is not here): it keeps the last
// vibration it was asked for.
package com.picovr.picovrlib.cvcontrollerclient;

public class ControllerClient {
    public static float lastStrength;
    public static int lastTimeMs;
    public static int lastHand = -1;

    public static void vibrateCV2ControllerStrength(float strength, int timeMs, int hand) {
        lastStrength = strength;
        lastTimeMs = timeMs;
        lastHand = hand;
    }
}
