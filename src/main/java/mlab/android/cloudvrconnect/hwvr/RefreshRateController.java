/*
 * Calls a listener's onTick on a ThreadBase thread once right after starting and then once per
 * period until stopped. stopAndWait only reaches the base class for a timer that has been started.
 */
package mlab.android.cloudvrconnect.hwvr;

import android.content.Context;

import mlab.android.cloudvrconnect.ThreadBase;

/**
 * Frame timer: calls Listener.onTick at the given rate on its own thread until stopped.
 */
public class RefreshRateController extends ThreadBase {

    public interface Listener {
        void onTick();
    }

    private final long periodMillis;
    private Listener listener;
    private Context context;
    private boolean started = false;

    public RefreshRateController(int ticksPerSecond) {
        // Integer division: 72 ticks per second gives 13 ms, so the real rate runs slightly above
        // the request; zero throws ArithmeticException.
        periodMillis = 1000L / ticksPerSecond;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void startTimer() {
        // Set before the thread starts, so a stop that follows at once still reaches the base
        // class.
        started = true;
        startThread();
    }

    /**
     * A timer that never started has nothing to stop.
     */
    @Override
    public void stopAndWait() {
        if (started) {
            super.stopAndWait();
        }
    }

    @Override
    protected void onThreadRun() {
        // Ticks first and sleeps afterwards, so the first tick follows start at once; the listener
        // must be set before startTimer.
        while (!isStopped()) {
            listener.onTick();
            try {
                Thread.sleep(periodMillis);
            } catch (InterruptedException e) {
                // requestStop interrupts the sleep; the loop then sees the flag.
            }
        }
    }
}
