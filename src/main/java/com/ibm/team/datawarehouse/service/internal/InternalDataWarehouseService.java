/*
 * Keeps the warehouse database settings and runs the snapshots once a day. Activation passes the
 * vendor and schema prefix to the metadata service and starts a check every minute; when the check
 * finds the day's run due, it queues an asynchronous task that runs each snapshot that can run, in
 * precedence order. Each snapshot gets its own Context, whose connection opens on first use,
 * creates the MODIFIED_SINCE config table if it is missing, and is closed once that snapshot
 * finishes. The remaining methods hand metadata lookups through to the metadata service and read
 * rows that table descriptors hold in memory.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IMetaDataService;
import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.datawarehouse.service.ITransactionRunner;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedList;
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

	/**
	 * One minute in milliseconds (60 × 1000 = 60000), the stop timeout of the snapshot run's task.
	 */
	private static final long MINUTE = 60 * 1000;

	/**
	 * The minute-by-minute check, cancelled on deactivation.
	 */
	private ScheduledFuture<?> timer;
	/**
	 * The day of the last queued run; the check fires every minute, so without it every minute of
	 * the snapshot hour would queue another run.
	 */
	private LocalDate lastRunDay;

	/**
	 * What a snapshot run works with; its connection is opened when first asked for.
	 */
	private class Context implements ISnapshotService.IContext {

		private final String schemaPrefix;
		private final String dbVendor;
		/**
		 * Null until first asked for and again after close.
		 */
		private Connection connection;

		Context(String schemaPrefix, String dbVendor) {
			this.schemaPrefix = schemaPrefix;
			this.dbVendor = dbVendor;
		}

		/**
		 * Synchronized so that callers within one run share a single connection instead of each
		 * opening one.
		 */
		public synchronized Connection getDataWarehouseConnection() throws TeamRepositoryException {
			if (connection == null) {
				connection = openConnection();
				// The table is created before the connection is handed out, so setModifiedSince
				// can count on it existing.
				createConfigTable(connection, getConfigSchemaName());
			}
			return connection;
		}

		public String getODSSchemaName() {
			// For example, the prefix "DW_" gives "DW_ODS" here and "DW_CONFIG" below.
			return schemaPrefix + "ODS"; //$NON-NLS-1$
		}

		public String getConfigSchemaName() {
			return schemaPrefix + "CONFIG"; //$NON-NLS-1$
		}

		public String getDbVendor() {
			return dbVendor;
		}

		/**
		 * A close failure is only logged, so the finally in runSnapshots never replaces a
		 * snapshot's outcome; a second call does nothing because the field is reset.
		 */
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
		// A failure to pass the settings is logged, and activation goes on to start the check.
		try {
			getMetaDataService().setDbProperties(getStringConfigProperty("dw.db.vendor"), getStringConfigProperty("dw.schema.prefix")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (TeamRepositoryException e) {
			getLog().error(e.getMessage(), e);
		}
		// First check after one minute, then every minute.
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
		// False lets a check already running finish; a snapshot run already queued is a separate
		// task and is not affected by this.
		timer.cancel(false);
		super.deactivate();
	}

	public String getDbVendor() throws TeamRepositoryException {
		return getMetaDataService().getDbVendor();
	}

	public void sendSnapshotFailureNotification(String resourceGroupId) throws TeamRepositoryException {
		getLog().error("A data warehouse snapshot of the resource group " + resourceGroupId + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public ISnapshotDescriptor fetchSnapshotDescriptorByName(String name) throws TeamRepositoryException {
		return getMetaDataService().getSnapshotDescriptor(getProviderType(), name);
	}

	public ProviderType getProviderType() throws TeamRepositoryException {
		return getMetaDataService().getProviderType();
	}

	public DataSource getReportingDataSource() throws TeamRepositoryException {
		return getMetaDataService().getReportingDataSource();
	}

	/**
	 * Same rule as Context.getConfigSchemaName, but with the prefix read from the metadata
	 * service.
	 */
	public String getConfigSchema() throws TeamRepositoryException {
		return getMetaDataService().getSchemaPrefix() + "CONFIG"; //$NON-NLS-1$
	}

	public UUID getRepoRootId() throws TeamRepositoryException {
		return getService(IRepositoryItemService.class).getRepositoryRoot().getItemId();
	}

	public int getDefaultProjectClassificationId() {
		return getIntegerConfigProperty("dw.default.project.classification"); //$NON-NLS-1$
	}

	public IServerQueryService getQueryService() {
		return getService(IServerQueryService.class);
	}

	/**
	 * Both provider types read the warehouse database.
	 */
	public ITransactionRunner getTransactionRunner(ProviderType providerType) {
		// Each read opens a connection and closes it in finally; a close failure is only logged,
		// so the runnable's result or exception is what the caller sees.
		return new ITransactionRunner() {
			public Object read(IRunnable runnable) throws TeamRepositoryException {
				Connection connection = openConnection();
				try {
					return runnable.run(connection);
				} finally {
					try {
						connection.close();
					} catch (SQLException e) {
						getLog().warn(e.getMessage(), e);
					}
				}
			}
		};
	}

	/**
	 * The warehouse keeps timestamps in TIMESTAMP columns.
	 */
	public boolean storesLongsForTimestamps(ProviderType providerType) {
		return false;
	}

	/**
	 * The JDBC escape of the time, which every JDBC driver reads.
	 */
	public String getTimestampLiteral(ProviderType providerType, Timestamp time) {
		// Wraps Timestamp.toString's yyyy-mm-dd hh:mm:ss.fffffffff text in the JDBC escape.
		return "{ts '" + time + "'}"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns null when the snapshot or table is unknown or the table holds no rows in memory. A
	 * row is kept when, for each parameter field, its value (a UUID compared by getUuidValue) is
	 * in the matching parameterValues array, and its time, if a time field is given, is not null
	 * and lies within from and to, both inclusive. Paging: size 0 keeps every match; size 2 with
	 * position 3 over matches 0 to 5 keeps matches 3 and 4; size -2 over five matches keeps the
	 * last two, 3 and 4.
	 */
	public Object[][] fetchData(String snapshotName, String tableName, IFieldDescriptor[] selectFields, IFieldDescriptor[] parameterFields, Object[][] parameterValues, int size, int position,
			IFieldDescriptor timeField, Timestamp from, Timestamp to) throws TeamRepositoryException {
		ISnapshotDescriptor snapshot = fetchSnapshotDescriptorByName(snapshotName);
		ITableDescriptor table = snapshot == null ? null : snapshot.getTableDescriptor(tableName);
		if (!(table instanceof IDataDescriptor)) {
			return null;
		}
		List<IFieldDescriptor> fields = table.getPublicFieldDescriptors();
		LinkedList<Object[]> result = new LinkedList<Object[]>();
		int current = -1;
		rows: for (Object[] row : ((IDataDescriptor) table).getRows()) {
			for (int i = 0; i < parameterFields.length; i++) {
				// parameterFields[i] pairs with parameterValues[i]; every field passed in must be
				// among the table's public fields, since its index there picks the row's column.
				Object value = row[fields.indexOf(parameterFields[i])];
				if (!Arrays.asList(parameterValues[i]).contains(value instanceof UUID ? ((UUID) value).getUuidValue() : value)) {
					continue rows;
				}
			}
			if (timeField != null) {
				Timestamp time = (Timestamp) row[fields.indexOf(timeField)];
				if (time == null || (from != null && time.before(from)) || (to != null && time.after(to))) {
					continue;
				}
			}
			current++;
			// Matches outside the page still advance current, so position counts matches rather
			// than rows, and the loop reads every row.
			if (size > 0 && (current < position || result.size() >= size)) {
				continue;
			}
			Object[] values = new Object[selectFields.length];
			for (int i = 0; i < selectFields.length; i++) {
				values[i] = row[fields.indexOf(selectFields[i])];
			}
			result.add(values);
			// With a negative size the list is a sliding window that drops its oldest entry once
			// it holds more than -size.
			if (size < 0 && result.size() > -size) {
				result.removeFirst();
			}
		}
		return result.toArray(new Object[result.size()][]);
	}

	private void scheduleDailyRun() {
		try {
			IMetaDataService metaData = getMetaDataService();
			LocalDate today = LocalDate.now();
			// Runs only while jobs are enabled, in the configured hour of the server's local
			// clock, and not yet today.
			if (!metaData.isDataWarehouseJobsEnabled() || metaData.getSnapshotHour() != LocalTime.now().getHour() || today.equals(lastRunDay)) {
				return;
			}
			// Set before queuing, so a failed run is not retried until the next day.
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
			// Snapshots the metadata cannot supply, or that cannot run now, are left out.
			if (snapshot != null && snapshot.canRun()) {
				snapshots.add(snapshot);
			}
		}
		// Ascending by ordinal, and highest has ordinal 0, so a high (1) runs before a low (3);
		// snapshots that are not remote count as 0, and the stable sort keeps the metadata's order
		// among ties.
		snapshots.sort((a, b) -> Integer.compare(precedence(a), precedence(b)));
		boolean success = true;
		for (ISnapshotService snapshot : snapshots) {
			// A fresh context for each snapshot, so each opens its own connection and none
			// inherits another's.
			Context context = new Context(metaData.getSchemaPrefix(), metaData.getDbVendor());
			try {
				// The &= keeps running the remaining snapshots after one returns false.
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
		// A location not starting with jdbc: is a Derby folder; for example "dw" becomes
		// jdbc:derby:<data directory>/dw;create=true, and create=true makes the database if it
		// does not exist.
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
				// The table exists already, so nothing is created.
				if (tables.next()) {
					return;
				}
			} finally {
				tables.close();
			}
			Statement statement = connection.createStatement();
			try {
				// RESOURCE_GROUP_ID as primary key keeps setModifiedSince's update-then-insert at
				// one row per resource group; the columns match its statements.
				statement.executeUpdate("CREATE TABLE " + configSchema + ".MODIFIED_SINCE (RESOURCE_GROUP_ID VARCHAR(64) NOT NULL PRIMARY KEY, SUCCESS SMALLINT NOT NULL, MODIFIED_SINCE TIMESTAMP)"); //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Looked up on each call rather than kept in a field.
	 */
	private IMetaDataService getMetaDataService() {
		return getService(IMetaDataService.class);
	}
}
