/*
 * Wraps a ScheduledThreadPoolExecutor with a single daemon thread, created lazily. schedule
 * creates the pool on first use, and start does nothing once the pool exists. All three methods
 * synchronize on the instance, so calls to start and schedule from different threads cannot create
 * two pools.
 */
package com.igaworks.adbrix.internal.dispatch;

import com.igaworks.adbrix.internal.support.logger.Logger;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * One worker thread that runs tasks in order, each after its delay in real time.
 */
public final class DelayedExecutor implements Dispatcher {
    private static final String THREAD_NAME = "adbrix-dispatcher";

    public final Logger logger;
    private ScheduledExecutorService executor;

    public DelayedExecutor(Logger logger) {
        this.logger = logger;
    }

    public synchronized String getThreadName() {
        // Reports the name as soon as the pool exists, although the thread itself is created only
        // with the first scheduled task.
        return executor == null ? null : THREAD_NAME;
    }

    @Override
    public synchronized void start() {
        if (executor != null) return;
        executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, THREAD_NAME);
                // A daemon thread does not keep the JVM alive, so tasks still pending when the
                // process exits are dropped.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public synchronized void schedule(DelayedTask task, long delayMs) {
        if (executor == null) start();
        // With a single thread, tasks due at the same moment run in the order they were scheduled.
        executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}
