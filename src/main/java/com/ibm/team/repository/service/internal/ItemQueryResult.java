package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.IItemQueryResult;

import java.util.List;

/**
 * An item query result over handles already read.
 */
public class ItemQueryResult implements IItemQueryResult {

	private final List<? extends IItemHandle> handles;
	private int position;

	public ItemQueryResult(List<? extends IItemHandle> handles) {
		this.handles = handles;
	}

	public boolean hasNext() {
		return position < handles.size();
	}

	public IItemHandle nextHandle() {
		return handles.get(position++);
	}

	public IItemHandle[] nextHandles(int max) {
		int end = Math.min(handles.size(), position + max);
		IItemHandle[] result = handles.subList(position, end).toArray(new IItemHandle[end - position]);
		position = end;
		return result;
	}

	public void close() {
		position = handles.size();
	}
}
