package com.ibm.team.jfs.app.distributed;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A distributed map that only this server shares: its entries live in this JVM's memory.
 */
public class InMemoryMap<K, V> implements IDistributedMap<K, V> {

	/**
	 * This holds the objects themselves, so a value read here is the very one put, unlike the
	 * interface's copies. Null keys or values throw.
	 */
	private final ConcurrentMap<K, V> entries = new ConcurrentHashMap<K, V>();

	public V get(K key) {
		return entries.get(key);
	}

	public V putIfAbsent(K key, V value) {
		return entries.putIfAbsent(key, value);
	}

	public boolean replace(K key, V oldValue, V newValue) {
		return entries.replace(key, oldValue, newValue);
	}

	public boolean remove(K key, V value) {
		return entries.remove(key, value);
	}

	/**
	 * @return a copy of the keys held now
	 */
	public Set<K> keySet() {
		// This is a copy, so later puts and removes do not change the returned set.
		return new HashSet<K>(entries.keySet());
	}
}
