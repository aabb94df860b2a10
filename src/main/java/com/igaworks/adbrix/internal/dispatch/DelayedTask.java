package com.igaworks.adbrix.internal.dispatch;

import com.igaworks.adbrix.Adbrix;

/**
 * Runs its job on the dispatcher. What the job throws is logged, so the worker thread lives on.
 */
public final class DelayedTask implements Runnable {
    public final Runnable job;

    public DelayedTask(Runnable job) {
        this.job = job;
    }

    @Override
    public void run() {
        try {
            job.run();
        } catch (Throwable throwable) {
            Adbrix.getInstance().getLogger().e("DelayedTask", "task failed", throwable, false);
        }
    }
}
