/*
 * Registers two periodic jobs with the asynchronous task manager and returns their futures;
 * passing that list to cancel later stops them.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The process service's periodic work, run as the administrator through the server's scheduler:
 * the process change events every processChangeEventsInterval seconds (60) and the check of the
 * server licence's expiration every licenseExpirationCheckInterval seconds (a day).
 */
class ProcessServiceTasks {

	static List<ScheduledFuture<?>> schedule(final ProcessService service) {
		List<ScheduledFuture<?>> tasks = new ArrayList<ScheduledFuture<?>>();
		IAsynchronousTaskManager manager = service.getService(IAsynchronousTaskManager.class);
		// Without a task manager nothing is scheduled, and the empty list makes a later cancel do
		// nothing.
		if (manager == null) {
			return tasks;
		}
		// Each interval serves as both initial delay and period, in seconds, so the first run
		// comes one full interval after scheduling.
		long events = service.getLongConfigProperty("processChangeEventsInterval"); //$NON-NLS-1$
		long license = service.getLongConfigProperty("licenseExpirationCheckInterval"); //$NON-NLS-1$
		tasks.add(manager.addPeriodicTask(task(new ITransactionRunnable<Object>() {
			public Object run() throws TeamRepositoryException {
				service.processChangeEvents();
				return null;
			}
		}), events, events, TimeUnit.SECONDS));
		tasks.add(manager.addPeriodicTask(task(new ITransactionRunnable<Object>() {
			public Object run() throws TeamRepositoryException {
				service.checkServerLicenseExpiration();
				return null;
			}
		}), license, license, TimeUnit.SECONDS));
		return tasks;
	}

	static void cancel(List<ScheduledFuture<?>> tasks) {
		// A null list is accepted, so cancel can be called even when schedule never ran.
		if (tasks != null) {
			for (ScheduledFuture<?> task : tasks) {
				// Passing false lets a run already in progress finish; only future runs are
				// dropped.
				task.cancel(false);
			}
		}
	}

	/**
	 * Adapts a transaction runnable to the scheduler's task type; the value returned by the
	 * wrapped work is discarded.
	 */
	private static IAsynchronousTask task(final ITransactionRunnable<Object> work) {
		return new IAsynchronousTask() {
			public void run() throws Exception {
				TeamServiceContext.runAsAdmin(work);
			}

			public long getStopTimeout() {
				return 0;
			}
		};
	}
}
