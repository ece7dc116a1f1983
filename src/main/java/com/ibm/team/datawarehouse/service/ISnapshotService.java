package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;

/**
 * A data warehouse snapshot: a job that updates the warehouse.
 */
public interface ISnapshotService {

	/**
	 * Whether the snapshot's data lies in the local database, the remote warehouse, or both.
	 */
	public enum SnapshotType {
		/**
		 * A snapshot's type says where its data lies, and nothing more.
		 */
		local, remote, both
	}

	/**
	 * What a snapshot run works with.
	 */
	public interface IContext {

		/**
		 * The connection to the warehouse database; the same one for the whole run.
		 */
		Connection getDataWarehouseConnection() throws TeamRepositoryException;

		/**
		 * The schema of the ODS tables; InternalDataWarehouseService builds it as prefix plus ODS,
		 * so the prefix DW_ gives DW_ODS.
		 */
		String getODSSchemaName();

		/**
		 * The schema holding MODIFIED_SINCE; the prefix plus CONFIG, for example DW_CONFIG.
		 */
		String getConfigSchemaName();

		String getDbVendor();
	}

	String getSnapshotName();

	void setSnapshotName(String snapshotName);

	String getDisplayName();

	void setDisplayName(String displayName);

	SnapshotType getSnapshotType();

	void setSnapshotType(SnapshotType snapshotType);

	boolean isHidden();

	void setHidden(boolean hidden);

	/**
	 * Whether the snapshot may run now.
	 */
	boolean canRun();

	boolean isConfigurable();

	/**
	 * Whether the sources the snapshot reads are reachable.
	 */
	boolean pingConnection();

	/**
	 * Updates the warehouse.
	 *
	 * @return whether the run succeeded
	 */
	boolean updateSnapshot(IContext context) throws TeamRepositoryException;
}
