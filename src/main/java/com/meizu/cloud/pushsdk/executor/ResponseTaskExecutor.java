/*
 * Runs submitted tasks one at a time, in submission order, on a single shared worker thread. Tasks
 * wait in an unbounded queue, so they are normally accepted and never run in parallel.
 */
package com.meizu.cloud.pushsdk.executor;

import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 响应task的线程池处理
 * 以单线程方式处理task
 * */

public class ResponseTaskExecutor implements Executor {
    public final String tag = this.getClass().getSimpleName();

    public static abstract class InstanceHolder{
        public static final ResponseTaskExecutor instance = new ResponseTaskExecutor();

        public static ResponseTaskExecutor getInstance(){
            return instance;
        }
    }

    public static ResponseTaskExecutor getInstance(){
        return InstanceHolder.getInstance();
    }

    public final ThreadPoolExecutor executor;


    public ResponseTaskExecutor() {
        int corePoolSize = 1;
        int maximumPoolSize = 1;
        long keepAliveTime = 0;
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        // The queue is unbounded, so the pool never grows past its one core thread and later tasks
        // wait behind earlier ones.
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        // Every thread gets the same name, including any replacement the pool creates after a
        // worker dies.
        ThreadFactory factory = r -> new Thread(r, "ResponseTask");
        RejectedExecutionHandler rejectedHandler = this::rejectedExecution;
        executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
                keepAliveTime, timeUnit, queue, factory, rejectedHandler);
    }

    /**
     * Rejection happens only after the pool is shut down or after the queue holds
     * Integer.MAX_VALUE tasks, and the task is then dropped with just a log line.
     */
    public final void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        Log.e(tag,"Exceeded ThreadPoolExecutor error");
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
