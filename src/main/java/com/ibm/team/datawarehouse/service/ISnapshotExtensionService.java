package com.ibm.team.datawarehouse.service;

/**
 * A snapshot contributed as an extension service.
 */
public interface ISnapshotExtensionService {

	/**
	 * The snapshot that this extension contributes and that the warehouse runs.
	 */
	ISnapshotService getSnapshotService();
}
