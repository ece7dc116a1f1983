package com.ibm.team.repository.service.internal;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * The status of a transaction: whether it is done, and if so whether it committed. Caches keep
 * the changes of a transaction apart from the other transactions until it is done. A remote
 * status is that of a transaction that another node of the cluster runs; what this node knows of
 * it is refreshed from the data the nodes share.
 */
public interface ITransactionStatus {

	/**
	 * @return the id of the transaction, unique in the cluster
	 */
	String getId();

	/**
	 * @return the kind of transaction, as the one that started it gave it; 0 if it gave none or
	 *         the transaction is remote
	 */
	int transactionType();

	/**
	 * @return whether another node of the cluster runs the transaction
	 */
	boolean isRemote();

	/**
	 * @return whether the transaction is done; for a remote status, what is known of it is
	 *         refreshed first
	 */
	boolean isDone();

	/**
	 * @param refresh for a remote status, whether to refresh what is known of the transaction
	 *            first; a local status ignores it
	 * @return whether the transaction is done
	 */
	boolean isDone(boolean refresh);

	/**
	 * @return whether the transaction was given up without an outcome; a transaction ends by a
	 *         commit or a rollback, so this is false for the statuses of this server
	 */
	boolean isCancelled();

	/**
	 * Waits until the transaction is done.
	 *
	 * @return TRUE if it committed, FALSE if it rolled back, null if its outcome cannot be known
	 *         (a remote transaction whose status is no longer shared)
	 */
	Boolean get() throws InterruptedException;

	/**
	 * Creates an anchor that is enqueued on the queue once the transaction is done, so that the
	 * holder of the queue can then clean up what it keeps for the context.
	 *
	 * @param context what the anchor is for, such as a cache key
	 * @param queue the queue the anchor is enqueued on
	 * @return the anchor
	 */
	<T> MemoryAnchor<T> createMemoryAnchor(T context, ReferenceQueue<Object> queue);

	/**
	 * Runs the callback once the transaction is done: on the thread that ends it, or at once if it
	 * is done already.
	 */
	void addDoneCallback(Runnable callback);

	/**
	 * A reference to a transaction with a context, enqueued on its queue when the transaction is
	 * done, or when the transaction is no longer used at all.
	 *
	 * @param <T> the type of the context
	 */
	class MemoryAnchor<T> extends WeakReference<Object> {

		/**
		 * Volatile, so a clear made on one thread is seen by threads reading the context on
		 * others.
		 */
		private volatile T context;

		/**
		 * Only classes of this package create anchors; callers go through createMemoryAnchor.
		 */
		MemoryAnchor(ITransactionStatus status, T context, ReferenceQueue<Object> queue) {
			// The status is held weakly: the anchor does not keep it alive, and once the status is
			// no longer reachable the anchor goes on the queue.
			super(status, queue);
			this.context = context;
		}

		/**
		 * @return the context, or null once it is cleared
		 */
		public T getContext() {
			return context;
		}

		/**
		 * Drops the context so that an anchor waiting on the queue no longer keeps it; getContext
		 * then gives null.
		 */
		public void clearContext() {
			context = null;
		}
	}
}
