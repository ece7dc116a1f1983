package com.ibm.team.process.internal.common;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map keyed by item handles in which handles to the same item are one key, whatever their state
 * or whether they are items: entries are kept by item id, in the order they were added.
 */
public class ItemHandleAwareHashMap<K extends IItemHandle, V> extends AbstractMap<K, V> {

	/**
	 * Each entry keeps the first key handle put for its item id; a later put with another handle
	 * to the same item replaces only the value.
	 */
	private final Map<UUID, Map.Entry<K, V>> entries = new LinkedHashMap<UUID, Map.Entry<K, V>>();

	/**
	 * Any object that is not an item handle gives null, so get, containsKey and remove accept it
	 * without a ClassCastException.
	 */
	private static UUID itemId(Object key) {
		return key instanceof IItemHandle ? ((IItemHandle) key).getItemId() : null;
	}

	@Override
	public V put(K key, V value) {
		// A null key throws NullPointerException here.
		Map.Entry<K, V> existing = entries.get(key.getItemId());
		if (existing != null) {
			// Returns the old value and keeps the old key handle, as HashMap does.
			return existing.setValue(value);
		}
		entries.put(key.getItemId(), new SimpleEntry<K, V>(key, value));
		return null;
	}

	@Override
	public V get(Object key) {
		Map.Entry<K, V> entry = entries.get(itemId(key));
		return entry == null ? null : entry.getValue();
	}

	@Override
	public boolean containsKey(Object key) {
		return entries.containsKey(itemId(key));
	}

	@Override
	public V remove(Object key) {
		Map.Entry<K, V> entry = entries.remove(itemId(key));
		return entry == null ? null : entry.getValue();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		// This is a live view in insertion order; removal through its iterator goes to the backing
		// map.
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				return entries.values().iterator();
			}

			@Override
			public int size() {
				return entries.size();
			}
		};
	}
}
