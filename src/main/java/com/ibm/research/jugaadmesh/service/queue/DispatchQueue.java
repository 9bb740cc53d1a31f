package com.ibm.research.jugaadmesh.service.queue;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs tasks one at a time, each after its delay, on a background thread of its own. The thread
 * is started with the first task.
 */
public class DispatchQueue {

    private Handler handler;

    /**
     * Runs the task on the queue's thread after delayMillis milliseconds.
     */
    public synchronized void dispatchAfter(long delayMillis, Runnable task) {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("DispatchQueue");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        handler.postDelayed(task, delayMillis);
    }

    /**
     * Drops the pending runs of a task, or of every task when it is null.
     */
    public synchronized void cancel(Runnable task) {
        if (handler == null) {
            return;
        }
        if (task == null) {
            handler.removeCallbacksAndMessages(null);
        } else {
            handler.removeCallbacks(task);
        }
    }
}
