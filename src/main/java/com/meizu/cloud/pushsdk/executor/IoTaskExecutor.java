/*
 * Runs submitted tasks on a shared pool that starts with no threads and grows on demand up to a
 * limit derived from the processor count. Each task is handed straight to an idle or newly created
 * worker, idle workers exit after 30 seconds, and a task arriving when every worker is busy at the
 * limit is only logged and never run.
 */
package com.meizu.cloud.pushsdk.executor;

import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * a thread pool executor for IO task.
 * the maximum pool size is derived from the processor count, with no core threads
 * and idle threads kept alive for 30 seconds.
 */

public class IoTaskExecutor implements Executor {
    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    public final String tag = this.getClass().getSimpleName();

    /**
     * The instance is created when this holder class is first initialised, which happens on the
     * first call to getInstance.
     */
    public static abstract class InstanceHolder {
        public static IoTaskExecutor instance = new IoTaskExecutor();

        public static IoTaskExecutor getInstance() {
            return instance;
        }

    }

    /**
     * a singleton
     *
     * @return singleton instance
     */
    public static IoTaskExecutor getInstance() {
        return InstanceHolder.getInstance();
    }

    public final ThreadPoolExecutor executor;

    public IoTaskExecutor() {
        //this performance factor is not sure here
        double performanceFactor = 0.8;
        // Dividing by about 0.2 gives roughly five threads per processor; for example, 4
        // processors give 4 / 0.19999999999999996, which truncates to 20.
        int maxPoolSize = (int) (Runtime.getRuntime().availableProcessors() / (1 - performanceFactor));
        //overflow
        if (maxPoolSize < 0)
            maxPoolSize = 10;

        int corePoolSize = 0;
        long keepAliveTime = 30;
        TimeUnit unit = TimeUnit.SECONDS;
        // With zero core threads and a queue that holds nothing, each execute either hands the
        // task to a waiting worker or starts a new one, up to maxPoolSize.
        SynchronousQueue<Runnable> workQueue = new SynchronousQueue<>();
        ThreadFactory threadFactory = new ThreadFactory() {
            public AtomicInteger threadCount = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable target) {
                // Resets the name counter before it would pass Integer.MAX_VALUE, so thread names
                // never show a wrapped negative number.
                if (threadCount.get() == Integer.MAX_VALUE) {
                    threadCount.set(0);
                }

                return new Thread(target, "IOTask#" + threadCount.getAndIncrement());
            }
        };

        RejectedExecutionHandler rejectedHandler = this::rejectedExecution;

        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue,
                threadFactory, rejectedHandler);
    }

    /**
     * Only logs, so a rejected task is silently dropped and the caller of execute gets no
     * exception.
     */
    public final void rejectedExecution(Runnable r, ThreadPoolExecutor target) {
        Log.e(tag, "Exceeded ThreadPoolExecutor pool size");
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }

}
