// Stand-in for the Pico headset SDK's CV controller button names; the SDK is not here.
package com.picovr.cvclient;

public enum ButtonNum {
    app, home, click, volumeUp, volumeDown, buttonAX, buttonBY, buttonLG, buttonRG
}
