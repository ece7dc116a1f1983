/*
 * Migrates settings from an older server home into the current one. It checks the merge state, the
 * server and the database, then logs in. It finds admin.properties and friends.rdf in the old
 * home's subfolder named by the lpaContextRoot parameter, reads the consumer key and storage
 * settings, moves the storage areas, removes the registered friend and its OAuth consumer, and
 * writes two keys into the new teamserver.properties. Fields filled by handleFriendsFile and
 * handleAdminFile are read by later steps, so that order is required. With onlyRemoveFriend set,
 * the merge check, admin file, storage move and properties update are skipped.
 */
package com.ibm.team.lpa.app.migration;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.sdk.storage.internal.IStorageServiceInternal;
import com.ibm.team.lpa.app.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import com.ibm.team.repository.service.internal.oauth.IInternalOAuthServiceProvider;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repotools.commands.upgrade.AbstractUpdateConfigurationFilesCommand;
import com.ibm.team.repotools.commands.upgrade.util.VersionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MigrateLPACommand extends AbstractUpdateConfigurationFilesCommand {

    /**
     * Return codes of execute; 0 means success, already merged, or a missing folder in
     * removal-only mode.
     */
    public static final int RC_DATABASE_DOES_NOT_EXIST = 1;
    public static final int RC_FAILED_TO_LOGIN = 2;
    public static final int RC_NO_OLD_JTS_HOME = 3;
    public static final int RC_NO_ADMIN_FILE = 4;
    public static final int RC_NO_FRIENDS_FILE = 5;
    public static final int RC_SERVER_IS_RUNNING = 6;
    public static final int RC_ERROR_UPDATING_CONFIGURATION_FILES = 7;
    public static final int RC_MERGED_BEFORE = 8;
    public static final int RC_NO_NEED_MERGE = 9;
    public static final int RC_NO_LPA_FOLDER = 10;
    /**
     * Parameter naming the subfolder of the old JTS home that holds the files to migrate.
     */
    private static final String LPA_CONTEXT_ROOT = "lpaContextRoot";

	/**
	 * Boolean parameter; when true, execute only removes the friend and OAuth consumer.
	 */
	private static final String ONLY_REMOVE_FRIEND = "onlyRemoveFriend";
	
	/**
	 * Set to true by unregisterApp before the friends service removes the friend.
	 */
	private static final String ALLOW_OFFLINE_FRIEND_REMOVAL_PROPERTY = "com.ibm.team.repository.service.internal.discovery.DiscoveryService.allowOfflineFriendRemoval";

    /**
     * Filled during execute; adminFile and friendsFile must be set before the handle methods read
     * them.
     */
    protected File adminFile = null;
    protected File friendsFile = null;
    protected String storageAreaLabel = null;
    protected String storageAreaName = null;
    protected String frontSideUrl = null;
	protected String consumerKey = null;
	protected String jtsRoot = null;
	/**
	 * Overwritten from the parameter at the start of execute.
	 */
	protected Boolean onlyRemoveFriend = false;
    
    /**
     * Loaded by unregisterApp and scanned by getFriendMatchForConsumerKey, so it must be loaded
     * first.
     */
    protected FriendsConfig friendsConfig = null;
    
    @Override
    protected int execute() throws Exception {
        // Tracked so the finally block logs out only after a successful login, including on early
        // returns.
        boolean loginSuccessful = false;
        onlyRemoveFriend = getBooleanParameter(ONLY_REMOVE_FRIEND);
        try {
            setDoNotStartServerOnVersionMismatchError();
            // Started before any service lookup or datastore call below.
            TeamServiceRegistry.INSTANCE.start(new String[0]);

            // Check whether the configuration has already been merged.
            if (!onlyRemoveFriend && isMerged()) {
            	// Removal-only mode skips this check, so it can still run against properties that
            	// already hold the merged keys.
            	logMigratedBefore();
            	return 0;
            }
            
            // Check that there is no server running against this database.
            if (isServerRunning()) {
                return RC_SERVER_IS_RUNNING;
            }

            // check that the database exists
            if (!databaseExists()) {
            	logDatabaseDoesNotExistMessage();
                return RC_DATABASE_DOES_NOT_EXIST;
            }

            // Log in to the datastore.
            loginSuccessful = login();
            if (!loginSuccessful) {
                return RC_FAILED_TO_LOGIN;
            }

            // Get the old JTS Home
            String oldJTSHome = getOldJTSHomeParameterValue();
            if (oldJTSHome == null) {
            	return RC_NO_OLD_JTS_HOME;
            }
            
            // Removal-only mode tests the old application version; full migration tests the old
            // JTS version, both against the same range.
            if (onlyRemoveFriend) {
            	if (!isNeedMerge4App()) {
	                logNoNeedMerge();
	                return RC_NO_NEED_MERGE;
	            }
            } else if (!isNeedMerge4JTS()) {
	            logNoNeedMerge();
	            return RC_NO_NEED_MERGE;
            }
            
            // For example, old home "/opt/jts" and parameter "lpa" give "/opt/jts/lpa".
            String oldLPAHome = new StringBuilder(oldJTSHome).append('/').append(getParameter(LPA_CONTEXT_ROOT)).toString();
            File oldLPAHomeDir = new File(oldLPAHome);
            if (!oldLPAHomeDir.exists() || !oldLPAHomeDir.isDirectory()) {
            	// Without the folder, full migration fails, while removal-only mode treats it as
            	// nothing to do and returns 0.
            	if (!onlyRemoveFriend )
            		return RC_NO_LPA_FOLDER;
            	else
            		return 0;
            }

            // check the location for the right files
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Case-insensitive, so "Admin.Properties" also matches.
                    return name.equalsIgnoreCase("admin.properties");
                }
            };
            File[] files = oldLPAHomeDir.listFiles(filter);
            // Exactly one match is required; zero or several matches fail with this code.
            if (files.length != 1) {
                return RC_NO_ADMIN_FILE;
            }
            adminFile = files[0];

            filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.equalsIgnoreCase("friends.rdf");
                }
            };
            files = oldLPAHomeDir.listFiles(filter);
            if (files.length != 1) {
                return RC_NO_FRIENDS_FILE;
            }
            
            friendsFile = files[0];
            
            // Read the consumer key from friends.rdf
            handleFriendsFile();
            
            // Read the storage area label, name and frontside url (for index folder's url) from admin.properties
            if (!onlyRemoveFriend) {
	            // Sets frontSideUrl and the storage fields that mergeIndex and
	            // updateTeamserverProperties use.
	            handleAdminFile();
	           
	            // Move the storage areas of the old frontside folders (templates, configs, index, projects, jobs) to internal ones.
	            mergeIndex();
	        }
            
            // Remove friend from the DiscoveryService
            unregisterApp();
    
            // update the jts teamserver.properties file with the LPA storage area
            if (!onlyRemoveFriend && !updateTeamserverProperties()) {
            	// Reached only when the properties file could not be saved.
            	logErrorMergingConfigurationFiles();
                return RC_ERROR_UPDATING_CONFIGURATION_FILES;
            }
            
         // log the Migrated Successfully info message.
	        logMigratedSuccessfully();
	
	
        } finally {
            // log-out of the datastore only if a previous login succeeded.
            if (loginSuccessful) {
                logout();
            }
        }

        // Reached only after every step above has finished without an early return.
        return 0;
    }

	protected void mergeIndex() {
		IStorageServiceInternal storageServiceInternal = (IStorageServiceInternal)getService(IStorageServiceInternal.class);
		IServerDescriptionService serverDescriptionService = (IServerDescriptionService)getService(IServerDescriptionService.class);
		// Also kept in a field, not just a local.
		this.jtsRoot = serverDescriptionService.getJazzTeamServerURI();
		Map<String, String> fronsideURLmapping = new HashMap<String, String>();
		
		fronsideURLmapping.put(getJpiUrl(frontSideUrl + "/templates"), getJpiUrl(jtsRoot + "lifecycle-project" + "/templates"));
		fronsideURLmapping.put(getJpiUrl(frontSideUrl + "/configs"), getJpiUrl(jtsRoot + "lifecycle-project" + "/configs"));
		fronsideURLmapping.put(getJpiUrl(frontSideUrl + "/index"), getJpiUrl(jtsRoot + "lifecycle-project" + "/index"));
		fronsideURLmapping.put(getJpiUrl(frontSideUrl + "/projects"), getJpiUrl(jtsRoot + "lifecycle-project" + "/projects"));
		fronsideURLmapping.put(getJpiUrl(frontSideUrl + "/jobs"), getJpiUrl(jtsRoot + "lifecycle-project" + "/jobs"));
		
		// Keyed by the consumer key read from friends.rdf; the third argument is passed as null.
		storageServiceInternal.moveStorageAreasToInternal(consumerKey, fronsideURLmapping, null);
	}

    /**
     * Returns true if any key starts with "com.ibm.team.lpa", which updateTeamserverProperties
     * writes, so a second run exits early through logMigratedBefore.
     */
    protected boolean isMerged() {
        // Read the configuration file, check whether already merged
        String newTeamServerPropertiesFileName = getNewJTSTeamServerProperties();
        Properties newTSP = readPropertiesFile(newTeamServerPropertiesFileName);
        for (Object key : newTSP.keySet()) {
            String keyString = (String) key;
            if ((keyString != null) && keyString.startsWith("com.ibm.team.lpa")) {
                return true;
            }
        }
        return false;
    }

    protected boolean updateTeamserverProperties() {

        // The backup is made before the file is rewritten, and its name goes into the header
        // comment.
        String backupJTSPropertiesFileName = backupNewJTSTeamServerProperties();
        String newTeamServerPropertiesFileName = getNewJTSTeamServerProperties();

        Properties newTSP = readPropertiesFile(newTeamServerPropertiesFileName);

        String comment = constructConfigurationFileUpdateComment(backupJTSPropertiesFileName);

        // Both values come from handleAdminFile and must be non-null, since Properties does not
        // accept null values.
        newTSP.put("com.ibm.team.lpa.storage.area.label", storageAreaLabel);
        newTSP.put("com.ibm.team.lpa.storage.area.name", storageAreaName);

        // A false result makes execute return RC_ERROR_UPDATING_CONFIGURATION_FILES.
        boolean saveSuccessful = storePropertiesFile(newTSP, newTeamServerPropertiesFileName, comment);
        return saveSuccessful;
    }

    /**
     * Loads admin.properties and closes the stream in finally even if loading fails; absent keys
     * leave the matching field null.
     */
    protected void handleAdminFile() throws IOException {
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(adminFile);
            props.load(fis);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

        storageAreaLabel = props != null ? props.getProperty("com.ibm.team.jfs.app.context.storage.area.label") : null;
        storageAreaName = props != null ? props.getProperty("com.ibm.team.jfs.app.context.storage.area.name") : null;
        frontSideUrl = props != null ? props.getProperty("com.ibm.team.jfs.app.context.frontside.url") : null;
    }
    
    /**
     * Parses friends.rdf and takes the consumer key of the first friend listed.
     */
    protected void handleFriendsFile() throws IOException {
    	FileInputStream fis = null;
        try {
            fis = new FileInputStream(friendsFile);
            FriendsConfig config = FriendsConfig.getFriendsConfig(fis);
            List<IFriend> friends = config.getFriends();
            consumerKey = friends.get(0).getOauthConsumerKey();
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Looks the service up anew on each call.
     */
    protected IInternalFriendsService getFriendsService() {
        return (IInternalFriendsService) getService(IInternalFriendsService.class);
    }

    protected IInternalOAuthServiceProvider internalOAuthService() throws TeamRepositoryException {
        return (IInternalOAuthServiceProvider) getService(IInternalOAuthServiceProvider.class);
    }
	
	/**
	 * Linear scan by consumer key; returns null when none matches. Needs friendsConfig loaded by
	 * unregisterApp.
	 */
	protected IFriend getFriendMatchForConsumerKey() {
		for (IFriend friend : friendsConfig.getFriends()) {
			if (friend.getOauthConsumerKey().equals(consumerKey)) {
				return friend;
			}
		}
		return null;
	}
    
    /**
     * Removes the friend matching consumerKey by its title, then deletes the OAuth consumer with
     * that key if one exists.
     */
    protected void unregisterApp() throws TeamRepositoryException, IOException {
    	// Set the allow offline removal system property.
    	System.setProperty(ALLOW_OFFLINE_FRIEND_REMOVAL_PROPERTY, Boolean.TRUE.toString());
    	
    	// Load in the friends config
        friendsConfig = getFriendsService().getFriendsConfig();
        
        // Get the friend matching the consumer key.
        IFriend friend = getFriendMatchForConsumerKey();
        // With no match the method returns without touching the OAuth consumer.
        if (friend == null) {
        	// No friend is registered with this consumer key
        	return;
    	}
        // Removal is keyed by the friend's title, not by the consumer key.
        getFriendsService().removeFriend(friend.getTitle());

		// Remove the consumer from the OAuth service
		if (internalOAuthService().getConsumer(consumerKey) != null) {
			internalOAuthService().deleteConsumer(consumerKey);
		}
    }
    
    @Override
    protected VersionChecker.VersionWrapper getPreviousVersion() throws UnknownVersionException {
        // The previous version is taken from the old JTS home.
        return getOldJTSVersion();
    }

	@Override
    protected boolean validatePreviousVersion() {
        // Delegates to the old JTS version check.
        return validateOldJTSVersion();
    }

    @Override
    protected int mergeTomcatConfigurationFiles() {
        // no Tomcat configuration files to merge
        return 0;
    }
    
    /**
	 * @return {@code true} if the old JTS version is in the range
	 *         {@code V301X_V502M1}, otherwise {@code false}.
	 */
	protected boolean isNeedMerge4JTS() {
		VersionChecker.VersionWrapper oldJTSVer;
		try {
			oldJTSVer = getOldJTSVersion();
		} catch (UnknownVersionException e) {
			// An unknown version is logged and treated as not needing a merge, leading to
			// RC_NO_NEED_MERGE.
			logError(e);
			return false;
		}
		return VersionRangeEnum.V301X_V502M1.isIncluded(oldJTSVer);
	}

	/**
	 * @return {@code true} if the old application version is in the range
	 *         {@code V301X_V502M1}, otherwise {@code false}.
	 */
	protected boolean isNeedMerge4App() {
		VersionChecker.VersionWrapper oldAppVer;
		try {
			oldAppVer = getOldApplicationVersion();
		} catch (UnknownVersionException e) {
			// Same handling as isNeedMerge4JTS, for the application version.
			logError(e);
			return false;
		}
		return VersionRangeEnum.V301X_V502M1.isIncluded(oldAppVer);
	}
    
    /**
     * Each log method writes a blank line, then the message looked up by its key.
     */
    protected void logMigratedSuccessfully() {
        String message = Messages.getServerString("MigrateLPACommand.MigratedSuccessfully");
        logEmptyInfoLine();
        logInfo(message);
    }
    
    protected void logMigratedBefore() {
        String message = Messages.getServerString("MigrateLPACommand.MergedBefore");
        logEmptyInfoLine();
        logInfo(message);
    }
    
    protected void logNoNeedMerge() {
        String message = Messages.getServerString("MigrateLPACommand.NoNeedMerge");
        logEmptyInfoLine();
        logInfo(message);
    }
    
    /**
     * Converts a URL through the JPI mapping service; on TeamRepositoryException it logs the
     * message and returns the input unchanged, so mergeIndex then maps the raw URL.
     */
    protected String getJpiUrl(String frontsideUrl) {
		try {
			IJPIMappingService jpiMappingService = (IJPIMappingService)getService(IJPIMappingService.class);
			return  jpiMappingService.urlToJpi(frontsideUrl);
		} catch (TeamRepositoryException e) {
			logError(e.getMessage());
		}
    	return frontsideUrl;  
	}
}
