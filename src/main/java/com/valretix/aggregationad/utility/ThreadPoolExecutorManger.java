/*
 * Holds one process-wide pair of fixed-size executors, created on the first getInstance call: four
 * threads for general work and three for downloads. Both come from newPool, so they share the same
 * rules: extra tasks wait in a queue, threads are named by prefix and counter, and even core
 * threads end once idle.
 */
package com.valretix.aggregationad.utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's two worker pools: a general one (configuration requests, statistics) and one for file
 * downloads (native, splash and YS pictures). Idle threads end after a minute.
 */
public class ThreadPoolExecutorManger {

	private static final int GENERAL_THREADS = 4;
	private static final int DOWNLOAD_THREADS = 3;

	private static ThreadPoolExecutorManger sInstance;

	private final ExecutorService mGeneralExecutor;
	private final ExecutorService mDownloadExecutor;

	private ThreadPoolExecutorManger() {
		mGeneralExecutor = newPool(GENERAL_THREADS, "aggregation-general-");
		mDownloadExecutor = newPool(DOWNLOAD_THREADS, "aggregation-download-");
	}

	public static synchronized ThreadPoolExecutorManger getInstance() {
		if (sInstance == null) {
			sInstance = new ThreadPoolExecutorManger();
		}
		return sInstance;
	}

	public ExecutorService getGeneralExecutor() {
		return mGeneralExecutor;
	}

	public ExecutorService getDownloadExecutor() {
		return mDownloadExecutor;
	}

	private static ExecutorService newPool(int threads, final String prefix) {
		// Core and maximum size are equal and the queue is unbounded, so the pool never grows past
		// the count given; a fifth general task waits until one of the four threads is free.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					private final AtomicInteger mCount = new AtomicInteger(1);

					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, prefix + mCount.getAndIncrement());
						// Daemon threads do not keep the JVM alive, so a pending task can be cut
						// off when the process exits.
						thread.setDaemon(true);
						return thread;
					}
				});
		// Together with the 60-second keep-alive, this lets an idle pool shrink to zero threads; a
		// later task starts a fresh thread, numbered on from the counter.
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}
}
