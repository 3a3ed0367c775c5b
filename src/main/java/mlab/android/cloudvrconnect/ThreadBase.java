/*
 * Runs a subclass's onThreadRun on its own worker thread, named after the subclass's simple class
 * name. Stopping sets a flag that subclasses read through isStopped and interrupts the thread;
 * stopAndWait also joins it. startThread must come before either stop method.
 */
package mlab.android.cloudvrconnect;

import android.util.Log;

public class ThreadBase {
    
    private static final String TAG = ThreadBase.class.getSimpleName();
    private class WorkerThread extends Thread {
        
        @Override
        public void run() {
            // log start
            String className = ThreadBase.this.getClass().getName();
            
            // set name
            String components[] = className.split("\\.");
            // For example, mlab.android.cloudvrconnect.hwvr.HWVRUdpReceiverThread becomes
            // HWVRUdpReceiverThread.
            setName(components[components.length - 1]);
            
            // log
            Log.v("ThreadBase", className + " has started.");
            
            // invoke method
            onThreadRun();
        }
    }
    
    private boolean stopped = false;
    private Thread thread;
    
    protected final void startThread() {
        thread = new WorkerThread();
        stopped = false;
        thread.start();
    }
    
    protected void onThreadRun() {
        // overridden by subclasses
    }
    
    public void stopAndWait() {
        requestStop();
        // If the caller is interrupted, the exception is only logged and the loop joins again
        // until the worker ends.
        while (thread.isAlive()) {
            try {
                thread.join();
            }
            catch (InterruptedException e) {
                Log.e(TAG, "exception", e);
            }
        }
    }
    
    public void requestStop() {
        stopped = true;
        thread.interrupt();
    }
    
    public boolean isStopped() {
        return stopped;
    }
}
