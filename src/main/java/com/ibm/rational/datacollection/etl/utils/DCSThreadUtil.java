package com.ibm.rational.datacollection.etl.utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The thread pools of the ETL. Their threads are named dcc_etl_…, so that LoggerUtil gives them
 * their own loggers.
 */
public class DCSThreadUtil {

	private DCSThreadUtil() {
	}

	/**
	 * A pool of size threads named &lt;parent thread&gt;_&lt;name&gt;_&lt;n&gt;, or
	 * dcc_etl_&lt;name&gt;_&lt;n&gt; without a parent ETL thread.
	 */
	public static ThreadPoolExecutor createThreadPoolExecutor(String name, int size, String parentThreadName) {
		// Name "resource" under parent dcc_etl_defects_db1 gives dcc_etl_defects_db1_resource_1,
		// _2 and so on. A parent not named dcc_etl… gives dcc_etl_resource_1.
		final String prefix = (parentThreadName != null && parentThreadName.startsWith("dcc_etl") //$NON-NLS-1$
				? parentThreadName : "dcc_etl") + "_" + name + "_"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		final AtomicInteger count = new AtomicInteger();
		// The core and maximum sizes are equal and the queue is unbounded, so at most size threads
		// run and extra tasks wait. Core threads do not time out, so the 60 seconds never apply.
		return new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new ThreadFactory() {
					public Thread newThread(Runnable runnable) {
						Thread thread = new Thread(runnable, prefix + count.incrementAndGet());
						// Daemon threads do not keep the JVM running.
						thread.setDaemon(true);
						return thread;
					}
				});
	}

	/**
	 * Rethrows the cause of a future that failed; nothing for one running, done or cancelled.
	 */
	public static void checkAlive(Future<?> future) throws Exception {
		if (future != null && future.isDone() && !future.isCancelled()) {
			try {
				future.get();
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				// An Exception cause is thrown as it is; an Error cause stays wrapped in the
				// ExecutionException.
				if (cause instanceof Exception) {
					throw (Exception) cause;
				}
				throw e;
			}
		}
	}

	/**
	 * Shuts the executor down, waits for its tasks awaitTimeout seconds at a time up to totalWait
	 * seconds, then interrupts the ones left.
	 */
	public static void shutdownExecutor(ThreadPoolExecutor executor, long awaitTimeout, long totalWait, String name,
			Logger logger) {
		if (executor == null) {
			return;
		}
		executor.shutdown();
		try {
			// awaitTimeout must be above zero for this loop to end. With totalWait 300 and
			// awaitTimeout 60 there are at most five waits. A totalWait of 0 or less goes straight
			// to shutdownNow.
			for (long waited = 0; waited < totalWait; waited += awaitTimeout) {
				if (executor.awaitTermination(awaitTimeout, TimeUnit.SECONDS)) {
					return;
				}
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the remaining tasks are still interrupted below.
			Thread.currentThread().interrupt();
		}
		if (logger != null) {
			logger.debug("The " + name + " threads did not end in time and are interrupted."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		executor.shutdownNow();
	}
}
