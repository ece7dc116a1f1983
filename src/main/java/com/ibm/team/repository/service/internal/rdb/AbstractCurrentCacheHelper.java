package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The policy of a current-state cache, which maps an item handle to the id of the item's current
 * state. The current state is read through the mediator service of the item's type, with the
 * connection given to the read, and put in the state cache, where the state id leads. The cache's
 * hits, misses and changes are counted per item type in the counter group named after the cache.
 *
 * @param <I> the type of the internal keys
 */
public abstract class AbstractCurrentCacheHelper<I> implements TransactionalCache.Policy<IManagedItemHandle, I, UUID, IConnectionProvider, Object>, TransactionalCache.ICacheCounterServiceProvider<IManagedItemHandle> {

	private static final String ALL_TYPES = "All Types"; //$NON-NLS-1$
	private static final String UNKNOWN_TYPE = "Unknown Type"; //$NON-NLS-1$

	private final IComponentMetadataProviderManagerService cmpms;
	private final ICounterService counterService;
	private final TransactionalStateCache stateCache;
	private final String cacheName;

	/**
	 * @param cmpms gives the mediator services that read the current states
	 * @param counterService counts the cache's work, or null
	 * @param stateCache the cache the current states are put in
	 * @param cacheName the name of the cache
	 */
	protected AbstractCurrentCacheHelper(IComponentMetadataProviderManagerService cmpms, ICounterService counterService, TransactionalStateCache stateCache, String cacheName) {
		this.cmpms = cmpms;
		this.counterService = counterService;
		this.stateCache = stateCache;
		this.cacheName = cacheName;
	}

	public String getCacheName() {
		return cacheName;
	}

	public abstract I toInternalKey(IManagedItemHandle key);

	/**
	 * @return the handle that keys the current state of the item in the cache
	 */
	protected IManagedItemHandle convertToHandle(ManagedItem item) {
		// Throws ClassCastException if the item's handle is not a managed item handle.
		return (IManagedItemHandle) item.getItemHandle();
	}

	/**
	 * Reads the current state and puts it in the state cache.
	 *
	 * @return the id of the current state, or null if the item has none
	 */
	public UUID computeValue(IManagedItemHandle key, IConnectionProvider connProvider) throws TeamRepositoryException {
		// the mediator services read every property whatever is asked for, so null asks for all
		Item current = TransactionalStateCache.mediatorFor(cmpms, key.getItemType()).fetchCurrent(connProvider.getConnection(), key.getItemId(), null);
		// No current state: nothing goes in the state cache, and the null result is not served
		// from the cache later.
		if (current == null) {
			return null;
		}
		// A state already cached under this state id is kept.
		stateCache.putIfAbsent(current);
		return current.getStateId();
	}

	/**
	 * Reads the current states of the items of each type together. The items found are recorded
	 * under the handles made from them with {@link #convertToHandle(ManagedItem)}; the others
	 * under their keys, with no state.
	 */
	public void computeValues(Collection<IManagedItemHandle> keys, IConnectionProvider connProvider, TransactionalCache.ComputeCallback<IManagedItemHandle, UUID> callback) throws TeamRepositoryException {
		// Linked, so types are read in the order their first key appears; each type costs one
		// multiple read.
		Map<IItemType, List<IManagedItemHandle>> byType = new LinkedHashMap<IItemType, List<IManagedItemHandle>>();
		for (IManagedItemHandle key : keys) {
			List<IManagedItemHandle> ofType = byType.get(key.getItemType());
			if (ofType == null) {
				ofType = new ArrayList<IManagedItemHandle>();
				byType.put(key.getItemType(), ofType);
			}
			ofType.add(key);
		}
		for (Map.Entry<IItemType, List<IManagedItemHandle>> entry : byType.entrySet()) {
			List<IManagedItemHandle> ofType = entry.getValue();
			UUID[] itemIds = new UUID[ofType.size()];
			for (int i = 0; i < itemIds.length; i++) {
				itemIds[i] = ofType.get(i).getItemId();
			}
			// Null asks for every property, as in computeValue.
			Item[] currents = TransactionalStateCache.mediatorFor(cmpms, entry.getKey()).fetchMultipleCurrents(connProvider.getConnection(), itemIds, null);
			List<UUID> found = new ArrayList<UUID>();
			for (Item current : currents) {
				if (current != null) {
					stateCache.putIfAbsent(current);
					// Recorded under the handle made from the returned item, which a subclass may
					// shape differently from the key asked for.
					callback.put(convertToHandle((ManagedItem) current), current.getStateId());
					found.add(current.getItemId());
				}
			}
			// Every key the read did not return is answered with null, so no key is left without a
			// value.
			for (IManagedItemHandle key : ofType) {
				if (!found.contains(key.getItemId())) {
					callback.put(key, null);
				}
			}
		}
	}

	/**
	 * A cached absence of a current state is not served: the item is read again, in case it was
	 * created since in a way the cache did not see.
	 */
	public boolean allowCachedValue(IManagedItemHandle key, UUID value) {
		return value != null;
	}

	public Object computeExtraInfo(IManagedItemHandle key, UUID value) {
		return null;
	}

	public void extraInfoChanged(IManagedItemHandle key, Object oldExtraInfo, Object newExtraInfo) {
	}

	public void cacheInvalidated(IManagedItemHandle key) {
		count(key, "Invalidations"); //$NON-NLS-1$
	}

	public void cacheMiss(IManagedItemHandle key) {
		count(key, "Misses"); //$NON-NLS-1$
	}

	public void cacheHit(IManagedItemHandle key) {
		count(key, "Hits"); //$NON-NLS-1$
	}

	public void cacheAdded(IManagedItemHandle key) {
		count(key, "Additions"); //$NON-NLS-1$
	}

	public void cacheAutoUpdated(IManagedItemHandle key) {
		count(key, "Updates"); //$NON-NLS-1$
	}

	private void count(IManagedItemHandle key, String what) {
		// Without a counter service the counter is null, and incrementCounter drops it before it
		// reaches any service.
		incrementCounter(createScalarCounterForType(key, what), 1);
	}

	public ICounterService getCounterService() {
		return counterService;
	}

	public void incrementCounter(IScalarCounter counter, int count) {
		if (counterService != null) {
			counterService.incrementCounter(counter, count);
		}
	}

	public void decrementCounter(IScalarCounter counter, int count) {
		if (counterService != null) {
			counterService.decrementCounter(counter, count);
		}
	}

	public void updateCounter(IRangeCounter counter, double value) {
		if (counterService != null) {
			counterService.updateCounter(counter, value);
		}
	}

	public IRangeCounter createRangeCounterForType(IManagedItemHandle key) {
		if (counterService == null) {
			return null;
		}
		// Counters are named by cache, type and counter; a handle of no type counts under "Unknown
		// Type".
		return counterService.createRangeCounter(cacheName, typeName(key), "Values"); //$NON-NLS-1$
	}

	public IScalarCounter createScalarCounterForType(IManagedItemHandle key, String name) {
		if (counterService == null) {
			return null;
		}
		return counterService.createScalarCounter(cacheName, typeName(key), name);
	}

	public IScalarCounter createScalarCounter(String name) {
		if (counterService == null) {
			return null;
		}
		// Counts that belong to no single type go under "All Types".
		return counterService.createScalarCounter(cacheName, ALL_TYPES, name);
	}

	private static String typeName(IManagedItemHandle key) {
		IItemType type = key.getItemType();
		return type == null ? UNKNOWN_TYPE : type.getName();
	}
}
