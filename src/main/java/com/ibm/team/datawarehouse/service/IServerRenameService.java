package com.ibm.team.datawarehouse.service;

/**
 * Updates a snapshot's data when the server is renamed.
 */
public interface IServerRenameService {

	/**
	 * Takes one of local, remote or both, as SnapshotType defines them.
	 */
	void setSnapshotType(ISnapshotService.SnapshotType snapshotType);
}
