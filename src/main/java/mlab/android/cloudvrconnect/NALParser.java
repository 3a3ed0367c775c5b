/*
 * Queue contract for taking units, blocking until one arrives, returning them for reuse, flushing
 * them, and waking or resetting waiting readers.
 */
package mlab.android.cloudvrconnect;

public interface NALParser {
    int getNalListSize();

    NAL waitNal();

    NAL getNal();

    void recycleNal(NAL nal_data);

    void flushNALList();

    void notifyWaitingThread();

    void clearStopped();
}
