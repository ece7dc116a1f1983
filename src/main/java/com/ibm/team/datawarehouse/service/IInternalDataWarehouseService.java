package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The data warehouse: its database, and the snapshots it runs once a day.
 */
public interface IInternalDataWarehouseService {

	/**
	 * Where a snapshot's data lies: the server's own database or the remote warehouse.
	 */
	public enum ProviderType {
		local, remote
	}

	/**
	 * How the data collection jobs log in to the servers they read.
	 */
	public enum AuthType {
		BASIC, FORM
	}

	/**
	 * The data that reports read: the data warehouse or the operational data store.
	 */
	public enum DataSource {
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
}
