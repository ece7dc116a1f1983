package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.common.IPrimaryAndBackupServersManager;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;

/**
 * The primary and backup servers of the indexes. A server that runs alone is the primary of every
 * index; this server runs no cluster, so no node is a backup.
 */
public class PrimaryAndBackupServersManager extends AbstractService implements IPrimaryAndBackupServersManager {

	public String getNodeId() {
		IDistributedOperationService distributed = getService(IDistributedOperationService.class);
		// Outside a cluster the node has no id, and callers get null.
		return distributed.isInCluster() ? distributed.humanReadableNodeId() : null;
	}

	public boolean isRunningOnBackupServer(IndexKind kind) {
		// Without a cluster this node keeps every kind of index as the primary, so it is never a
		// backup.
		return false;
	}
}
