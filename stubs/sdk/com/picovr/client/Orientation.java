// Stand-in for the Pico headset SDK's controller orientation (a quaternion); the SDK is not here.
package com.picovr.client;

public class Orientation {
    public float x;
    public float y;
    public float z;
    public float w = 1;
}
