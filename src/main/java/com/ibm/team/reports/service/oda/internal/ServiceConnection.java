/*
 * Opens an ODA connection onto one data warehouse snapshot and gives each query it creates the
 * snapshot, the warehouse service, the internal report service, the project area and the archived
 * flag. open must run before createQuery, because createQuery reads the fields that open sets.
 * Both services are looked up in the service registry on each use.
 */
package com.ibm.team.reports.service.oda.internal;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.oda.generic.DataSetType;
import com.ibm.team.reports.common.oda.generic.GenericConnection;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.ServiceRegistry;

import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * A connection to a data warehouse snapshot, whose queries are {@link ServiceQuery}s. Properties
 * of open: snapshot (the snapshot's name), projectArea (the item id of the report's project area,
 * optional) and showArchived (true to include archived rows).
 */
public class ServiceConnection extends GenericConnection {

	private ISnapshotDescriptor snapshotDescriptor;
	private IProjectAreaHandle projectArea;
	private boolean showArchived;

	@Override
	public void open(Properties properties) throws OdaException {
		try {
			snapshotDescriptor = getDataWarehouseService().fetchSnapshotDescriptorByName(properties.getProperty("snapshot")); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			// Wraps the repository failure as an OdaException with the original as its cause; the
			// cast is needed because initCause returns Throwable.
			throw (OdaException) new OdaException(e.getMessage()).initCause(e);
		}
		// A null descriptor fails the open here rather than leaving createQuery to use it.
		if (snapshotDescriptor == null) {
			throw new OdaException("No snapshot " + properties.getProperty("snapshot")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Without a projectArea property, the queries get no project area.
		String projectAreaId = properties.getProperty("projectArea"); //$NON-NLS-1$
		projectArea = projectAreaId == null ? null : (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaId), null);
		// parseBoolean gives false for a missing property and for any text other than true,
		// ignoring case.
		showArchived = Boolean.parseBoolean(properties.getProperty("showArchived")); //$NON-NLS-1$
		// The base class's open runs only after the snapshot lookup has succeeded.
		super.open(properties);
	}

	@Override
	public IQuery createQuery(DataSetType dataSetType) throws OdaException {
		// Builds a new query on each call, and every query shares this connection's snapshot,
		// project area and archived flag.
		return new ServiceQuery(this, dataSetType, snapshotDescriptor, getDataWarehouseService(), (IInternalReportService) ServiceRegistry.getInstance().getService(IInternalReportService.class.getName()),
				projectArea, null, null, showArchived);
	}

	private static IInternalDataWarehouseService getDataWarehouseService() {
		return (IInternalDataWarehouseService) ServiceRegistry.getInstance().getService(IInternalDataWarehouseService.class.getName());
	}
}
