/*
 * Checks TaskQueue's hand-off between callers and a runner thread, and FrameIndexMap's bounded
 * history. The queue tests cover a task run on the runner thread, dropped tasks after stop, and
 * stop releasing a blocked caller. The map test shows that it keeps 50 entries and evicts the
 * oldest first.
 */
package mlab.android.cloudvrconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueueAndMapTest {

    @Test
    public void enqueueAndWaitReturnsAfterTheRunnerRanTheTask() throws Exception {
        final TaskQueue queue = new TaskQueue();
        Thread runner = new Thread(new Runnable() {
            @Override
            public void run() {
                // The runner loop: block until a task arrives, run what is queued, and leave once
                // runTasks returns false after stop.
                do {
                    queue.awaitTask();
                } while (queue.runTasks());
            }
        }, "runner");
        runner.start();

        final AtomicReference<String> ranOn = new AtomicReference<>();
        // Blocks the test thread until the runner has run the task, so ranOn is set by the time
        // the assertion reads it.
        queue.enqueueAndWait(new Runnable() {
            @Override
            public void run() {
                ranOn.set(Thread.currentThread().getName());
            }
        });
        assertEquals("runner", ranOn.get());

        // Stopping makes runTasks return false, which ends the runner's loop; join waits up to 5
        // seconds.
        queue.stop();
        runner.join(5000);
        assertFalse(runner.isAlive());
        // After stop, tasks are dropped and the caller is not held.
        queue.enqueueAndWait(new Runnable() {
            @Override
            public void run() {
                ranOn.set("late");
            }
        });
        // ranOn still holds "runner", showing the late task never ran.
        assertEquals("runner", ranOn.get());
    }

    @Test
    public void stopReleasesACallerWaitingForItsTask() throws Exception {
        final TaskQueue queue = new TaskQueue();
        Thread caller = new Thread(new Runnable() {
            @Override
            public void run() {
                queue.enqueueAndWait(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }, "caller");
        caller.start();
        // Blocks until the caller's task is queued, so stop is called while the caller is really
        // waiting.
        queue.awaitTask();
        queue.stop();
        caller.join(5000);
        assertFalse(caller.isAlive());
    }

    @Test
    public void theFiftyFirstRecordEvictsTheOldest() {
        FrameIndexMap map = new FrameIndexMap();
        for (long i = 0; i < 50; i++) {
            // Fills the map to 50 entries, with timestamps 1000 to 1049 mapped to frame indexes 0
            // to 49.
            map.recordFrame(1000 + i, i);
        }
        assertEquals(0, map.findFrameIndex(1000));
        // The 51st record evicts timestamp 1000, the oldest; 1001 and the new 2000 remain.
        map.recordFrame(2000, 50);
        assertEquals(-1, map.findFrameIndex(1000));
        assertEquals(1, map.findFrameIndex(1001));
        assertEquals(50, map.findFrameIndex(2000));
        // A timestamp never recorded gives a negative result; an evicted one gives -1.
        assertTrue(map.findFrameIndex(3000) < 0);
    }
}
