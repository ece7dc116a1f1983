package com.ibm.team.repository.service.internal.distributed;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.InMemoryMap;
import com.ibm.team.repository.service.IDistributedOperationService;

import java.util.Set;

/**
 * A distributed map of the repository over a map that offers only the conditional operations:
 * the unconditional ones are made of them.
 */
public class RepoDistributedMapWrapper<K, V> implements IDistributedOperationService.IDistributedMap<K, V> {

	private final IDistributedMap<K, V> map;

	public RepoDistributedMapWrapper(IDistributedMap<K, V> map) {
		this.map = map;
	}

	public V get(K key) throws DistributedOperationException {
		return map.get(key);
	}

	public V putIfAbsent(K key, V value) throws DistributedOperationException {
		return map.putIfAbsent(key, value);
	}

	public boolean replace(K key, V oldValue, V newValue) throws DistributedOperationException {
		return map.replace(key, oldValue, newValue);
	}

	public boolean remove(K key, V value) throws DistributedOperationException {
		return map.remove(key, value);
	}

	public void put(K key, V value) throws DistributedOperationException {
		// When no value is held, putIfAbsent sets it and returns null. Otherwise it returns the
		// held value, which replace swaps only while it is still held.
		V current = map.putIfAbsent(key, value);
		// another writer may change the value between the read and the replace: try again
		while (current != null && !map.replace(key, current, value)) {
			current = map.putIfAbsent(key, value);
		}
	}

	public void remove(K key) throws DistributedOperationException {
		// The loop ends when the key is absent or the value last seen is removed. A concurrent
		// write between the two makes it read again.
		V current = map.get(key);
		while (current != null && !map.remove(key, current)) {
			current = map.get(key);
		}
	}

	public boolean allowsGetKeys() {
		// Only an InMemoryMap can list its keys. For any other map, getKeys and so destroy throw
		// UnsupportedOperationException.
		return map instanceof InMemoryMap;
	}

	public Set<K> getKeys() {
		if (!allowsGetKeys()) {
			throw new UnsupportedOperationException();
		}
		return ((InMemoryMap<K, V>) map).keySet();
	}

	public void destroy() {
		// Each key is removed through the retrying remove, so a value changed meanwhile is still
		// removed.
		for (K key : getKeys()) {
			try {
				remove(key);
			} catch (DistributedOperationException e) {
				// an in-memory map does not fail
			}
		}
	}
}
