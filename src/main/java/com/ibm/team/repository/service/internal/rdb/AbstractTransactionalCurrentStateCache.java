package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.ITransactionStatus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * The cache of the current states of managed items. It maps an item handle to the id of the
 * item's current state, kept apart per transaction until it commits and shared with the other
 * nodes of the cluster; the states themselves are in the state cache.
 *
 * @param <I> the type of the internal keys, which the helper makes from the handles
 */
public abstract class AbstractTransactionalCurrentStateCache<I> {

	protected final TransactionalStateCache stateCache;
	protected final ITransactionalCache<IManagedItemHandle, UUID, IConnectionProvider> cache;

	/**
	 * @param helper the policy of the cache
	 * @param distributedOperationService shares the cache's entries with the other nodes, or null
	 *            for a cache of this server alone
	 * @param stateCache the cache of the states
	 * @param keySerializer shares the internal keys
	 */
	protected AbstractTransactionalCurrentStateCache(AbstractCurrentCacheHelper<I> helper, IDistributedOperationService distributedOperationService, TransactionalStateCache stateCache, IDistributedMap.Serializer<I, String> keySerializer) throws TeamRepositoryException {
		this.stateCache = stateCache;
		// The cache takes its name from the helper; keys are shared through keySerializer, state
		// ids as their text.
		this.cache = new TransactionalCache<IManagedItemHandle, I, UUID, IConnectionProvider, Object>(helper, distributedOperationService, helper.getCacheName(), keySerializer, new StateIdSerializer());
	}

	/**
	 * @return the current state of the item as the transaction sees it, read if the cache does
	 *         not hold it, or null if the item has none; a copy if makeCopy is set
	 */
	public Item get(IManagedItemHandle handle, IConnectionProvider connProvider, ITransactionStatus curTxnStatus, boolean makeCopy) throws TeamRepositoryException {
		// First the state id, then the state itself from the state cache under the handle of item
		// id and state id.
		UUID stateId = cache.getComplete(handle, connProvider, curTxnStatus);
		if (stateId == null) {
			return null;
		}
		return stateCache.get(stateHandle(handle, stateId), connProvider, curTxnStatus, makeCopy);
	}

	/**
	 * The same for a handle typed as any item handle, which must be the handle of a managed item.
	 *
	 * @throws ClassCastException for the handle of an unmanaged item
	 */
	public Item get(IItemHandle handle, IConnectionProvider connProvider, ITransactionStatus curTxnStatus, boolean makeCopy) throws TeamRepositoryException {
		return get((IManagedItemHandle) handle, connProvider, curTxnStatus, makeCopy);
	}

	/**
	 * @return the current state of the item as the transaction sees it if both caches hold it, or
	 *         null; a copy if makeCopy is set
	 */
	public Item getIfPresent(IManagedItemHandle handle, ITransactionStatus curTxnStatus, boolean makeCopy) throws TeamRepositoryException {
		// Never reads the database; a null future means the cache holds nothing for the handle.
		IFutureValue<UUID> future = cache.getIfPresent(handle, curTxnStatus);
		if (future == null) {
			return null;
		}
		UUID stateId;
		try {
			stateId = future.get();
		} catch (CancellationException e) {
			// a concurrent change dropped the value
			return null;
		} catch (InterruptedException e) {
			throw new InternalRepositoryException(e);
		}
		if (stateId == null) {
			return null;
		}
		return stateCache.getIfPresent(stateHandle(handle, stateId), curTxnStatus, makeCopy);
	}

	/**
	 * Reads the current states that the caches do not hold together.
	 *
	 * @return the current states in the order of the handles, null for items that have none;
	 *         copies if makeCopy is set
	 */
	public ArrayList<ManagedItem> get(Collection<? extends IManagedItemHandle> handles, IConnectionProvider connProvider, ITransactionStatus curTxnStatus, boolean makeCopy) throws TeamRepositoryException {
		// The futures come in the order of the handles, so index i ties each future to its handle.
		List<Future<UUID>> futures = cache.get(handles, connProvider, curTxnStatus);
		List<IItemHandle> stateHandles = new ArrayList<IItemHandle>(handles.size());
		// For each state handle, the position of its handle, so each state found goes back to its
		// slot; handles A, B, C with B having no state give state handles [A', C'] and positions
		// [0, 2], and the result [a, null, c].
		List<Integer> positions = new ArrayList<Integer>(handles.size());
		int i = 0;
		for (IManagedItemHandle handle : handles) {
			UUID stateId;
			try {
				stateId = futures.get(i).get();
			} catch (CancellationException e) {
				// a concurrent change dropped the value: read it on its own
				stateId = cache.getComplete(handle, connProvider, curTxnStatus);
			} catch (InterruptedException e) {
				throw new InternalRepositoryException(e);
			} catch (ExecutionException e) {
				// The cause is passed on so the failure of the read itself is reported.
				throw new InternalRepositoryException(e.getCause());
			}
			if (stateId != null) {
				stateHandles.add(stateHandle(handle, stateId));
				positions.add(Integer.valueOf(i));
			}
			i++;
		}
		// Filled with nulls first so set can place states by position; items with no current state
		// stay null.
		ArrayList<ManagedItem> items = new ArrayList<ManagedItem>(handles.size());
		for (int j = 0; j < handles.size(); j++) {
			items.add(null);
		}
		List<Item> states = stateCache.get(stateHandles, connProvider, curTxnStatus, makeCopy);
		// Relies on the state cache answering one state per state handle, in the same order.
		for (int j = 0; j < states.size(); j++) {
			items.set(positions.get(j).intValue(), (ManagedItem) states.get(j));
		}
		return items;
	}

	/**
	 * Makes the item the current state of its item for the transaction, and for everyone once it
	 * commits.
	 */
	public void replace(ManagedItem item, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		// The state goes in first, so the id recorded next already has its state in the state
		// cache.
		stateCache.add(item, curTxnStatus);
		// Throws ClassCastException if the state handle is not a managed item handle.
		cache.replaceInTxn((IManagedItemHandle) item.getStateHandle(), item.getStateId(), curTxnStatus);
	}

	/**
	 * Records that the item has no current state any more, for the transaction, and for everyone
	 * once it commits.
	 */
	public void delete(IManagedItemHandle handle, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		// Records null rather than dropping the entry; whether a later get serves it depends on
		// the helper's allowCachedValue.
		cache.replaceInTxn(handle, null, curTxnStatus);
	}

	/**
	 * Drops the current state of the item for the transaction, and for everyone once it commits.
	 */
	public void invalidate(IManagedItemHandle handle, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		cache.invalidateInTxn(handle, curTxnStatus);
	}

	/**
	 * Drops every current state, for every transaction.
	 */
	public void invalidateAll(ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		cache.invalidateAllInTxn(curTxnStatus);
	}

	/**
	 * Drops the current state of the item for everyone at once.
	 */
	public void invalidateGlobal(IManagedItemHandle handle) throws TeamRepositoryException {
		cache.invalidateGlobalValue(handle);
	}

	/**
	 * The same for a handle typed as any item handle, which must be the handle of a managed item.
	 *
	 * @throws ClassCastException for the handle of an unmanaged item
	 */
	public void invalidateGlobal(IItemHandle handle) throws TeamRepositoryException {
		invalidateGlobal((IManagedItemHandle) handle);
	}

	private static IItemHandle stateHandle(IManagedItemHandle handle, UUID stateId) {
		// Needs the handle's item type; a handle of no type throws NullPointerException here.
		return handle.getItemType().createItemHandle(handle.getItemId(), stateId);
	}

	/**
	 * Shares a state id as the bytes of its text.
	 */
	private static class StateIdSerializer implements IDistributedMap.Serializer<UUID, byte[]> {

		public byte[] serialize(UUID value) {
			// The UUID's text as UTF-8; deserialize reads the same text back into a UUID.
			return value.getUuidValue().getBytes(StandardCharsets.UTF_8);
		}

		public UUID deserialize(byte[] serialized) {
			return UUID.valueOf(new String(serialized, StandardCharsets.UTF_8));
		}
	}
}
