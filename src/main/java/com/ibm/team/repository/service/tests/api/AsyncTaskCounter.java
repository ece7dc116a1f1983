/*
 * Counts its runs: each run adds one to the given counter, which several tasks may share.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.service.IAsynchronousTask;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Adds one to a counter.
 */
public class AsyncTaskCounter implements IAsynchronousTask {

    private final AtomicInteger counter;

    public AsyncTaskCounter(AtomicInteger counter) {
        this.counter = counter;
    }

    public void run() {
        // Atomic, so counts stay exact across threads.
        counter.incrementAndGet();
    }

    public long getStopTimeout() {
        return 0;
    }
}
