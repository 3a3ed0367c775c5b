/*
 * Ties controller polling to a RefreshRateController: attach creates the controller manager for
 * the model, start begins ticking, and each tick asks the listener to send tracking data. The
 * listener must be set before start. Only the manager that fits isNeo is created, and the getter
 * for the other one returns null.
 */
package mlab.android.cloudvrconnect.picovr;

import android.content.Context;

import com.picovr.client.HbManager;
import com.picovr.cvclient.CVControllerManager;

import mlab.android.cloudvrconnect.hwvr.RefreshRateController;

/**
 * Connects to the headset SDK's controller manager for the model (CV on a Neo, Hb otherwise) and
 * asks its listener for tracking data at a fixed rate.
 */
public class ControllerProvider {

    public interface ControllerListener {
        void sendTrackingData();
    }

    private final boolean isNeo;
    private final RefreshRateController timer;
    private ControllerListener listener;
    private CVControllerManager cvControllerManager;
    private HbManager hbManager;

    public ControllerProvider(float freq, boolean isNeo) {
        this.isNeo = isNeo;
        // The rate is rounded to whole ticks per second: 72.4 becomes 72, and anything below 0.5
        // becomes 0, which the timer's division rejects.
        timer = new RefreshRateController(Math.round(freq));
        timer.setListener(new RefreshRateController.Listener() {
            @Override
            public void onTick() {
                // Runs on the timer thread, so sendTrackingData must be safe to call off the main
                // thread.
                listener.sendTrackingData();
            }
        });
    }

    public void setListener(ControllerListener listener) {
        this.listener = listener;
    }

    public void attach(Context context) {
        if (isNeo) {
            CVControllerManager manager = new CVControllerManager(context);
            // The service is bound before the manager is published, so a caller only ever gets a
            // manager on which bindService has run.
            manager.bindService();
            cvControllerManager = manager;
        } else {
            hbManager = new HbManager(context);
        }
    }

    public void start() {
        timer.startTimer();
    }

    public void stop() {
        // Blocks until the timer thread ends; a provider that was never started returns at once.
        timer.stopAndWait();
    }

    public CVControllerManager getCvControllerManager() {
        return cvControllerManager;
    }

    public HbManager getHbManager() {
        return hbManager;
    }
}
