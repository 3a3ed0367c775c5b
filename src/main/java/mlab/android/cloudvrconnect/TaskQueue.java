package mlab.android.cloudvrconnect;

import java.util.LinkedList;

import mlab.android.cloudvrconnect.util.Log;

public class TaskQueue {

    private static final String  TAG    = TaskQueue.class.getSimpleName();
    private boolean              stopped;
    private LinkedList<Runnable> queue;

    public TaskQueue() {
        queue = new LinkedList<Runnable>();
        stopped = false;
    }

    /**
     * Returns the head without removing it. The task stays queued while it runs, so enqueueAndWait
     * waits until it has finished.
     */
    private synchronized Runnable peekTask() {
        return (queue.size() == 0) ? null : queue.getFirst();
    }

    public synchronized void enqueue(Runnable task) {
        if (stopped) {
            return;
        }

        queue.addLast(task);
        notifyAll();
    }

    public void enqueueAndWait(Runnable task) {
        synchronized (this) {
            if (stopped) {
                return;
            }

            queue.addLast(task);
            notifyAll();

            // Uses equality, so a Runnable enqueued twice keeps the caller waiting until every
            // copy has run, or until the queue stops.
            while (!stopped && queue.contains(task)) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }

    public boolean runTasks() {
        Runnable task;
        while (null != (task = peekTask())) {
            if (stopped) {
                return false;
            }

            task.run();

            // Waiters wake only after this lock is released, so they already see the removal.
            synchronized (this) {
                notifyAll();
                queue.removeFirst();
            }
        }

        return (!stopped);
    }

    /**
     * From here on, enqueue and enqueueAndWait silently drop tasks. The null is queued first, so
     * that a runner waiting in awaitTask wakes and sees the stop, as does a caller waiting in
     * enqueueAndWait.
     */
    public synchronized void stop() {
        enqueue(null);
        stopped = true;
    }

    /**
     * Blocks until at least one task is queued. It does not take the task.
     */
    public synchronized void awaitTask() {
        while (queue.size() == 0) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                Log.e(TAG, "exception", e);
            }
        }
    }
}
