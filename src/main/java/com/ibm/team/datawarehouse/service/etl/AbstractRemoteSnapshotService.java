package com.ibm.team.datawarehouse.service.etl;

import com.ibm.team.datawarehouse.service.AbstractSnapshotService;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The base of a snapshot of the remote warehouse. It runs when its setting
 * <code>&lt;snapshot name&gt;.enabled</code> is true.
 */
public abstract class AbstractRemoteSnapshotService extends AbstractSnapshotService implements IRemoteSnapshotService {

	/**
	 * A failure while reading the setting counts as disabled, so the snapshot is skipped and the
	 * whole run does not fail.
	 */
	public boolean canRun() {
		try {
			return isEnabled();
		} catch (TeamRepositoryException e) {
			return false;
		}
	}

	/**
	 * The setting's name is the snapshot name plus .enabled, so a snapshot named links reads
	 * links.enabled.
	 */
	public boolean isEnabled() throws TeamRepositoryException {
		return getBooleanConfigProperty(getSnapshotName() + ".enabled"); //$NON-NLS-1$
	}

	protected IInternalDataWarehouseService getDataWarehouseService() {
		return getService(IInternalDataWarehouseService.class);
	}

	/**
	 * The data configurations (XDC) the snapshot reads.
	 */
	protected abstract String[] getXDCIds();

	/**
	 * The resource categories the snapshot reads.
	 */
	protected abstract String[] getResourceCategories();
}
