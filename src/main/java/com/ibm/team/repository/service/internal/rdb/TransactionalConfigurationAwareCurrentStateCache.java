/*
 * Caches the current state of managed items under UUIDPair keys made of an item id and a
 * configuration id, so the same item read under two configurations gets two separate entries. Each
 * overridden cache operation first passes its handle through wrapHandleIfNecessary, which wraps
 * configuration-aware handles together with the configuration of the current TeamServiceContext.
 * The helper's toInternalKey then maps a wrapped handle to (itemId, configId) and a plain handle
 * to (itemId, null). Wrapping must come before key conversion, because toInternalKey rejects a
 * configuration-aware handle that is not wrapped.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class contains cache for configuration-aware items. 
 */
public class TransactionalConfigurationAwareCurrentStateCache extends AbstractTransactionalCurrentStateCache<UUIDPair>{

	
	
	static final String CACHE_NAME = "Configuration-aware Current State Cache";
	
	/**
	 * Supplies the key conversion for the base cache; the name given to the base constructor
	 * labels this cache.
	 */
	private static class ConfigurationAwareCurrentCacheHelper extends AbstractCurrentCacheHelper<UUIDPair> implements TransactionalCache.PolicyForUncacheable<IManagedItemHandle, UUID>
	{
		/** Stands for the null configuration in the keys of configuration-aware handles. */
		private static final UUID NULL_CONFIGURATION_ID = UUID.valueOf("_NullConfigurationXXXXX"); //$NON-NLS-1$
		
		public ConfigurationAwareCurrentCacheHelper(IComponentMetadataProviderManagerService cmpms, ICounterService counterService, TransactionalStateCache stateCache) {
			super(cmpms, counterService, stateCache, CACHE_NAME);
		}
		

		/**
		 * Items loaded from the database are wrapped too, so their handles map to the same key as
		 * the wrapped handles callers pass in, using the configuration current when the item is
		 * converted.
		 */
		protected IManagedItemHandle convertToHandle(ManagedItem item)
		{
			IManagedItemHandle handle = (IManagedItemHandle)( item.getItemHandle());
			handle = wrapHandleIfNecessary(handle);
			return handle;
		}


		/** Need to make sure that the handle we use for the cache key is appropriately configuration-aware
		 **/
		@Override
		public UUIDPair toInternalKey(IManagedItemHandle key)
		{
			if(key.isConfigurationAware()){
				// Every override in the outer class wraps before delegating, so reaching this
				// throw means a handle bypassed wrapHandleIfNecessary.
				if(!(key instanceof WrappedHandleWithConfiguration))
					throw new IllegalArgumentException("Unwrapped configuration aware key");
				IConfiguration config = ((WrappedHandleWithConfiguration)key).getConfiguration();
				// A null configuration still yields a distinct key (itemId, NULL_CONFIGURATION_ID),
				// apart from the key (itemId, null) of a non-configuration-aware handle with that id.
				UUID configId = (config == null)? NULL_CONFIGURATION_ID : config.getItemId();
				return new UUIDPair(key.getItemId(), configId);
			}else{
				// A non-configuration-aware handle ignores the context configuration, so one entry
				// serves every configuration.
				return new UUIDPair(key.getItemId(), null);
			}
		}		
	}
	

	public TransactionalConfigurationAwareCurrentStateCache(IComponentMetadataProviderManagerService cmpms, ICounterService counterService,
			final IDistributedOperationService distributedOperationService, TransactionalStateCache stateCache)
			throws TeamRepositoryException {
		// The same stateCache goes to both the helper and the base class, and UUIDPairSerializer
		// lets UUIDPair keys travel through the distributed map.
		super(new ConfigurationAwareCurrentCacheHelper(cmpms, counterService, stateCache), 
				distributedOperationService, 
				stateCache,
				(IDistributedMap.Serializer) new UUIDPairSerializer());
	}
	
	

	
	
	// We are over-riding the cache methods here to make sure we use wrapped handle type for cache operations
	// This is needed to avoid cache key clash between results of same Item Id's in different configurations
	
	@Override
	public ManagedItem get(IManagedItemHandle handle, IConnectionProvider connProvider, ITransactionStatus curTxnStatus, boolean makeCopy) throws TeamRepositoryException {
		// Without wrapping, the key would lack the configuration and toInternalKey would throw for
		// a configuration-aware handle.
		handle = wrapHandleIfNecessary(handle);
		return (ManagedItem) super.get(handle, connProvider, curTxnStatus, makeCopy);
	}

	@Override
	public ManagedItem getIfPresent(IManagedItemHandle handle, ITransactionStatus curTxnStatus, boolean makeCopy) throws TeamRepositoryException {
		handle = wrapHandleIfNecessary(handle);
		return (ManagedItem) super.getIfPresent(handle, curTxnStatus, makeCopy);
	}

	@Override
	public ArrayList<ManagedItem> get(Collection<? extends IManagedItemHandle> handles, IConnectionProvider connProvider, ITransactionStatus curTxnStatus, boolean makeCopy)
			throws TeamRepositoryException {
		// A new list of the same size keeps the callers' order, and non-aware handles pass through
		// unchanged.
		Collection<IManagedItemHandle> wrappedHandles = new ArrayList<IManagedItemHandle>(handles.size());
		for (IManagedItemHandle handle : handles)
		{
			wrappedHandles.add(wrapHandleIfNecessary(handle));
		}
		return super.get(wrappedHandles, connProvider,  curTxnStatus, makeCopy);
	}


	@Override
	public void replace(ManagedItem item, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		// The state handle is the key source here, and the full state goes into stateCache before
		// the transaction entry is pointed at its state id.
		IManagedItemHandle handle = (IManagedItemHandle) item.getStateHandle();
		handle = wrapHandleIfNecessary(handle);
		stateCache.add(item, curTxnStatus);
		cache.replaceInTxn(handle, item.getStateId(), curTxnStatus);
	}

	@Override
	public void delete(IManagedItemHandle handle, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		// Deletes only the entry for the configuration current on this thread; entries of the same
		// item under other configurations stay.
		handle = wrapHandleIfNecessary(handle);
		super.delete(handle, curTxnStatus);
	}
	
	@Override
	public void invalidate(IManagedItemHandle handle, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		// Like delete, this reaches only the entry keyed by the current configuration.
		handle = wrapHandleIfNecessary(handle);
		super.invalidate(handle, curTxnStatus);
	}

	@Override
	public void invalidateGlobal(IManagedItemHandle handle) throws TeamRepositoryException {
		// The global invalidation also carries the configuration id captured from the current
		// context.
		handle = wrapHandleIfNecessary(handle);
		super.invalidateGlobal(handle);
	}

	
	
	
	
	
	
	private static IManagedItemHandle wrapHandleIfNecessary(IManagedItemHandle handle)
	{
		// A handle that is already wrapped is kept as it is, so it keeps the configuration
		// captured when it was first wrapped instead of reading the context again. For example, a
		// handle wrapped under configuration A and passed on while B is current still keys to
		// (itemId, A).
		if (handle.isConfigurationAware() && !(handle instanceof WrappedHandleWithConfiguration))
			handle = new WrappedHandleWithConfiguration(handle);
		return handle;
	}
	

	/** Our own wrapper handle which includes a Configuration.
	 *  We'll use this as the cache key.
	 */
	private static class WrappedHandleWithConfiguration implements IManagedItemHandle
	{
		
		private final IManagedItemHandle handle;
		/**
		 * May be null; toInternalKey turns a null configuration into NULL_CONFIGURATION_ID.
		 */
		private final IConfiguration configuration;
		

		public WrappedHandleWithConfiguration(IManagedItemHandle handleToWrap)
		{
			this.handle = handleToWrap;
			// The configuration is read once, at construction, so later changes to the context do
			// not alter this key.
			this.configuration = TeamServiceContext.getCurrent().getConfiguration();
		}

		public IConfiguration getConfiguration()
		{
			return configuration;
		}

		public UUID getItemId()
		{
			// This and every other interface method delegate to the wrapped handle; only
			// getConfiguration adds data.
			return handle.getItemId();
		}

		public boolean hasStateId()
		{
			return handle.hasStateId();
		}

		public UUID getStateId()
		{
			return handle.getStateId();
		}

		public boolean sameStateId(IItemHandle other)
		{
			return handle.sameStateId(other);
		}

		public IItemType getItemType()
		{
			return handle.getItemType();
		}

		public Object getOrigin()
		{
			return handle.getOrigin();
		}

		public boolean isImmutable()
		{
			return handle.isImmutable();
		}

		public void makeImmutable()
		{
			handle.makeImmutable();
		}

		public void protect()
		{
			handle.protect();
		}

		public boolean sameItemId(IItemHandle other)
		{
			return handle.sameItemId(other);
		}

		public boolean hasFullState()
		{
			return handle.hasFullState();
		}

		public IItem getFullState()
		{
			return handle.getFullState();
		}

		public boolean isAuditable()
		{
			return handle.isAuditable();
		}

		public boolean isUnmanaged()
		{
			return handle.isUnmanaged();
		}

		public boolean isSimple()
		{
			return handle.isSimple();
		}

		public boolean isConfigurationAware()
		{
			return handle.isConfigurationAware();
		}

		public Object getAdapter(Class clazz)
		{
			return handle.getAdapter(clazz);
		}

		public long size()
		{
			return handle.size();
		}
		
	}
	
	
}
