package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.service.IAsynchronousTask;

import java.util.concurrent.CountDownLatch;

/**
 * A task that runs until it is interrupted. An out-of-control one ignores interrupts and runs
 * for {@value #OUT_OF_CONTROL_RUN_TIME} ms, so that the manager has to give up its thread.
 */
public class LongRunningTask implements IAsynchronousTask {

    /** How long the manager waits for the task once interrupted, unless told otherwise. */
    static final long DEFAULT_STOP_TIMEOUT = 2000;

    /** How long a task that is not interrupted runs, and an out-of-control one runs at all. */
    static final long OUT_OF_CONTROL_RUN_TIME = 10000;

    private final boolean outOfControl;
    private final long stopTimeout;
    /**
     * This is counted down first in run, so waitTillRunning returns once the manager's thread is
     * inside run.
     */
    private final CountDownLatch running = new CountDownLatch(1);

    /**
     * A task that ends when it is interrupted.
     */
    public LongRunningTask() {
        this(false);
    }

    public LongRunningTask(boolean outOfControl) {
        this(outOfControl, DEFAULT_STOP_TIMEOUT);
    }

    /**
     * @param outOfControl whether the task ignores interrupts
     * @param stopTimeout how long the manager waits for the task once it is interrupted, in ms
     */
    public LongRunningTask(boolean outOfControl, long stopTimeout) {
        this.outOfControl = outOfControl;
        this.stopTimeout = stopTimeout;
    }

    public void run() {
        running.countDown();
        // Both kinds end within 10000 ms. A task that heeds interrupts returns earlier.
        long end = System.currentTimeMillis() + OUT_OF_CONTROL_RUN_TIME;
        long left;
        // The time left is recomputed, so an out-of-control task sleeps again after each interrupt
        // until the 10 s pass.
        while ((left = end - System.currentTimeMillis()) > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                // A task that heeds interrupts returns on the first one.
                if (!outOfControl) {
                    return;
                }
            }
        }
    }

    /**
     * Waits until the manager runs the task.
     */
    public void waitTillRunning() throws InterruptedException {
        // This waits without a limit; if the manager never runs the task, the caller blocks.
        running.await();
    }

    public long getStopTimeout() {
        // This is 2000 ms unless the constructor was given another value.
        return stopTimeout;
    }
}
