package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IMetaDataService;
import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The data warehouse: its database (settings dw.db.vendor, and dw.jdbc.location, a JDBC URL or a
 * Derby folder relative to the data directory) with the schemas of the prefix dw.schema.prefix
 * (the ODS schema &lt;prefix&gt;ODS, the config schema &lt;prefix&gt;CONFIG), and the snapshots:
 * once a day, in the hour the metadata's snapshot.time names and while datawarehouse.jobs.enabled
 * holds, each snapshot that can run runs, highest precedence first.
 */
public class InternalDataWarehouseService extends AbstractService implements IInternalDataWarehouseService {

	private static final long MINUTE = 60 * 1000;

	private ScheduledFuture<?> timer;
	private LocalDate lastRunDay;

	/**
	 * What a snapshot run works with; its connection is opened when first asked for.
	 */
	private class Context implements ISnapshotService.IContext {

		private final String schemaPrefix;
		private final String dbVendor;
		private Connection connection;

		Context(String schemaPrefix, String dbVendor) {
			this.schemaPrefix = schemaPrefix;
			this.dbVendor = dbVendor;
		}

		public synchronized Connection getDataWarehouseConnection() throws TeamRepositoryException {
			if (connection == null) {
				connection = openConnection();
				createConfigTable(connection, getConfigSchemaName());
			}
			return connection;
		}

		public String getODSSchemaName() {
			return schemaPrefix + "ODS"; //$NON-NLS-1$
		}

		public String getConfigSchemaName() {
			return schemaPrefix + "CONFIG"; //$NON-NLS-1$
		}

		public String getDbVendor() {
			return dbVendor;
		}

		synchronized void close() {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					getLog().warn(e.getMessage(), e);
				}
				connection = null;
			}
		}
	}

	@Override
	protected void activate() {
		super.activate();
		try {
			getMetaDataService().setDbProperties(getStringConfigProperty("dw.db.vendor"), getStringConfigProperty("dw.schema.prefix")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (TeamRepositoryException e) {
			getLog().error(e.getMessage(), e);
		}
		timer = getService(IAsynchronousTaskManager.class).addPeriodicTask(new IAsynchronousTask() {
			public void run() {
				scheduleDailyRun();
			}

			public long getStopTimeout() {
				return 0;
			}
		}, 1, 1, TimeUnit.MINUTES);
	}

	@Override
	protected void deactivate() {
		timer.cancel(false);
		super.deactivate();
	}

	public String getDbVendor() throws TeamRepositoryException {
		return getMetaDataService().getDbVendor();
	}

	public void sendSnapshotFailureNotification(String resourceGroupId) throws TeamRepositoryException {
		getLog().error("A data warehouse snapshot of the resource group " + resourceGroupId + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void scheduleDailyRun() {
		try {
			IMetaDataService metaData = getMetaDataService();
			LocalDate today = LocalDate.now();
			if (!metaData.isDataWarehouseJobsEnabled() || metaData.getSnapshotHour() != LocalTime.now().getHour() || today.equals(lastRunDay)) {
				return;
			}
			lastRunDay = today;
			getService(IAsynchronousTaskManager.class).addAsynchronousTask(new IAsynchronousTask() {
				public void run() {
					try {
						runSnapshots();
					} catch (TeamRepositoryException e) {
						getLog().error(e.getMessage(), e);
					}
				}

				public long getStopTimeout() {
					return MINUTE;
				}
			});
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}

	/**
	 * Runs each snapshot that can run, highest precedence first, each with a connection of its
	 * own.
	 *
	 * @return whether all of them succeeded
	 */
	public boolean runSnapshots() throws TeamRepositoryException {
		IMetaDataService metaData = getMetaDataService();
		List<ISnapshotService> snapshots = new ArrayList<ISnapshotService>();
		for (String name : metaData.getSnapshotNames()) {
			ISnapshotService snapshot = metaData.getSnapshotService(name);
			if (snapshot != null && snapshot.canRun()) {
				snapshots.add(snapshot);
			}
		}
		snapshots.sort((a, b) -> Integer.compare(precedence(a), precedence(b)));
		boolean success = true;
		for (ISnapshotService snapshot : snapshots) {
			Context context = new Context(metaData.getSchemaPrefix(), metaData.getDbVendor());
			try {
				success &= snapshot.updateSnapshot(context);
			} catch (Exception e) {
				getLog().error(e.getMessage(), e);
				success = false;
			} finally {
				context.close();
			}
		}
		return success;
	}

	private static int precedence(ISnapshotService snapshot) {
		return snapshot instanceof IRemoteSnapshotService ? ((IRemoteSnapshotService) snapshot).getPrecedence().ordinal() : 0;
	}

	private Connection openConnection() throws TeamRepositoryException {
		String location = getStringConfigProperty("dw.jdbc.location"); //$NON-NLS-1$
		if (!location.startsWith("jdbc:")) { //$NON-NLS-1$
			File folder = new File(location);
			if (!folder.isAbsolute()) {
				folder = new File(RepositoryServiceProperties.getDataDirectory(), location);
			}
			location = "jdbc:derby:" + folder.getAbsolutePath() + ";create=true"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			return DriverManager.getConnection(location);
		} catch (SQLException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Creates the table in which DataWarehouseFunctions.setModifiedSince records the runs, if the
	 * config schema has none.
	 */
	private static void createConfigTable(Connection connection, String configSchema) throws TeamRepositoryException {
		try {
			ResultSet tables = connection.getMetaData().getTables(null, configSchema, "MODIFIED_SINCE", null); //$NON-NLS-1$
			try {
				if (tables.next()) {
					return;
				}
			} finally {
				tables.close();
			}
			Statement statement = connection.createStatement();
			try {
				statement.executeUpdate("CREATE TABLE " + configSchema + ".MODIFIED_SINCE (RESOURCE_GROUP_ID VARCHAR(64) NOT NULL PRIMARY KEY, SUCCESS SMALLINT NOT NULL, MODIFIED_SINCE TIMESTAMP)"); //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private IMetaDataService getMetaDataService() {
		return getService(IMetaDataService.class);
	}
}
