package com.ibm.team.repository.service.internal.rdb;

/**
 * Selects the cache keys that an invalidation applies to.
 *
 * @param <K> the key type
 */
public interface KeyMatcher<K> {

	/**
	 * True if the invalidation applies to this key, so the cache drops it.
	 */
	boolean matches(K key);
}
