package org.lorrilio.adcore.net;

import android.os.Looper;

/**
 * The dispatcher thread of RequestQueue. Its looper runs QueueThreadHandler, which hands queued
 * tasks to the pool. The handler is built here, after Looper.prepare, and enqueue waits on
 * handlerReady until it is set; owner's lock is not taken, since enqueue holds it while waiting.
 */
final class QueueThread extends Thread {

    final RequestQueue owner;

    QueueThread(RequestQueue owner) {
        super("lorrilio-queue");
        this.owner = owner;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.workerHandler = new QueueThreadHandler(this);
        owner.handlerReady.release();
        Looper.loop();
    }
}
