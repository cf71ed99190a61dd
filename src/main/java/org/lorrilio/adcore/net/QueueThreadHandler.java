/*
 * Turns each queue message into at most one running task: it blocks for one of the owner's slot
 * permits, takes a task from the owner's list, and runs it on the executor, or gives the permit
 * back if the list was empty. The running task releases the permit when it finishes.
 */
package org.lorrilio.adcore.net;

import android.os.Handler;
import android.os.Message;

final class QueueThreadHandler extends Handler {

    private QueueThread thread;
    QueueThreadHandler(QueueThread thread) {
        this.thread = thread;
    }

    public final void handleMessage(Message msg) {
        try {
            thread.owner.slots.acquire();
        } catch (InterruptedException e) {
        }
        RequestQueue q = thread.owner;
        Runnable r = null;
        // enqueue adds under the same lock, on the caller's thread
        synchronized (q) {
            if (!q.queue.isEmpty()) {
                // Order 1 takes the oldest task and order 2 the newest; any other value leaves r
                // null, so the permit is released.
                if (q.order == 1)
                    r = q.queue.removeFirst();
                else if (q.order == 2)
                    r = q.queue.removeLast();
            }
        }
        q.currentTask = r;
        if (thread.owner.currentTask != null)
            thread.owner.executor.execute(thread.owner.currentTask);
        else
            thread.owner.slots.release();
    }
}
