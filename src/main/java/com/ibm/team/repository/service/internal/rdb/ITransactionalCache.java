package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.service.internal.ITransactionStatus;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

/**
 * A cache whose entries a transaction can invalidate or replace. The changes a transaction makes
 * are seen by that transaction only, until it commits; a rollback drops them. Values missing from
 * the cache are computed from the context given to the read.
 *
 * @param <K> the key type
 * @param <V> the value type
 * @param <C> the type of the context that values are computed from
 */
public interface ITransactionalCache<K, V, C> {

	/**
	 * Reads the value of the key as the transaction sees it, computing it from the context if the
	 * cache does not hold it; waits for the value, reading again while the value it waits for is
	 * cancelled by a concurrent change.
	 *
	 * @param curTxnStatus the current transaction, or null outside a transaction
	 */
	V getComplete(K key, C context, ITransactionStatus curTxnStatus) throws TeamRepositoryException;

	/**
	 * Reads the values of the keys as the transaction sees them, computing those the cache does
	 * not hold together.
	 *
	 * @return the future values in the order of the keys; one is cancelled if a concurrent change
	 *         made it useless
	 */
	List<Future<V>> get(Collection<? extends K> keys, C context, ITransactionStatus curTxnStatus) throws TeamRepositoryException;

	/**
	 * Reads the value of the key as the transaction sees it, without computing it.
	 *
	 * @return the future value, or null if the cache does not hold it
	 */
	IFutureValue<V> getIfPresent(K key, ITransactionStatus curTxnStatus) throws TeamRepositoryException;

	/**
	 * Drops the value of the key for the transaction, and for everyone once it commits.
	 *
	 * @param curTxnStatus the current transaction, which must not be done
	 */
	void invalidateInTxn(K key, ITransactionStatus curTxnStatus) throws TeamRepositoryException;

	/**
	 * Replaces the value of the key for the transaction, and for everyone once it commits.
	 *
	 * @param curTxnStatus the current transaction, which must not be done
	 */
	void replaceInTxn(K key, V value, ITransactionStatus curTxnStatus) throws TeamRepositoryException;

	/**
	 * Drops the value of the key for everyone at once; the values transactions have replaced are
	 * kept for them.
	 */
	void invalidateGlobalValue(K key) throws TeamRepositoryException;

	/**
	 * Puts the value for everyone, unless the cache holds an entry for the key; for values that
	 * never change, such as item states.
	 */
	void putIfAbsent(K key, V value) throws TeamRepositoryException;

	/**
	 * Drops the values of the keys the matcher selects for the transaction, and for everyone once
	 * it commits; keys the transaction adds later are dropped as well.
	 *
	 * @param curTxnStatus the current transaction
	 */
	void invalidateInTxnIfMatching(KeyMatcher<K> matcher, ITransactionStatus curTxnStatus) throws TeamRepositoryException;

	/**
	 * Drops every value of the cache, for every transaction.
	 *
	 * @param curTxnStatus the current transaction
	 */
	void invalidateAllInTxn(ITransactionStatus curTxnStatus) throws TeamRepositoryException;
}
