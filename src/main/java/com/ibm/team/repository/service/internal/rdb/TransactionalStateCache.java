package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The cache of item states, by state handle. A state never changes once saved, so the states are
 * kept by this server alone; a transaction adds the states it saves, seen by the others once it
 * commits. Missing states are read through the mediator service of their item type, with the
 * connection given to the read. The cached states are immutable; a caller that needs to change
 * one asks for a copy.
 */
public class TransactionalStateCache {

	private final IComponentMetadataProviderManagerService cmpms;
	private final ITransactionalCache<IItemHandle, Item, IConnectionProvider> cache;

	/**
	 * @param cmpms gives the mediator services that read the states
	 */
	public TransactionalStateCache(IComponentMetadataProviderManagerService cmpms) throws TeamRepositoryException {
		this.cmpms = cmpms;
		// Only the policy is given: no cache name or serializers, matching states kept by this
		// server alone.
		this.cache = new TransactionalCache<IItemHandle, UUIDPair, Item, IConnectionProvider, Object>(new StatePolicy());
	}

	/**
	 * Adds a state that the transaction saved; the state becomes immutable.
	 */
	public void add(Item state, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		// Frozen before it enters the cache, so no holder can change the shared state.
		freeze(state);
		cache.replaceInTxn(state.getStateHandle(), state, curTxnStatus);
	}

	/**
	 * Adds a state read from the database, for every transaction; the state becomes immutable.
	 */
	void putIfAbsent(Item state) throws TeamRepositoryException {
		freeze(state);
		cache.putIfAbsent(state.getStateHandle(), state);
	}

	/**
	 * Drops one state for the transaction, and for everyone once it commits.
	 */
	public void invalidateState(IItemHandle stateHandle, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		cache.invalidateInTxn(stateHandle, curTxnStatus);
	}

	/**
	 * Drops every state of the item for the transaction, and for everyone once it commits.
	 */
	public void invalidate(IItemHandle handle, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		final UUID itemId = handle.getItemId();
		// Matches on the item id alone, so every state of the item is dropped, whatever its state
		// id.
		cache.invalidateInTxnIfMatching(new KeyMatcher<IItemHandle>() {
			public boolean matches(IItemHandle key) {
				return itemId.equals(key.getItemId());
			}
		}, curTxnStatus);
	}

	/**
	 * Drops every state of an item that the transaction deletes; the states are read again, from
	 * the database, until the delete is written.
	 */
	public void delete(IItemHandle handle, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		// Same as invalidate; nothing else is kept for a deleted item.
		invalidate(handle, curTxnStatus);
	}

	/**
	 * Drops every state, for every transaction.
	 */
	public void invalidateAllStates(ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		cache.invalidateAllInTxn(curTxnStatus);
	}

	/**
	 * @return the state, read if the cache does not hold it, or null if there is none; a copy if
	 *         makeCopy is set
	 */
	public Item get(IItemHandle stateHandle, IConnectionProvider connProvider, ITransactionStatus curTxnStatus, boolean makeCopy) throws TeamRepositoryException {
		// The cached state is shared; callers that change it must ask for a copy.
		return copyIf(cache.getComplete(stateHandle, connProvider, curTxnStatus), makeCopy);
	}

	/**
	 * @return the state if the cache holds it, or null; a copy if makeCopy is set
	 */
	public Item getIfPresent(IItemHandle stateHandle, ITransactionStatus curTxnStatus, boolean makeCopy) throws TeamRepositoryException {
		IFutureValue<Item> future = cache.getIfPresent(stateHandle, curTxnStatus);
		// null means the cache does not hold the state; no read is started.
		if (future == null) {
			return null;
		}
		try {
			return copyIf(future.get(), makeCopy);
		} catch (CancellationException e) {
			// a concurrent change dropped the value
			return null;
		} catch (InterruptedException e) {
			throw new InternalRepositoryException(e);
		}
	}

	/**
	 * Reads the states that the cache does not hold together, by item type.
	 *
	 * @return the states in the order of the handles, null for those that do not exist; copies
	 *         if makeCopy is set
	 */
	public ArrayList<Item> get(Collection<? extends IItemHandle> stateHandles, IConnectionProvider connProvider, ITransactionStatus curTxnStatus, boolean makeCopy) throws TeamRepositoryException {
		// The futures come in the order of the handles; i walks them in step with the loop.
		List<Future<Item>> futures = cache.get(stateHandles, connProvider, curTxnStatus);
		ArrayList<Item> states = new ArrayList<Item>(futures.size());
		int i = 0;
		for (IItemHandle stateHandle : stateHandles) {
			Item state;
			try {
				state = futures.get(i++).get();
			} catch (CancellationException e) {
				// a concurrent change dropped the value: read it on its own
				state = cache.getComplete(stateHandle, connProvider, curTxnStatus);
			} catch (InterruptedException e) {
				throw new InternalRepositoryException(e);
			} catch (ExecutionException e) {
				// The cause is unwrapped, so the caller sees the exception of the read itself.
				throw new InternalRepositoryException(e.getCause());
			}
			states.add(copyIf(state, makeCopy));
		}
		return states;
	}

	private static Item copyIf(Item state, boolean makeCopy) {
		if (state == null || !makeCopy) {
			return state;
		}
		return EcoreUtil.copy(state);
	}

	private static void freeze(Item state) {
		// Made immutable first, then protected.
		state.makeImmutable();
		state.protect();
	}

	/**
	 * @return the mediator service that stores the items of the type
	 * @throws InternalRepositoryException if there is none
	 */
	static IMediatorService mediatorFor(IComponentMetadataProviderManagerService cmpms, IItemType itemType) throws InternalRepositoryException {
		// A null type, a type with no EClass and a type with no mediator all fail with the same
		// exception.
		EClass itemClass = itemType == null ? null : (EClass) itemType.getAdapter(EClass.class);
		IMediatorService mediator = itemClass == null ? null : cmpms.getMediatorService(itemClass);
		if (mediator == null) {
			throw new InternalRepositoryException(NLS.bind("No mediator service stores the items of type {0}", itemType)); //$NON-NLS-1$
		}
		return mediator;
	}

	/**
	 * Reads the states through the mediator services.
	 */
	private class StatePolicy implements TransactionalCache.Policy<IItemHandle, UUIDPair, Item, IConnectionProvider, Object> {

		public UUIDPair toInternalKey(IItemHandle key) {
			// The item id and the state id; two handles of the same state give equal keys.
			return new UUIDPair(key.getItemId(), key.getStateId());
		}

		/**
		 * A simple item keeps its current state only, which mediator services read as the current
		 * state, not by state id: a state of it exists while it is the current one.
		 */
		public Item computeValue(IItemHandle key, IConnectionProvider connProvider) throws TeamRepositoryException {
			// the mediator services read every property whatever is asked for, so null asks for all
			IMediatorService mediator = mediatorFor(cmpms, key.getItemType());
			Item state;
			if (key.isSimple()) {
				state = mediator.fetchCurrent(connProvider.getConnection(), key.getItemId(), null);
				// A current state with another state id means the asked state is no longer
				// current, so it counts as missing.
				if (state != null && !state.sameStateId(key)) {
					state = null;
				}
			} else {
				state = mediator.fetchState(connProvider.getConnection(), key, null);
			}
			if (state != null) {
				freeze(state);
			}
			return state;
		}

		public void computeValues(Collection<IItemHandle> keys, IConnectionProvider connProvider, TransactionalCache.ComputeCallback<IItemHandle, Item> callback) throws TeamRepositoryException {
			// LinkedHashMap keeps the types in the order first met, so the reads run type by type
			// in that order.
			Map<IItemType, List<IItemHandle>> byType = new LinkedHashMap<IItemType, List<IItemHandle>>();
			for (IItemHandle key : keys) {
				List<IItemHandle> ofType = byType.get(key.getItemType());
				if (ofType == null) {
					ofType = new ArrayList<IItemHandle>();
					byType.put(key.getItemType(), ofType);
				}
				ofType.add(key);
			}
			for (Map.Entry<IItemType, List<IItemHandle>> entry : byType.entrySet()) {
				List<IItemHandle> ofType = entry.getValue();
				IMediatorService mediator = mediatorFor(cmpms, entry.getKey());
				Item[] states;
				// The first handle decides for the whole group, so all handles of one type are
				// taken as simple or all as not.
				if (ofType.get(0).isSimple()) {
					UUID[] itemIds = new UUID[ofType.size()];
					for (int i = 0; i < itemIds.length; i++) {
						itemIds[i] = ofType.get(i).getItemId();
					}
					states = mediator.fetchMultipleCurrents(connProvider.getConnection(), itemIds, null);
				} else {
					states = mediator.fetchMultipleStates(connProvider.getConnection(), ofType.toArray(new IItemHandle[ofType.size()]), null);
				}
				// Results are matched back by item id and state id, not by position. Nulls, any
				// order, and currents with another state id are therefore all allowed.
				Map<UUIDPair, Item> found = new LinkedHashMap<UUIDPair, Item>();
				for (Item state : states) {
					if (state != null) {
						freeze(state);
						found.put(toInternalKey(state), state);
					}
				}
				for (IItemHandle key : ofType) {
					// Every key gets a callback, with null for a state not found.
					callback.put(key, found.get(toInternalKey(key)));
				}
			}
		}

		/**
		 * No extra info is kept, and the notifications below do nothing.
		 */
		public Object computeExtraInfo(IItemHandle key, Item value) {
			return null;
		}

		public void cacheInvalidated(IItemHandle key) {
		}

		public void cacheMiss(IItemHandle key) {
		}

		public void cacheHit(IItemHandle key) {
		}

		public void cacheAdded(IItemHandle key) {
		}

		public void cacheAutoUpdated(IItemHandle key) {
		}

		public void extraInfoChanged(IItemHandle key, Object oldExtraInfo, Object newExtraInfo) {
		}
	}
}
