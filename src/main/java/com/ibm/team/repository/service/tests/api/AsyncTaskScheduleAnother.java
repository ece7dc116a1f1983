package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tells the test that it runs, then adds another task to its manager while the test may be
 * removing it, and goes on for {@value #RUN_TIME} ms, ignoring interrupts.
 */
public class AsyncTaskScheduleAnother implements IAsynchronousTask {

    static final long RUN_TIME = 500;

    private final IAsynchronousTaskManager manager;
    private final CountDownLatch running;

    public AsyncTaskScheduleAnother(IAsynchronousTaskManager manager, CountDownLatch running) {
        this.manager = manager;
        this.running = running;
    }

    public void run() {
        // This is counted down before the add, so the test can start removing the task while the
        // add happens.
        running.countDown();
        // Nobody reads this counter; only the add itself matters.
        manager.addAsynchronousTask(new AsyncTaskCounter(new AtomicInteger()));
        long end = System.currentTimeMillis() + RUN_TIME;
        long left;
        // The time left is recomputed after each sleep, so an interrupt shortens no run below 500
        // ms.
        while ((left = end - System.currentTimeMillis()) > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                // cannot be interrupted
            }
        }
    }

    /**
     * @return a time long enough for the task to end on its own
     */
    public long getStopTimeout() {
        // 10 × 500 = 5000 ms, ten times the run.
        return 10 * RUN_TIME;
    }
}
