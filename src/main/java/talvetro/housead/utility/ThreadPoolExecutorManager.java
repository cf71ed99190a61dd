/*
 * Lazily created singleton that holds one executor shared by the caller types listed above. With a
 * core size of 0 and a SynchronousQueue, no task ever waits in a queue: it goes to an idle thread
 * or to a new one. Idle threads end after 60 seconds, so the pool shrinks to nothing when unused.
 */
package talvetro.housead.utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池管理类(单例): 配置请求、数据上报、图片和apk下载共用
 */
public class ThreadPoolExecutorManager {

    private static ThreadPoolExecutorManager sInstance;

    private ExecutorService mGeneralExecutor;

    private ThreadPoolExecutorManager() {
        // 下载任务可能长时间占用线程, 所以线程数不设上限, 空闲60秒回收
        mGeneralExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new ThreadFactory() {
                    private final AtomicInteger mCount = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "housead-" + mCount.getAndIncrement());
                        // Threads are named housead-1, housead-2 and so on from the counter. As
                        // daemon threads they do not keep the JVM alive, so an unfinished task can
                        // be cut off when the process exits.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    public static synchronized ThreadPoolExecutorManager getInstance() {
        if (sInstance == null) {
            sInstance = new ThreadPoolExecutorManager();
        }
        return sInstance;
    }

    public ExecutorService getGeneralExecutor() {
        return mGeneralExecutor;
    }
}
