package com.ibm.team.repotools.commands.upgrade;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdb.ConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IConnectionPool;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repotools.commands.AbstractCommand;
import com.ibm.team.repotools.commands.upgrade.util.VersionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * A command that moves the configuration of an older server (the folder the parameter
 * oldJTSHome names) into this server's: teamserver.properties of the data directory. The old
 * versions are read from oldJTSHome's product.properties: jts.version and application.version.
 * The command runs on the server's services in this process, with no server running on the
 * database.
 */
public abstract class AbstractUpdateConfigurationFilesCommand extends AbstractCommand {

	private static final String OLD_JTS_HOME = "oldJTSHome"; //$NON-NLS-1$
	private static final String PRODUCT_PROPERTIES = "product.properties"; //$NON-NLS-1$
	private static final String TEAMSERVER_PROPERTIES = "teamserver.properties"; //$NON-NLS-1$

	/**
	 * The context in place before login, which logout puts back.
	 */
	private TeamServiceContext previousContext;

	/**
	 * The versions an update is made from.
	 */
	public enum VersionRangeEnum {
		/** From 3.0.1 up to 5.0.2 M1. */
		V301X_V502M1("3.0.1", "5.0.2M1"); //$NON-NLS-1$ //$NON-NLS-2$

		private final VersionChecker.VersionWrapper from;
		private final VersionChecker.VersionWrapper to;

		VersionRangeEnum(String from, String to) {
			this.from = new VersionChecker.VersionWrapper(from);
			this.to = new VersionChecker.VersionWrapper(to);
		}

		public boolean isIncluded(VersionChecker.VersionWrapper version) {
			// A null version is in no range. Both ends count: 3.0.1 and 5.0.2M1 are in, but 5.0.2
			// is not, because a version without a milestone comes after its milestones.
			return version != null && version.compareTo(from) >= 0 && version.compareTo(to) <= 0;
		}
	}

	/**
	 * A version that product.properties does not give or that is no version.
	 */
	public static class UnknownVersionException extends Exception {

		private static final long serialVersionUID = 1L;

		public UnknownVersionException(String message) {
			super(message);
		}
	}

	/**
	 * Implementations throw UnknownVersionException when the version cannot be read.
	 */
	protected abstract VersionChecker.VersionWrapper getPreviousVersion() throws UnknownVersionException;

	protected abstract boolean validatePreviousVersion();

	protected abstract int mergeTomcatConfigurationFiles();

	/**
	 * The services of this server check no version when they start, so no mismatch can start
	 * the server: nothing to set.
	 */
	protected void setDoNotStartServerOnVersionMismatchError() {
	}

	/**
	 * Services are looked up by the interface's fully qualified name.
	 */
	protected Object getService(Class<?> serviceInterface) {
		return ServiceRegistry.getInstance().getService(serviceInterface.getName());
	}

	/**
	 * @return whether a server runs on the database: the connection pool found its repository
	 *         lock held by another process
	 */
	protected boolean isServerRunning() {
		Object pool = getService(IConnectionPoolService.class);
		// Only a ConnectionPoolService can report the lock. Any other service, or none, counts as
		// no server running.
		if (pool instanceof ConnectionPoolService && ((ConnectionPoolService) pool).isLockHeldElsewhere()) {
			logError("A server is running on the database; stop it first."); //$NON-NLS-1$
			return true;
		}
		return false;
	}

	/**
	 * @return whether the database holds the repository's tables
	 */
	protected boolean databaseExists() {
		IConnectionPoolService service = (IConnectionPoolService) getService(IConnectionPoolService.class);
		// Without a service or pool there is nothing to ask, so the database counts as absent.
		if (service == null || service.getConnectionPool() == null) {
			return false;
		}
		IConnectionPool pool = service.getConnectionPool();
		try {
			Connection connection = pool.getConnection();
			// The repository counts as present if schema REPOSITORY holds a table ITEM_STATES. The
			// connection goes back to the pool even when the metadata query fails.
			try (ResultSet tables = connection.getMetaData().getTables(null, "REPOSITORY", "ITEM_STATES", null)) { //$NON-NLS-1$ //$NON-NLS-2$
				return tables.next();
			} finally {
				pool.releaseConnection(connection);
			}
		} catch (TeamRepositoryException | SQLException e) {
			// Any error is logged and read as no database.
			logError(e);
			return false;
		}
	}

	protected void logDatabaseDoesNotExistMessage() {
		logError("The repository database does not exist."); //$NON-NLS-1$
	}

	protected void logErrorMergingConfigurationFiles() {
		logError("The configuration files could not be updated."); //$NON-NLS-1$
	}

	/**
	 * Runs the following work in this process as the administrator.
	 */
	protected boolean login() {
		// Keeps the caller's context so that logout can restore it. This login never fails.
		previousContext = TeamServiceContext.setCurrent(TeamServiceContext.adminContext());
		return true;
	}

	protected void logout() {
		// Puts back the context that login saved, which is null if login was not called.
		TeamServiceContext.setCurrent(previousContext);
	}

	/**
	 * @return the parameter oldJTSHome, or null (logged) when it is not given or no folder
	 */
	protected String getOldJTSHomeParameterValue() {
		String oldJTSHome = getParameter(OLD_JTS_HOME);
		// A missing parameter, or one that names a file rather than a folder, is refused.
		if (oldJTSHome == null || !new File(oldJTSHome).isDirectory()) {
			logError("The parameter " + OLD_JTS_HOME + " does not name a folder: " + oldJTSHome); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		return oldJTSHome;
	}

	protected VersionChecker.VersionWrapper getOldJTSVersion() throws UnknownVersionException {
		return getOldVersion("jts.version"); //$NON-NLS-1$
	}

	protected VersionChecker.VersionWrapper getOldApplicationVersion() throws UnknownVersionException {
		return getOldVersion("application.version"); //$NON-NLS-1$
	}

	protected boolean validateOldJTSVersion() {
		try {
			getOldJTSVersion();
			return true;
		} catch (UnknownVersionException e) {
			logError(e);
			return false;
		}
	}

	private VersionChecker.VersionWrapper getOldVersion(String key) throws UnknownVersionException {
		String oldJTSHome = getParameter(OLD_JTS_HOME);
		// Without the parameter, product.properties is looked for in the working directory.
		File file = new File(oldJTSHome == null ? "." : oldJTSHome, PRODUCT_PROPERTIES); //$NON-NLS-1$
		// A missing or unreadable file gives empty properties, so it ends as an unknown version.
		String version = readPropertiesFile(file.getPath()).getProperty(key);
		if (version == null) {
			throw new UnknownVersionException(file + " gives no " + key); //$NON-NLS-1$
		}
		try {
			return new VersionChecker.VersionWrapper(version);
		} catch (IllegalArgumentException e) {
			// Text that is not a version also becomes UnknownVersionException, so callers handle
			// one exception type.
			throw new UnknownVersionException(e.getMessage());
		}
	}

	/**
	 * @return the path of teamserver.properties in the data directory
	 */
	protected String getNewJTSTeamServerProperties() {
		return new File(RepositoryServiceProperties.getDataDirectory(), TEAMSERVER_PROPERTIES).getPath();
	}

	/**
	 * Copies teamserver.properties to a file named with the time.
	 * 
	 * @return the copy's path, or null when it could not be made
	 */
	protected String backupNewJTSTeamServerProperties() {
		File file = new File(getNewJTSTeamServerProperties());
		// The name holds the time to the second, so a second backup in the same second replaces
		// the first.
		File backup = new File(file.getPath() + '.' + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".bak"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			if (file.isFile()) {
				Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				// With no file to copy, an empty backup is made, so a path is still returned for
				// the update comment.
				backup.createNewFile();
			}
			return backup.getPath();
		} catch (IOException e) {
			logError(e);
			return null;
		}
	}

	protected String constructConfigurationFileUpdateComment(String backupFileName) {
		return "Updated by " + getClass().getSimpleName() + "; the previous file is " + backupFileName; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the properties of the file, none when it does not exist
	 */
	protected Properties readPropertiesFile(String fileName) {
		Properties properties = new Properties();
		File file = new File(fileName);
		// A missing file is not an error; the result is simply empty. A read failure is logged,
		// and the result may hold what was read before it.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				logError(e);
			}
		}
		return properties;
	}

	protected boolean storePropertiesFile(Properties properties, String fileName, String comment) {
		// Overwrites the whole file. Properties.store writes the comment as a # line, followed by
		// a timestamp line.
		try (OutputStream out = new FileOutputStream(fileName)) {
			properties.store(out, comment);
			return true;
		} catch (IOException e) {
			logError(e);
			return false;
		}
	}
}
