package com.ibm.team.datawarehouse.service;

import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IServerQueryService;

import java.sql.Timestamp;

/**
 * The data warehouse: its database, and the snapshots it runs once a day.
 */
public interface IInternalDataWarehouseService {

	/**
	 * Where a snapshot's data lies: the server's own database or the remote warehouse.
	 */
	public enum ProviderType {
		/**
		 * The constant names are lower case, so valueOf takes "local" or "remote", not "LOCAL".
		 */
		local, remote
	}

	/**
	 * How the data collection jobs log in to the servers they read.
	 */
	public enum AuthType {
		/**
		 * IMetaDataService.getXdcAuthType returns one of these for the data collection jobs.
		 */
		BASIC, FORM
	}

	/**
	 * The data that reports read: the data warehouse or the operational data store.
	 */
	public enum DataSource {
		/**
		 * IMetaDataService.getReportingDataSource returns the same type, so both services name the
		 * same two sources.
		 */
		DW, ODS
	}

	/**
	 * The vendor of the warehouse database, such as DERBY.
	 */
	String getDbVendor() throws TeamRepositoryException;

	/**
	 * Tells that a snapshot run of the resource group failed.
	 */
	void sendSnapshotFailureNotification(String resourceGroupId) throws TeamRepositoryException;

	/**
	 * The snapshot of this name as the warehouse's provider type describes it, or null.
	 */
	ISnapshotDescriptor fetchSnapshotDescriptorByName(String name) throws TeamRepositoryException;

	/**
	 * fetchSnapshotDescriptorByName describes snapshots for the provider type this returns.
	 */
	ProviderType getProviderType() throws TeamRepositoryException;

	DataSource getReportingDataSource() throws TeamRepositoryException;

	/**
	 * The schema of the warehouse's configuration tables (ETL_INFO, MODIFIED_SINCE).
	 */
	String getConfigSchema() throws TeamRepositoryException;

	/**
	 * The id of the repository root item, with which the ids of this repository's warehouse rows
	 * start.
	 */
	UUID getRepoRootId() throws TeamRepositoryException;

	/**
	 * The classification of project areas reports of no project area are limited to.
	 */
	int getDefaultProjectClassificationId() throws TeamRepositoryException;

	IServerQueryService getQueryService();

	/**
	 * There is one runner per provider type, because local and remote data lie in different
	 * databases.
	 */
	ITransactionRunner getTransactionRunner(ProviderType providerType) throws TeamRepositoryException;

	/**
	 * Whether the database of the provider type keeps timestamps as milliseconds in BIGINT columns.
	 */
	boolean storesLongsForTimestamps(ProviderType providerType) throws TeamRepositoryException;

	/**
	 * The SQL literal of the time for the database of the provider type.
	 */
	String getTimestampLiteral(ProviderType providerType, Timestamp time) throws TeamRepositoryException;

	/**
	 * The rows of a data table of a snapshot: the selected fields' values of the rows whose
	 * parameter fields hold one of the values given for them (parameterValues[i] for
	 * parameterFields[i]) and whose time field lies from from to to (each when not null), in the
	 * table's order; size rows from position (all when size is negative: the last -size).
	 *
	 * @return the rows, or null if the table is no data table
	 */
	Object[][] fetchData(String snapshotName, String tableName, IFieldDescriptor[] selectFields, IFieldDescriptor[] parameterFields, Object[][] parameterValues, int size, int position,
			IFieldDescriptor timeField, Timestamp from, Timestamp to) throws TeamRepositoryException;
}
