/*
 * Runs network fetches in the background: fetch wraps each request in a task, enqueue adds it to a
 * list and signals the worker handler, and the handler dispatches tasks onto a thread pool while
 * holding one of the slot permits. Each task releases its permit when done and delivers results or
 * errors on the main thread through mainHandler.
 */
package org.lorrilio.adcore.net;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.lorrilio.adcore.net.callback.NetCallback;

public class RequestQueue {

    int order = 1;
    LinkedList<Runnable> queue;
    Handler workerHandler;
    Runnable currentTask;
    Handler mainHandler;
    ExecutorService executor;
    Semaphore slots;
    /**
     * Starts with no permits; enqueue waits on it while workerHandler is still null.
     */
    Semaphore handlerReady = new Semaphore(0);
    private Thread dispatcher;
    private AtomicInteger typeCounter = new AtomicInteger(1);
    private static volatile RequestQueue instance;
    private final static Object lock = new Object();

    private RequestQueue(int queueSize, int concurrentTasks) {
        dispatcher = new QueueThread(this);
        dispatcher.start();
        mainHandler = new Handler(Looper.getMainLooper());
        // Pool size and slot count are both three, so at most three fetches run at once; a fourth
        // waits in the handler's acquire until one finishes.
        executor = Executors.newFixedThreadPool(3);
        queue = new LinkedList<Runnable>();
        order = 1; // 1 fifo, 2 lifo
        slots = new Semaphore(3);
    }

    // the first call yields "video", every later call "text-icon"
    public final String nextAdType() {
        // The lock makes the check and the decrement one step, so only one caller ever receives
        // "video".
        synchronized (lock) {
            if(typeCounter.get() == 1) {
                typeCounter.decrementAndGet();
                return "video";
            }else {
                return "text-icon";
            }
        }
    }

    public final Handler getMainHandler() {
        return mainHandler;
    }
    /**
     * Double-checked with a volatile field, so a thread that skips the lock still sees a fully
     * built queue.
     */
    public static RequestQueue getInstance() {
        if(instance == null) {
            synchronized (RequestQueue.class) {
                if(instance == null) {
                    instance = new RequestQueue(3, 1);
                }
            }
        }
        return instance;
    }


    public final void fetch(final String url, final NetCallback callback) {
        enqueue(new Runnable() {
            @Override
            public final void run() {
                // A failed network check throws into the catch below, which reports onError on the
                // main thread. When isCached returns true nothing is requested and only the permit
                // is released.
                try {
                    callback.checkNetwork();
                    if(!callback.isCached()) {
                        HttpURLConnection conn = (HttpURLConnection) HttpUtils.getInstance().requestConnection(url, null,
                                HttpUtils.HTTP_METHOD.GET, callback);
                        // For error statuses and exceptions requestConnection has already called
                        // onError itself, on this pool thread; an empty URL gives null with no
                        // callback. Returning here skips the release at the end, which would
                        // otherwise give the permit back twice.
                        if(conn == null) {
                            slots.release();
                            return;
                        }
                        // Parsing runs on the pool thread; only onResult and then close are posted
                        // to the main thread.
                        final Object obj = callback.parseResponse(conn);
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if(callback != null) {
                                    callback.onResult(obj);
                                    callback.close();
                                }
                            }
                        });
                    }
                }catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if(callback != null) {
                                callback.onError(e);
                                callback.close();
                            }
                        }
                    });
                }
                slots.release();
            }
        });
    }



    /**
     * Synchronized on this queue, the same monitor the handler takes before removing a task, so
     * adding and removing never overlap.
     */
    synchronized private void enqueue(Runnable run) {
        queue.add(run);
        try {
            if(workerHandler == null) {
                handlerReady.acquire();
            }
        } catch (InterruptedException e) {
        }
        // The handler ignores the message contents and each message triggers one dispatch attempt,
        // so sending one message per added task keeps tasks and dispatches matched.
        workerHandler.sendEmptyMessage(272);

    }

}
