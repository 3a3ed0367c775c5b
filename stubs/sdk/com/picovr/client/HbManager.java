// Stand-in for the Pico headset SDK's Hb controller manager (the SDK is not here): it holds the
// one Hb controller of the headset.
package com.picovr.client;

import android.content.Context;

public class HbManager {
    private final HbController controller = new HbController();

    public HbManager(Context context) {
    }

    public HbController getHbController() {
        return controller;
    }
}
