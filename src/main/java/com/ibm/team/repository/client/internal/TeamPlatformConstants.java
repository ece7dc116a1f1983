package com.ibm.team.repository.client.internal;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The client platform's event source executor, which delivers the events of the client's
 * repositories to their listeners; made at the platform's start, shut down at its stop.
 */
public final class TeamPlatformConstants {

	private static ThreadPoolExecutor eventSourceTPE;

	private TeamPlatformConstants() {
	}

	/**
	 * Repeated calls keep the executor that exists, so at most one runs.
	 */
	public static synchronized void initializeEventSourceTPE() {
		if (eventSourceTPE == null) {
			// One thread and an unbounded queue deliver events one at a time, in the order sent.
			// The thread ends after 60 idle seconds, and the next event starts a new one.
			eventSourceTPE = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			eventSourceTPE.allowCoreThreadTimeOut(true);
		}
	}

	/**
	 * Stops taking events but lets those already queued run. A later initialize makes a new
	 * executor.
	 */
	public static synchronized void shutDownEventSourceTPE() {
		if (eventSourceTPE != null) {
			eventSourceTPE.shutdown();
			eventSourceTPE = null;
		}
	}
}
