// Stand-in for the Pico headset SDK's CV controller manager (the SDK is not here): it binds to
// the headset's controller service and holds the main (right) and sub (left) controllers.
package com.picovr.cvclient;

import android.content.Context;

public class CVControllerManager {
    private final CVController main = new CVController();
    private final CVController sub = new CVController();
    public boolean bound;

    public CVControllerManager(Context context) {
    }

    public void bindService() {
        bound = true;
    }

    public void unbindService() {
        bound = false;
    }

    /** The run sets the controllers' state directly, so there is nothing to fetch. */
    public void updateControllerData(int sensor) {
    }

    public CVController getMainController() {
        return main;
    }

    public CVController getSubController() {
        return sub;
    }
}
