// Stand-in for the Pico headset SDK's CV controller manager (the SDK is not here): it binds to
// the headset's controller service and gives the headset's main (right) and sub (left)
// controllers, which a run replaces or sets.
package com.picovr.cvclient;

import android.content.Context;

public class CVControllerManager {
    public static CVController mainController = new CVController();
    public static CVController subController = new CVController();
    /** Services bound and not unbound yet. */
    public static int boundServices;

    public CVControllerManager(Context context) {
    }

    public void bindService() {
        boundServices++;
    }

    public void unbindService() {
        boundServices--;
    }

    /** The run sets the controllers' state directly, so there is nothing to fetch. */
    public void updateControllerData(int sensor) {
    }

    public CVController getMainController() {
        return mainController;
    }

    public CVController getSubController() {
        return subController;
    }
}
