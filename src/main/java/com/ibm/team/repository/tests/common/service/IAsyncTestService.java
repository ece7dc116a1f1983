package com.ibm.team.repository.tests.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Checks, inside the server, how the server's asynchronous task manager runs tasks. Each check
 * returns null if it passed, or else what went wrong.
 */
public interface IAsyncTestService {

    /**
     * Checks that a task runs in the service context it was added in, and that a task added
     * outside any context runs outside any context.
     */
    String testAyncServiceContext() throws TeamRepositoryException;

    /**
     * Checks that a post-transaction task runs once its transaction commits, and never if it rolls
     * back.
     */
    String testPostTransactionTasks() throws TeamRepositoryException;
}
