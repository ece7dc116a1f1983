package com.ibm.team.jfs.indexing.common;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Tells which node of a cluster keeps an index as the primary server and which ones catch up as
 * backups.
 */
public interface IPrimaryAndBackupServersManager {

	/**
	 * The two kinds of index whose primary and backup roles are asked about separately.
	 */
	enum IndexKind {
		SYNCHRONOUS, ASYNCHRONOUS
	}

	/**
	 * @return the id of this node, or null if the server is not in a cluster
	 */
	String getNodeId();

	/**
	 * Whether this node only catches up on indexes of this kind, instead of keeping them as the
	 * primary.
	 */
	boolean isRunningOnBackupServer(IndexKind kind) throws TeamRepositoryException;
}
