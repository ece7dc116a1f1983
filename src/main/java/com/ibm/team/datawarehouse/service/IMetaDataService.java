package com.ibm.team.datawarehouse.service;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;

import java.util.List;

/**
 * What the server knows of the data warehouse: the snapshots contributed to the extension point
 * com.ibm.team.datawarehouse.service.snapshotDescriptor, their descriptors, and the warehouse's
 * settings.
 */
public interface IMetaDataService {

	/**
	 * The names of the contributed snapshots, in ascending order.
	 */
	String[] getSnapshotNames() throws TeamRepositoryException;

	/**
	 * @return the snapshot of this name, or null
	 */
	ISnapshotService getSnapshotService(String snapshotName) throws TeamRepositoryException;

	IServerRenameService getServerRenameService(String snapshotName) throws TeamRepositoryException;

	/**
	 * For the same snapshot name, the provider type selects the local or the remote descriptor. A
	 * table descriptor factory fills each one.
	 */
	ISnapshotDescriptor getSnapshotDescriptor(IInternalDataWarehouseService.ProviderType providerType, String snapshotName) throws TeamRepositoryException;

	GenerationContext getGenerationContext(String logicalSchemaName, String packageUri) throws TeamRepositoryException;

	String getDbVendor() throws TeamRepositoryException;

	/**
	 * After a change through setDbProperties, the table descriptors are recreated through
	 * recreateTableDescriptors.
	 */
	String getSchemaPrefix() throws TeamRepositoryException;

	/**
	 * Sets the warehouse's database vendor and schema prefix; null leaves a value as it is.
	 */
	void setDbProperties(String dbVendor, String schemaPrefix) throws TeamRepositoryException;

	List<XdcFileElementDescriptor> getXdcFileDescriptors() throws TeamRepositoryException;

	/**
	 * The descriptor whose isDefault is true stands for any type that is not known.
	 */
	List<AuthenticationTypeDescriptor> getAuthenticationTypeDescriptors() throws TeamRepositoryException;

	String getUrlAlias(String url) throws TeamRepositoryException;

	IInternalDataWarehouseService.ProviderType getProviderType() throws TeamRepositoryException;

	/**
	 * One of BASIC or FORM: how the data collection jobs log in to the servers they read.
	 */
	IInternalDataWarehouseService.AuthType getXdcAuthType() throws TeamRepositoryException;

	String getEtlUser() throws TeamRepositoryException;

	String getEtlPassword() throws TeamRepositoryException;

	IInternalDataWarehouseService.DataSource getReportingDataSource() throws TeamRepositoryException;

	/**
	 * Tells whether the data mart must be imported.
	 */
	boolean needsToImportDataMart() throws TeamRepositoryException;

	/**
	 * The hour of the day the snapshots run, or -1 if none is set.
	 */
	int getSnapshotHour() throws TeamRepositoryException;

	boolean isDataWarehouseJobsEnabled() throws TeamRepositoryException;
}
