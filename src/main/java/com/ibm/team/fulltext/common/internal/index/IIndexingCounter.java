package com.ibm.team.fulltext.common.internal.index;

/**
 * Counts the time spent indexing, per artifact type.
 */
public interface IIndexingCounter {

	/**
	 * Called per artifact type with the time its indexing took.
	 */
	void incrementCounter(String type, long indexingTime);
}
