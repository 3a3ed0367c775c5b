// Stand-in for the Pico headset SDK's Hb controller button names; the SDK is not here.
package com.picovr.client;

public class HbTool {
    public enum ButtonNum {
        app, home, click, volumeUp, volumeDown
    }
}
