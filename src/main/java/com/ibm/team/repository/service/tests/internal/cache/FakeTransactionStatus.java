package com.ibm.team.repository.service.tests.internal.cache;

import com.ibm.team.repository.service.internal.TransactionStatus;

/**
 * The status of a transaction that a test runs without a database: the test ends it with
 * {@link #txnDone(boolean)}, or with {@link #attemptCommit(Commiter)}, which commits only if the
 * test's own commit succeeds.
 */
public class FakeTransactionStatus extends TransactionStatus {

    /**
     * The test's own commit.
     */
    public interface Commiter {

        /**
         * @return whether the commit succeeded
         */
        boolean commit();
    }

    /**
     * Runs the commit and ends the transaction: committed if the commit succeeded, rolled back if
     * not.
     */
    public void attemptCommit(Commiter commiter) {
        // Stays false if the commit throws, so the finally block still rolls the transaction back
        // and the exception then propagates.
        boolean committed = false;
        try {
            committed = commiter.commit();
        } finally {
            txnDone(committed);
        }
    }
}
