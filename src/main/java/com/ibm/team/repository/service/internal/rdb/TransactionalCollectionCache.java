/*
 * Fixes the value type of TransactionalCache to TransactionalCollection and its fifth type
 * parameter to Object, so callers need not repeat those types.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;

/**
 * A transactional cache whose values are {@link TransactionalCollection}s.
 */
public class TransactionalCollectionCache<K, I, T, C> extends TransactionalCache<K, I, TransactionalCollection<T>, C, Object> {

	public TransactionalCollectionCache(Policy<K, I, TransactionalCollection<T>, C, Object> policy, IDistributedOperationService distributedOperationService,
			String cacheName, IDistributedMap.Serializer<I, String> keySerializer, IDistributedMap.Serializer<TransactionalCollection<T>, byte[]> valueSerializer)
			throws TeamRepositoryException {
		// Passes the policy, service, cache name and both serializers unchanged to the superclass.
		super(policy, distributedOperationService, cacheName, keySerializer, valueSerializer);
	}
}
