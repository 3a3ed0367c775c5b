// Stand-in for the Pico headset SDK's Hb controller manager (the SDK is not here): it gives the
// headset's one Hb controller, which a run replaces or sets.
package com.picovr.client;

import android.content.Context;

public class HbManager {
    public static HbController controller = new HbController();

    public HbManager(Context context) {
    }

    public HbController getHbController() {
        return controller;
    }
}
