package com.ibm.team.datawarehouse.service;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Fills the table descriptors of one snapshot descriptor, as the snapshot's factoryClass (local)
 * or remoteFactoryClass (remote) attribute names it.
 */
public abstract class AbstractTableDescriptorFactory {

	private ISnapshotDescriptor snapshotDescriptor;

	/**
	 * Binds the factory to the descriptor and fills it.
	 */
	public void init(IMetaDataService metaDataService, ISnapshotDescriptor snapshotDescriptor, IInternalDataWarehouseService.ProviderType providerType) throws TeamRepositoryException {
		// The descriptor is set before recreateTableDescriptors runs, because subclasses read it
		// through getSnapshotDescriptor.
		this.snapshotDescriptor = snapshotDescriptor;
		recreateTableDescriptors();
	}

	/**
	 * Adds the tables to the descriptor, after the warehouse's vendor or schema prefix changed.
	 */
	public abstract void recreateTableDescriptors() throws TeamRepositoryException;

	/**
	 * This is null until init has been called.
	 */
	protected ISnapshotDescriptor getSnapshotDescriptor() {
		return snapshotDescriptor;
	}
}
