/*
 * Serves item handles from memory through IResultIterator, either from a copy of a list or from
 * every result drained out of another iterator when this one is built.
 */
package com.ibm.team.reports.service.rest.internal.util;

import com.ibm.team.reports.service.rest.IResultIterator;
import com.ibm.team.repository.common.IItemHandle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates over handles held in memory.
 */
public class ItemHandleResultIterator implements IResultIterator<IItemHandle> {

	private Iterator<IItemHandle> handles;

	public ItemHandleResultIterator(List<IItemHandle> handles) {
		// Copying the list keeps later changes to the caller's list from reaching this iteration.
		this.handles = new ArrayList<IItemHandle>(handles).iterator();
	}

	/**
	 * Reads all the results of another iterator, which may be closed afterwards.
	 */
	public ItemHandleResultIterator(IResultIterator<IItemHandle> results) {
		List<IItemHandle> list = new ArrayList<IItemHandle>();
		// Reads the source to its end here but leaves closing it to the caller.
		while (results.hasNext()) {
			list.add(results.next());
		}
		this.handles = list.iterator();
	}

	public boolean hasNext() {
		return handles.hasNext();
	}

	public IItemHandle next() {
		return handles.next();
	}

	public void close() {
		// Swapping in an empty iterator makes every later hasNext return false.
		handles = new ArrayList<IItemHandle>(0).iterator();
	}
}
