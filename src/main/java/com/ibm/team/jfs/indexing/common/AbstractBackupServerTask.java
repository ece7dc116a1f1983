package com.ibm.team.jfs.indexing.common;

import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A task that keeps an index up to date: once scheduled, it runs at once and then a minute after
 * each run ended, through the server's asynchronous task manager, until it is stopped.
 */
public abstract class AbstractBackupServerTask {

	private static final long INTERVAL_MS = 60000;
	private static final long STOP_TIMEOUT_MS = 10000;

	protected final IPrimaryAndBackupServersManager manager;

	private ScheduledFuture<?> schedule;
	private IProgressMonitor monitor;
	private volatile boolean running;
	/**
	 * Set even when a run threw.
	 */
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
		// Scheduling again while scheduled does nothing.
		if (schedule != null) {
			return;
		}
		// Each schedule gets a fresh monitor, so a monitor canceled by an earlier stop does not
		// end new runs.
		final IProgressMonitor runMonitor = monitor = new NullProgressMonitor();
		IAsynchronousTaskManager taskManager = (IAsynchronousTaskManager) ServiceRegistry.getInstance().getService(IAsynchronousTaskManager.class.getName());
		schedule = taskManager.addPeriodicTask(new IAsynchronousTask() {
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

			public long getStopTimeout() {
				return STOP_TIMEOUT_MS;
			}
		}, 0, INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Cancels the run in progress, waits a while for it to end, and runs the task no more.
	 */
	public synchronized void stopAndUnschedule() {
		if (schedule == null) {
			return;
		}
		// Canceled first, so execute can end early; cancel(false) does not interrupt the run.
		monitor.setCanceled(true);
		schedule.cancel(false);
		long deadline = System.currentTimeMillis() + STOP_TIMEOUT_MS;
		// Polls every 50 ms for up to 10 s, then returns even if the run goes on.
		while (running && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Keeps the interrupt for the caller.
				Thread.currentThread().interrupt();
				break;
			}
		}
		// After this, schedule() may start the task again.
		schedule = null;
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
