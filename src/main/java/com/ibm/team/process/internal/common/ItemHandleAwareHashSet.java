package com.ibm.team.process.internal.common;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of item handles in which handles to the same item are one element, whatever their state
 * or whether they are items: elements are kept by item id, in the order they were added.
 */
public class ItemHandleAwareHashSet<E extends IItemHandle> extends AbstractSet<E> {

	/**
	 * Keeps the first handle added for each item id; a later handle to the same item is not
	 * stored.
	 */
	private final Map<UUID, E> elements = new LinkedHashMap<UUID, E>();

	@Override
	public boolean add(E handle) {
		// A null handle throws NullPointerException here.
		if (elements.containsKey(handle.getItemId())) {
			return false;
		}
		elements.put(handle.getItemId(), handle);
		return true;
	}

	@Override
	public boolean contains(Object o) {
		// Objects that are not item handles are never members, so contains and remove return false
		// for them instead of throwing.
		return o instanceof IItemHandle && elements.containsKey(((IItemHandle) o).getItemId());
	}

	@Override
	public boolean remove(Object o) {
		return o instanceof IItemHandle && elements.remove(((IItemHandle) o).getItemId()) != null;
	}

	@Override
	public Iterator<E> iterator() {
		// Iterates in insertion order; Iterator.remove deletes from the backing map.
		return elements.values().iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}
}
