/*
 * Runs diagnostics on request or on a schedule and records each outcome in
 * IDiagnosticResultService. A one-minute periodic task checks which diagnostics are due and queues
 * them with the asynchronous task manager. Each run, queued or direct, goes through execute.
 * execute registers a Run monitor in the shared runs map under the diagnostic's id, so progress,
 * join and cancel can find the run until it ends.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Runs the diagnostics and keeps their results. Once a minute it hands the asynchronous task
 * manager a run of each diagnostic whose period has passed since its last result.
 */
public class DiagnosticExecutionService extends AbstractService implements IDiagnosticExecutionService {

	/**
	 * Milliseconds in a minute, used to turn a period in minutes into a time span and as the
	 * queued tasks' stop timeout.
	 */
	private static final long MINUTE = 60L * 1000L;

	/**
	 * Runs in progress by diagnostic id; an entry lives only between the start and end of execute,
	 * so a missing entry means nothing is running.
	 */
	private final Map<String, Run> runs = new ConcurrentHashMap<String, Run>();
	private ScheduledFuture<?> timer;

	/**
	 * A run in progress: its progress, whether it was cancelled, and its end.
	 */
	private static class Run extends NullProgressMonitor {
		/**
		 * Released once in execute's finally block, so joinWithDiagnosticInProgress returns even
		 * when the diagnostic throws.
		 */
		private final CountDownLatch done = new CountDownLatch(1);
		private volatile int total;
		private volatile double worked;

		@Override
		public void beginTask(String name, int totalWork) {
			total = totalWork;
		}

		@Override
		public void internalWorked(double work) {
			worked += work;
		}

		@Override
		public void worked(int work) {
			internalWorked(work);
		}

		int percent() {
			// Worked over total as a percent, truncated and capped at 100: 30 of 60 units gives
			// 50, 90 of 60 gives 100, and a total of zero or less, as before beginTask, gives 0.
			return total <= 0 ? 0 : (int) Math.min(100, worked * 100 / total);
		}
	}

	@Override
	protected void activate() {
		// First check one minute after activation, then every minute; deactivate cancels it
		// through the returned future.
		timer = getService(IAsynchronousTaskManager.class).addPeriodicTask(new IAsynchronousTask() {
			public void run() {
				schedulePeriodicRuns();
			}

			public long getStopTimeout() {
				return 0;
			}
		}, 1, 1, TimeUnit.MINUTES);
	}

	@Override
	protected void deactivate() {
		// Passing false lets a check that is already running finish instead of interrupting it.
		timer.cancel(false);
	}

	private void schedulePeriodicRuns() {
		long now = System.currentTimeMillis();
		for (DiagnosticDescriptor descriptor : DiagnosticRegistry.INSTANCE.getAllDiagnosticDescriptions()) {
			final IDiagnostic diagnostic = DiagnosticRegistry.INSTANCE.getDiagnosticForId(descriptor.getId());
			// Skips diagnostics that have no positive period, cannot be created, are disabled, or
			// already have a run registered.
			if (descriptor.getPeriod() <= 0 || diagnostic == null || !diagnostic.isEnabled() || diagnostic.isDisabledByUser()
					|| runs.containsKey(descriptor.getId())) {
				continue;
			}
			List<DiagnosticTestResultItem> last = getService(IDiagnosticResultService.class).getAllResultsForTest(descriptor.getId());
			// Due when there is no result yet or when the last execution time plus the period has
			// passed: with a 15-minute period, a result at time T is due from T + 900000 ms.
			if (last.isEmpty() || last.get(0).getExecutionTime().getTime() + descriptor.getPeriod() * MINUTE <= now) {
				getService(IAsynchronousTaskManager.class).addAsynchronousTask(new IAsynchronousTask() {
					public void run() {
						execute(diagnostic);
					}

					public long getStopTimeout() {
						return MINUTE;
					}
				});
			}
		}
	}

	public IDiagnosticTestResult execute(IDiagnostic test) {
		String id = null;
		// Finds the id by identity among the diagnostics the registry created; a diagnostic not
		// obtained from the registry runs without being tracked or recorded.
		for (DiagnosticDescriptor descriptor : DiagnosticRegistry.INSTANCE.getAllDiagnosticDescriptions()) {
			if (DiagnosticRegistry.INSTANCE.getDiagnosticForId(descriptor.getId()) == test) {
				id = descriptor.getId();
			}
		}
		Run run = new Run();
		if (id != null) {
			runs.put(id, run);
		}
		long start = System.currentTimeMillis();
		IDiagnosticTestResult result;
		try {
			result = test.execute(run);
		} finally {
			if (id != null) {
				// Removes the entry only if it still maps to this run, so a run of the same id
				// started meanwhile stays visible.
				runs.remove(id, run);
			}
			run.done.countDown();
		}
		if (result != null && id != null) {
			// Falls back to the start time when the diagnostic gives no execution time, so the
			// periodic due check always has a time to add the period to.
			Timestamp time = result.getExecutionTime() == null ? new Timestamp(start) : result.getExecutionTime();
			getService(IDiagnosticResultService.class).addResult(id, new DiagnosticTestResultItem(result.getStatus(),
					result.getLongStatusDescription(), time, result.getExecutionDuration()));
		}
		return result;
	}

	public Integer getExecutionProgress(String id) {
		Run run = runs.get(id);
		return run == null ? null : Integer.valueOf(run.percent());
	}

	public void joinWithDiagnosticInProgress(String id) {
		Run run = runs.get(id);
		if (run != null) {
			try {
				run.done.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void cancel(String id) {
		Run run = runs.get(id);
		if (run != null) {
			// Only sets the monitor's cancel flag; the diagnostic stops only where it checks
			// isCanceled.
			run.setCanceled(true);
		}
	}
}
