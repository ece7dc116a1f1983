/*
 * A task whose every run throws a checked exception, letting tests see how a failing task is
 * handled.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.service.IAsynchronousTask;

/**
 * Fails.
 */
public class AsyncTaskThrowsException implements IAsynchronousTask {

    public void run() throws Exception {
        throw new Exception("An asynchronous task failed, as the test expects"); //$NON-NLS-1$
    }

    public long getStopTimeout() {
        return 0;
    }
}
