package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.IItemQueryResult;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * An item query result over handles already read.
 */
public class ItemQueryResult implements IItemQueryResult {

	private final List<? extends IItemHandle> handles;

	private int next;

	public ItemQueryResult(List<? extends IItemHandle> handles) {
		this.handles = handles;
	}

	public boolean hasNext() {
		return next < handles.size();
	}

	public IItemHandle nextHandle() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return handles.get(next++);
	}
}
