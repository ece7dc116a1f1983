package com.ibm.team.repository.service.internal.userregistry.provider;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel.ContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The base of the services that bring the users of a user registry into the repository: runs
 * {@link #synchronizeUsers()} as ADMIN every <code>ldap.syncPeriod</code> minutes through the
 * asynchronous task manager, and keeps the progress of the one sync that may run at a time
 * (-1 while none runs, else 0 to 100).
 */
public abstract class AbstractNightlySyncService extends AbstractService {

	private static final String SYNC_PERIOD = "ldap.syncPeriod"; //$NON-NLS-1$

	private final Object progressLock = new Object();
	private int progress = -1;
	private ScheduledFuture<?> schedule;

	public abstract void synchronizeUsers() throws TeamRepositoryException;

	@Override
	protected void activate() {
		super.activate();
		long period = getLongConfigProperty(SYNC_PERIOD);
		// A period of zero or less schedules nothing.
		if (period > 0) {
			// The first run comes one period after activation. For example, 1440 gives a sync once
			// a day, the first a day after start.
			schedule = getService(IAsynchronousTaskManager.class).addPeriodicTask(new IAsynchronousTask() {
				public void run() throws TeamRepositoryException {
					// synchronizeUsers runs as ADMIN inside a transaction runnable, whatever
					// thread the task manager uses.
					TeamServiceContext.runAsAdmin(new ITransactionRunnable<Void>() {
						public Void run() throws TeamRepositoryException {
							synchronizeUsers();
							return null;
						}
					});
				}

				public long getStopTimeout() {
					return 0;
				}
			}, period, period, TimeUnit.MINUTES);
		}
	}

	@Override
	protected void deactivate() {
		if (schedule != null) {
			// false lets a sync already running finish; only later runs are stopped.
			schedule.cancel(false);
		}
		super.deactivate();
	}

	/**
	 * @return the progress of the running sync, 0 to 100, or -1 if none runs
	 */
	public int getSynchronizationProgress() {
		synchronized (progressLock) {
			return progress;
		}
	}

	/**
	 * @return true if no other sync runs, and this one is now marked as running
	 */
	protected boolean startSyncProgress() {
		synchronized (progressLock) {
			// The test and the set happen under one lock, so two callers can never both start a
			// sync.
			if (progress != -1) {
				return false;
			}
			progress = 0;
			return true;
		}
	}

	protected void setSyncProgress(int value) {
		synchronized (progressLock) {
			progress = value;
		}
	}

	protected void stopSyncProgress() {
		synchronized (progressLock) {
			progress = -1;
		}
	}

	protected void signalSyncComplete() {
		synchronized (progressLock) {
			// Wakes the threads in waitUpToOneMinuteForConcurrentSyncToComplete. It leaves
			// progress as it is.
			progressLock.notifyAll();
		}
	}

	/**
	 * Returns on the first signal, after 60000 ms, or on interrupt, without checking again that
	 * the other sync has stopped.
	 */
	protected void waitUpToOneMinuteForConcurrentSyncToComplete() {
		synchronized (progressLock) {
			if (progress == -1) {
				return;
			}
			try {
				progressLock.wait(60000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller's thread still sees it.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * @return the number of contributors in the repository
	 */
	protected int getNumUsersInDatabase() throws TeamRepositoryException {
		// Counts every contributor by fetching all their handles.
		return getService(IServerQueryService.class).queryItems(IItemQuery.FACTORY.newInstance(ContributorQueryModel.ROOT)).toHandleArray().length;
	}
}
