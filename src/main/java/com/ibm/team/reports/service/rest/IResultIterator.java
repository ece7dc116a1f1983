package com.ibm.team.reports.service.rest;

/**
 * Results read one by one; closed when no longer read.
 */
public interface IResultIterator<T> {

	boolean hasNext();

	T next();

	/**
	 * Frees what the results hold; nothing is read after it.
	 */
	void close();
}
