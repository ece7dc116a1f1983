/*
 * Checks the server's shared asynchronous task manager, and each check returns null when it passes
 * and a message otherwise. The context check adds one task while a service context is current and
 * one while none is, then compares what each task saw when it ran. The transaction check ties
 * tasks to transaction statuses and ends those transactions by commit or rollback. Latch tasks
 * report each run: a check waits TASK_WAIT seconds for a task that must run and NO_TASK_WAIT ms
 * for one that must not.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.TransactionStatus;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;
import com.ibm.team.repository.tests.common.service.IAsyncTestService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs its checks on the server's shared asynchronous task manager.
 */
public class AsyncTestService extends AbstractService implements IAsyncTestService {

    /** How long a check waits for a task that should run, in seconds. */
    private static final long TASK_WAIT = 10;

    /** How long a check waits for a task that should not run, in ms. */
    private static final long NO_TASK_WAIT = 1000;

    /**
     * Stored when a task runs with no current context, since an AtomicReference holding null could
     * not be told apart from one never set.
     */
    private static final Object NO_CONTEXT = new Object();

    public String testAyncServiceContext() {
        IAsynchronousTaskManager manager = getService(IAsynchronousTaskManager.class);
        TeamServiceContext context = new TeamServiceContext(null, null);
        ContextRecorder inContext = new ContextRecorder();
        ContextRecorder outOfContext = new ContextRecorder();
        // setCurrent returns the context it replaces, and that context is put back at the end so
        // the calling thread keeps its own.
        TeamServiceContext previous = TeamServiceContext.setCurrent(context);
        try {
            manager.addAsynchronousTask(inContext);
        } finally {
            // Cleared here, not restored, so the second task is added with no context at all.
            TeamServiceContext.setCurrent(null);
        }
        try {
            manager.addAsynchronousTask(outOfContext);
        } finally {
            TeamServiceContext.setCurrent(previous);
        }
        // Both tasks must run; if the first times out, the short-circuit means the second is not
        // awaited.
        if (!inContext.await() || !outOfContext.await()) {
            return "The tasks did not run within " + TASK_WAIT + " s"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Identity comparison: the task must see the very object that was current when it was
        // added.
        if (inContext.seen.get() != context) {
            return "A task ran in the service context " + inContext.seen.get() + " instead of the context " + context + " it was added in"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        if (outOfContext.seen.get() != NO_CONTEXT) {
            return "A task added outside any service context ran in the context " + outOfContext.seen.get(); //$NON-NLS-1$
        }
        return null;
    }

    public String testPostTransactionTasks() {
        IAsynchronousTaskManager manager = getService(IAsynchronousTaskManager.class);

        TransactionStatus committed = new TransactionStatus();
        LatchTask afterCommit = new LatchTask();
        manager.addPostTransactionTask(committed, afterCommit);
        // Before txnDone the task must stay pending, so a run within the 1000 ms wait fails the
        // check.
        if (afterCommit.await(NO_TASK_WAIT, TimeUnit.MILLISECONDS)) {
            return "A post-transaction task ran before its transaction ended"; //$NON-NLS-1$
        }
        committed.txnDone(true);
        if (!afterCommit.await(TASK_WAIT, TimeUnit.SECONDS)) {
            return "A post-transaction task did not run within " + TASK_WAIT + " s after its transaction committed"; //$NON-NLS-1$ //$NON-NLS-2$
        }

        TransactionStatus rolledBack = new TransactionStatus();
        LatchTask afterRollback = new LatchTask();
        manager.addPostTransactionTask(rolledBack, afterRollback);
        rolledBack.txnDone(false);
        LatchTask later = new LatchTask();
        // An ordinary task added after the rollback; once it has run, the manager has had time to
        // act on the ended transaction.
        manager.addAsynchronousTask(later);
        if (!later.await(TASK_WAIT, TimeUnit.SECONDS)) {
            return "A task did not run within " + TASK_WAIT + " s"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (afterRollback.await(NO_TASK_WAIT, TimeUnit.MILLISECONDS)) {
            return "A post-transaction task ran although its transaction rolled back"; //$NON-NLS-1$
        }
        return null;
    }

    /**
     * Records the service context it runs in.
     */
    private static class ContextRecorder extends LatchTask {
        final AtomicReference<Object> seen = new AtomicReference<Object>();

        @Override
        public void run() {
            TeamServiceContext current = TeamServiceContext.getCurrent();
            // Recorded before super.run() opens the latch, so a waiter that sees the latch open
            // also sees the value.
            seen.set(current == null ? NO_CONTEXT : current);
            super.run();
        }

        boolean await() {
            return await(TASK_WAIT, TimeUnit.SECONDS);
        }
    }

    /**
     * Tells when it has run.
     */
    private static class LatchTask implements IAsynchronousTask {
        private final CountDownLatch ran = new CountDownLatch(1);

        public void run() {
            ran.countDown();
        }

        boolean await(long time, TimeUnit unit) {
            try {
                return ran.await(time, unit);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the catch cleared, and reports the task as not
                // run.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        public long getStopTimeout() {
            return 0;
        }
    }
}
