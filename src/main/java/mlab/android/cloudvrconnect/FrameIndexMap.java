/*
 * Maps each recorded timestamp to its frame index and keeps only the 50 most recent timestamps.
 * Both methods synchronize on the instance, so recording and lookup can run on different threads.
 */
package mlab.android.cloudvrconnect;

import android.util.LongSparseArray;

import java.util.LinkedList;
import java.util.List;

public class FrameIndexMap {
    private List<Long> pendingTimes = new LinkedList<>();
    private LongSparseArray<Long> frameIndexByTime = new LongSparseArray<>();

    public synchronized void recordFrame(long time, long frameIndex) {
        pendingTimes.add(time);
        frameIndexByTime.put(time, frameIndex);

        // keep at most 50 entries
        if (pendingTimes.size() > 50) {
            // Timestamps leave in the order they were recorded. A time recorded twice is listed
            // twice, and evicting its older copy also removes the current mapping for that time.
            long oldTime = pendingTimes.remove(0);
            frameIndexByTime.remove(oldTime);
        }
    }

    public synchronized long findFrameIndex(long time) {
        Long fi = frameIndexByTime.get(time);
        // Returns -1 when the time was never recorded or has already been evicted.
        return fi != null ? fi : -1;
    }
}
