package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.FutureValue;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ITransactionalCache implementation.
 * 
 * Cache entries can be invalidated or replaced within a transaction; the
 * invalidations are tracked per transaction until the transactions are done.
 * 
 * @param <K>
 *            the cache key type of this cache.
 * @param <V>
 *            the cache value type of this cache.
 * @param <C>
 *            the type of the context object which is passed to compute values
 *            for the cache.
 * @param <I>
 *            the type which is used internally in the cache map. Equality
 *            checks on keys are performed using this type.
 * @param <E>
 *            the type which is used to hold meta-information about the cache.
 *            Whenever the cache's size or composition is changed, then a
 *            callback is executed and given an opportunity to update the meta
 *            information.
 */
public class TransactionalCache<K, I, V, C, E> implements ITransactionalCache<K, V, C> {
	/* ===========
	 * Error Messages
	 * =========== */
	private static final String NEED_KEY_MSG = Messages.getServerString("TransactionalCache.needTheKey");   //$NON-NLS-1$
	private static final String NEED_INTERNAL_KEY_MSG = Messages.getServerString("TransactionalCache.needInternalKey");   //$NON-NLS-1$
	private static final String NEED_TX_STATUS_MSG = Messages.getServerString("TransactionalCache.needTxStatus");   //$NON-NLS-1$
	private static final String MUST_BE_IN_TX_MSG = Messages.getServerString("TransactionalCache.mustBeInTx");   //$NON-NLS-1$
	private static final String REPLACE_VALUE_IN_TX_MSG = Messages.getServerString("TransactionalCache.mustNotReplaceValue");   //$NON-NLS-1$
	private static final String NEED_MATCHER_MSG = Messages.getServerString("TransactionalCache.needMatcher");   //$NON-NLS-1$
	
	//the backing cache that we store transactions in.
	private final IBackingMap<K, CacheEntry> cache; 
	
	/**
	 * A wrapper policy which also provides access to an instance of
	 * {@link ICounterService}.
	 * 
	 *
	 * @param <K>
	 * @param <I>
	 * @param <V>
	 * @param <C>
	 * @param <E>
	 */
	protected static class TransactionalCachePolicy<K, I, V, C, E> implements Policy<K, I, V, C, E>, ICacheCounterServiceProvider<K> {
		private Policy<K, I, V, C, E> policy;
		private ICacheCounterServiceProvider<K> counterServiceProvider;
		
		public TransactionalCachePolicy(Policy<K, I, V, C, E> policy) {
			this.policy = policy;
			if (policy instanceof ICacheCounterServiceProvider<?>) {
				counterServiceProvider = (ICacheCounterServiceProvider<K>) policy;
			} else {
				counterServiceProvider = null;
			}
		}

		public ICounterService getCounterService() {
			if (counterServiceProvider == null) return null;
			return counterServiceProvider.getCounterService();
		}

		public void decrementCounter(IScalarCounter counter, int count) {
			if (counterServiceProvider == null) return;
			counterServiceProvider.decrementCounter(counter, count);
		}

		public void updateCounter(IRangeCounter counter, double value) {
			if (counterServiceProvider == null) return;
			counterServiceProvider.updateCounter(counter, value);
		}

		public void incrementCounter(IScalarCounter counter, int count) {
			if (counterServiceProvider == null) return;
			counterServiceProvider.incrementCounter(counter, count);
		}

		public IRangeCounter createRangeCounterForType(K key) {
			if (counterServiceProvider == null) return null;
			return counterServiceProvider.createRangeCounterForType(key);
		}

		public IScalarCounter createScalarCounterForType(K key, String name) {
			if (counterServiceProvider == null) return null;
			return counterServiceProvider.createScalarCounterForType(key, name);
		}
		
		public IScalarCounter createScalarCounter(String name) {
			if (counterServiceProvider == null) return null;
			return counterServiceProvider.createScalarCounter(name);
		}
		
		public I toInternalKey(K key) {
			return policy.toInternalKey(key);
		}

		public V computeValue(K key, C context) throws TeamRepositoryException {
			return policy.computeValue(key, context);
		}

		public void computeValues(Collection<K> keys, C context, ComputeCallback<K, V> callback) throws TeamRepositoryException {
			policy.computeValues(keys, context, callback);
		}

		public E computeExtraInfo(K key, V value) {
			return policy.computeExtraInfo(key, value);
		}

		public void cacheInvalidated(K key) {
			policy.cacheInvalidated(key);
		}

		public void cacheMiss(K key) {
			policy.cacheMiss(key);
		}

		public void cacheHit(K key) {
			policy.cacheHit(key);
		}

		public void cacheAdded(K key) {
			policy.cacheAdded(key);
		}

		public void cacheAutoUpdated(K key) {
			policy.cacheAutoUpdated(key);
		}

		public void extraInfoChanged(K key, E oldExtraInfo, E newExtraInfo) {
			policy.extraInfoChanged(key, oldExtraInfo, newExtraInfo);
		}

		public ICacheCounterServiceProvider<K> getCounterServiceProvider() {
			return counterServiceProvider;
		}
		
		public Policy<K, I, V, C, E> getPolicy() {
			return policy;
		}
	}
	
	// ===========
	// cached variables
	// ===========
	
	protected final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<Object>();
	protected final ReferenceQueue<Object> globalIVRefQueue = new ReferenceQueue<Object>();
	protected final TransactionalCachePolicy<K, I, V, C, E> policy;
	protected final PolicyForUncacheable<K, V> uncacheablePolicy;
	protected final InvalidationMatcher<K> globalInvalidators = new InvalidationMatcher<K>();
	private final Log log;
	private final ITransactionStatusSource statusSource;

	/* ===========
	 * Constructors
	 * =========== */
	/**
	 * Creates a new TransactionalCache for a single server environment.
	 * 
	 * @param policy the policy which the controls the cache implementation.
	 * @throws TeamRepositoryException
	 */
	public TransactionalCache(Policy<K, I, V, C, E> policy) throws TeamRepositoryException {
		this(policy, null, null, null, null);
	}

	/**
	 * Creates a new TransactionalCache for a clustered server environment.
	 * 
	 * @param policy the policy which the controls the cache implementation.
	 * @throws TeamRepositoryException 
	 */
	public TransactionalCache(Policy<K, I, V, C, E> policy, IDistributedOperationService distributedOperationService, String cacheName, IDistributedMap.Serializer<I, String> keySerializer, IDistributedMap.Serializer<V, byte[]> valueSerializer) throws TeamRepositoryException {
		this(policy, createTransactionStatusSource(distributedOperationService), distributedOperationService, cacheName, keySerializer, valueSerializer);
	}
	
	
	/**
	 * Creates a new TransactionalCache for a clustered server environment.
	 * 
	 * @param policy
	 *            the policy which the controls the cache implementation.
	 * @param statusSource ITransactionStatusSource
	 *            the source of transaction statuses. It must not be null if
	 *            the distributed operation service is non-null.
	 * @param distributedOperationService
	 * @param cacheName the name of the cache
	 * @param keySerializer
	 * @param valueSerializer
	 * @throws TeamRepositoryException
	 *             if there were errors getting/creating the distributed map
	 */
	public TransactionalCache(Policy<K, I, V, C, E> policy, ITransactionStatusSource statusSource, IDistributedOperationService distributedOperationService, String cacheName, IDistributedMap.Serializer<I, String> keySerializer, IDistributedMap.Serializer<V, byte[]> valueSerializer) throws TeamRepositoryException {
		if (distributedOperationService != null && statusSource == null) {
			throw new IllegalArgumentException("The statusSource argument must not be null if the distributedOperationService argument is non-null"); //$NON-NLS-1$
		}
		log = LogFactory.getLog(getClass().getName() + (cacheName == null ? "" : ("." + cacheName))); //$NON-NLS-1$ //$NON-NLS-2$
		this.policy = new TransactionalCachePolicy<K, I, V, C, E>(policy);
		if (policy instanceof PolicyForUncacheable<?, ?>) {
			this.uncacheablePolicy = (PolicyForUncacheable<K, V>) policy;
		} else {
			this.uncacheablePolicy = new AlwaysCachePolicy();
		}
		if (distributedOperationService == null) {
			cache = new LocalBackingMap();
			this.statusSource = null;
		} else {
			cache = new DistributedTransactionalBackingMap(distributedOperationService, cacheName, keySerializer, valueSerializer, policy instanceof ICacheCounterServiceProvider<?> ? ((ICacheCounterServiceProvider<?>)policy).getCounterService() : null);
			this.statusSource = statusSource;
		}
		if(cache instanceof IDistributedBackingMap<?, ?>) {
			this.localCacheHits = this.policy.createScalarCounter(LOCAL_CACHE_HITS_COUNTER);
			this.localCacheMisses = this.policy.createScalarCounter(LOCAL_CACHE_MISSES_COUNTER);
		} else {
			localCacheHits = null;
			localCacheMisses = null;
		}
	}
	
	/**
	 * Creates the transaction status source for the given distributed
	 * operation service. If the IDistributedOperationService is null then
	 * this will produce a null status source.
	 * 
	 * @param distributedOperationService the distributed operation service
	 * @return the ITransactionStatusSource associated with the
	 *         distributedOperationService
	 * @throws TeamRepositoryException
	 *             if there were errors creating the ITransactionStatusSource
	 */
	private static ITransactionStatusSource createTransactionStatusSource(IDistributedOperationService distributedOperationService) throws TeamRepositoryException {
		if (distributedOperationService == null) return null;
		return new DistributedTransactionStatusSource(distributedOperationService);
	}
	
	private final void debug(String msg, Object...args) {
		if (log.isDebugEnabled()) {
			log.debug(NLS.bind(msg, args));
		}
	}
	
	/* ===========
	 * ITransactionalCache implementation
	 * =========== */
	public IFutureValue<V> get(K key, C context, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		ComputeTask task = new Compute1AndCache();
		return getWithTask(key, context, curTxnStatus, task);
	}
	
	/**
	 * A future cancelled after a concurrent invalidation is retried with a fresh lookup, so the
	 * loop ends only with a value or an exception.
	 */
	public V getComplete(K key, C context, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		while (true) {
			Future<V> fV = get(key, context, curTxnStatus);
			try {
				final V value = getValue(fV);
				return value;
			} catch (CancellationException e) {
				continue;
			}
		}
	}
	
	/**
	 * Unwraps the cause of an ExecutionException so callers see the original
	 * TeamRepositoryException or unchecked exception rather than the wrapper.
	 */
	private <T> T getValue(Future<T> fv) throws TeamRepositoryException {
		try {
			final T value = fv.get();
			return value;
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			try {
				throw cause;
			} catch (TeamRepositoryException ex) {
				throw ex;
			} catch (RuntimeException ex) {
				throw ex;
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex) { // should never happen
				throw new UndeclaredThrowableException(ex);
			}
		}
		catch (InterruptedException e) {
			throw new InternalRepositoryException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.internal.rdb.ITransactionalCache#getIfPresent(java.lang.Object, com.ibm.team.repository.service.internal.ITransactionStatus)
	 */
	public IFutureValue<V> getIfPresent(K key, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		return getWithTask(key, null, curTxnStatus, null);
	}

	private IFutureValue<V> getWithTask(K key, C context, ITransactionStatus curTxnStatus, ComputeTask task) throws TeamRepositoryException, InternalRepositoryException {
		if (curTxnStatus != null) validateCurTxnStatus(curTxnStatus);
		scrub();
		try {
			IFutureValue<V> fV = internalGet(key, task, context, curTxnStatus);
			fV = ensureFutureIsNotBlocking(fV, key, task, context);
			return fV;
		}
		catch (InterruptedException e) {
			throw new InternalRepositoryException(e);
		}
	}
	
	private IFutureValue<V> ensureFutureIsNotBlocking(IFutureValue<V> fV, K key, ComputeTask task, C context) throws InterruptedException, TeamRepositoryException {
		// A future found for another caller is waited on for at most one second; on timeout or
		// cancellation this caller computes the value itself with its own task, so one slow
		// computation cannot block every reader indefinitely.
		if (task != fV) { 
			try {
				// With a null future and a null task, this returns null and the caller sees a
				// miss.
				if (fV != null) fV.get(1, TimeUnit.SECONDS);
				return fV;
			} catch (TimeoutException e) {
				// ignore
			} catch (CancellationException e) {
				// ignore
			}
			if (task != null) task.compute(key, context);
			return task;
		}
		return fV;
	}

	/**
	 * Two phases. The first phase claims keys that have no live future and computes them together
	 * in one batch. The second phase waits briefly on futures owned by other threads and takes
	 * over those that time out, again as one batch. Results come back in the order of keys; a
	 * duplicate key maps to the same future.
	 */
	public List<Future<V>> get(Collection<? extends K> keys, C context, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		if (curTxnStatus != null) validateCurTxnStatus(curTxnStatus);
		if (keys == null) throw new IllegalArgumentException(NEED_KEY_MSG);
		if (keys.isEmpty()) return Collections.emptyList();
		
		scrub();

		// Sized at four thirds of the key count so the default 0.75 load factor does not force a
		// rehash; for example 30 keys give a capacity of 40.
		Map<K, Future<V>> resultMap = new HashMap<K, Future<V>>(keys.size() * 4 / 3);
		Map<K, IFutureValue<V>> futuresOwnedByADifferentThread = new HashMap<K, IFutureValue<V>>();
		debug("In a multi-get for the following keys: {0}", keys); //$NON-NLS-1$
		ComputeMultipleAndCache multiTask = new ComputeMultipleAndCache();
		Set<ComputeLaterAndSet> createdTasks = new HashSet<ComputeLaterAndSet>(keys.size() * 4 / 3);
		try {
			boolean doCompute = false;
			for(K key : keys) {
				try {
					ComputeLaterAndSet task = new ComputeLaterAndSet(multiTask);
					debug("Creating task {0} to compute key {1}", task, key); //$NON-NLS-1$
					createdTasks.add(task);
					IFutureValue<V> fV = internalGet(key, task, context, curTxnStatus);
					// A future that is not one of the tasks created here belongs to another caller
					// and is left for the second phase.
					if (!createdTasks.contains(fV)) {
						debug("Found task {0} owned by a different thread for key {1}", fV, key); //$NON-NLS-1$
						futuresOwnedByADifferentThread.put(key, fV);
					} else {
						debug("Marking task {0} as needing computation key {1}", fV, key); //$NON-NLS-1$
						doCompute = true;
						resultMap.put(key, fV);
					}
				} catch (InterruptedException e) {
					throw new InternalRepositoryException(e);
				}
			}
			if (doCompute) {
				// The batch is computed once, after all keys have been gathered; with no keys
				// gathered it is cancelled so that its finally clause has nothing to run.
				multiTask.compute(context);	
			} else {
				multiTask.cancel(false);
			}
		} finally {
			// Any exception before compute leaves tasks that were already published in the cache;
			// cancelling the batch cancels them, so waiters are released instead of blocking
			// forever.
			if (!multiTask.isDone()) {
				multiTask.cancel(false);
			}
		}
		debug("Starting the second phase of the multi-get"); //$NON-NLS-1$
		createdTasks = new HashSet<ComputeLaterAndSet>(futuresOwnedByADifferentThread.size() * 4 / 3);
		ComputeMultipleAndCache secondPhaseMultiTask = new ComputeMultipleAndCache();
		try {
			boolean doCompute = false;
			for(Map.Entry<K, IFutureValue<V>> existingEntry : futuresOwnedByADifferentThread.entrySet()) {
				K key = existingEntry.getKey();
				ComputeLaterAndSet task = new ComputeLaterAndSet(secondPhaseMultiTask);
				debug("Creating task {0} to compute key {1}", task, key); //$NON-NLS-1$
				createdTasks.add(task);
				IFutureValue<V> existingFuture = existingEntry.getValue();
				try {
					IFutureValue<V> newFuture = ensureFutureIsNotBlocking(existingFuture, key, task, context);
					if (createdTasks.contains(newFuture)) {
						debug("Marking task {0} as needing computation key {1}", newFuture, key); //$NON-NLS-1$
						doCompute = true;
					} else {
						debug("Found task {0} owned by a different thread for key {1}", newFuture, key); //$NON-NLS-1$
					}
					resultMap.put(key, newFuture);
				} catch (InterruptedException e) {
					throw new InternalRepositoryException(e);
				}
			}
			if (doCompute) {
				secondPhaseMultiTask.compute(context);	
			} else {
				secondPhaseMultiTask.cancel(false);
			}
		} finally {
			if (!secondPhaseMultiTask.isDone()) {
				secondPhaseMultiTask.cancel(false);
			}
		}
		
		List<Future<V>> results = new ArrayList<Future<V>>(keys.size());
		for(K key : keys) {
			results.add(resultMap.get(key));
		}
		return results;
	}
	
	/**
	 * @param curTxnStatus  the status of the current transaction (may be null)
	 * @return an IFutureValue if it was computed locally, or null if this was not computed locally.
	 */
	private IFutureValue<V> internalGet(K key, ComputeTask task, C context, ITransactionStatus curTxnStatus) throws TeamRepositoryException, InterruptedException { 
		// Loops until an entry is observed in a state this call can act on; a lost replace race
		// discards that snapshot and re-reads the entry, so nothing is published from a stale
		// view.
		while (true) {
			//first get the local value if you are using a DistributedBackingMap
			if (cache instanceof IDistributedBackingMap<?, ?>) {
				// On a distributed backing map, the local copy is consulted first so a transaction
				// that already invalidated or replaced this key sees its own value without a round
				// trip to the distributed map.
				CacheEntry local = ((IDistributedBackingMap<K, CacheEntry>) cache).getLocal(key);
				if (local != null) {
					EntryStatus es = local.getEntryStatus(curTxnStatus);
					if (es == EntryStatus.LOCALLY_INVALID) {
						policy.incrementCounter(localCacheHits, 1);
						policy.incrementCounter(policy.createScalarCounterForType(key, LOCAL_CACHE_HITS_COUNTER), 1);
						IFutureValue<V> result = local.getLocalFuture(task, context, curTxnStatus);
						return result;
					} 
				} 
				policy.incrementCounter(localCacheMisses, 1);
				policy.incrementCounter(policy.createScalarCounterForType(key, LOCAL_CACHE_MISSES_COUNTER), 1);
			}
			
			// Every store to the backing map is a compare-and-set against this exact entry object,
			// so entries are treated as immutable snapshots and each change builds a new
			// CacheEntry.
			CacheEntry ce = cache.get(key);
			//handle the case where there is no cache entry
			if (ce == null) {
				policy.cacheMiss(key);
				if (task == null) return null;
				// Transaction type 8 computes the value but never stores the task, so other
				// callers cannot wait on or reuse a value computed inside that transaction.
				if (curTxnStatus != null && curTxnStatus.transactionType() == 8) {
					//for this transaction type, compute the value without storing a task in the cache
					task.compute(key, context);
					return task;
				}
				ce = new CacheEntry(key, task, null, null);
				// Publishing the task before computing lets concurrent callers for the same key
				// wait on it instead of computing again; if another entry won the race, it is
				// examined instead.
				CacheEntry other = putIfAbsent(key, ce);
				if (other == null) {
					task.compute(key, context);
					policy.cacheAdded(key);
					return task;
				}
				ce = other;
			}
			
			EntryStatus es = ce.getEntryStatus(curTxnStatus);
			if (es == EntryStatus.LOCALLY_INVALID) {
				IFutureValue<V> result = ce.getLocalFuture(task, context, curTxnStatus);
				return result;
			} else if (es == EntryStatus.REMOTELY_INVALID) {
				// tell them!
				policy.cacheMiss(key);
				if(task == null) return null;
				task.compute(key, context);
				return task;
				
			} else if (es.isValid()) {
				IFutureValue<V> result = ce.getFuture();
				if (result != null && !result.isCancelled()) {
					// A dirty entry only carries failed invalidators; the copy drops them so later
					// reads find a plain valid entry, and the original future is kept.
					if (es == EntryStatus.VALID_BUT_DIRTY) {
						CacheEntry newEntry = new CacheEntry(ce);
						replace(key, ce, newEntry);
					}
					boolean canReturnCachedValue = true;
					// The uncacheable policy is consulted only once the value is available, so an
					// in-progress future is always handed out.
					if (result.isDone()) {
						V value = result.get();
						canReturnCachedValue = uncacheablePolicy.allowCachedValue(key, value);
					}
					if (canReturnCachedValue) {
						policy.cacheHit(key);
						return result;
					}
				}
			} else {
		
				// Every invalidator is done or the entry is globally invalid here; a single
				// committed value with no active transaction can be promoted to the entry's value.
				InvalidatorsReport<V> report = ce.analyzeInvalidators();
				ValueHolder<V> next = report.fV;
				if (next != null) {
					V v = next.get();
					// The entry is rewritten only once no invalidator is active, otherwise a
					// still-open transaction would lose its invalidator.
					if (report.numActive == 0) {
						//updated the cached value, if the entry has changed!
						E extraInfo = policy.computeExtraInfo(key, v);
						CacheEntry newEntry = new CacheEntry(key, next, extraInfo, null);
						if (replace(key, ce, newEntry)) policy.cacheAutoUpdated(key);
					}
					boolean canReturnCachedValue = uncacheablePolicy.allowCachedValue(key, v);
					if (canReturnCachedValue) {
						policy.cacheHit(key);
						return next;
					}
				}
			}
	
			if (task == null) return null;
			if (curTxnStatus != null && curTxnStatus.transactionType() == 8) {
				//for this transaction type, compute the value without storing a task in the cache
				task.compute(key, context);
				return task;
			}
			// Keeps the entry's invalidators but swaps in the new task; the constructor rejects a
			// future that is already done.
			CacheEntry newEntry = new CacheEntry(ce, task);
			if (replace(key, ce, newEntry)) {
				//success :-)
				task.compute(key, context);
				policy.cacheInvalidated(key);
				return task;
			}
		}
	}
	
	/**
	 * Verifies that the provided transaction status is non-null and in a
	 * transaction.
	 * 
	 * @param curTxnStatus
	 *            the transaction status to test.
	 * @throws IllegalArgumentException
	 *             if the transaction status is null or represents a
	 *             non-transaction.
	 */
	private void validateCurTxnStatus(ITransactionStatus curTxnStatus) throws IllegalArgumentException {
		if (curTxnStatus == null) throw new IllegalArgumentException(NEED_TX_STATUS_MSG); 
		if (curTxnStatus.isDone()) throw new IllegalArgumentException(MUST_BE_IN_TX_MSG);
	}

	public void invalidateInTxn(K key, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		validateCurTxnStatus(curTxnStatus);
		ValueHolder<V> fV = null;
		internalReplaceInTxnNoInterrupt(key, fV, curTxnStatus);
	}
	
	public void invalidateGlobalValue(K key) throws TeamRepositoryException {
		ValueHolder<V> fV = null;
		internalReplaceInTxnNoInterrupt(key, fV, null);
	}
	

	public void replaceInTxn(K key, V value, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		validateCurTxnStatus(curTxnStatus);
		ValueHolder<V> fV = new ValueHolder<V>(value);
		internalReplaceInTxnNoInterrupt(key, fV, curTxnStatus);
		
		//now update counters
		IScalarCounter cacheReplacementCounterForType = policy.createScalarCounterForType(key, REPLACE_COUNTER);
		policy.incrementCounter(cacheReplacementCounterForType, 1);
	}
	
	/**
	 * Retries on interruption so that the invalidation is never silently dropped, and restores the
	 * interrupt flag afterwards.
	 */
	private void internalReplaceInTxnNoInterrupt(K key, ValueHolder<V> futureInTxn, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		boolean interrupted = false;
		try {
			while (true) {
				try {
					internalReplaceInTxn(key, futureInTxn, curTxnStatus);
					return;
				}
				catch (InterruptedException e) {
					interrupted = true;
					//ignore, and try again
				}
			}
		}
		finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
	
	private void internalReplaceInTxn(K key, ValueHolder<V> futureInTxn, ITransactionStatus curTxnStatus) throws InterruptedException, TeamRepositoryException {
		CacheEntry ce;
		
		// A replacement value without a transaction would become globally visible with nothing to
		// commit or roll it back, so it is rejected.
		if (curTxnStatus == null && futureInTxn != null) throw new IllegalArgumentException(REPLACE_VALUE_IN_TX_MSG);
		scrub();
		CacheEntry newEntry;
		while (true) {
			ce = cache.get(key);
			if (ce == null) {
				// Without a transaction there is nothing to record for an absent key.
				if (curTxnStatus == null) return;
				// The transaction status is registered with the distributed status source before
				// it can appear in the distributed map, so other nodes can resolve it by id.
				if (statusSource != null) statusSource.registerDistributedStatus(curTxnStatus);
				ce = new CacheEntry(key, curTxnStatus, futureInTxn);
				CacheEntry other = putIfAbsent(key, ce);
				if (other != null) continue;
				return;
			}
			if (curTxnStatus == null) {
				IFutureValue<V> fV = null;
				// A global invalidation drops the value but keeps only the invalidators that are
				// still pending.
				newEntry = new CacheEntry(ce, fV);
			} else {
				if (statusSource != null) statusSource.registerDistributedStatus(curTxnStatus);
				// Any earlier invalidator of the same transaction is replaced, so each transaction
				// appears at most once in an entry.
				newEntry = new CacheEntry(ce, curTxnStatus, futureInTxn, false, null);
			}
			if (replace(key, ce, newEntry)) return;
		}
	}

	public void invalidateInTxnIfMatching(KeyMatcher<K> matcher, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		if (matcher == null) {
			throw new IllegalArgumentException(NEED_MATCHER_MSG);
		}
		// When the transaction is already finished, the invalidation is applied as a global one.
		// Otherwise the matcher is also registered, so keys added later during the transaction are
		// invalidated as well.
		if (curTxnStatus != null) {
			if (curTxnStatus.isDone()) curTxnStatus = null;
			else addGlobalInvalidator(matcher, curTxnStatus);
		}
		
		Iterator<CacheEntry> itr = getCacheIterator();
		while(itr.hasNext()) {
			CacheEntry ce = itr.next();
			K key = ce.key;
			if (matcher.matches(key)) {
				ValueHolder<V> fV = null;
				internalReplaceInTxnNoInterrupt(key, fV, curTxnStatus);
			}
		}
	}
	
	protected Iterator<CacheEntry> getCacheIterator() {
		return cache.values().iterator();
	}
	
	public void invalidateInTxnIfMatching(KeyMatcher<K> matcher, K invalidateKey, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		if (matcher == null) throw new IllegalArgumentException(NEED_MATCHER_MSG);
		if (curTxnStatus != null) {
			if (curTxnStatus.isDone()) curTxnStatus = null;
			else addGlobalInvalidator(matcher, curTxnStatus);
		}
		// Assumes that matching keys form one contiguous run in internal-key order starting at
		// invalidateKey; the walk stops at the first key that does not match. This works only for
		// the skip-list local map.
		CacheEntry ce = cache.ceilingValue(invalidateKey);
		if (ce == null) return;
		K cacheKey = ce.key;
		while(matcher.matches(cacheKey)) {
			ValueHolder<V> fV = null;
			internalReplaceInTxnNoInterrupt(cacheKey, fV, curTxnStatus);
			ce = cache.higherValue(cacheKey);
			if (ce == null) return;
			cacheKey = ce.key;
		}
	}
	
	/**
	 * Registers a global key matcher.
	 * 
	 * @param matcher  a matcher which is used to remove applicable keys from the cache.
	 * @param curTxnStatus  the transaction status which is used to match associated cache values.
	 */
	private void addGlobalInvalidator(KeyMatcher<K> matcher, ITransactionStatus curTxnStatus) {
		//global invalidators only work on non-clustered caches... this is a known limitation
		if (cache.isClustered()) {
			throw new UnsupportedOperationException("Global invalidators can only be used on non-clustered caches"); //$NON-NLS-1$
		}
		// Lock-free push to the front of the matcher list; on a lost race the new node is relinked
		// to the current head and the push is retried.
		InvalidationMatcher<K> old = globalInvalidators.next;
		InvalidationMatcher<K> update = new InvalidationMatcher<K>(matcher, curTxnStatus, old, globalIVRefQueue);
		while (!globalInvalidators.compareAndSetNext(old, update)) {
			old = globalInvalidators.next;
			update.setNext(old);
		}
	}
	
	/**
	 * Records an unsynchronized update to the extra info associated with a cache value.
	 * @param key the key into the cache.
	 * @param extraInfo the new extra info, which will become associated with the entry keyed by this value.
	 * @param fV the future value. The update is only recorded if the entry still holds this future.
	 * @throws TeamRepositoryException 
	 */
	@SuppressWarnings("unchecked")
	protected void recordExtraInfo(K key, E extraInfo, IFutureValue<V> fV) throws TeamRepositoryException {
		CacheEntry ce;
		CacheEntry newEntry;
		do {
			ce = cache.get(key);
			if (ce == null) return;
			IFutureValue<V> curFV = ce.getFuture();
			// Extra info is recorded only when the entry still holds the same future, so a late
			// computation cannot attach its info to a newer value.
			if (curFV != fV) return;
			newEntry = new CacheEntry(ce, extraInfo);
		} while (!replace(key, ce, newEntry));
	}
	
	/**
	 * Cleans out any invalid or done actors from the cache.
	 * This method may be invoked by other threads to clean the cache, so any callbacks must be called even if the current thread might be interrupted. 
	 * @param key the key of the entry to clean
	 * @throws TeamRepositoryException 
	 */
	private void clean(K key) throws TeamRepositoryException {
		boolean interrupted = false;
		try {
			while (true) {
				try {
					internalClean(key);
					return;
				}
				catch (InterruptedException e) {
					interrupted = true;
					//ignore, and try again
				}
			}
		}
		finally {
			if (interrupted) Thread.currentThread().interrupt();
		}
	}
	
	private void internalClean(K key) throws InterruptedException, TeamRepositoryException {
		CacheEntry ce = cache.get(key);
		if (ce == null) return;
		CacheEntry newEntry = ce.clean();
		if (newEntry == ce) return;
		if (newEntry == null) {
			boolean succeeded = remove(key, ce);
			if (!succeeded) return;
			policy.cacheInvalidated(ce.key);
			return;
		}
		if (!replace(key, ce, newEntry)) return;
		policy.cacheAutoUpdated(ce.key);
	}
	
	/**
	 * Cleans the entire cache.  The caller must ensure that the InterruptedException is set
	 * if the caller's uses would be impacted by the current state of interruption.
	 */
	private void scrub() throws TeamRepositoryException {
		Reference<? extends Object> ref = null;
		// Drains soft references cleared by the GC and transaction memory anchors, then cleans the
		// entry for each affected key.
		while ((ref = referenceQueue.poll()) != null) {
			K key = null;
			if (ref instanceof TransactionalCache<?, ?, ?, ?, ?>.FVReference) {
				FVReference fvRef = (FVReference) ref;
				key = fvRef.key;
				fvRef.clear();
			} else if (ref instanceof ITransactionStatus.MemoryAnchor<?>) {
				ITransactionStatus.MemoryAnchor<K> anchor = (ITransactionStatus.MemoryAnchor<K>) ref;
				key = anchor.getContext();
				anchor.clearContext();
			} else {
				continue;
			}
			if (key == null) continue;
			clean(key);
		}
		
		// Matchers are pruned only when one of their anchors has been enqueued. Unlinking is a
		// best-effort CAS, and on a failed CAS the walk moves on, so some done matchers may stay
		// until the next pass.
		if (globalIVRefQueue.poll() != null) {
			//drain the queue!
			while (globalIVRefQueue.poll() != null);
			
			//GC some of the key matcher entries!
			InvalidationMatcher<K> prev = globalInvalidators;
			InvalidationMatcher<K> matcher = prev.next;
			while(matcher != null) {
				if (matcher.status.isDone()) {
					InvalidationMatcher<K> next = matcher.next;
					if (!prev.compareAndSetNext(matcher, next)) {
						prev = matcher;
					}
					matcher = next;
				} else {
					prev = matcher;
					matcher = matcher.next;
				}
			}
		}
	}
	
	/**
	 * Determines what the implementation should return if newValues are already good enough.
	 * Returns null if the system needs to track down a more recent value.
	 * @param newValues the list of new values that the system has determined successful.
	 * @return null if the implementation should find some other more recent value.
	 */
	protected ValueHolder<V> mergeValues(IFutureValue<V> existingValue, List<ValueHolder<V>> newValues) {
		// Only one committed value can be adopted safely; with zero values or several, null tells
		// the caller to recompute.
		if (newValues.size() == 1) {
			return newValues.get(0);
		}
		return null;
	}

	public void putIfAbsent(K key, V value) throws TeamRepositoryException {
		CacheEntry newEntry = new CacheEntry(key, new ValueHolder<V>(value), null, null);
		putIfAbsent(key, newEntry);
		IScalarCounter cacheInsertionCounterForType = policy.createScalarCounterForType(key, PUTIFABSENT_COUNTER);
		policy.incrementCounter(cacheInsertionCounterForType, 1);
	}
	
	/**
	 * Inserts a fully populated cache value iff it is not already present in the backing map.
	 * 
	 * @param newEntry the new cache entry
	 * @return the value in the cache, or null if the newEntry succeeded.
	 */
	private CacheEntry putIfAbsent(K key, CacheEntry newEntry) throws TeamRepositoryException {
		// After a successful insert, global matchers apply to the new key, so a key that appears
		// during a matching transaction is still invalidated.
		CacheEntry conflictingEntry = cache.putIfAbsent(key, newEntry);
		if (conflictingEntry == null) {
			//handle any global invalidators
			processGlobalInvalidators(key);
			
			@SuppressWarnings("unused")
			E oldExtraInfo = null; //always assume extraInfo used to be null!
			E newExtraInfo = newEntry.getExtraInfo();
			// Identity comparison is used; a null extra info on a new entry fires no callback.
			if (oldExtraInfo == newExtraInfo) return null;
			policy.extraInfoChanged(key, oldExtraInfo, newExtraInfo);
			return null;
		}
		return conflictingEntry;
	}
	
	private void processGlobalInvalidators(K key) throws TeamRepositoryException {
		//handle any global invalidators
		InvalidationMatcher<K> prev = globalInvalidators;
		InvalidationMatcher<K> matcher = prev.next;
		while(matcher != null) {
			if (matcher.status.isDone()) {
				InvalidationMatcher<K> next = matcher.next;
				if (!prev.compareAndSetNext(matcher, next)) {
					prev = matcher;
				}
				matcher = next;
			} else {
				if (matcher.matcher.matches(key)) {
					ValueHolder<V> fV = null;
					internalReplaceInTxnNoInterrupt(key, fV, matcher.status);
				}
				prev = matcher;
				matcher = matcher.next;
			}
		}
	}
	
	/**
	 * Replaces a key/value iff the current value in the cache is the old value.
	 * 
	 * @param key
	 * @param oldEntry
	 * @param newEntry
	 * @return true iff the operation succeeded.
	 * @throws TeamRepositoryException
	 */
	@SuppressWarnings("unchecked")
	private boolean replace(K key, CacheEntry oldEntry, CacheEntry newEntry) throws TeamRepositoryException {
		// The extraInfoChanged callback fires only for a replace that succeeded, so the policy
		// sees each transition exactly once.
		boolean didReplace = cache.replace(key, oldEntry, newEntry);
		if (!didReplace) return false;
		E oldExtraInfo = oldEntry.getExtraInfo();
		E newExtraInfo = newEntry.getExtraInfo();
		if (oldExtraInfo == newExtraInfo) return true;
		K oldKey = oldEntry.key;
		policy.extraInfoChanged(oldKey, oldExtraInfo, newExtraInfo);
		return true;
	}
	
	/**
	 * Removes a key/value pair if the cache currently contains the old value.
	 * @param key
	 * @param oldEntry
	 * @return true iff the value was removed.
	 * @throws TeamRepositoryException
	 */
	@SuppressWarnings("unchecked")
	private boolean remove(K key, CacheEntry oldEntry) throws TeamRepositoryException {
		boolean didRemove = cache.remove(key, oldEntry);
		if (!didRemove) return false;
		E oldExtraInfo = oldEntry.getExtraInfo();
		@SuppressWarnings("unused")
		E newExtraInfo = null; //always assume extraInfo is null after removing an entry.
		if (oldExtraInfo == newExtraInfo) return true;
		policy.extraInfoChanged(key, oldExtraInfo, newExtraInfo);
		return true;
	}
	
	public void invalidateAllInTxn(ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		validateCurTxnStatus(curTxnStatus);
		// Clears the map without any transaction bookkeeping, so every entry, including those of
		// other transactions, is dropped.
		cache.clear();
	}

	/* ===========
	 * Private Classes and Enums
	 * =========== */
	/**
	 * A state descriptor for a CacheEntry. An entry cannot be in two
	 * states at the same time. Whenever multiple states could be in
	 * use, then they are resolved after following this order:
	 * 
	 * LOCALLY_INVALID > REMOTELY_INVALID > GLOBALLY_INVALID > VALID_BUT_DIRTY > VALID
	 * 
	 */
	private enum EntryStatus {
		VALID(true),
		VALID_BUT_DIRTY(true),
		GLOBALLY_INVALID(false),
		LOCALLY_INVALID(false),
		REMOTELY_INVALID(false);
		private final boolean valid;
		private EntryStatus(boolean valid) {
			this.valid = valid;
		}
		public boolean isValid() {
			return valid;
		}
	}
	
	protected class InvalidatorsReport<T> {
		int numActive = 0;
		int numFailed = 0;
		int numSuccessful = 0;
		ValueHolder<T> fV = null;
		
		public String toString() {
			return NLS.bind("InvalidatorsReport[numActive={0}, numFailed={1}, numSuccessfull={2}, fV={3}]", numActive, numFailed, numSuccessful, fV); //$NON-NLS-1$
		}
	}
	
	protected class CacheEntry {
		protected final K key;
		protected final FVReference futureValue;
		protected final String uuid;
		protected final Invalidator<K, V> head;
		protected final E extraInfo;
		
		/**
		 * Constructs a cache entry which starts off in a ready state and not dirty.
		 * 
		 * @param key the key which will be associated with this cache entry.
		 * @param futureValue the value that this cache entry points to.
		 * @param extraInfo the additional information explicitly maintained by the policy.
		 * @param uuid the unique id which will be associated with the entry (or if null, then a new one will be created).
		 */
		public CacheEntry(K key, IFutureValue<V> futureValue, E extraInfo, String uuid) {
			this.key = key;
			this.futureValue = new FVReference(key, futureValue);
			if (uuid == null) uuid = UUID.generate().getUuidValue();
			this.uuid = uuid;
			head = null;
			this.extraInfo = extraInfo;
		}
		
		/**
		 * Constructs a shallow clone of an existing cache entry, replacing the existing futureValue with a new value.
		 * @param ce the cache entry that will be cloned.
		 * @param futureValue the new future value.
		 * @throws InterruptedException if this thread is interrupted while cleaning the existing invalidators.
		 */
		public CacheEntry(CacheEntry ce, IFutureValue<V> futureValue) throws InterruptedException {
			if (futureValue != null && futureValue.isDone()) throw new IllegalArgumentException();
			this.key = ce.key;
			this.futureValue = new FVReference(key, futureValue);
			this.uuid = UUID.generate().getUuidValue();
			this.head = ce.copyInvalidators(false);
			this.extraInfo = null; //assume extra info is always null after replacing the future
		}
		
		/**
		 * Constructs a shallow clone of an existing cache entry.
		 * @param ce the cache entry that will be cloned.
		 * @throws InterruptedException if this thread is interrupted while cleaning the existing invalidators.
		 */
		public CacheEntry(CacheEntry ce) throws InterruptedException {
			this.key = ce.key;
			this.head = ce.copyInvalidators(true);
			this.futureValue = ce.futureValue;
			this.uuid = UUID.generate().getUuidValue();
			this.extraInfo = ce.extraInfo;
		}
		
		/**
		 * Constructs a cache entry without a value and with a single invalidator.
		 * @param key the key which will be associated with this cache entry.
		 * @param curTxnStatus the transaction which will invalidate the value on commit or rollback.
		 * @param futureInTxn the optional value that is associated with the transaction.
		 */
		public CacheEntry(K key, ITransactionStatus curTxnStatus, ValueHolder<V> futureInTxn) {
			this.key = key;
			this.futureValue = new FVReference(key, null);
			this.uuid = UUID.generate().getUuidValue();
			this.head = new Invalidator<K, V>(futureInTxn, curTxnStatus, curTxnStatus.createMemoryAnchor(key, referenceQueue), null, null);
			this.extraInfo = null;
		}
		
		/**
		 * Constructs a cache entry which starts off in a ready state and possibly dirty.
		 * 
		 * @param ce
		 *            the cache entry which will be cloned, and a value from the
		 *            clone will be removed
		 * @param curTxnStatus
		 *            the transaction which will invalidate the value on commit
		 *            or rollback.
		 * @param futureInTxn
		 *            the optional value that is associated with the transaction
		 * @param invalidatorUUID
		 *            the optional unique id for the invalidator
		 */
		public CacheEntry(CacheEntry ce, ITransactionStatus curTxnStatus, ValueHolder<V> futureInTxn, boolean preserveEntryUUID, String invalidatorUUID) {
			Invalidator<K, V> rest = (ce.head == null) ? null : ce.head.copyExcept(curTxnStatus);
			// The previous invalidator of this transaction, if any, is removed before a new one is
			// pushed at the head.
			this.key = ce.key;
			this.futureValue = ce.futureValue;
			if (preserveEntryUUID) {
				this.uuid = ce.uuid;
			} else {
				this.uuid = UUID.generate().getUuidValue();
			}
			this.head = new Invalidator<K, V>(futureInTxn, curTxnStatus, curTxnStatus.createMemoryAnchor(key, referenceQueue), invalidatorUUID, rest);
			this.extraInfo = ce.extraInfo;
		}
		
		private CacheEntry(K key, FVReference futureValue, Invalidator<K, V> head, E extraInfo) {
			this.key = key;
			this.futureValue = futureValue;
			this.uuid = UUID.generate().getUuidValue();
			this.head = head;
			this.extraInfo = extraInfo;
		}
		
		public CacheEntry(CacheEntry ce, E extraInfo) {
			this.key = ce.key;
			this.futureValue = ce.futureValue;
			this.uuid = ce.uuid;
			this.head = ce.head;
			this.extraInfo = extraInfo;
		}
		
		
		public String getUUID() {
			return uuid;
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder(128);
			sb.append("CacheEntry[key='").append(key.toString()).append("';uuid=").append(uuid.toString()).append(";futureValue=").append(futureValue.toString()).append(";extraInfo=").append(extraInfo).append(";head->"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			for(Invalidator<K, V> inv = head; inv != null; inv = inv.next) {
				sb.append("[").append(inv.toString()).append("]->"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			sb.append("null]");
			return sb.toString();
		}

		/**
		 * Cleans out all done invalidators. This method may be invoked by other threads to clean the cache, 
		 * so any callbacks must be called even if the current thread might be interrupted. 
		 * @param keepSuccessful if true, then successfully committed txn entries are kept
		 * @return the new head of this list, or null if all invalidators are done... also null if there were no invalidators in the first place.
		 * @throws InterruptedException
		 */
		private Invalidator<K, V> copyInvalidators(boolean keepSuccessful) throws InterruptedException {
			if (head == null) return null;
			return head.clean(keepSuccessful);
		}
		
		public IFutureValue<V> getFuture() {
			if (futureValue == null) {
				//a compacted cache value
				return null;
			}
			IFutureValue<V> result = futureValue.get();
			return result;
		}
		
		public E getExtraInfo() {
			return extraInfo;
		}
		
		public IFutureValue<V> getLocalFuture(ComputeTask task, C context, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
			// Only valid for an open transaction that has an invalidator in this entry; every
			// caller checks LOCALLY_INVALID first.
			if (curTxnStatus == null || curTxnStatus.isDone()) throw new IllegalArgumentException();	
			Invalidator<K, V> inv = head;
			while (inv != null && inv.txn != curTxnStatus) {
				inv = inv.next;
			}
			if (inv == null) throw new IllegalArgumentException();
			IFutureValue<V> fV = inv.valueInTxn;
			if (fV != null) {
				policy.cacheHit(key);
				return fV;
			}
			policy.cacheMiss(key);
			if (task != null) {
				task.compute(key, context);
				return task;
			}
			return null;
		}
		
		public EntryStatus getEntryStatus(ITransactionStatus curTxnStatus) throws InterruptedException {
			if (head == null) {
				debug("Returning VALID report for entry status. The cache entry was: {0}", this); //$NON-NLS-1$
				return EntryStatus.VALID;
			}
			
			boolean hasFailedTxns = false;
			boolean globallyInvalid = false;
			boolean hasRemoteInvalidator = false;
			for(Invalidator<K, V> inv = head; inv != null; inv = inv.next) {
				ITransactionStatus status = inv.txn;
				if (status == curTxnStatus) {
					debug("Returning LOCALLY_INVALID report for entry status. The cache entry was: {0}", this);//$NON-NLS-1$
					return EntryStatus.LOCALLY_INVALID;
				}
				// A remote status that has not finished outranks any local outcome. A done status
				// then counts as committed unless it returned FALSE or was cancelled, and a null
				// result is treated as committed.
				if(status.isRemote() && !status.isDone(false)){
					// found a "remote" txn that has not been cleaned up yet
					// don't know if it has been committed
					hasRemoteInvalidator = true;
				} else if (status.isDone(true)) {
					if (status.isCancelled()) hasFailedTxns = true;
					else {
						Boolean txnSucceeded = status.get();
						if (txnSucceeded == Boolean.TRUE) globallyInvalid = true;
						else if (txnSucceeded == Boolean.FALSE) hasFailedTxns = true;
						else globallyInvalid = true;
					}
				} 
			}
			if(hasRemoteInvalidator) {
				debug("Returning REMOTELY_INVALID report for entry status. The cache entry was: {0}", this); //$NON-NLS-1$
				return EntryStatus.REMOTELY_INVALID;
			} else if (globallyInvalid) {
				debug("Returning GLOBALLY_INVALID report for entry status. The cache entry was: {0}", this); //$NON-NLS-1$
				return EntryStatus.GLOBALLY_INVALID;
			} else if (hasFailedTxns) {
				debug("Returning VALID_BUT_DIRTY report for entry status. The cache entry was: {0}", this); //$NON-NLS-1$
				return EntryStatus.VALID_BUT_DIRTY;
			} else {
				debug("Returning VALID report for entry status. The cache entry was: {0}", this); //$NON-NLS-1$
				return EntryStatus.VALID;
			}
		}
		
		/**
		 * Counts invalidators by state. A committed transaction with no value, or a null result,
		 * means the new value is unknown, so fV stays null and the caller must recompute.
		 */
		public InvalidatorsReport<V> analyzeInvalidators() throws InterruptedException {
			InvalidatorsReport<V> report = new InvalidatorsReport<V>();
			boolean sawNullValue = false;
			List<ValueHolder<V>> successfulValues = new LinkedList<ValueHolder<V>>();
			for(Invalidator<K, V> inv = head; inv != null; inv = inv.next) {
				ITransactionStatus status = inv.txn;
				if (status.isDone()) {
					Boolean txnSucceeded = status.get();
					if (txnSucceeded == Boolean.TRUE) {
						report.numSuccessful++;
						ValueHolder<V> future = inv.valueInTxn;
						if (future != null) {
							successfulValues.add(future);
						} else {
							//we have some update from an update that cannot be cached!
							sawNullValue = true;
						}
					} else if (txnSucceeded == Boolean.FALSE) report.numFailed++;
					else {
						//we have some update from an invalidate that cannot be cached!
						report.numSuccessful++;
						sawNullValue = true;
					}
				} else {
					report.numActive++;
				}
			}
			if (sawNullValue) {
				//keep report.fV null by doing nothing
			} else {
				IFutureValue<V> future = getFuture();
				if (future != null) {
					report.fV = mergeValues(future, successfulValues);
				}
			}
			debug("Returning invalidator report: {0}", report); //$NON-NLS-1$
			return report;
		}
		
		/**
		 * Allows the value in the cache entry to be garbage collected if needed.
		 * 
		 * @return the new Cache entry, or null if there are no invalidators left to keep.
		 * @throws InterruptedException if this thread is interrupted.
		 */
		public CacheEntry cleanAndThrowAwayValue() throws InterruptedException {
			Invalidator<K, V> newHead = copyInvalidators(false);
			
			//if there are no useful invalidators, free the whole thing!
			if (newHead == null) return null;
			
			//if we don't currently have a value, and there are perfectly good invalidators => we do not need to do anything
			FVReference fVRef = futureValue;
			// Returns the same object when nothing changed, which lets callers skip the replace.
			if (!fVRef.hasAFuture() && head == newHead) return this;
			
			//if there is anything in the cleaned list, then free the future value and keep the invalidators
			fVRef = new FVReference(key, null);
			E newExtraInfo = null;
			CacheEntry newEntry = new CacheEntry(key, fVRef, newHead, newExtraInfo);
			return newEntry;
		}
		
		/**
		 * Compacts the cache and allows it to be garbage collected, but keeps any pending invalidators that have not yet committed .
		 * This method may be invoked by other threads to clean the cache, so any callbacks must be called even if the current thread might be interrupted. 
		 * @return the new Cache entry, or null if the entry can be removed.
		 * @throws InterruptedException if this thread is interrupted.
		 */
		public CacheEntry clean() throws InterruptedException {
			InvalidatorsReport<V> report = analyzeInvalidators();
			// Once any transaction has committed, the old future is stale. It is kept only as a
			// single committed value when no transaction is still active, and otherwise dropped.
			if (report.numSuccessful > 0) {
				if (report.numActive == 0) {
					if (report.fV == null) return null;
					//there is some completed future....lets keep it!
					V v = report.fV.get();
					E extra = policy.computeExtraInfo(key, v);
					CacheEntry newEntry = new CacheEntry(key, report.fV, extra, null);
					return newEntry;
				}
				FVReference fVRef = new FVReference(key, null);
				Invalidator<K, V> newHead = copyInvalidators(false);
				E newExtraInfo = null;
				CacheEntry newEntry = new CacheEntry(key, fVRef, newHead, newExtraInfo);
				return newEntry;
			}
			
			
			//clean out the done invalidators...
			boolean mustKeepEntry = false;
			Invalidator<K, V> newHead = null;
			newHead = copyInvalidators(true);
			mustKeepEntry = (newHead != null);

			//clean out the future value if it has been garbage collected
			FVReference fVRef = futureValue;
			E newExtraInfo = extraInfo;
			
			//first check if there is an active future (with many threads waiting on it)
			if (fVRef.hasAFuture()) {
				mustKeepEntry = true;
			} else {
				//if the future was collected but invalidators remain, then drop the stale reference
				if (mustKeepEntry && fVRef.isEnqueued()) {
					fVRef = new FVReference(key, null);
					newExtraInfo = null;
				}
			}
			if (!mustKeepEntry) {
				return null;
			} else if (fVRef == futureValue && newHead == head) {
				return this;
			}
			CacheEntry newEntry = new CacheEntry(key, fVRef, newHead, newExtraInfo);
			return newEntry;
		}

		/**
		 * Attempts to find the invalidator with the given UUID in this cache entry.
		 * 
		 * @param invalidatorUUID 
		 * @return the matching invalidator or null if previously removed.
		 */
		Invalidator<K, V> findInvalidator(String invalidatorUUID) {
			
			for (Invalidator<K, V> invalidator = head; invalidator != null; invalidator= invalidator.next) {
				if (invalidator.uuid.equals(invalidatorUUID)) {
					return invalidator;
				}
			}
			return null;
		}
	}
	
	private static class Invalidator<K, V> {
		public final String uuid;
		public final ITransactionStatus txn;
		public final ValueHolder<V> valueInTxn;
		public final Invalidator<K, V> next;
		public final ITransactionStatus.MemoryAnchor<K> txnMemoryAnchor;
		
		public Invalidator(ValueHolder<V> valueInTxn, ITransactionStatus txn, ITransactionStatus.MemoryAnchor<K> anchor, String uuid, Invalidator<K, V> next) {
			this.txn = txn;
			this.valueInTxn = valueInTxn;
			this.next = next;
			this.txnMemoryAnchor = anchor;
			if (uuid == null) uuid = UUID.generate().getUuidValue();
			this.uuid = uuid;
		}
		
		public Invalidator(Invalidator<K, V> cloneThis, Invalidator<K, V> newNext) {
			txn = cloneThis.txn;
			valueInTxn = cloneThis.valueInTxn;
			next = newNext;
			txnMemoryAnchor = cloneThis.txnMemoryAnchor;
			this.uuid = cloneThis.uuid;
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder(128);
			sb.append("Invalidator[txn=").append(txn).append(";valueInTxn='").append(valueInTxn).append("']"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return sb.toString();
		}
		
		/**
		 * Cleans out all done invalidators. 
		 * @param keepSuccessful if true, then successfully committed txn entries are kept
		 * @return the new head of this list, or null if all invalidators are done.
		 * @throws InterruptedException
		 */
		public Invalidator<K, V> clean(boolean keepSuccessful) throws InterruptedException {
			ArrayDeque<Invalidator<K, V>> stack = new ArrayDeque<Invalidator<K, V>>();
			Invalidator<K, V> newNext = null;
			for (Invalidator<K, V> inv = this; inv != null; inv = inv.next) {
				stack.push(inv);
			}
			do {
				Invalidator<K, V> inv = stack.pop();
				if (inv.txn.isDone()) {
					if (!keepSuccessful) continue;
					Boolean txnSucceeded = inv.txn.get();
					if (txnSucceeded == Boolean.FALSE) continue;
				}
				if (inv.next == newNext) newNext = inv;
				else newNext = new Invalidator<K, V>(inv, newNext);
			} while(!stack.isEmpty());
			return newNext;
		}
		
		/**
		 * Creates a list of invalidators except for the transaction status given
		 * @param exceptThis
		 * @return the new head of the list, or null if no invalidators remain.
		 */
		public Invalidator<K, V> copyExcept(ITransactionStatus exceptThis) {
			ArrayDeque<Invalidator<K, V>> stack = new ArrayDeque<Invalidator<K, V>>();
			Invalidator<K, V> newNext = null;
			for (Invalidator<K, V> inv = this; inv != null; inv = inv.next) {
				stack.push(inv);
			}
			do {
				Invalidator<K, V> inv = stack.pop();
				if (inv.txn == exceptThis) continue;
				if (inv.next == newNext) newNext = inv;
				else newNext = new Invalidator<K, V>(inv, newNext);
			} while(!stack.isEmpty());
			return newNext;
		}
	}
	
	/**
	 * Soft reference to a future value. The reference is cleared by the
	 * garbage collector under memory pressure and then enqueued for scrubbing.
	 */
	private class FVReference extends SoftReference<IFutureValue<V>> {
		static final String CLASS_TO_STRING = "FVReference[key="; //$NON-NLS-1$
		static final String MAY_HAVE_FUTURE = ";mayHaveAFuture="; //$NON-NLS-1$
		static final String IN_QUEUE = ";isEnqueued="; //$NON-NLS-1$
		static final String REF = ";ref="; //$NON-NLS-1$
		static final String CLOSE = "]"; //$NON-NLS-1$
		public final K key;
		private volatile boolean mayHaveAFuture;

		public FVReference(K key, IFutureValue<V> future) {
			// A null future is stored as an always-cancelled holder, so the reference is never
			// null unless the GC cleared it.
			super((future == null) ? new UnknownValueHolder() : future, referenceQueue);
			this.key = key;
			this.mayHaveAFuture = (future != null);
		}
		
		public boolean hasAFuture() {
			if (!mayHaveAFuture) return false;
			//if it is enqueued in a ReferenceQueue, then it definitely does not
			if (isEnqueued()) {
				mayHaveAFuture = false;
				return false;
			}
			//note: get may return null even when enqueued
			if (get() == null) {
				mayHaveAFuture = false;
				return false;
			}
			return true;
		}
		
		public void clear() {
			super.clear();
			mayHaveAFuture = false;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(128);
			sb.append(CLASS_TO_STRING).append(key).append(MAY_HAVE_FUTURE).append(mayHaveAFuture).append(IN_QUEUE).append(isEnqueued()).append(REF).append(get()).append(CLOSE);
			return sb.toString();
		}
	}

	private abstract class ComputeTask extends FutureValue<V> {
		static final String OPEN_BRACKET = "[";  //$NON-NLS-1$
		static final String CANCELLED = "cancelled]"; //$NON-NLS-1$
		static final String VALUE = "value='"; //$NON-NLS-1$
		static final String CLOSE = "']"; //$NON-NLS-1$
		static final String EX = "ex='"; //$NON-NLS-1$
		static final String ACTIVE = "active]"; //$NON-NLS-1$
		
		public abstract void compute(K key, C context) throws TeamRepositoryException;

		
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder(128);
			sb.append(getClass().getSimpleName());
			sb.append(OPEN_BRACKET);
			if (isDone()) {
				if (isCancelled()) {
					sb.append(CANCELLED);
				} else {
					try {
						V value = get();
						sb.append(VALUE);
						sb.append(value);
						sb.append(CLOSE);
					} catch (InterruptedException ex) {
						sb.append(EX);
						sb.append(ex.getMessage());
						sb.append(CLOSE);
					}
				}
			} else {
				sb.append(ACTIVE);
			}
			return sb.toString();
		}
	}
	
	private class Compute1AndCache extends ComputeTask {
		public void compute(K key, C context) throws TeamRepositoryException {
			try {
				V v = policy.computeValue(key, context);
				super.set(v);
				E extraInfo = policy.computeExtraInfo(key, v);
				recordExtraInfo(key, extraInfo, this);
			} finally {
				// Runs on success as well: cancelling a future that is already set has no effect,
				// while on failure it releases waiters with a CancellationException so they
				// recompute instead of hanging.
				super.cancel(false);
			}
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			//cannot cancel
			return false;
		}
	}

	/**
	 * A task whose value is computed later, together with other keys, by its owning ComputeMultipleAndCache.
	 */
	private class ComputeLaterAndSet extends ComputeTask {
		private ComputeMultipleAndCache owner;
		public ComputeLaterAndSet(ComputeMultipleAndCache owner) {
			this.owner = owner;
		}
		
		public void compute(K key, C context) throws TeamRepositoryException {
			owner.addNeeded(key, this);
		}
		
		public void recordResult(V value) {
			super.set(value);
			owner = null; //so it can be gc'd....
		}
	}
	
	private class ComputeMultipleAndCache extends FutureTask<Boolean> implements ComputeCallback<K, V> {
		private List<K> needed = new ArrayList<K>();
		private Map<I, List<ComputeLaterAndSet>> destinations = new HashMap<I, List<ComputeLaterAndSet>>();
		
		public ComputeMultipleAndCache() {
			super(COMPUTE_TRUE);
		}
		
		public void addNeeded(K key, ComputeLaterAndSet fV) {
			needed.add(key);
			I iKey = policy.toInternalKey(key);
			List<ComputeLaterAndSet> fList = destinations.get(iKey);
			// Several tasks can share one internal key, for example equal keys in a single
			// request, and one result fills them all.
			if (fList == null) fList = new ArrayList<ComputeLaterAndSet>(1);
			destinations.put(iKey, fList);
			fList.add(fV);
		}
		
		public void compute(C context) throws TeamRepositoryException {
			try {
				policy.computeValues(needed, context, this);
				super.run();
			} finally {
				// Tasks that computeValues never supplied are cancelled here, so their waiters
				// retry. The maps are dropped afterwards, and put after this point fails.
				cancel(false);
			}
		}
		
		/**
		 * Called back from Policy.computeValues. Keys the batch did not request are ignored.
		 */
		public void put(K key, V value) throws TeamRepositoryException {
			I iKey = policy.toInternalKey(key);
			List<ComputeLaterAndSet> tasks = destinations.get(iKey);
			if (tasks == null) {
				//values for keys that no task is waiting on are ignored
				return;
			}
			for(ComputeLaterAndSet task : tasks) {
				doPut(key, value, task);
			}
		}

		public void doPut(K key, V value, ComputeLaterAndSet task) throws TeamRepositoryException {
			task.recordResult(value);
			E extraInfo = policy.computeExtraInfo(key, value);
			recordExtraInfo(key, extraInfo, task);
		}
		
		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			boolean result = super.cancel(mayInterruptIfRunning);
			for(List<ComputeLaterAndSet> tasks : destinations.values()) {
				if (tasks == null) continue;
				for(ComputeLaterAndSet task : tasks) {
					task.cancel(mayInterruptIfRunning);
				}
			}
			needed = null;
			destinations = null;
			return result;
		}
	}
	
	protected final Callable<Boolean> COMPUTE_TRUE = new Callable<Boolean>() {
		public Boolean call() throws Exception {
			return Boolean.TRUE;
		}
		
	};
	
	protected static class ValueHolder<V> implements IFutureValue<V> {
		private final V value;
		
		ValueHolder(V value) {
			this.value = value;
		}
		
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		public V get() {
			return value;
		}

		public V get(long timeout, TimeUnit unit) {
			return value;
		}

		public V getIfSet() {
			return value;
		}

		public boolean isCancelled() {
			return false;
		}

		public boolean isDone() {
			return true;
		}
		
		@Override
		public String toString() {
			if (value == null) return "null"; //$NON-NLS-1$
			return value.toString();
		}
	}
	
	private class UnknownValueHolder<T> extends ValueHolder<T> {
		UnknownValueHolder() {
			super(null);
		}
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		public T get() {
			throw new CancellationException();
		}

		public T get(long timeout, TimeUnit unit) {
			throw new CancellationException();
		}

		public T getIfSet() {
			throw new CancellationException();
		}

		public boolean isCancelled() {
			return true;
		}

		public boolean isDone() {
			return true;
		}
	}
	
	
	private static class InvalidationMatcher<K> {
		protected static final AtomicReferenceFieldUpdater<InvalidationMatcher, InvalidationMatcher> nextUpdater = AtomicReferenceFieldUpdater.newUpdater(InvalidationMatcher.class, InvalidationMatcher.class, "next"); //$NON-NLS-1$
		protected final KeyMatcher<K> matcher;
		protected final ITransactionStatus status;
		protected volatile InvalidationMatcher<K> next;
		private final ITransactionStatus.MemoryAnchor<InvalidationMatcher<K>> anchor;
			
		public InvalidationMatcher() {
			// The next field is set through the updater before any other access to next.
			nextUpdater.set(this, null); //note, this store value must be before any subsequent access to next
			matcher = null;
			status = null;
			anchor = null;
		}
		
		public InvalidationMatcher(KeyMatcher<K> matcher, ITransactionStatus status, InvalidationMatcher<K> next, ReferenceQueue<Object> queue) {
			nextUpdater.set(this, next); //note, this store value must be before any subsequent access to next
			this.matcher = matcher;
			this.status = status;
			this.anchor = status.createMemoryAnchor(this, queue);
		}

		public void setNext(InvalidationMatcher<K> next) {
			nextUpdater.set(this, next);
		}

		public boolean compareAndSetNext(InvalidationMatcher<K> expected, InvalidationMatcher<K> update) {
			return nextUpdater.compareAndSet(this, expected, update);
		}
	}
	
	/**
	 * The policy used when the given policy does not decide about cached values: cached values are always allowed.
	 */
	class AlwaysCachePolicy implements PolicyForUncacheable<K, V> {
		public boolean allowCachedValue(K key, V value) {
			return true;
		}
	}
	
	public static interface ComputeCallback<K, V> {
		public void put(K key, V value) throws TeamRepositoryException;
	}
	
	public static interface Policy<K, I, V, C, E> {
		/**
		 * Converts from the given key to the type used internally.
		 * This method must correctly implement <code>hashCode()</code>
		 * and <code>equals()</code> so that the following relations
		 * hold true, even if the status of the cross-transaction objects
		 * are changed between the two calls.
		 * <pre>
		 * K key1, key2;
		 * I iKey1, iKey2;
		 * assert(key1.equals(key2) == iKey1.equals(iKey2));
		 * assert(iKey1.equals(iKey2) == iKey1.hashCode() == iKey2.hashCode());
		 * </pre>
		 * 
		 * @param key
		 *            the key to map to an "internal key".
		 * @return the correct internal key.
		 */
		public I toInternalKey(K key);
		
		/**
		 * Computes the value and returns it. Used by the cache to get the value if it is needed.
		 * @param key the key used to associate to the computed value.
		 * @param context the context
		 * @return the value associated with the key.
		 * @throws TeamRepositoryException on any error.
		 */
		public V computeValue(K key, C context) throws TeamRepositoryException;
		
		/**
		 * Supports computing multiple values in one go. Note that it is intended for this method to call back
		 * through the put method. 
		 * @param keys the keys to compute.
		 * @param context some context information that the computation may need.
		 * @param callback the callback by which the implementation should call put() in order to record results.
		 * @throws TeamRepositoryException on any error.
		 */
		public void computeValues(Collection<K> keys, C context, ComputeCallback<K, V> callback) throws TeamRepositoryException;
		
		/**
		 * Analyzes an existing pair of K/V to determine other extraInfo! Whenever the value for a known key changes, then
		 * this method is called with the result so that the policy can update in response to information which has changed
		 * because of the managed key and value.
		 * @param key the cache key
		 * @param value the corresponding cache value
		 * @return the extra information which is of interest to the overall policy.
		 */
		public E computeExtraInfo(K key, V value);
		
		
		/**
		 * Invoked when a value in the cache has been invalidated. This method
		 * may be invoked by other threads to clean the cache, so any callbacks
		 * must be called even if the current thread might be interrupted.
		 * @param key
		 */
		public void cacheInvalidated(K key);
		
		/**
		 * Invoked when a get() has to recompute/redo some useful work and thus the cache failed to be useful.
		 * @param key
		 */
		public void cacheMiss(K key);
		
		/**
		 * invoked when a get() has found something already in the cache.
		 * @param key
		 */
		public void cacheHit(K key);

		/**
		 * invoked when an entry is freshly added to the cache (presumably by a get).
		 * @param key
		 */
		public void cacheAdded(K key);
		
		/**
		 * Invoked when a check was done for whether a key was in the cache, and an entry was re-added after verification.
		 * @param key
		 */
		public void cacheAutoUpdated(K key);
		
		/**
		 * Invoked when the computed information associated with a value has changed.
		 * @param key
		 * @param oldExtraInfo
		 * @param newExtraInfo
		 */
		public void extraInfoChanged(K key, E oldExtraInfo, E newExtraInfo);
	}
	
	public static interface PolicyForUncacheable<K, V> {
		/**
		 * Determines if the given cached value may be returned from the cache.
		 *
		 * @param key
		 * @param value
		 * @return true iff the value may be returned from the cache.
		 */
		public boolean allowCachedValue(K key, V value);
	}
	
	interface IBackingMap<BK, BV> {
		public BV get(BK key) throws TeamRepositoryException;
		public boolean remove(BK key, BV value) throws TeamRepositoryException;
		public boolean replace(BK key, BV oldValue, BV newValue) throws TeamRepositoryException;
		public BV putIfAbsent(BK key, BV value) throws TeamRepositoryException;
		
		/**
		 * Must never be called by any methods in this interface.
		 */
		public Collection<BV> values();

		public void clear(); 
		
		public boolean isClustered();
		
		public BV ceilingValue(BK key);
		
		public BV higherValue(BK key);
	}
	
	interface IDistributedBackingMap<BK, BV> extends IBackingMap<BK, BV> {
		public BV getLocal(BK key) throws TeamRepositoryException;
	}

	private abstract class AbstractBackingMap implements IBackingMap<K, CacheEntry> {
		protected ConcurrentMap<I, CacheEntry> map;
		
		{
			map = createConcurrentMap();
		}
		protected abstract ConcurrentMap<I, CacheEntry> createConcurrentMap();
		
		protected I keyToInternalKey(K key) throws IllegalArgumentException {
			if (key == null) throw new IllegalArgumentException(NEED_KEY_MSG);
			I iKey = policy.toInternalKey(key);
			if (iKey == null) throw new IllegalArgumentException(NEED_INTERNAL_KEY_MSG);
			return iKey;
		}
		
		public CacheEntry get(K key) throws TeamRepositoryException {
			I iKey = keyToInternalKey(key);
			return map.get(iKey);
		}
			
		public boolean replace(K key, CacheEntry oldEntry, CacheEntry newEntry) throws TeamRepositoryException {
			I iKey = keyToInternalKey(key);
			return map.replace(iKey, oldEntry, newEntry);
		}
		
		public boolean remove(K key, CacheEntry value) throws TeamRepositoryException {
			I iKey = keyToInternalKey(key);
			return map.remove(iKey, value);
		}

		public CacheEntry putIfAbsent(K key,
				CacheEntry value) throws TeamRepositoryException {
			I iKey = keyToInternalKey(key);
			return map.putIfAbsent(iKey, value);
		}

		public void clear() {
			map.values().clear();
		}
	}
	
	private class LocalBackingMap extends AbstractBackingMap implements IBackingMap<K, CacheEntry> {

		@Override
		protected ConcurrentMap<I, CacheEntry> createConcurrentMap() {
			return new ConcurrentSkipListMap<I, CacheEntry>();
		}
		
		
		public Collection<CacheEntry> values() {
			return map.values();
		}

		public boolean isClustered() {
			return false;
		}
		
		public CacheEntry ceilingValue(K key) {
			I iKey = keyToInternalKey(key);
			Map.Entry<I, CacheEntry> ceilingEntry = ((ConcurrentSkipListMap<I, CacheEntry>)map).ceilingEntry(iKey);
			if (ceilingEntry == null) return null;
			return ceilingEntry.getValue();
		}
		
		public CacheEntry higherValue(K key) {
			I iKey = keyToInternalKey(key);
			Map.Entry<I, CacheEntry> higherEntry = ((ConcurrentSkipListMap<I, CacheEntry>)map).higherEntry(iKey);
			if (higherEntry == null) return null;
			return higherEntry.getValue();
		}

	}
	
	private class DistributedTransactionalBackingMap extends AbstractBackingMap implements IDistributedBackingMap<K, CacheEntry> {
		private static final String ENABLE_DETAILED_COUNTERS_PROPERTY = "com.ibm.team.repository.cluster.enableDetailedMapCounters"; //$NON-NLS-1$
		private final Log backingMapLog = LogFactory.getLog(DistributedTransactionalBackingMap.class);
		private final IDistributedOperationService.IDistributedMap<I, DistributedValue<V>> distributedMap;
		private final boolean isClustered;
		private final ICounterService counterService;
		private final String cacheName;
		
		@Override
		protected ConcurrentMap<I, CacheEntry> createConcurrentMap() {
			return new ConcurrentHashMap<I, CacheEntry>();
		}
		
		public DistributedTransactionalBackingMap(IDistributedOperationService distributedOperationService, String cacheName, IDistributedMap.Serializer<I, String> keySerializer, IDistributedMap.Serializer<V, byte[]> serializer, ICounterService counterService) throws TeamRepositoryException {
			distributedMap = distributedOperationService.getMap(cacheName, keySerializer, new DistributedValueSerializer<V>(serializer));
			// Detailed map counters are enabled only through the system property.
			isClustered = distributedOperationService.isInCluster();
			this.counterService = Boolean.getBoolean(ENABLE_DETAILED_COUNTERS_PROPERTY) ? counterService : null;
			this.cacheName = cacheName;
		}
		
		public boolean isClustered() {
			return isClustered;
		}
		
		public DistributedValue<V> getDistributedValue(I key) throws TeamRepositoryException {
			if (backingMapLog.isDebugEnabled()) {
				backingMapLog.debug(MessageFormat.format("Checking distributed distributedMap \"{0}\" for key \"{1}\".", distributedMap, key)); //$NON-NLS-1$
			}
			return distributedMap.get(key);
		}
		
		public CacheEntry getLocal(K key) throws TeamRepositoryException {
			return super.get(key);
		}
		
		/**
		 * Computes a new value representing the local and distributed cache where the local entries are marked as
		 * dirty if they are not also present in the distributed cache.
		 * 
		 * @param localEntry the local entry whose invalidators are merged with the distributed ones.
		 * @param distributedEntry the distributed value which is used to merge the results.
		 * @return a constructed CacheEntry which can be put into local/distributed cache.
		 */
		private CacheEntry mergeEntries(CacheEntry localEntry, DistributedValue<V> distributedEntry) throws TeamRepositoryException {
			reportMapCondition("mergeEntries.entry"); //$NON-NLS-1$
			//the result should have the distributed's holder, but the local's extra information
			ValueHolder<V> value = distributedEntry.getValueHolder();
			Set<String> invalidatorsSeen = new HashSet<String>();
			CacheEntry newEntry = new CacheEntry(localEntry.key, value, localEntry.extraInfo, distributedEntry.uuid);
			//first fill in the distributed entries then fill in the missing local ones
			for (DistributedInvalidator invalidator = distributedEntry.invalidators; invalidator != null; invalidator = invalidator.next) {
				String invalidatorUUID = invalidator.invalidatorUUID;
				invalidatorsSeen.add(invalidatorUUID);
				Invalidator<K, V> localInvalidator = localEntry.findInvalidator(invalidatorUUID);
				ITransactionStatus transStatus;
				ValueHolder<V> localValue; 
				if (localInvalidator != null) {
					// use the local entry transaction status
					transStatus = localInvalidator.txn;
					localValue = localInvalidator.valueInTxn;
				} else {
					transStatus = statusSource.getStatus(invalidator.transactionUUID);
					localValue = null;
				}
				newEntry = new CacheEntry(newEntry, transStatus, localValue, true, invalidatorUUID);
			}
			//add the unfinished local invalidators that the distributed entry does not have
			for (Invalidator<K, V> localInvalidator = localEntry.head; localInvalidator != null; localInvalidator = localInvalidator.next) {
				// Only unfinished local invalidators that the distributed copy lacks are re-added;
				// remote or finished ones are dropped.
				if (!localInvalidator.txn.isRemote() && !localInvalidator.txn.isDone() && !invalidatorsSeen.contains(localInvalidator.uuid)) {
					reportMapCondition("mergeEntries.missingLocalInvalidator"); //$NON-NLS-1$
					newEntry = new CacheEntry(newEntry, localInvalidator.txn, localInvalidator.valueInTxn, false, localInvalidator.uuid);
				} 
			}
			return newEntry;
		}
		
		private CacheEntry keepLocalInvalidatorsAndValues(CacheEntry localEntry, CacheEntry invalidatorsToKeep) {
			reportMapCondition("keepLocalInvalidatorsAndValues.methodEntry"); //$NON-NLS-1$
			//the entry is the local with the invalidators/values from invalidatorsToKeep update merged into it
			CacheEntry newEntry = new CacheEntry(localEntry.key, localEntry.futureValue.get(), localEntry.extraInfo, localEntry.uuid);
			//fill in the changes from invalidatorsToKeep
			for (Invalidator<K, V> invalidator = localEntry.head; invalidator != null; invalidator = invalidator.next) {
				Invalidator<K, V> foundInvalidator = invalidatorsToKeep.findInvalidator(invalidator.uuid);
				ValueHolder<V> invalidatorValue = invalidator.valueInTxn;
				if (invalidatorValue == null && foundInvalidator != null) invalidatorValue = foundInvalidator.valueInTxn;
				if (!invalidator.txn.isRemote()) {
					newEntry = new CacheEntry(newEntry, invalidator.txn, invalidatorValue, true, invalidator.uuid);
				} else {
					if (foundInvalidator != null && !foundInvalidator.txn.isRemote()) {
						debug("In keepLocalInvalidators, the local invalidator {0} was saved from being lost", invalidator); //$NON-NLS-1$
						newEntry = new CacheEntry(newEntry, foundInvalidator.txn, invalidatorValue, true, invalidator.uuid);
					} else {
						newEntry = new CacheEntry(newEntry, invalidator.txn, invalidatorValue, true, invalidator.uuid);					
					}
				} 
			}
			return newEntry;
		}
		
		public CacheEntry get(K key) throws TeamRepositoryException {
			I iKey = keyToInternalKey(key);
			reportMapCondition("get.methodEntry"); //$NON-NLS-1$
			//keep trying until the local and distributed entries agree
			while (true) {
				CacheEntry local = getLocal(key);
				DistributedValue<V> distributedValue = getDistributedValue(iKey);
				if (local != null) {
					// something to work with
					if (distributedValue == null) {
						reportMapCondition("get.NonNullLocalAndNullDistributed"); //$NON-NLS-1$
						//clean up the local entry and store it in the distributed map
						try {
							refreshRemoteTransactionStatuses(local);
							// With no distributed copy, only invalidators are published; the local
							// value is dropped because the distributed state cannot prove it is
							// current.
							CacheEntry newEntry = local.cleanAndThrowAwayValue();
							if (newEntry == null) {
								// fully remove this local value, and put nothing in the global cache
								if (!super.remove(key, local)) {
									reportMapCondition("get.removeLocalValueConflict"); //$NON-NLS-1$
									// some modification to the local value => try the get all over again
									continue;
								}
								policy.cacheInvalidated(key);
								return null;
							}
							DistributedValue<V> newDistributedEntry = createDistributedValue(newEntry);
							if (distributedMap.putIfAbsent(iKey, newDistributedEntry) != null) {
								reportMapCondition("get.putDistributedValueConflict"); //$NON-NLS-1$
								// another distributed entry appeared, so try again
								continue;
							}
							debug("In distributed.get({0}), no distributed entry.  Entry {1} stored in distribuited map.", iKey, newEntry); //$NON-NLS-1$
							if (newEntry == local) {
								// no changes in the local entry!
								return null;
							}
							// update local and then return
							boolean replaced = super.replace(key, local, newEntry);
							if (!replaced) {
								reportMapCondition("get.updateCleanedLocalValueConflict"); //$NON-NLS-1$
								// need to try again because the local entry didn't update
								continue;
							}
							debug("In distributed.get({0}), no distributed entry.  The old local entry {1} was replaced with the new entry {2}", iKey, local, newEntry); //$NON-NLS-1$
							policy.cacheAutoUpdated(key);
							return newEntry;
						} catch (InterruptedException e) {
							//keep trying until success is achieved.
							reportMapCondition("get.createCleanedEntryException"); //$NON-NLS-1$
							continue;
						}
					} 
					// have local and distributed values
					reportMapCondition("get.NonNullLocalAndNonNullDistributed"); //$NON-NLS-1$
					String localUUID = local.getUUID();
					if (localUUID.equals(distributedValue.uuid)) {
						// they match, update the local statuses, and then return the local entry!
						refreshRemoteTransactionStatuses(local);
						debug("In distributed.get({0}), local cache entry matched the global cache entry: {1}", iKey, local); //$NON-NLS-1$
						return local;
					}
					// mismatch on local and distributed entries
					// need to update local and distributed! 
					CacheEntry mergedEntry = mergeEntries(local, distributedValue);
					// When the merged entry kept the distributed UUID, the invalidators matched
					// and only the local map needs updating.
					if (!mergedEntry.uuid.equals(distributedValue.uuid)) {
						// we now update local and distributed!
						DistributedValue<V> newDistributedEntry = createDistributedValue(mergedEntry);
						if (!distributedMap.replace(iKey, distributedValue, newDistributedEntry)) {
							reportMapCondition("get.updateDistributedValueConflict"); //$NON-NLS-1$
							// need to try again because the distributed entry didn't update
							continue;
						}
					} 
					boolean replaced = super.replace(key, local, mergedEntry);
					if (replaced) {
						debug("In distributed.get({0}), found value and updated local cache.  The old entry {1} was replaced with the new entry {2}", iKey, local, mergedEntry); //$NON-NLS-1$
						policy.cacheAutoUpdated(key);
						return mergedEntry;
					}
					// we've got a conflict on the local value
					reportMapCondition("get.updateLocalValueConflict"); //$NON-NLS-1$
					// need to try the get again
					continue;
				}
				if (distributedValue == null) {
					reportMapCondition("get.NullLocalAndNullDistributed"); //$NON-NLS-1$
					// Value does not exist in either cache
					debug("In distributed.get({0}), no global or local value found", iKey); //$NON-NLS-1$
					return null;
				}
				// need to populate local cache
				reportMapCondition("get.NullLocalAndNonNullDistributed"); //$NON-NLS-1$
				CacheEntry localEntry = createLocalEntryFromDistributed(key, distributedValue);
				CacheEntry oldEntry = super.putIfAbsent(key, localEntry);
				if (oldEntry == null) {
					debug("In distributed.get({0}), populated local cache with global value: {1}", iKey, localEntry); //$NON-NLS-1$
					policy.cacheAutoUpdated(key);
					return localEntry;
				}
				// put fails due to a subsequent value being put in the local cache (which was determined to be null earlier)
				reportMapCondition("get.updateLocalValueFromDistributedConflict"); //$NON-NLS-1$
			}
		}
		
		private void refreshRemoteTransactionStatuses(CacheEntry result) throws TeamRepositoryException {
			reportMapCondition("refreshRemoteTransactionStatuses.entry"); //$NON-NLS-1$
			for (Invalidator<K, V> inv = result.head; inv != null; inv = inv.next) {
				if (inv.txn.isRemote()) {
					ITransactionStatus status = statusSource.getStatus(inv.txn.getId());
					if (status != inv.txn) {
						// should never happen
						throw new IllegalStateException("This should never happen.  getStatus returned a different status than the one that was expected."); //$NON-NLS-1$
					}
				}
			}
		}

		private CacheEntry createLocalEntryFromDistributed(K key, DistributedValue<V> distributedValue) throws TeamRepositoryException {
			CacheEntry localEntry = new CacheEntry(key, (FVReference)null, (Invalidator<K, V>)null, (E)null);
			localEntry = mergeEntries(localEntry, distributedValue);
			return localEntry;
		}

		public boolean replace(K key, CacheEntry oldEntry, CacheEntry newEntry) throws TeamRepositoryException {
			I iKey = keyToInternalKey(key);
			reportMapCondition("replace.methodEntry"); //$NON-NLS-1$
			// Comparing DistributedValue objects uses only the UUID, so this CAS succeeds when the
			// distributed entry is still the version the old local entry came from.
			DistributedValue<V> oldDistributedEntry = createDistributedValue(oldEntry);
			DistributedValue<V> newDistributedEntry = createDistributedValue(newEntry);
			debug("In distributed.replace({0}), replacing distributedValue {1} with {2}", iKey, oldDistributedEntry, newDistributedEntry); //$NON-NLS-1$
			boolean replaced = distributedMap.replace(iKey, oldDistributedEntry, newDistributedEntry);
			if (!replaced) {
				reportMapCondition("replace.replaceDistributedFailed");
			} else {
				// The distributed update already took effect; when the local CAS loses, local-only
				// invalidators are copied over so that no open transaction loses its invalidation.
				if (!super.replace(key, oldEntry, newEntry)) {
					reportMapCondition("replace.replaceLocalFailed");
					debug("In distributed.replace({0}), the global entry was updated from {1} to {2}, but the local entry failed to be updated.", iKey, oldEntry, newEntry); //$NON-NLS-1$
					// Global entry is now out of synch with the local entry
					if (!ensureLocalInvalidatorsAndValuesAreNotLost(key, newEntry)) {
						reportMapCondition("replace.SaveLocalInvalidatorsFail");
						debug("In distributed.replace({0}), failed to save local invalidators due to inconsistency", iKey); //$NON-NLS-1$
						return false;
					}
				} else {
					debug("In distributed.replace({0}), successfully updated local cache with new entry {1} replacing {2}", iKey, newEntry, oldEntry); //$NON-NLS-1$
				} 
			}
			return replaced;
		}

		private DistributedValue<V> createDistributedValue(CacheEntry ce) {
			IFutureValue<V> future = ce.getFuture();
			V value;
			// Only finished, uncancelled values are shipped; pending computations travel as a null
			// value.
			if (future == null || !future.isDone() || future.isCancelled()) {
				value = null;
			} else {
				value = future.getIfSet();
			}
			return new DistributedValue<V>(ce.getUUID(), value, cloneTransactions(ce));
		}

		/**
		 * Clones the transactions into a distributed value packet
		 * @param ce the cache entry whose invalidators are cloned
		 * 
		 * @return the cloned transactions in a linked list.
		 */
		private DistributedInvalidator cloneTransactions(CacheEntry ce) {
			Invalidator<?, V> invalidator = ce.head;
			if (invalidator == null) {
				return null;
			}
			
			// Reverses through a stack so that the distributed list keeps the same head-to-tail
			// order as the local one.
			ArrayDeque<Invalidator<?, V>> stack = new ArrayDeque<Invalidator<?, V>>();
			do {
				stack.push(invalidator);
				invalidator = invalidator.next;
			} while(invalidator != null);
			
			DistributedInvalidator next = null;
			do {
				invalidator = stack.pop();
				next = new DistributedInvalidator(invalidator.txn.getId(), invalidator.uuid, next);
			} while(!stack.isEmpty());
			
			return next;
		}

		private boolean ensureLocalInvalidatorsAndValuesAreNotLost(K key, CacheEntry newEntry) throws TeamRepositoryException {
			reportMapCondition("ensureLocalInvalidatorsAndValuesAreNotLost.methodEntry"); //$NON-NLS-1$
			// read the local entry
			// compare the local entry to the new entry and fill in any local only information
			// only replace the local entry (do not touch the distributed entry)
			CacheEntry localEntry;
			CacheEntry newLocalEntry;
			while (true) {
				debug("An attempt will be made to preserve local invalidators."); //$NON-NLS-1$
				localEntry = get(key);
				if(localEntry == null) {
					// the local cache entry no longer exists
					reportMapCondition("ensureLocalInvalidatorsAndValuesAreNotLost.noLocalEntry"); //$NON-NLS-1$
					debug("Local entry does not exist, so nothing can be saved."); //$NON-NLS-1$
					return false;
				}
				
				newLocalEntry = keepLocalInvalidatorsAndValues(localEntry, newEntry);
				if(newLocalEntry == localEntry) {
					// no local invalidators found to be saved					
					reportMapCondition("ensureLocalInvalidatorsAndValuesAreNotLost.noLocalInvalidatorsToSave"); //$NON-NLS-1$
					debug("No local invalidators where found to be saved");//$NON-NLS-1$
					return true;
				}
				if(super.replace(key, localEntry, newLocalEntry)) {
					// local entry finally updated with input and local invalidators/values
					break;
				}
				reportMapCondition("ensureLocalInvalidatorsAndValuesAreNotLost.localEntryUpdateFailed"); //$NON-NLS-1$
				// local entry already replaced by someone else, need to do it all over again
			}
			reportMapCondition("ensureLocalInvalidatorsAndValuesAreNotLost.localEntryUpdated"); //$NON-NLS-1$
			debug("The local entry was finally updated to {0} from {1}.", newLocalEntry, localEntry);//$NON-NLS-1$
			return true;
		}

		public CacheEntry putIfAbsent(K key, CacheEntry value) throws TeamRepositoryException {
			I iKey = keyToInternalKey(key);
			reportMapCondition("putIfAbsent.methodEntry"); //$NON-NLS-1$
			// put into the distributed map first, then into the local map
			DistributedValue<V> newDistributedValue = createDistributedValue(value);
			//keep trying to perform put
			while(true) {
				// The distributed map is written first, so other nodes never see an entry that the
				// local map has but the distributed map lacks.
				DistributedValue<V> existingDistributedValue = distributedMap.putIfAbsent(iKey, newDistributedValue);
				if (existingDistributedValue == null) {
					// we succeeded, now keep the local map in sync
					CacheEntry existingLocalEntry =  super.putIfAbsent(key, value);
					if (existingLocalEntry == null) {
						reportMapCondition("putIfAbsent.LocalUpdateSuccess"); //$NON-NLS-1$
						debug("In distributed.putIfAbsent({0}), updated distributed and local values to {1}", iKey, value); //$NON-NLS-1$
					} else {
						reportMapCondition("putIfAbsent.LocalUpdateFail"); //$NON-NLS-1$
						debug("In distributed.putIfAbsent({0}), updated distributed value but failed to update local value", iKey); //$NON-NLS-1$
						// we've updated the distributed value, but we've failed to update the local value
						if(!ensureLocalInvalidatorsAndValuesAreNotLost(key, value)) {
							reportMapCondition("putIfAbsent.SaveLocalInvalidatorsFail"); //$NON-NLS-1$
							debug("In distributed.putIfAbsent({0}), failed to save local invalidators due to inconsistency", iKey); //$NON-NLS-1$
							continue;
						}
					}
					return null;
				}
				// failed to update the distributed value, so the local value should not be updated either!
				reportMapCondition("putIfAbsent.RefetchGlobalValueOnUpdateFailed"); //$NON-NLS-1$
				debug("In distributed.putIfAbsent({0}), failed to update distributed value so re-fetching global value", iKey); //$NON-NLS-1$
				// On conflict, the entry that won is fetched and returned so the caller can act on
				// it; a null here means it vanished and the put is retried.
				CacheEntry ce = get(key);
				if (ce != null) return ce;
				// the entry was removed in the meantime, keep trying
				reportMapCondition("putIfAbsent.DistributedMapInconsistency"); //$NON-NLS-1$
				debug("In distributed.putIfAbsent({0}), inconsistency in distributed map, trying again", iKey); //$NON-NLS-1$
			}
		}	
		
		public boolean remove(K key, CacheEntry value) throws TeamRepositoryException {
			I iKey = keyToInternalKey(key);
			DistributedValue<V> distributedValue = createDistributedValue(value);
			reportMapCondition("remove.methodEntry"); //$NON-NLS-1$
			debug("In distributed.remove({0}), removing distributedValue {1}", iKey, distributedValue); //$NON-NLS-1$
			boolean removed = distributedMap.remove(iKey, distributedValue);
			if (!removed) {
				reportMapCondition("remove.removeDistributedFailed"); //$NON-NLS-1$
			} else {
				boolean removedLocal = super.remove(key, value);
				if (removedLocal) {
					debug("Removed distributed cache entry and successfully removed the cache entry with key {0} and value {1} from the local cache", key, value); //$NON-NLS-1$
				} else {
					reportMapCondition("remove.removeLocalFailed"); //$NON-NLS-1$
					debug("Removed distributed cache entry but failed to removed the cache entry with key {0} and value {1} from the local cache", key, value); //$NON-NLS-1$
				} 
			}
			return removed;
		}
		
		public Collection<CacheEntry> values() {
			throw new UnsupportedOperationException("Iterating over the elements in a distributed distributedMap is not supported."); //$NON-NLS-1$
		}


		public CacheEntry higherValue(K key) {
			throw new UnsupportedOperationException("This operation is not supported on a distributed map."); //$NON-NLS-1$
		}

		public CacheEntry ceilingValue(K key) {
			throw new UnsupportedOperationException("This operation is not supported on a distributed map."); //$NON-NLS-1$
		}
		
		private void reportMapCondition(String conditionName) {
			if(counterService != null) {
				StringBuilder counterNameBuilder = new StringBuilder(String.valueOf(cacheName)).append(".").append(conditionName);
				String counterName = counterNameBuilder.toString();
				IScalarCounter counter = counterService.createScalarCounter("Distributed Transactional Backing Map",counterName,"Attempts");
				counterService.incrementCounter(counter, 1);
			}
		}
	}
	
	public static class DistributedValueSerializer<T> implements IDistributedMap.CompositeSerializer<DistributedValue<T>, byte[]> {
		private IDistributedMap.Serializer<T, byte[]> baseSerializer;
		
		public DistributedValueSerializer() {
		}
		
		public DistributedValueSerializer(IDistributedMap.Serializer<T, byte[]> serializer) {
			this.baseSerializer = serializer;
		}
		
		public DistributedValue<T> deserialize(byte[] bytes) throws DistributedOperationException {
			ByteArrayInputStream input = new ByteArrayInputStream(bytes);
			try {
				try { 
					DataInputStream dInput = new DataInputStream(input);
					try {
						String uuid = dInput.readUTF();
						int valueLength = dInput.readInt();
						T value;
						// A negative length encodes a null value, mirroring the -1 written by
						// serialize.
						if (valueLength < 0) {
							value = null;
						} else {
							byte[] valueBytes = new byte[valueLength];
							// A single read of a ByteArrayInputStream-backed stream returns every
							// remaining byte when enough are buffered; a short read means the data
							// was truncated.
							int numRead = dInput.read(valueBytes);
							if (numRead != valueLength) throw new IOException("Too few bytes read"); //$NON-NLS-1$
							value = baseSerializer.deserialize(valueBytes);
						}
						DistributedInvalidator lastInvalidator = null;
						int numInvalidators = dInput.readInt();
						// Each invalidator read is prepended, so after reading in reverse written
						// order the head matches the original head.
						for(int i = 0; i < numInvalidators; i++) {
							String transactionUUID = dInput.readUTF();
							String invalidatorUUID = dInput.readUTF();
							lastInvalidator = new DistributedInvalidator(transactionUUID,invalidatorUUID, lastInvalidator);
						}
						return new DistributedValue<T>(uuid, value, lastInvalidator);
					} finally {
						dInput.close();
					}
				} finally {
					input.close();
				}
			} catch (IOException exp) {
				// should never happen
				throw new DistributedOperationException("This should never happen because we are working with a ByteArrayInputStream.", exp);
			}
		}

		public byte[] serialize(DistributedValue<T> value) throws DistributedOperationException {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try {
				try { 
					DataOutputStream dOutput = new DataOutputStream(output);
					try {
						dOutput.writeUTF(value.uuid);
						if (value.value == null) {
							dOutput.writeInt(-1);
						} else {
							byte[] valueBytes = baseSerializer.serialize(value.value);
							dOutput.writeInt(valueBytes.length);
							dOutput.write(valueBytes);
						}
						LinkedList<DistributedInvalidator> allInvalidators = new LinkedList<DistributedInvalidator>();
						// Written tail first, because the reader builds the list by prepending.
						for(DistributedInvalidator invalidator = value.invalidators; invalidator != null; invalidator = invalidator.next) {
							//must reverse the order to correct it -- the list is iterated to deserialize it in the forward direction
							allInvalidators.addFirst(invalidator);
						}
						dOutput.writeInt(allInvalidators.size());
						DistributedInvalidator invalidator;
						while((invalidator = allInvalidators.poll()) != null) {
							dOutput.writeUTF(invalidator.transactionUUID);
							dOutput.writeUTF(invalidator.invalidatorUUID);
						}
					} finally {
						dOutput.close();
					}
				} finally {
					output.close();
				}
			} catch (IOException exp) {
				// should never happen
				throw new DistributedOperationException("This should never happen because we are working with a ByteArrayOutputStream.", exp);
			}
			return output.toByteArray();
		}


		public List<IDistributedMap.Serializer<?, byte[]>> getComponentSerializers() {
			List<IDistributedMap.Serializer<?, byte[]>> s = new ArrayList<IDistributedMap.Serializer<?, byte[]>>();
			s.add(baseSerializer);
			return s;
		}


		public void setComponentSerializers(
				List<IDistributedMap.Serializer<?, byte[]>> wrappedSerializers) {
			// Exactly one component serializer is accepted, matching getComponentSerializers.
			if (wrappedSerializers.size() != 1) {
				throw new IllegalArgumentException("Wrong number of component serializers:" + wrappedSerializers.size());
			}
			this.baseSerializer = (IDistributedMap.Serializer<T, byte[]>) wrappedSerializers.get(0);
		}
	}
	
	static class DistributedInvalidator {
		private final String invalidatorUUID;
		private final String transactionUUID;
		private final DistributedInvalidator next;
		
		public DistributedInvalidator(String transactionUUID, String invalidatorUUID, DistributedInvalidator next) {
			this.transactionUUID = transactionUUID;
			this.invalidatorUUID = invalidatorUUID;
			this.next = next;
		}
	}
	
	static class DistributedValue<T> {
		public final String uuid;
		public final T value;
		public final DistributedInvalidator invalidators;

		public DistributedValue(String uuid, T value, DistributedInvalidator invalidators) {
			this.uuid = uuid;
			this.value = value;
			this.invalidators = invalidators;
		}
		
		public ValueHolder<T> getValueHolder() {
			if(value == null) {
				return null;
			}
			return new ValueHolder<T>(value);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			DistributedValue other = (DistributedValue) obj;
			if (uuid == null) {
				if (other.uuid != null)
					return false;
			} else if (!uuid.equals(other.uuid))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return NLS.bind("DistributedValue[uuid=\"{0}\"]", uuid);
		}
	}
	
	public static interface  ICacheCounterServiceProvider<K> {
		public ICounterService getCounterService();
		public void decrementCounter(IScalarCounter counter, int count);
		public void updateCounter(IRangeCounter counter, double value);
		public void incrementCounter(IScalarCounter counter, int count);
		public IRangeCounter createRangeCounterForType(K key);
		public IScalarCounter createScalarCounterForType(K key, String name);
		public IScalarCounter createScalarCounter(String name);
	}
	
	private static final String LOCAL_CACHE_HITS_COUNTER = "localCacheHits"; //$NON-NLS-1$
	private static final String LOCAL_CACHE_MISSES_COUNTER = "localCacheMisses"; //$NON-NLS-1$
	private static final String PUTIFABSENT_COUNTER = "putIfAbsent()"; //$NON-NLS-1$
	private static final String REPLACE_COUNTER = "replace()"; //$NON-NLS-1$
	
	private final IScalarCounter localCacheHits;
	private final IScalarCounter localCacheMisses;
}
