package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.TransactionStatus;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shares transaction statuses through a distributed map of the distributed operation service: for
 * each registered transaction, its id and whether it is active, committed or rolled back. The
 * statuses of transactions registered by other sources (other nodes) are remote statuses that
 * read that map. A registered status is held here weakly; once it is no longer used, its entry
 * leaves the map, and a remote status that finds no entry takes the outcome as unknown.
 */
public class DistributedTransactionStatusSource implements ITransactionStatusSource {

	/**
	 * The name comes from the class, so every node using this class shares one map.
	 */
	static final String STATUS_MAP_NAME = DistributedTransactionStatusSource.class.getName() + ".statuses"; //$NON-NLS-1$

	private static final String ACTIVE = "active"; //$NON-NLS-1$
	private static final String COMMITTED = "committed"; //$NON-NLS-1$
	private static final String ROLLED_BACK = "rolledBack"; //$NON-NLS-1$
	private static final String UNKNOWN = "unknown"; //$NON-NLS-1$

	/** How often a thread waiting for the outcome of a remote transaction reads it again, in ms. */
	private static final long REMOTE_POLL_INTERVAL = 20;

	private static final Log LOG = LogFactory.getLog(DistributedTransactionStatusSource.class);

	private final IDistributedOperationService.IDistributedMap<String, String> statuses;
	private final ConcurrentMap<String, LocalReference> localStatuses = new ConcurrentHashMap<String, LocalReference>();
	private final ConcurrentMap<String, RemoteReference> remoteStatuses = new ConcurrentHashMap<String, RemoteReference>();
	private final ReferenceQueue<ITransactionStatus> collected = new ReferenceQueue<ITransactionStatus>();

	/**
	 * @param distributedOperationService the service whose distributed map holds the statuses
	 * @throws TeamRepositoryException if the map could not be had
	 */
	public DistributedTransactionStatusSource(IDistributedOperationService distributedOperationService) throws TeamRepositoryException {
		statuses = distributedOperationService.getMap(STATUS_MAP_NAME, new IdSerializer(), new StateSerializer());
	}

	public void registerDistributedStatus(ITransactionStatus status) throws TeamRepositoryException {
		// The queue is drained on every register and read, so no thread of its own is needed to
		// clean up.
		expungeCollected();
		if (status.isRemote()) {
			// the node that runs the transaction shares it
			return;
		}
		final String id = status.getId();
		final LocalReference ref = new LocalReference(id, status, collected);
		// Of concurrent registrations of one id, only one goes on to share it and add a done
		// callback.
		LocalReference existing = localStatuses.putIfAbsent(id, ref);
		if (existing != null) {
			// registered already: ids are unique, so the status is this one
			return;
		}
		// An entry already in the shared map is not overwritten.
		statuses.putIfAbsent(id, ACTIVE);
		// Set after the put, so the expunge step removes the entry with the value actually shared.
		ref.shared = ACTIVE;
		status.addDoneCallback(new Runnable() {
			public void run() {
				// The callback holds only the weak reference, so it does not keep the status
				// reachable.
				publishOutcome(ref);
			}
		});
	}

	private void publishOutcome(LocalReference ref) {
		ITransactionStatus status = ref.get();
		// Already collected: the expunge step removes its entry instead.
		if (status == null) {
			return;
		}
		String state;
		try {
			Boolean outcome = status.get();
			state = outcome == null ? UNKNOWN : (outcome.booleanValue() ? COMMITTED : ROLLED_BACK);
		} catch (InterruptedException e) {
			// the transaction is done, so get() does not wait
			Thread.currentThread().interrupt();
			state = UNKNOWN;
		}
		try {
			// The outcome replaces only the active state, so it is written once and a removed
			// entry is not put back. If the replace does not happen, shared keeps the active state
			// that expunging removes.
			if (statuses.replace(ref.id, ACTIVE, state)) {
				ref.shared = state;
			}
		} catch (TeamRepositoryException e) {
			LOG.error("Could not share the outcome of the transaction " + ref.id, e); //$NON-NLS-1$
		}
	}

	public ITransactionStatus getStatus(String id) throws TeamRepositoryException {
		expungeCollected();
		LocalReference localRef = localStatuses.get(id);
		ITransactionStatus local = localRef == null ? null : localRef.get();
		if (local != null) {
			return local;
		}
		RemoteTransactionStatus remote = null;
		// A reference may be cleared between reading and using it; the compare-and-set calls below
		// make concurrent callers for one id end with the same object.
		while (remote == null) {
			RemoteReference ref = remoteStatuses.get(id);
			remote = ref == null ? null : ref.get();
			if (remote == null) {
				RemoteTransactionStatus created = new RemoteTransactionStatus(id);
				RemoteReference createdRef = new RemoteReference(id, created, collected);
				// With no entry it is added; with a cleared one, the stale reference is swapped
				// out only if it is still the one mapped.
				boolean added = ref == null ? remoteStatuses.putIfAbsent(id, createdRef) == null : remoteStatuses.replace(id, ref, createdRef);
				if (added) {
					remote = created;
				}
			}
		}
		remote.refresh();
		return remote;
	}

	/**
	 * Forgets the statuses that are no longer used, and removes the shared entries of the
	 * registered ones.
	 */
	private void expungeCollected() {
		Reference<? extends ITransactionStatus> ref;
		while ((ref = collected.poll()) != null) {
			if (ref instanceof LocalReference) {
				LocalReference localRef = (LocalReference) ref;
				// Removed only while the id still maps to this reference, so a newer registration
				// of the id stays.
				localStatuses.remove(localRef.id, localRef);
				String shared = localRef.shared;
				if (shared != null) {
					try {
						// Removed only while the shared value is still the one this node put.
						statuses.remove(localRef.id, shared);
					} catch (TeamRepositoryException e) {
						LOG.warn("Could not remove the shared status of the transaction " + localRef.id, e); //$NON-NLS-1$
					}
				}
			} else if (ref instanceof RemoteReference) {
				RemoteReference remoteRef = (RemoteReference) ref;
				remoteStatuses.remove(remoteRef.id, remoteRef);
			}
		}
	}

	private static class LocalReference extends WeakReference<ITransactionStatus> {
		final String id;
		/** The state last put in the shared map, or null before it is shared. */
		volatile String shared;

		LocalReference(String id, ITransactionStatus status, ReferenceQueue<ITransactionStatus> queue) {
			super(status, queue);
			this.id = id;
		}
	}

	private static class RemoteReference extends WeakReference<RemoteTransactionStatus> {
		final String id;

		/**
		 * The queue is typed by the interface so local and remote references share one queue.
		 */
		RemoteReference(String id, RemoteTransactionStatus status, ReferenceQueue<ITransactionStatus> queue) {
			super(status, queue);
			this.id = id;
		}
	}

	/**
	 * The status of a transaction of another node, as the shared map tells it.
	 */
	private class RemoteTransactionStatus extends TransactionStatus {

		RemoteTransactionStatus(String id) {
			super(id, 0);
		}

		/**
		 * Reads the shared state of the transaction, unless it is known to be done.
		 */
		void refresh() throws TeamRepositoryException {
			// A done status keeps its outcome and is not read again.
			if (super.isDone()) {
				return;
			}
			String state = statuses.get(getId());
			// Any other state, such as active, leaves the status not done.
			if (state == null || UNKNOWN.equals(state)) {
				// no longer shared: the transaction ended long ago, with an outcome not known here
				done(null);
			} else if (COMMITTED.equals(state)) {
				done(Boolean.TRUE);
			} else if (ROLLED_BACK.equals(state)) {
				done(Boolean.FALSE);
			}
		}

		@Override
		public boolean isRemote() {
			return true;
		}

		@Override
		public boolean isDone() {
			return isDone(true);
		}

		@Override
		public boolean isDone(boolean refresh) {
			if (refresh) {
				try {
					refresh();
				} catch (TeamRepositoryException e) {
					LOG.warn("Could not read the shared status of the transaction " + getId(), e); //$NON-NLS-1$
				}
			}
			return super.isDone();
		}

		@Override
		public Boolean get() throws InterruptedException {
			// Polls every 20 ms with no time limit, as long as the shared entry stays active.
			while (!isDone(true)) {
				Thread.sleep(REMOTE_POLL_INTERVAL);
			}
			return super.get();
		}
	}

	private static class IdSerializer implements Serializer<String, String> {
		public String serialize(String value) {
			return value;
		}

		public String deserialize(String serialized) {
			return serialized;
		}
	}

	/**
	 * States are stored as UTF-8 bytes, while ids are kept as strings.
	 */
	private static class StateSerializer implements Serializer<String, byte[]> {
		public byte[] serialize(String value) {
			return value.getBytes(StandardCharsets.UTF_8);
		}

		public String deserialize(byte[] serialized) {
			return new String(serialized, StandardCharsets.UTF_8);
		}
	}
}
