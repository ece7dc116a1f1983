package com.ibm.team.repository.service;

/**
 * A piece of work that the server's asynchronous task manager runs on one of its threads, in the
 * service context it was scheduled in.
 */
public interface IAsynchronousTask {

	/**
	 * Does the work. An exception it throws is logged; the manager goes on with the other tasks.
	 * A task that is removed while it runs is interrupted, and should then end soon.
	 */
	void run() throws Exception;

	/**
	 * @return how long, in ms, the manager waits for the task to end once it is interrupted to
	 *         remove it; when the time is up, the manager gives up the thread that runs it and
	 *         takes another in its place
	 */
	long getStopTimeout();
}
