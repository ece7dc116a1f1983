package com.ibm.team.repository.service.internal.distributed;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer;
import com.ibm.team.repository.service.IDistributedOperationService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * A view of the shared entries of one distributed map through the serializers of its user. The
 * entries are kept serialized, keys as strings and values as bytes, so every reader gets its own
 * copy of a value, as it would on another node of a cluster. The conditional operations compare
 * the value held, once deserialized, with the expected one through <code>equals</code>.
 */
public class DistributedMap<K, V> implements IDistributedOperationService.IDistributedMap<K, V> {

	private final String name;
	/**
	 * Every view that DistributedOperationService gives for one name wraps this same map. Views of
	 * a name must use matching serializers to read each other's bytes.
	 */
	private final ConcurrentMap<String, byte[]> entries;
	private final Serializer<K, String> keySerializer;
	private final Serializer<V, byte[]> valueSerializer;

	/**
	 * @param name the name of the map
	 * @param entries the shared entries
	 * @param keySerializer the serializer of the keys
	 * @param valueSerializer the serializer of the values
	 */
	public DistributedMap(String name, ConcurrentMap<String, byte[]> entries, Serializer<K, String> keySerializer, Serializer<V, byte[]> valueSerializer) {
		this.name = name;
		this.entries = entries;
		this.keySerializer = keySerializer;
		this.valueSerializer = valueSerializer;
	}

	public V get(K key) throws DistributedOperationException {
		byte[] bytes = entries.get(keySerializer.serialize(key));
		// Each get deserializes afresh, so changing the returned value does not change the held
		// one.
		return bytes == null ? null : valueSerializer.deserialize(bytes);
	}

	public V putIfAbsent(K key, V value) throws DistributedOperationException {
		// The value is serialized even when an entry is already held. The held value is returned,
		// not the one passed.
		byte[] existing = entries.putIfAbsent(keySerializer.serialize(key), valueSerializer.serialize(value));
		return existing == null ? null : valueSerializer.deserialize(existing);
	}

	public boolean replace(K key, V oldValue, V newValue) throws DistributedOperationException {
		String sKey = keySerializer.serialize(key);
		// The new value is serialized once, and each retry reuses the same bytes.
		byte[] newBytes = valueSerializer.serialize(newValue);
		while (true) {
			byte[] current = entries.get(sKey);
			// A null oldValue never matches, since equals(null) is false.
			if (current == null || !valueSerializer.deserialize(current).equals(oldValue)) {
				return false;
			}
			// the held bytes are compared by identity, so a change since they were read fails
			// the replace, and the comparison is made again on the new bytes
			if (entries.replace(sKey, current, newBytes)) {
				return true;
			}
		}
	}

	public boolean remove(K key, V value) throws DistributedOperationException {
		String sKey = keySerializer.serialize(key);
		while (true) {
			byte[] current = entries.get(sKey);
			if (current == null || !valueSerializer.deserialize(current).equals(value)) {
				return false;
			}
			// The bytes are compared by identity, as in replace. A value written by another writer
			// since the read fails the remove, and the loop compares again.
			if (entries.remove(sKey, current)) {
				return true;
			}
		}
	}

	public void put(K key, V value) throws DistributedOperationException {
		entries.put(keySerializer.serialize(key), valueSerializer.serialize(value));
	}

	public void remove(K key) throws DistributedOperationException {
		entries.remove(keySerializer.serialize(key));
	}

	public boolean allowsGetKeys() {
		return true;
	}

	public Set<K> getKeys() throws DistributedOperationException {
		// A new set: changing it does not change the entries.
		Set<K> keys = new HashSet<K>();
		for (String key : entries.keySet()) {
			keys.add(keySerializer.deserialize(key));
		}
		return keys;
	}

	public void destroy() {
		// The entries shared with every other view of the name are cleared, but the name stays in
		// DistributedOperationService, so a later getMap returns the same, now empty map.
		entries.clear();
	}

	@Override
	public String toString() {
		return name;
	}
}
