package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.UUID;

import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The status of a transaction that this server runs. Whoever runs the transaction ends it with
 * {@link #txnDone(boolean)}; that enqueues the memory anchors made for it, runs the callbacks
 * waiting for it and wakes the threads waiting in {@link #get()}.
 */
public class TransactionStatus implements ITransactionStatus {

	private static final Log LOG = LogFactory.getLog(TransactionStatus.class);

	private final String id;
	private final int transactionType;

	private boolean done = false;
	private Boolean outcome = null;
	private List<MemoryAnchor<?>> anchors = new ArrayList<MemoryAnchor<?>>();
	private List<Runnable> doneCallbacks = new ArrayList<Runnable>();

	/**
	 * Creates the status of a new transaction of kind 0.
	 */
	public TransactionStatus() {
		this(0);
	}

	/**
	 * Creates the status of a new transaction of the given kind.
	 */
	public TransactionStatus(int transactionType) {
		this(UUID.generate().getUuidValue(), transactionType);
	}

	/**
	 * Creates the status of the transaction of the given id.
	 */
	protected TransactionStatus(String id, int transactionType) {
		this.id = id;
		this.transactionType = transactionType;
	}

	/**
	 * Ends the transaction.
	 *
	 * @param committed whether it committed; false if it rolled back
	 * @throws IllegalStateException if the transaction is done already
	 */
	public void txnDone(boolean committed) {
		// A second end returns false here and throws; the first outcome stays.
		if (!done(Boolean.valueOf(committed))) {
			throw new IllegalStateException("The transaction is done already: " + this); //$NON-NLS-1$
		}
	}

	/**
	 * Records the outcome of the transaction, unless it is done already, then enqueues the anchors
	 * and runs the callbacks.
	 *
	 * @param outcome TRUE for a commit, FALSE for a rollback, null if it cannot be known
	 * @return whether this call ended the transaction
	 */
	protected boolean done(Boolean outcome) {
		// The lists are taken under the lock but used after it, so anchors and callbacks run
		// without this status's lock held and cannot block other threads that check it.
		List<MemoryAnchor<?>> doneAnchors;
		List<Runnable> callbacks;
		synchronized (this) {
			if (done) {
				return false;
			}
			this.outcome = outcome;
			done = true;
			doneAnchors = anchors;
			callbacks = doneCallbacks;
			// Once done is set, the add paths never touch the lists again, so each anchor and
			// callback is handled exactly once.
			anchors = null;
			doneCallbacks = null;
			// Wakes every thread blocked in get().
			notifyAll();
		}
		for (MemoryAnchor<?> anchor : doneAnchors) {
			anchor.enqueue();
		}
		for (Runnable callback : callbacks) {
			runCallback(callback);
		}
		return true;
	}

	/**
	 * A failing callback is logged and skipped, so the later callbacks still run and the ending
	 * call returns normally. Errors other than runtime exceptions are not caught.
	 */
	private void runCallback(Runnable callback) {
		try {
			callback.run();
		} catch (RuntimeException e) {
			LOG.error("A callback of the end of the transaction " + id + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public String getId() {
		return id;
	}

	public int transactionType() {
		return transactionType;
	}

	public boolean isRemote() {
		return false;
	}

	public synchronized boolean isDone() {
		return done;
	}

	/**
	 * The refresh flag has no effect: this status is always current.
	 */
	public boolean isDone(boolean refresh) {
		return isDone();
	}

	public boolean isCancelled() {
		return false;
	}

	/**
	 * Waits in a loop because wait() can return before done is set. Returns null when the outcome
	 * could not be known.
	 */
	public synchronized Boolean get() throws InterruptedException {
		while (!done) {
			wait();
		}
		return outcome;
	}

	/**
	 * If the transaction is already done, the anchor is enqueued at once, outside the lock, and
	 * not kept.
	 */
	public <T> MemoryAnchor<T> createMemoryAnchor(T context, ReferenceQueue<Object> queue) {
		MemoryAnchor<T> anchor = new MemoryAnchor<T>(this, context, queue);
		synchronized (this) {
			if (!done) {
				anchors.add(anchor);
				return anchor;
			}
		}
		anchor.enqueue();
		return anchor;
	}

	/**
	 * If the transaction is already done, the callback runs at once on the caller's thread.
	 */
	public void addDoneCallback(Runnable callback) {
		synchronized (this) {
			if (!done) {
				doneCallbacks.add(callback);
				return;
			}
		}
		runCallback(callback);
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		sb.append("[id=").append(id); //$NON-NLS-1$
		if (!done) {
			sb.append(";active]"); //$NON-NLS-1$
		} else {
			sb.append(";outcome=").append(outcome).append(']'); //$NON-NLS-1$
		}
		return sb.toString();
	}
}
