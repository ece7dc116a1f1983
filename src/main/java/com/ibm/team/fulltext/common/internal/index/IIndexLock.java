package com.ibm.team.fulltext.common.internal.index;

import java.io.IOException;

/**
 * Keeps an index to one server node of a cluster.
 */
public interface IIndexLock {

	/**
	 * Lock and release are called with the same index location string.
	 */
	boolean lock(String indexLocation) throws IOException;

	boolean release(String indexLocation) throws IOException;

	String getCurrentNodeId();

	void setCurrentNodeId(String nodeId);
}
