package com.ibm.team.jfs.indexing.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A task that keeps an index up to date: once scheduled, it runs at once and then a minute after
 * each run ended, on a thread of its own, until it is stopped.
 */
public abstract class AbstractBackupServerTask {

	private static final long INTERVAL_MS = 60000;

	protected final IPrimaryAndBackupServersManager manager;

	private ScheduledExecutorService executor;
	private IProgressMonitor monitor;
	private volatile boolean running;
	private volatile boolean runOnce;

	public AbstractBackupServerTask(IPrimaryAndBackupServersManager manager) {
		this.manager = manager;
	}

	/**
	 * Does the work of one run.
	 *
	 * @param monitor canceled once the task is stopped
	 */
	public abstract void execute(IProgressMonitor monitor);

	/**
	 * @return whether the task keeps a synchronous index, one that is written while its artifacts
	 *         are saved
	 */
	public boolean isSynchronous() {
		return false;
	}

	public synchronized void schedule() {
		if (executor != null) {
			return;
		}
		final IProgressMonitor runMonitor = monitor = new NullProgressMonitor();
		executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, getClass().getName());
				thread.setDaemon(true);
				return thread;
			}
		});
		executor.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				running = true;
				try {
					execute(runMonitor);
				} catch (RuntimeException e) {
					LogFactory.getLog(AbstractBackupServerTask.class).error(e.getMessage(), e);
				} finally {
					running = false;
					runOnce = true;
				}
			}
		}, 0, INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Cancels the run in progress, waits a while for it to end, and runs the task no more.
	 */
	public synchronized void stopAndUnschedule() {
		if (executor == null) {
			return;
		}
		monitor.setCanceled(true);
		executor.shutdownNow();
		try {
			executor.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		executor = null;
	}

	/**
	 * @return whether a run is in progress
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * @return whether a run has ended
	 */
	public boolean hasRunOnce() {
		return runOnce;
	}
}
