/*
 * Runs the repository's database access: it picks a database provider by the configured vendor,
 * takes lock files in a temp directory so a second server process cannot use the same database,
 * builds a JDBC or J2EE connection pool, and lends pooled connections to callers one thread at a
 * time. activate starts the provider registry, binds the provider and a listener, takes the locks,
 * then connects; deactivate undoes these steps in reverse. The provider, pool and descriptor
 * fields are changed only while synchronized on this service, including in the listener callbacks.
 * A thread-local connection provider lets nested calls on one thread share a single connection.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptorListener;
import com.ibm.team.repository.common.util.HashUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.jndi.IJNDIService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.internal.DbProviderInfo;
import com.ibm.team.repository.service.internal.db.util.RepoLockIdUtil;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.schemagen.DbProviderRegistry;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * Serves three roles at once: it provides the pool, answers repo-lock id questions, and is passed
 * as the configuration provider to the JDBC pool it builds in connectToProvider.
 */
public class ConnectionPoolService extends AbstractService implements IConnectionPoolService, IRepoLockService,  JDBCConnectionPool.IConnectionConfigurationProvider{

    static final String FAILED_TO_CREATE_POOL_MSG = Messages.getServerString("ConnectionPoolService.failedToCreatePool"); //$NON-NLS-1$
    static final String VENDOR_PROPERTY_NOT_SET_MSG = Messages.getServerString("ConnectionPoolService.dbVendorPropertyNotSet"); //$NON-NLS-1$
    static final String FAILED_TO_GET_IMPLEMENTATION_MSG = Messages.getServerString("ConnectionPoolService.failedToGetImplementation"); //$NON-NLS-1$
    static final String FAILED_TO_CREATE_DB_PROVIDER_MSG = Messages.getServerString("ConnectionPoolService.failedToCreateImplementation"); //$NON-NLS-1$
    static final String DB_TYPE_NOT_SUPPORTED_MSG = Messages.getServerString("ConnectionPoolService.dbTypeNotSupported"); //$NON-NLS-1$
    static final String J2EE_DATASOURCE_NOT_SET_MSG = Messages.getServerString("ConnectionPoolService.j2eeDatasourcePropertyNotSet"); //$NON-NLS-1$
    static final String FIlE_SEPARATOR = File.separator;
    /**
     * The lock file name is the temp directory, a separator, this marker, then the optional prefix
     * and the location hash.
     */
    static final String JAZZ_REPOSITORY_PREFIX = "_JazzRepo"; //$NON-NLS-1$
    static final String LOCATION_CONSTANT_FOR_J2EE = "everybody_loves_jazz"; //$NON-NLS-1$
    static final String J2EE = "J2EE";  //$NON-NLS-1$
    /**
     * Key of the single service property that setConnected publishes, with the value "true" or
     * "false".
     */
    static final String CONNECTED = "connected"; //$NON-NLS-1$

    static final String PROPERTY_DB_TYPE = "db.type"; //$NON-NLS-1$
    
    static final String PROPERTY_DB_JDBC_PASSWORD = "db.jdbc.password"; //$NON-NLS-1$
    private static final String PROPERTY_DB_JDBC_POOL_WAIT = "db.jdbc.pool.wait"; //$NON-NLS-1$
    private static final String PROPERTY_DB_JDBC_POOL_SIZE = "db.jdbc.pool.size"; //$NON-NLS-1$
    private static final String PROPERTY_DB_JDBC_POOL_MAX_AGE = "db.jdbc.pool.max.age"; //$NON-NLS-1$
    static final String PROPERTY_DB_J2EE_DATASOURCE = "db.j2ee.dataSource"; //$NON-NLS-1$

    static final String VALUE_DB_TYPE_JDBC = "JDBC"; //$NON-NLS-1$
    static final String VALUE_DB_TYPE_J2EE = "J2EE"; //$NON-NLS-1$

    /**
     * Literal placeholder in the configured JDBC location; mergePasswordIntoLocation replaces each
     * occurrence of it with the configured password.
     */
    static final String PASSWORD_PATTERN = "{password}"; //$NON-NLS-1$

    /**
     * The {0} slot receives the name of the missing property, for example "db.repoLockId".
     */
    static final String FAILED_TO_GET_REQUIRED_CONFIG_PROPERTY = "Failed getting the required property \"{0}\""; //$NON-NLS-1$

    /**
     * Set by connectToProvider and closed and nulled by disconnectFromProvider, so it is null
     * before activation and after the provider goes away.
     */
    private IConnectionPool pool;
    /**
     * Compared by identity in the listener's deactivated callback to decide whether the vanishing
     * implementation is the one in use.
     */
    private IDbProvider provider;
    /**
     * Created on the first activation and reused; deactivate nulls it, so the next activation
     * creates a new one.
     */
    private IExtensionServiceElementDescriptorListener<IDbProvider> listener;
    private IExtensionServiceElementDescriptor<IDbProvider> providerDescriptor;
    /**
     * Holds the connection provider open on the current thread, or null when none is open; the
     * with* methods install and restore it.
     */
    private ThreadLocal<IConnectionProvider> threadLocalConnections = new ThreadLocal<IConnectionProvider>();
    private DbProviderRegistry registry;

    // Diagnostics for JDBC pool usage, enabled through system properties
    private volatile boolean enableJdbcPoolTracking = Boolean.getBoolean("jazz.enableJdbcPoolTracking"); //$NON-NLS-1$
    private volatile boolean enableJdbcPoolTraces = Boolean.getBoolean("jazz.enableJdbcPoolTraces"); //$NON-NLS-1$
    /**
     * Read once when the service is constructed; dumps are produced only when pool tracking is
     * also enabled.
     */
    private volatile boolean enableJdbcPoolTraceDumps = Boolean.getBoolean("jazz.enableJdbcPoolTraceDumps"); //$NON-NLS-1$
    
	/**
	 * Keeps the open handles of one lock file so that release can close them and delete the file.
	 */
	class LockedFile {
		private FileChannel fileChannel;
		private RandomAccessFile lockFile;
		private String lockFilename;
		private FileLock fileLock;

		LockedFile(RandomAccessFile randomAccessFile, FileChannel tempFileChannel,
				String fileName, FileLock fileLock) {

			fileChannel = tempFileChannel;
			lockFile = randomAccessFile;
			lockFilename = fileName;
			this.fileLock = fileLock;
		}

		/**
		 * Each close and release swallows its IOException, so one failing step does not stop the
		 * rest of the cleanup.
		 */
		public void release() {
			try {
				if (fileChannel != null) {
					fileChannel.close();
				}
			} catch (IOException e) {
			}

			try {
				if (lockFile != null) {
					lockFile.close();
				}
			} catch (IOException e) {
			}

			// Both are set only for an entry whose tryLock succeeded, so a file whose lock another
			// process holds is closed but never deleted.
			if (lockFilename != null && fileLock != null) {

				// Delete the lock file
				boolean result = new File(lockFilename).delete();
				if (!result) {
					getLog().debug(
						"Failed to delete lock file " + lockFilename); //$NON-NLS-1$
				}

				// Finally release
				try {
					fileLock.release();
				} catch (IOException e) {
				}
			}
		}
	}

    // The locks held on the repositories this server is accessing.
    List<LockedFile> lockedFile = null;

    /** Whether activation found the repository lock held by another server process. */
    private volatile boolean lockHeldElsewhere;

    /**
     * @return whether activation found the repository lock held by another server process, so a
     *         server runs on this database
     */
    public boolean isLockHeldElsewhere() {
        return lockHeldElsewhere;
    }


    @Override
    protected void activate() {
        super.activate();

        // A new registry is made on each activation and stopped in deactivate.
        registry = new DbProviderRegistry();
        registry.start();

        // Locking on this service keeps the provider listener callbacks from seeing a half-built
        // provider or pool.
        synchronized (this) {

            // A missing vendor throws IllegalStateException directly, before any lock file is
            // taken.
            String jdbcVendor = getStringConfigProperty("db.vendor"); //$NON-NLS-1$
            if (jdbcVendor == null) {
                throw new IllegalStateException(NLS.bind(VENDOR_PROPERTY_NOT_SET_MSG, "db.vendor")); //$NON-NLS-1$
            }
            try {
                providerDescriptor = registry.getProviderServiceDescriptor(jdbcVendor);
                if (listener == null) {
                    listener = createExtensionServiceListener();
                }
                // The listener is registered before the provider is read, so a later deactivation
                // or reactivation of the provider is observed.
                providerDescriptor.addListener(listener);
                // The provider must be set before the locks are taken, because getWriteLockHash
                // may fall back to the provider's default location.
                initializeProvider();

                // Check to see we can get the file lock
				boolean allowConcurrentAccess = RepositoryServiceProperties.INSTANCE
					.getBooleanProperty(
						"com.ibm.team.repository.service.internal.db.allowConcurrentAccess", //$NON-NLS-1$
						false);
				
				// With the property at its default of false, lock files are required; when it is
				// true no locks are taken and lockedFile stays null.
				if (!allowConcurrentAccess) {
                    lockedFile = new ArrayList<LockedFile>();
					// The schema prefix, if one is configured
					String prefix = getPrefix();
					String tempDirName = getTempDirLocation();
					File tempDir = new File(tempDirName);
					// A missing or unwritable temp directory only produces a warning, and
					// activation goes on without any lock files.
					if (tempDir.exists() && tempDir.canWrite()) {

						try {
							// When a schema prefix is set, an additional lock is taken whose name
							// includes the prefix.  A blank prefix is treated as no prefix.
							if (prefix != null && prefix.trim().length() == 0) {
						        prefix = null;
							}
							
							// With prefix "P", this takes the file _JazzRepoP<hash>; the next call
							// takes _JazzRepo<hash>, a name that is the same for every prefix on
							// one location.
							if (prefix != null) {
								acquireWriteLock(true, prefix, tempDir);
							}
						} catch (TeamRepositoryException e) {
					        // Locks already taken are released first; the RuntimeException is not
					        // caught by the TeamRepositoryException handler below, so
					        // disconnectFromProvider does not run on this path.
					        cleanupFileLock();
							throw new RuntimeException(e.getMessage(), e);
						}

						try {
							// We always need to do this one
							acquireWriteLock(false, prefix, tempDir);
						} catch (TeamRepositoryException e) {
	                        cleanupFileLock();
							throw new RuntimeException(e.getMessage(), e);
						}
					} else {
						String pattern = Messages
								.getServerString("ConnectionPoolService.CannotWriteToTempDir"); //$NON-NLS-1$

						String message = NLS.bind(pattern, tempDirName);
						getLog().warn(message);	
					}
                }

            	// False because initializeProvider already ran above.
            	connectToProvider(false);
            } catch (TeamRepositoryException e) {
                // Publishes connected=false and drops the pool and provider before the failure is
                // rethrown.
                disconnectFromProvider();
                throw new RuntimeException(FAILED_TO_CREATE_POOL_MSG, e);
            }
        }
    }

	/**
	 * Derives a file name from the hashed database location, opens or creates that file, and tries
	 * to take an exclusive lock on its first byte; any failure becomes a TeamRepositoryException
	 * naming the file and location.
	 */
	private void acquireWriteLock(boolean useInFileName, String prefix, File tempDir) throws TeamRepositoryException {
		// Subclasses may override the hook to skip locking entirely.
		if (!shouldCreateWriteLock()) {
			return;
		}
	
		String jdbcLocation = getWriteLockHash();
	
		String hashValue = HashUtil.getHashValue(jdbcLocation);
	
        // Build the full name
		if (useInFileName && prefix != null) {
			// For example, prefix "P" and hash "h1" give "Ph1", so the file becomes
			// <tmp>/_JazzRepoPh1.
			hashValue = prefix + hashValue;
		}
		
		// Try and create the file
		String fileName = null;
	
		try {
			fileName = constructJazzRepoFileName(tempDir, hashValue);
	
	        File file = new File(fileName);
	
			// Create the file if it does not exist or open if it does
	        if (!file.createNewFile()) {
	            // If the file does exist, open the file with the file permission of "r"
	            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
	            randomAccessFile.close();
	        }
			
			// Mode "rw" opens the file for writing and would create it if it were missing.
			RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
			FileChannel tempFileChannel = randomAccessFile.getChannel();
	
			// Write the prefix to the file so it can be seen which prefix (if any) holds the lock
			if (prefix != null) {
				tempFileChannel.write(ByteBuffer.wrap(prefix.getBytes("UTF-8")));
			}

	        // tryLock returns null rather than waiting when another process holds an overlapping
	        // lock; the lock covers byte 0 only and is exclusive.
	        FileLock fileLock = tempFileChannel.tryLock(0, 1, false);
			
			// Recorded before the null check so that cleanupFileLock still closes the channel and
			// file when the lock was refused.
			lockedFile.add(new LockedFile(randomAccessFile, tempFileChannel,
					fileName, fileLock));
	
			// So you get a valid lock or you blow out right away
			if (fileLock == null) {
				// Set before throwing so that callers can still report isLockHeldElsewhere after
				// activation fails.
				lockHeldElsewhere = true;
				String pattern = Messages
						.getServerString("ConnectionPoolService.AnotherServerProcessRunning"); //$NON-NLS-1$

				String message = NLS.bind(pattern, jdbcLocation);
				throw new TeamRepositoryException(message);
			}
	
		} catch (NonWritableChannelException e) {
	        // All three handlers build the same message naming the file and the location; only the
	        // chained cause differs.
	        String message = constructErrorObtainingFileLock(fileName,
					jdbcLocation);

			throw new TeamRepositoryException(message, e);
		} catch (ClosedChannelException e) {
	        String message = constructErrorObtainingFileLock(fileName,
					jdbcLocation);
			throw new TeamRepositoryException(message, e);
		} catch (IOException e) {
            String message = constructErrorObtainingFileLock(fileName,
	                    jdbcLocation);
			throw new TeamRepositoryException(message, e);
		}
	
	}

    /**
     * May return null; activate turns a blank value into null itself.
     */
    private String getPrefix() {
        IConfigurationPropertiesService propsService = (IConfigurationPropertiesService)
        		getService(IConfigurationPropertiesService.class);
		return propsService.getString("com.ibm.team.repository.db.schemaPrefix");
    }

	private String getTempDirLocation() {
		// An explicit system property wins, and java.io.tmpdir is used only when it is absent.
		String tmpDirLocation = System.getProperty("com.ibm.team.repository.tempDir", null);
		if (tmpDirLocation == null) {
	        tmpDirLocation = System.getProperty("java.io.tmpdir");
		}
		
		return tmpDirLocation;    
	}

	/**
	 * For example, a temp dir of /tmp and hash "abc" give "/tmp/_JazzRepoabc" on a system that
	 * uses "/" as the separator.
	 */
	private String constructJazzRepoFileName(File tempDir, String hashValue) {
		StringBuffer fileName = new StringBuffer(100);
		fileName.append(tempDir.getAbsolutePath());
		fileName.append(ConnectionPoolService.FIlE_SEPARATOR);
		fileName.append(ConnectionPoolService.JAZZ_REPOSITORY_PREFIX);
		fileName.append(hashValue);
		return fileName.toString();
	}

	private String constructErrorObtainingFileLock(String fileName,
			String jdbcLocation) {

		String pattern = Messages
				.getServerString("ConnectionPoolService.ExceptionObtainingFileLock"); //$NON-NLS-1$

		String message = NLS.bind(pattern, fileName, jdbcLocation);
		
		return message;
	}

    /**
     * Hook that subclasses can override to turn the lock off.
     */
    protected boolean shouldCreateWriteLock() {
        return true;
    }


	/**
	 * Returns the string that identifies the database for both the lock file and
	 * getCanonicalDatabaseLocation: the datasource name in J2EE mode, otherwise the provider's
	 * unique form of the JDBC location. The raw location is used, before any password merge.
	 */
	public String getWriteLockHash() throws TeamRepositoryException {
		String jdbcLocation = getStringConfigProperty("db.jdbc.location"); //$NON-NLS-1$
		if (jdbcLocation == null) {
        	// Reads the provider even in J2EE mode, so a provider must already be set here.
        	jdbcLocation = provider.getDefaultConnectionLocation();
		}
			
		if (isJ2EE()) {
			return getStringConfigProperty(PROPERTY_DB_J2EE_DATASOURCE);				
		} else {
			
        	if (jdbcLocation == null) {
        		String message = Messages.getServerString("JDBCConnectionSpec.requiresDbLocation"); //$NON-NLS-1$
        		// No location from configuration or from the provider means no lock name can be
        		// built.
        		throw new TeamRepositoryException(message);
			}
			
            String hash=null;
			try {
			    hash = provider.createLocation(jdbcLocation).getUniqueLocationString();
			} catch (Throwable e) {
				String pattern = Messages
						.getServerString("ConnectionPoolService.UnableToComputeUniqueURLLocation"); //$NON-NLS-1$
				String message = NLS.bind(pattern, jdbcLocation);
				getLog().error(message, e);
				hash = jdbcLocation;
			}
			return hash;
		} 
	}

    /**
     * Connects and disconnects as the provider extension comes and goes; callback errors are only
     * logged, so they never reach the registry.
     */
    private IExtensionServiceElementDescriptorListener<IDbProvider> createExtensionServiceListener() {
        return new IExtensionServiceElementDescriptorListener<IDbProvider>() {
            public void deactivated(IExtensionServiceElementDescriptor<IDbProvider> descriptor) {
                synchronized (ConnectionPoolService.this) {
                    try {
                        // Only the implementation currently in use triggers a disconnect; other
                        // descriptors are ignored.
                        if (provider == descriptor.getImplementation())
                            disconnectFromProvider();
                    } catch (Throwable e) {
                        getLog().error(FAILED_TO_GET_IMPLEMENTATION_MSG, e);
                    }
                }
            }
            
            public void activated(IExtensionServiceElementDescriptor<IDbProvider> descriptor) {
                synchronized (ConnectionPoolService.this) {
                    try {
                        // Reconnects only when no provider is bound, for example after an earlier
                        // deactivation; lock files are not taken again.
                        if (provider == null)  {
                            // The new descriptor is adopted so that initializeProvider reads its
                            // implementation.
                            providerDescriptor = descriptor;
                            connectToProvider(true);
                        }
                    } catch (Throwable e) {
                        getLog().error(FAILED_TO_GET_IMPLEMENTATION_MSG, e);
                    }
                }
            }
        };
    }
    
    private void initializeProvider()
            throws TeamRepositoryException {
        try {
			// A registry failure is wrapped as a TeamRepositoryException with the
			// provider-creation message.
			provider = providerDescriptor.getImplementation();
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(FAILED_TO_CREATE_DB_PROVIDER_MSG, e);
		}
		// Publishes the provider's info through the shared DbProviderInfo.CURRENT, which
		// disconnectFromProvider clears.
		DbProviderInfo.CURRENT.setWrappedProviderInfo(provider.getProviderInfo());
    }
    
    private void connectToProvider(boolean initializeProvider)
            throws TeamRepositoryException
    {
        if (initializeProvider) {
            initializeProvider();
        }
        // The version check is overridden only when the property is present; null leaves the
        // provider's default.
        Boolean overrideVersionCheck = getBooleanConfigProperty("db.override.versioncheck"); //$NON-NLS-1$
        if (overrideVersionCheck != null) {
            provider.overrideDbVersionCheck(overrideVersionCheck);
        }
        String vendor = getStringConfigProperty("db.vendor"); //$NON-NLS-1$
        if (vendor != null) {
            provider.setName(vendor);
        }

        // The comparison ignores case, so "jdbc" also selects JDBC; null or any other value ends
        // in the unsupported-type exception.
        String dbType = getStringConfigProperty(PROPERTY_DB_TYPE);

        if (VALUE_DB_TYPE_JDBC.equalsIgnoreCase(dbType)) {
            int poolSize = getIntegerConfigProperty(PROPERTY_DB_JDBC_POOL_SIZE);
            int poolWait = getIntegerConfigProperty(PROPERTY_DB_JDBC_POOL_WAIT);

            // Passing this lets the pool ask the service for settings such as the connection max
            // age.
            JDBCConnectionPool jdbcPool = new JDBCConnectionPool(getJdbcConnectionFactory(), poolSize, poolWait, provider, this);
            pool = jdbcPool;
            
            // Tracing and dumps are considered only when tracking is on; here dumps are just
            // announced, and they are produced in possiblePoolTracking.
            if (enableJdbcPoolTracking) {
                getLog().warn("JDBC pool tracking is enabled."); //$NON-NLS-1$
                if (enableJdbcPoolTraces) {
                    getLog().warn("JDBC pool tracing is enabled."); //$NON-NLS-1$
                    jdbcPool.setEnablePoolTraces(enableJdbcPoolTraces);
                }
                if (enableJdbcPoolTraceDumps) {
                    getLog().warn("JDBC pool trace dumps are enabled."); //$NON-NLS-1$
                }
            }
        }
        else if (VALUE_DB_TYPE_J2EE.equalsIgnoreCase(dbType)) {
            pool = getJ2EEConnectionPool();
        }
        else {
            throw new TeamRepositoryException(NLS.bind(DB_TYPE_NOT_SUPPORTED_MSG, dbType));
        }
        // Connected is published only after the pool has been assigned.
        setConnected(true);
    }

    private void setConnected(boolean connected) {

        // Each call replaces the provided properties with this one-entry table.
        Dictionary<String, String> properties = new Hashtable<String, String>();
        properties.put(CONNECTED, Boolean.toString(connected));
        setProvidedServiceProperties(IConnectionPoolService.class, properties);
    }

    private void disconnectFromProvider() {
        // Connected=false is published before the pool closes; the method works when the pool is
        // already null.
        setConnected(false);

        if (pool != null) {
            pool.close();
            pool = null;
        }

        DbProviderInfo.CURRENT.clearWrappedProviderInfo();
        
        provider = null;
    }

    @Override
    protected void deactivate() {
        synchronized (this) {
            // Disconnects before the file locks are released, so the pool is closed while the
            // locks are still held.
            disconnectFromProvider();
            
            // Do the cleanup for the file lock.
            cleanupFileLock();

            // Once removed, the listener and descriptor are nulled so a later activation starts
            // fresh.
            if (listener != null && providerDescriptor != null) {
                providerDescriptor.removeListener(listener);
            }
            listener =  null;
            providerDescriptor = null;
            if (registry != null) {
                registry.stop();
                registry = null;
            }
        }
        super.deactivate();
    }

	/**
	 * Releases every recorded lock and empties the list but keeps the list object.
	 */
	private void cleanupFileLock() {
        if (lockedFile != null) {
            for (LockedFile lf : lockedFile) {
            	lf.release();
            }
            lockedFile.clear();
        }
	}
    
    @Override
    public IDbProvider getProvider() {
        return provider;
    }
    
    @Override
    public IConnectionPool getConnectionPool() {
        return pool;
    }
    
    /**
     * Reuses the connection already open on this thread, or borrows one from the pool, turns
     * auto-commit on, and installs it for nested calls. Only the call that borrowed the connection
     * clears the thread-local and returns it to the pool, so an inner call on the same thread
     * never releases the outer call's connection.
     */
    @Override
    public <E> E withCurrentConnection(final IConnectionRunnable<E> runnable) throws TeamRepositoryException{
    	
    	IConnectionProvider localConnectionProvider = threadLocalConnections.get();
    	Connection localConnection = null;
    	boolean created = false;
    	if (localConnectionProvider == null) {
        	localConnection = getConnectionPool().getConnection();
        	prepareConnection(localConnection);
            localConnectionProvider = new StandardConnectionProvider(localConnection);
            // Installed only after the connection has been prepared.
            threadLocalConnections.set(localConnectionProvider);
            created = true;
    	} else {
    		// When the current provider is deferred, this may open its connection on demand.
    		localConnection = localConnectionProvider.getConnection();
    	}
        try {
            return runnable.run(localConnection);
        } catch (TeamRepositoryException e) {
            possiblePoolTracking(e);
            throw e;
        } finally {
        	if (created) {
                // Cleared before the release, so the thread no longer refers to a connection that
                // has gone back to the pool.
                threadLocalConnections.set(null);
                ((StandardConnectionProvider) localConnectionProvider).cleanup();
				cleanupCreatedConnection(localConnection);
            }
        }
    }

    private static void prepareConnection(Connection localConnection) throws InternalRepositoryException {
        try {
            localConnection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new InternalRepositoryException("Failed to prepare connection",e); //$NON-NLS-1$
        }
    }

    private void cleanupCreatedConnection(Connection localConnection) {
        getConnectionPool().releaseConnection(localConnection);
    }

    /**
     * Logs a pool report only when tracking is enabled and the pool is a JDBC pool; the lock keeps
     * concurrent reports from interleaving.
     */
    private void possiblePoolTracking(TeamRepositoryException e) {
        if (enableJdbcPoolTracking) {
            if (pool instanceof JDBCConnectionPool) {
                synchronized (this) {
                    getLog().warn("Generating pool report for exception: " + e.getLocalizedMessage());  //$NON-NLS-1$
                    getLog().warn(((JDBCConnectionPool)pool).getPoolTrackingReport());
                    if (enableJdbcPoolTraceDumps) {
                        try {
                            // The dump class is loaded by reflection, so the code still runs on
                            // JVMs that lack it; any failure is only logged.
                            Class<?> dumpClass = Class.forName("com.ibm.jvm.Dump");  //$NON-NLS-1$
                            Method dumpMethod = dumpClass.getMethod("JavaDump");     //$NON-NLS-1$
                            dumpMethod.invoke(null);
                        } catch (Throwable t) {
                            getLog().warn("Failed to produce javacore", t);  //$NON-NLS-1$
                        }
                    }
                }
            }
        }
    }

    @Override
    public <E> E withNewConnection(final IConnectionRunnable<E> runnable) throws TeamRepositoryException {
        // Hides the thread's current provider so withCurrentConnection borrows a fresh connection,
        // and restores the provider in finally even on failure.
        IConnectionProvider currentConnectionProvider = threadLocalConnections.get();
        try {
            threadLocalConnections.set(null);
            return withCurrentConnection(runnable);
        }
        finally {
            threadLocalConnections.set(currentConnectionProvider);
        }
    }


    /**
     * Stateless initializer shared by every deferred provider; it turns auto-commit on when a
     * connection is finally opened.
     */
    private static final IDeferredConnectionProvider.IRunnable PREPARE_CONNECTION = new IDeferredConnectionProvider.IRunnable() { @Override public void run(Connection conn) throws InternalRepositoryException { prepareConnection(conn); }};

    /**
     * Installs a deferred provider that borrows a connection only when first asked for one; the
     * inner finally releases any connection it opened, and the outer finally restores whatever
     * provider the thread had before.
     */
    @Override
    public <E> E withNewDeferredConnection(final IDeferredConnectionRunnable<E> runnable) throws TeamRepositoryException {
        IConnectionProvider currentConnectionProvider = threadLocalConnections.get();
        try {
            DeferredConnectionProvider dcp = new DeferredConnectionProvider();
            dcp.addInitializer(PREPARE_CONNECTION);
            threadLocalConnections.set(dcp);
            try {
                return runnable.run(dcp);
            } catch (TeamRepositoryException tre) {
                possiblePoolTracking(tre);
                throw tre;
            } finally {
                threadLocalConnections.set(null);
                dcp.cleanup();
            }
        } finally {
            threadLocalConnections.set(currentConnectionProvider);
        }
    }



    /**
     * With no provider on the thread, this delegates to withNewDeferredConnection. A deferred
     * provider is reused as it is, and a standard provider's connection is wrapped in a deferred
     * provider that is neither installed nor cleaned up here, so the release stays with the call
     * that opened the connection.
     */
    @Override
    public <E> E withCurrentDeferredConnection(IDeferredConnectionRunnable<E> runnable) throws TeamRepositoryException {
        IConnectionProvider localConnectionProvider = threadLocalConnections.get();
        if (localConnectionProvider == null) {
            return withNewDeferredConnection(runnable);
        }
        else {
            try {
                DeferredConnectionProvider dcp = null;
                if (localConnectionProvider instanceof DeferredConnectionProvider) {
                    dcp = (DeferredConnectionProvider)localConnectionProvider;
                }
                else {
                    dcp = new DeferredConnectionProvider(localConnectionProvider.getConnection());
                }
                return runnable.run(dcp);
            } catch (TeamRepositoryException e) {
                possiblePoolTracking(e);
                throw e;
            }
        }
    }


  /**
   * Wraps a connection that is already open; cleanup drops only the reference, and returning the
   * connection to the pool is left to withCurrentConnection.
   */
  public static class StandardConnectionProvider implements IConnectionProvider {
      
      private Connection conn;

      public StandardConnectionProvider(Connection conn) {
          this.conn = conn;
      }

      @Override
      public Connection getConnection() {
          return conn;
      }

      @Override
      public boolean isConnectionAvailable() {
          if (conn != null) {
              return true;
          }
          return false;
      }

      @Override
      public IDeferredConnectionProvider assertDeferred() throws ClassCastException {
          // This class does not implement IDeferredConnectionProvider, so the cast throws
          // ClassCastException unless a subclass implements that interface.
          return (IDeferredConnectionProvider)this;
      }

      public void cleanup() {
          conn = null;
      }

  }

  /**
   * Inner class, so it borrows from and releases to the enclosing service's current pool.
   */
  private class DeferredConnectionProvider implements IDeferredConnectionProvider {
      private Connection conn;
      /**
       * Once true, getConnection never borrows again and returns null.
       */
      private boolean cleanedUp = false;
      private java.util.List<IRunnable> initializers;

    

      public DeferredConnectionProvider() {
          super();
      }



      /**
       * The given connection counts as already open, so no initializers run for it; calling
       * cleanup on this provider would still hand it back to the pool.
       */
      public DeferredConnectionProvider(Connection conn) {
          this.conn = conn;
      }



      /**
       * Borrows lazily on the first call and runs the initializers in the order they were added.
       * On failure it cleans up, which releases a connection already borrowed and blocks retries,
       * and rethrows as an InternalRepositoryException.
       */
      public Connection getConnection() throws InternalRepositoryException {
          if (conn == null && !cleanedUp) {
              try {
                  this.conn = getConnectionPool().getConnection();
                  if (conn != null && initializers != null) {
                      for (IRunnable runnable : initializers) {
                          runnable.run(conn);
                      }
                  }
              }
              catch (InternalRepositoryException ire) {
                  cleanup();
                  throw ire;
              }
              catch (TeamRepositoryException tre) {
                  cleanup();
                  throw new InternalRepositoryException(tre.getMessage(),tre);
              }
          }
          return conn;
      }

      public boolean isConnectionAvailable() {
          if (conn != null) {
              return true;
          }
          return false;
      }

      public IDeferredConnectionProvider assertDeferred() {
          return this;
      }

      
      /**
       * The list is created on first use, so a provider without initializers keeps it null.
       */
      public void addInitializer(IRunnable initializer) {
          if (initializers == null) {
              initializers = new ArrayList<IRunnable>();
          }
          initializers.add(initializer);
      }



      /**
       * Can be called again safely: it releases only a connection that is still held, and always
       * marks the provider cleaned up.
       */
      public void cleanup() {
          if (conn != null) {
              cleanupCreatedConnection(conn);
          }
          cleanedUp = true;
          conn = null;
      }
      
    
      
  }


  /**
   * The datasource name is required; the connections are obtained through the JNDI service.
   */
  private IConnectionPool getJ2EEConnectionPool() throws TeamRepositoryException {
    String dataSourceName = getStringConfigProperty(PROPERTY_DB_J2EE_DATASOURCE);
    if (dataSourceName == null) {
        throw new TeamRepositoryException(NLS.bind(J2EE_DATASOURCE_NOT_SET_MSG, PROPERTY_DB_J2EE_DATASOURCE));
    }

    return new DataSourceConnectionPool(dataSourceName, (IJNDIService) getService(IJNDIService.class));
}

  private IConnectionFactory<IConnectionLeakWrapper> getJdbcConnectionFactory() throws TeamRepositoryException {
	// The configured location is read again here, apart from getWriteLockHash, so the provider's
	// default location is not applied on this path.
	String jdbcLocation = getStringConfigProperty("db.jdbc.location"); //$NON-NLS-1$

    String password = getStringConfigProperty(PROPERTY_DB_JDBC_PASSWORD);

    jdbcLocation = mergePasswordIntoLocation(jdbcLocation, password);

    return (IConnectionFactory) new ConnectionFactory(provider, jdbcLocation);
}

  /**
   * A blank location becomes null. With a non-null password, every "{password}" is replaced, for
   * example "u;pw={password}" with "s" gives "u;pw=s"; with a null password the placeholder stays
   * in place.
   */
  static String mergePasswordIntoLocation(String jdbcLocation, String password) {
      if (jdbcLocation != null && jdbcLocation.trim().length() == 0) {
          jdbcLocation = null;
      }

      if (password != null && jdbcLocation != null) {
          if (jdbcLocation.contains(PASSWORD_PATTERN)) {
              jdbcLocation = jdbcLocation.replace(PASSWORD_PATTERN, password);
          }
      }
      return jdbcLocation;
  }

/**
 * Compares without regard to case; a null type counts as not J2EE.
 */
private boolean isJ2EE() {
      String type = getStringConfigProperty(PROPERTY_DB_TYPE);
      if (type != null && type.equalsIgnoreCase(J2EE)) {
          return true;
      }
  
      return false;
  }


  /**
   * Delegates to the current pool, so it needs an active connection pool.
   */
  @Override
    public long getIdleTime() {
        return getConnectionPool().getIdleTime();
    }



    @Override
    public void setIdleTime(long ms) {
        getConnectionPool().setIdleTime(ms);
    }

    /**
     * Reads the pool field directly, so it also needs an active pool.
     */
    @Override
    public String getLoggableDatabaseLocation() {
        return pool.getLoggableDatabaseLocation();
    }

    @Override
    public String getCanonicalDatabaseLocation() throws TeamRepositoryException {
        // Returns the unhashed lock string, not the hash used in the lock file name.
        return getWriteLockHash();
    }

    /**
     * @return The repositories repo lock id.
     */
	@Override
    public String getRepoLockId() throws InternalRepositoryException {
		// The property is required; a missing value throws rather than falling back to a default.
		String lockId = getStringConfigProperty("db.repoLockId"); //$NON-NLS-1$
		if (lockId != null) {
			return lockId;
		}
		
		throw new InternalRepositoryException(MessageFormat.format(
				FAILED_TO_GET_REQUIRED_CONFIG_PROPERTY, new Object[] { "db.repoLockId" })); //$NON-NLS-1$
	}

    /**
     * @return True if the repo lock ids should be checked.
     */
	@Override
    public boolean shouldCheckRepoLockIds() throws InternalRepositoryException {
		// The decision itself is made by RepoLockIdUtil from the configured skip flag.
		boolean shouldCheckRepoLocks = RepoLockIdUtil.shouldCheckRepoLocks(isConfigPropSkipCheckTrue());

		
		return shouldCheckRepoLocks;
	}
	
	// Reads the required skip-check configuration property.
	private boolean isConfigPropSkipCheckTrue() throws InternalRepositoryException {
		// There is no default: a missing property throws instead of being read as false.
		Boolean shouldSkipCheckConfigProperty = getBooleanConfigProperty("db.repoLockId.skipCheck"); //$NON-NLS-1$
		if (shouldSkipCheckConfigProperty != null) {
			return shouldSkipCheckConfigProperty.booleanValue();
		}
		
		throw new InternalRepositoryException(MessageFormat.format(
				FAILED_TO_GET_REQUIRED_CONFIG_PROPERTY, new Object[] { "db.repoLockId.skipCheck" })); //$NON-NLS-1$
	}

	@Override
    public long getConnectionMaxAgeInMs() {
	    // Supplies the pool max age through the configuration-provider role that connectToProvider
	    // hands to the JDBC pool.
	    return getLongConfigProperty(PROPERTY_DB_JDBC_POOL_MAX_AGE);
	}
}
