package com.ibm.team.repository.service.internal.scheduler;

import com.ibm.team.repository.service.IAsynchronousTask;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import com.ibm.team.repository.service.internal.ITransactionStatus;

/**
 * Runs asynchronous tasks on a pool of threads, in the order they were added, each in the service
 * context it was added in.
 */
public interface IAsynchronousTaskManager {

	/**
	 * Queues the task to be run once.
	 *
	 * @throws IllegalStateException if the manager is stopped
	 */
	void addAsynchronousTask(IAsynchronousTask task);

	/**
	 * Queues the task once the transaction commits; if it rolls back, the task is dropped.
	 */
	void addPostTransactionTask(ITransactionStatus transaction, IAsynchronousTask task);

	/**
	 * Takes the task off the queue. If it is running and interruptIfRunning is set, interrupts it
	 * and waits for it to end, at most the task's stop timeout; then the manager gives up the
	 * thread that runs it.
	 */
	void removeAsynchronousTask(IAsynchronousTask task, boolean interruptIfRunning);

	/**
	 * The server's one scheduler of periodic work: queues the task after the initial delay and
	 * then each period, unless its last run is still queued or running, until the returned future
	 * is cancelled or the manager stops.
	 */
	ScheduledFuture<?> addPeriodicTask(IAsynchronousTask task, long initialDelay, long period, TimeUnit unit);

	/**
	 * @param poolSize the number of threads that run the tasks; more than the maximum, 100,
	 *            counts as the maximum
	 * @throws IllegalArgumentException if the size is not positive
	 */
	void setAsynchronousTaskPoolSize(int poolSize);

	/**
	 * Answers the size after the cap, so setting 250 answers 100. After a shrink, busy workers
	 * above the size end only once their task is done, so the running threads can briefly exceed
	 * it.
	 */
	int getAsynchronousTaskPoolSize();

	/**
	 * @return the group of the threads that run the tasks
	 */
	ThreadGroup getThreadGroup();

	/**
	 * Stops the manager at once: drops the queued tasks, interrupts the running ones, and lets
	 * the threads end. Stopping a stopped manager changes nothing.
	 */
	void stop();

	/**
	 * Stops the manager once the queued and running tasks are done; new tasks are refused.
	 *
	 * @param timeout how long to wait for the tasks, in ms
	 * @return whether all tasks were done in time
	 */
	boolean stop(long timeout);
}
