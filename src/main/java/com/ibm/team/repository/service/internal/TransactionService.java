package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.IPostTransactionTask;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IConnectionRunnable;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdb.TransactionalConfigurationAwareCurrentStateCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalStateCache;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;

/**
 * The transactions of the repository database, run through the repository data mediator. The
 * service owns the item caches that all transactions of the server share: one of states and one
 * of current states.
 * <p>
 * A transaction takes a connection of its own from the pool, with auto-commit off (and read-only
 * for a read-only transaction), begins the database's transaction on its thread and hands the
 * work a new {@link RdbRepositoryDataMediator} on that connection. When the work returns, the
 * mediator writes the saves and deletes it deferred and the connection commits; when the work or
 * the writing fails, the connection rolls back. Work run while the thread runs a transaction
 * joins it. A transaction run outside a request gets a service context of its own for its
 * duration, since the mediator reads the context's configuration.
 */
public class TransactionService extends AbstractService implements ITransactionService, IInternalPrimitiveTransactionService, IInternalTransactionService {

	/**
	 * The transaction the current thread runs.
	 */
	private static final class Transaction {
		final RdbRepositoryDataMediator mediator;

		Transaction(RdbRepositoryDataMediator mediator) {
			this.mediator = mediator;
		}
	}

	/**
	 * Set only while runOnConnection runs the work, and removed in its finally, even on failure.
	 */
	private final ThreadLocal<Transaction> current = new ThreadLocal<Transaction>();

	private IConnectionPoolService connectionPool;
	private IComponentMetadataProviderManagerService cmpms;
	private TransactionalStateCache stateCache;
	private TransactionalConfigurationAwareCurrentStateCache currentCache;

	@Override
	protected void activate() {
		connectionPool = getService(IConnectionPoolService.class);
		cmpms = getService(IComponentMetadataProviderManagerService.class);
		try {
			stateCache = new TransactionalStateCache(cmpms);
			// This server runs alone, so the caches are shared by its transactions only and need
			// no distributed map.
			currentCache = new TransactionalConfigurationAwareCurrentStateCache(cmpms, getService(ICounterService.class), null, stateCache);
		} catch (TeamRepositoryException e) {
			throw new IllegalStateException("Failed to create the item caches", e); //$NON-NLS-1$
		}
	}

	public void executeTaskAfterCurrentOutermostTransaction(String pluginId, String taskId, final EObject[] parameters) {
		// The task is looked up first, so an undeclared task throws before anything is queued.
		final IPostTransactionTask task = createTask(pluginId, taskId);
		IAsynchronousTask asynchronousTask = new IAsynchronousTask() {
			public void run() throws Exception {
				task.run(parameters);
			}

			public long getStopTimeout() {
				// The timeout is 60000 ms, which is 60 s.
				return 60000;
			}
		};
		IAsynchronousTaskManager taskManager = getService(IAsynchronousTaskManager.class);
		ITransactionStatus transaction = getCurrentTransactionStatus();
		// Outside a transaction the task is queued at once; inside one, it is queued on that
		// transaction's status.
		if (transaction == null) {
			taskManager.addAsynchronousTask(asynchronousTask);
		} else {
			taskManager.addPostTransactionTask(transaction, asynchronousTask);
		}
	}

	private static IPostTransactionTask createTask(String pluginId, String taskId) {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("com.ibm.team.repository.service.postTransactionTask")) { //$NON-NLS-1$
			// The first matching declaration wins.
			if (pluginId.equals(element.getAttribute("plugin")) && taskId.equals(element.getAttribute("id"))) { //$NON-NLS-1$ //$NON-NLS-2$
				try {
					return (IPostTransactionTask) element.createExecutableExtension("class"); //$NON-NLS-1$
				} catch (CoreException e) {
					throw new IllegalArgumentException("Could not create the task " + pluginId + '/' + taskId, e); //$NON-NLS-1$
				}
			}
		}
		throw new IllegalArgumentException("No task " + pluginId + '/' + taskId + " is declared"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public RepositoryDatabase getRepositoryDatabase() {
		return RepositoryDatabase.getCurrentDatabase();
	}

	public ITransactionStatus getCurrentTransactionStatus() {
		RepositoryDatabase database = RepositoryDatabase.getCurrentDatabase();
		return database == null ? null : database.getCurrentTransactionStatus();
	}

	public <T> T runInTransaction(boolean readOnly, final ITransactionRunnable<T> runnable) throws TeamRepositoryException {
		return runInTransaction(readOnly, toRepositoryRunnable(runnable));
	}

	public <T> T runInTransaction(boolean readOnly, IRepositoryRunnable<T> runnable) throws TeamRepositoryException {
		Transaction transaction = current.get();
		// Nested work joins the running transaction, and its own readOnly flag is ignored. It
		// commits or rolls back with the outer work.
		if (transaction != null) {
			return runnable.run(transaction.mediator);
		}
		return runNewTransaction(readOnly, runnable);
	}

	/**
	 * A thread runs one transaction at a time, so while the current thread runs one, the new
	 * transaction runs on a thread of its own, in the same service context, and the current
	 * thread waits for it.
	 */
	public <T> T runInNewTransaction(final boolean readOnly, ITransactionRunnable<T> runnable) throws TeamRepositoryException {
		final IRepositoryRunnable<T> work = toRepositoryRunnable(runnable);
		if (current.get() == null) {
			return runNewTransaction(readOnly, work);
		}
		// The new transaction takes its own connection and commits apart from the one this thread
		// runs. It may see none of the outer transaction's uncommitted changes.
		final TeamServiceContext context = TeamServiceContext.getCurrent();
		FutureTask<T> task = new FutureTask<T>(new Callable<T>() {
			public T call() throws Exception {
				TeamServiceContext.setCurrent(context);
				try {
					return runNewTransaction(readOnly, work);
				} finally {
					// The thread is new, so its context is cleared rather than restored.
					TeamServiceContext.setCurrent(null);
				}
			}
		});
		Thread thread = new Thread(task, "New transaction of " + Thread.currentThread().getName()); //$NON-NLS-1$
		thread.start();
		boolean interrupted = false;
		try {
			// An interrupt does not end the wait. The interrupt status is set again in finally.
			while (true) {
				try {
					return task.get();
				} catch (InterruptedException e) {
					// the transaction goes on, and its outcome is the caller's
					interrupted = true;
				}
			}
		} catch (ExecutionException e) {
			// Unchecked exceptions and TeamRepositoryException are rethrown as they are; only
			// other checked causes are wrapped.
			Throwable cause = e.getCause();
			if (cause instanceof TeamRepositoryException) {
				throw (TeamRepositoryException) cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new InternalRepositoryException("The new transaction failed", cause); //$NON-NLS-1$
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static <T> IRepositoryRunnable<T> toRepositoryRunnable(final ITransactionRunnable<T> runnable) {
		return new IRepositoryRunnable<T>() {
			public T run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return runnable.run();
			}
		};
	}

	private <T> T runNewTransaction(final boolean readOnly, final IRepositoryRunnable<T> runnable) throws TeamRepositoryException {
		return connectionPool.withNewConnection(new IConnectionRunnable<T>() {
			public T run(Connection connection) throws TeamRepositoryException {
				// A context made here is cleared when the work ends; a context that was already
				// current is left in place.
				boolean ownContext = TeamServiceContext.getCurrent() == null;
				if (ownContext) {
					TeamServiceContext.setCurrent(new TeamServiceContext(null, null));
				}
				try {
					return runOnConnection(connection, readOnly, runnable);
				} finally {
					if (ownContext) {
						TeamServiceContext.setCurrent(null);
					}
				}
			}
		});
	}

	private <T> T runOnConnection(Connection connection, boolean readOnly, IRepositoryRunnable<T> runnable) throws TeamRepositoryException {
		RepositoryDatabase database = RepositoryDatabase.getCurrentDatabase();
		if (database == null) {
			throw new InternalRepositoryException("The repository database is not set up"); //$NON-NLS-1$
		}
		RdbRepositoryDataMediator mediator = new RdbRepositoryDataMediator(cmpms, currentCache, stateCache);
		boolean begun = false;
		boolean committed = false;
		T result;
		try {
			// The connection settings come before beginTransaction. begun records whether
			// endTransaction is owed.
			connection.setReadOnly(readOnly);
			connection.setAutoCommit(false);
			database.beginTransaction();
			begun = true;
			mediator.setTxConnection(connection);
			// The thread is marked only once the mediator has its connection, so joined work
			// always finds a ready mediator.
			current.set(new Transaction(mediator));
			result = runnable.run(mediator);
			// A failure here skips the commit, and the finally block rolls back.
			mediator.preCommitNotify();
			connection.commit();
			committed = true;
		} catch (SQLException e) {
			// Failures of setReadOnly, setAutoCommit and commit all end here.
			throw new InternalRepositoryException("Failed to commit the transaction", e); //$NON-NLS-1$
		} finally {
			current.remove();
			if (!committed) {
				rollback(connection);
			}
			// endTransaction is called only after beginTransaction has returned. rolledBack is
			// called only for a transaction that was begun and not committed.
			if (begun) {
				database.endTransaction(committed);
				if (!committed) {
					mediator.rolledBack();
				}
			}
			restore(connection);
		}
		// This runs only after a commit and after the connection is restored. If it throws, the
		// data stays committed.
		mediator.postCommitNotify();
		return result;
	}

	private void rollback(Connection connection) {
		try {
			// A failed rollback is only logged, so the exception that caused it is the one thrown.
			connection.rollback();
		} catch (SQLException e) {
			getLog().warn("Failed to roll back the transaction", e); //$NON-NLS-1$
		}
	}

	/**
	 * Gives the connection back to the pool as it came: in auto-commit and writable.
	 */
	private void restore(Connection connection) {
		try {
			connection.setAutoCommit(true);
			connection.setReadOnly(false);
		} catch (SQLException e) {
			getLog().warn("Failed to restore the connection", e); //$NON-NLS-1$
		}
	}
}
