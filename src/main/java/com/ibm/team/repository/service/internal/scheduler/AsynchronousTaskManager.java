package com.ibm.team.repository.service.internal.scheduler;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The asynchronous task manager. As a service, it is the server's shared manager, with the pool
 * size of its setting {@value #POOL_SIZE_PROPERTY}; {@link #create(ICounterService, IServerDescriptionService)}
 * makes managers of their own. Each task's run time and failures are counted in the counter
 * group {@value #COUNTER_GROUP}, under the task's class name.
 */
public class AsynchronousTaskManager extends AbstractService implements IAsynchronousTaskManager {

	static final String POOL_SIZE_PROPERTY = "asynchronousTaskPoolSize"; //$NON-NLS-1$
	static final String COUNTER_GROUP = "Asynchronous Tasks"; //$NON-NLS-1$
	static final int DEFAULT_POOL_SIZE = 5;
	static final int MAX_POOL_SIZE = 100;

	private static final Log LOG = LogFactory.getLog(AsynchronousTaskManager.class);

	/**
	 * start sets RUNNING. stop(long) sets STOPPING, lets the queue drain, then sets STOPPED.
	 * stop() goes straight to STOPPED, which refuses tasks and ends the workers.
	 */
	private enum ManagerState { RUNNING, STOPPING, STOPPED }

	/** Guards the queue, the workers, the pool size and the state. */
	private final Object lock = new Object();
	private final LinkedList<Entry> queue = new LinkedList<Entry>();
	private final List<Worker> workers = new ArrayList<Worker>();
	private int poolSize;
	private ManagerState state = ManagerState.STOPPED;
	private ThreadGroup threadGroup;
	private ScheduledExecutorService scheduler;
	private ICounterService counterService;
	/**
	 * Never reset, so thread names stay distinct across resizes and replaced workers.
	 */
	private int threadNumber = 0;

	/**
	 * Creates a manager of its own, running with the default pool size until it is stopped.
	 *
	 * @param counterService the service that counts the tasks, or null
	 * @param descriptionService the description of the server the manager runs on, or null
	 */
	public static AsynchronousTaskManager create(ICounterService counterService, IServerDescriptionService descriptionService) {
		AsynchronousTaskManager manager = new AsynchronousTaskManager();
		manager.start(counterService, descriptionService, DEFAULT_POOL_SIZE);
		return manager;
	}

	@Override
	protected void activate() {
		start(getService(ICounterService.class), getService(IServerDescriptionService.class), getIntegerConfigProperty(POOL_SIZE_PROPERTY));
	}

	@Override
	protected void deactivate() {
		stop();
	}

	private void start(ICounterService counters, IServerDescriptionService descriptionService, int size) {
		String name = "Asynchronous tasks"; //$NON-NLS-1$
		if (descriptionService != null) {
			name += " of " + descriptionService.getPublicUriRoot(); //$NON-NLS-1$
		}
		synchronized (lock) {
			this.counterService = counters;
			this.threadGroup = new ThreadGroup(name);
			final String schedulerName = "Periodic tasks of " + name; //$NON-NLS-1$
			// Daemon, so the periodic thread does not keep the JVM alive.
			this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
				Thread thread = new Thread(runnable, schedulerName);
				thread.setDaemon(true);
				return thread;
			});
			this.state = ManagerState.RUNNING;
		}
		// Workers start only here, after the state is RUNNING, since addWorkers starts none
		// otherwise.
		setAsynchronousTaskPoolSize(size);
	}

	public void addAsynchronousTask(IAsynchronousTask task) {
		add(task, TeamServiceContext.getCurrent());
	}

	private void add(IAsynchronousTask task, TeamServiceContext context) {
		if (task == null) {
			throw new IllegalArgumentException("No task"); //$NON-NLS-1$
		}
		synchronized (lock) {
			if (state != ManagerState.RUNNING) {
				throw new IllegalStateException("The asynchronous task manager is stopped"); //$NON-NLS-1$
			}
			queue.add(new Entry(task, context));
			// One task needs only one idle worker, so notify is enough.
			lock.notify();
		}
	}

	public void addPostTransactionTask(final ITransactionStatus transaction, final IAsynchronousTask task) {
		// Captured on the caller's thread, because the callback may run on a thread with a
		// different current context.
		final TeamServiceContext context = TeamServiceContext.getCurrent();
		transaction.addDoneCallback(new Runnable() {
			public void run() {
				try {
					// Only a result of TRUE queues the task; any other result drops it.
					if (Boolean.TRUE.equals(transaction.get())) {
						add(task, context);
					}
				} catch (InterruptedException e) {
					// the transaction is done, so get() does not wait
					Thread.currentThread().interrupt();
				} catch (IllegalStateException e) {
					// add throws this once the manager is stopped. It is caught here so the
					// transaction's callback does not fail.
					LOG.warn("The task " + task + " of the transaction " + transaction.getId() + " was dropped: the manager is stopped"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		});
	}

	public ScheduledFuture<?> addPeriodicTask(final IAsynchronousTask task, long initialDelay, long period, TimeUnit unit) {
		// True from when a run is queued until it ends, which keeps at most one run queued or
		// running.
		final AtomicBoolean queued = new AtomicBoolean();
		final IAsynchronousTask run = new IAsynchronousTask() {
			public void run() throws Exception {
				try {
					task.run();
				} finally {
					// Reset in finally, so a failing run still lets the next period queue one.
					queued.set(false);
				}
			}

			public long getStopTimeout() {
				return task.getStopTimeout();
			}
		};
		ScheduledExecutorService periodic;
		// The scheduler is read under the lock, but scheduling happens outside it.
		synchronized (lock) {
			if (state != ManagerState.RUNNING) {
				throw new IllegalStateException("The asynchronous task manager is stopped"); //$NON-NLS-1$
			}
			periodic = scheduler;
		}
		return periodic.scheduleWithFixedDelay(() -> {
			if (queued.compareAndSet(false, true)) {
				try {
					// Periodic runs have no caller, so they get no service context.
					add(run, null);
				} catch (IllegalStateException e) {
					// Nothing was queued, so the flag is cleared again.
					queued.set(false);
				}
			}
		}, initialDelay, period, unit);
	}

	public void removeAsynchronousTask(IAsynchronousTask task, boolean interruptIfRunning) {
		List<Entry> running = new ArrayList<Entry>();
		synchronized (lock) {
			for (Iterator<Entry> it = queue.iterator(); it.hasNext();) {
				// Compares identity, not equals, and removes every queued entry of the task.
				if (it.next().task == task) {
					it.remove();
				}
			}
			if (!interruptIfRunning) {
				return;
			}
			for (Worker worker : workers) {
				Entry current = worker.current;
				if (current != null && current.task == task) {
					// interrupted while the lock keeps the worker on this task
					worker.interrupt();
					running.add(current);
				}
			}
		}
		// Waiting happens after the first lock section, so the workers can finish and mark their
		// entries done.
		for (Entry entry : running) {
			awaitOrAbandon(entry);
		}
	}

	/**
	 * Waits for the interrupted task to end, at most its stop timeout, then gives up its worker.
	 */
	private void awaitOrAbandon(Entry entry) {
		// A negative stop timeout counts as zero: the worker is given up at once unless the task
		// is already done.
		long deadline = System.currentTimeMillis() + Math.max(0, entry.task.getStopTimeout());
		synchronized (lock) {
			while (!entry.done) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				try {
					// The wait releases the lock. The worker's finally sets done and calls
					// notifyAll.
					lock.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			if (entry.done) {
				return;
			}
			// The given-up worker leaves the pool and ends after its task. addWorkers then starts
			// a replacement, so the pool stays full.
			for (Iterator<Worker> it = workers.iterator(); it.hasNext();) {
				Worker worker = it.next();
				if (worker.current == entry) {
					it.remove();
					worker.abandoned = true;
					LOG.warn("The task " + entry.task + " did not end after it was interrupted; its thread " + worker.getName() + " is given up"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
			addWorkers();
		}
	}

	public void setAsynchronousTaskPoolSize(int size) {
		if (size <= 0) {
			throw new IllegalArgumentException("The pool size must be positive: " + size); //$NON-NLS-1$
		}
		synchronized (lock) {
			// For example, 250 becomes 100.
			poolSize = Math.min(size, MAX_POOL_SIZE);
			addWorkers();
			// idle surplus workers end now
			lock.notifyAll();
		}
	}

	/**
	 * Starts workers until the pool is full. Called with the lock held.
	 */
	private void addWorkers() {
		// Starts nothing unless RUNNING, so a stopping or stopped manager gets no new threads.
		while (state == ManagerState.RUNNING && workers.size() < poolSize) {
			Worker worker = new Worker(threadGroup, threadGroup.getName() + " - " + (++threadNumber)); //$NON-NLS-1$
			workers.add(worker);
			worker.start();
		}
	}

	public int getAsynchronousTaskPoolSize() {
		synchronized (lock) {
			return poolSize;
		}
	}

	public ThreadGroup getThreadGroup() {
		synchronized (lock) {
			return threadGroup;
		}
	}

	public void stop() {
		synchronized (lock) {
			// Stopping twice changes nothing.
			if (state == ManagerState.STOPPED) {
				return;
			}
			state = ManagerState.STOPPED;
			scheduler.shutdownNow();
			queue.clear();
			for (Worker worker : workers) {
				// Only busy workers are interrupted. Idle ones wake on notifyAll, see STOPPED and
				// end.
				if (worker.current != null) {
					worker.interrupt();
				}
			}
			lock.notifyAll();
		}
	}

	public boolean stop(long timeout) {
		long deadline = System.currentTimeMillis() + timeout;
		synchronized (lock) {
			// STOPPING lets workers keep taking queued tasks; they end once the queue is empty. On
			// a manager that is already stopped, this only waits for the remaining workers.
			if (state == ManagerState.RUNNING) {
				state = ManagerState.STOPPING;
				scheduler.shutdownNow();
				lock.notifyAll();
			}
			while (!workers.isEmpty()) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					// Returns with the state still STOPPING, so a later call can wait again.
					return false;
				}
				try {
					lock.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
			state = ManagerState.STOPPED;
			return true;
		}
	}

	private void runTask(Entry entry) {
		String taskName = entry.task.getClass().getName();
		IScalarCounter failures = null;
		IRangeCounter elapsed = null;
		ICounterService counters;
		synchronized (lock) {
			// The counter service is read under the lock, like the other fields it sets.
			counters = counterService;
		}
		if (counters != null) {
			failures = counters.createScalarCounter(COUNTER_GROUP, taskName, "Failures"); //$NON-NLS-1$
			elapsed = counters.createRangeCounter(COUNTER_GROUP, taskName, "Elapsed Time (ms)"); //$NON-NLS-1$
		}
		// setCurrent answers the earlier context, which the finally restores so the worker does
		// not keep the task's context.
		TeamServiceContext previous = TeamServiceContext.setCurrent(entry.context);
		long start = System.currentTimeMillis();
		try {
			entry.task.run();
		} catch (Throwable e) {
			// a failing task must not end the worker that runs it
			LOG.error("The asynchronous task " + entry.task + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			if (counters != null) {
				counters.incrementCounter(failures, 1);
			}
		} finally {
			TeamServiceContext.setCurrent(previous);
			if (counters != null) {
				// The elapsed time is counted for failed runs too.
				counters.updateCounter(elapsed, System.currentTimeMillis() - start);
			}
		}
	}

	/**
	 * A queued task and the service context it was added in.
	 */
	private static class Entry {
		final IAsynchronousTask task;
		final TeamServiceContext context;
		/** Set, with the lock held, once the task has run. */
		boolean done = false;

		Entry(IAsynchronousTask task, TeamServiceContext context) {
			this.task = task;
			this.context = context;
		}
	}

	private class Worker extends Thread {
		/** The task being run; changed with the lock held. */
		Entry current;
		/** Set once the manager has given up this thread; it ends after its task. */
		boolean abandoned = false;

		Worker(ThreadGroup group, String name) {
			super(group, name);
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				while (true) {
					Entry entry = next();
					if (entry == null) {
						return;
					}
					try {
						runTask(entry);
					} finally {
						synchronized (lock) {
							current = null;
							// Set under the lock with notifyAll, so awaitOrAbandon and stop(long)
							// see it.
							entry.done = true;
							lock.notifyAll();
						}
						// an interrupt meant for the task must not reach the next one
						Thread.interrupted();
					}
					synchronized (lock) {
						// A given-up worker is no longer in the pool, so it ends here instead of
						// taking another task.
						if (abandoned) {
							return;
						}
					}
				}
			} finally {
				synchronized (lock) {
					// Removing an already removed worker changes nothing. This also drops a worker
					// that ends by an exception, and wakes stop(long).
					workers.remove(this);
					lock.notifyAll();
				}
			}
		}

		/**
		 * @return the next task to run, or null when this worker is to end
		 */
		private Entry next() {
			synchronized (lock) {
				while (true) {
					// These checks come before the queue, so a STOPPED manager runs nothing
					// queued, and surplus workers end even when work is waiting.
					if (abandoned || state == ManagerState.STOPPED || workers.size() > poolSize) {
						// leaves the pool at once, so the other workers count without it
						workers.remove(this);
						lock.notifyAll();
						return null;
					}
					if (!queue.isEmpty()) {
						current = queue.removeFirst();
						return current;
					}
					// Checked after the queue, so queued tasks still run before a stopping
					// manager's workers end.
					if (state == ManagerState.STOPPING) {
						workers.remove(this);
						lock.notifyAll();
						return null;
					}
					try {
						// No timeout: add, resizing and stopping all notify.
						lock.wait();
					} catch (InterruptedException e) {
						// an interrupt of an idle worker only wakes it
					}
				}
			}
		}
	}
}
