package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVVCQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.IVVCURIMapping;
import com.ibm.team.repository.service.vvc.ImmutableConfigurationException;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EClass;

/**
 * This provides the API for creating and manipulating VVC configurations and their concept to version mappings.
 * 
 * Configuration type values: 0 = stream (workspace), 1 = baseline, 2 = change set, 3 = immutable change set.
 * 
 * Lookups may include mappings of parent configurations and of dependent configurations.
 */

@SuppressWarnings("restriction")
public class VVCConfigurationCacheService extends AbstractService implements IVVCConfigurationCacheService,IInternalVVCConfigurationCacheService {

	public static final String VVC_SERVICE_GROUP = "VVC Configuration Cache Service";
	public static final String VVC_INTERNAL_SERVICE_GROUP = "VVC Internal Configuration Cache Service";
	public static final String VVC_INTERNAL_CONCRETE_SERVICE_GROUP = "VVC Internal Configuration Cache Implementaton Service";

	public static final String VVC_SERVICE_FACET_TIME = "Elapsed time (in ms)";

	public enum UnReferencedActionScope {
		allVersions,
		currentVersions,
		nonCurrentVersions,
		specifiedVersions
	}
	
	public static final String PUBLIC_CLASS_NAME = IVVCConfigurationCacheService.class.getName() + ".";
	public static final String PRIVATE_CLASS_NAME = IInternalVVCConfigurationCacheService.class.getName() + ".";
	public static final String IMPL_CLASS_NAME = VVCConfigurationCacheService.class.getName() + ".";

	public static final EClass VERSION_ECLASS = VvcmodelPackage.eINSTANCE.getVersion();

	private static final String CONFIG_TYPE_CHANGE_SET_IMMUTABLE = ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL.getLiteral();

	/**
	 * Deletions are recognised by equals against this marker, not by identity. Its version and
	 * storage are both "<deleted>".
	 */
	final static VersionAndStorage DELETED_MARKER = new VersionAndStorage("<deleted>", "<deleted>");

	private static final IItemType VERSION_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getVersion().getName(), "com.ibm.team.vvc");

	private VVCCacheManager cacheManagerService;

	private HashMap<String, IRangeCounter> counters = new HashMap<String, IRangeCounter>();

	/**
	 * The counters flag is read once, when the class loads. Changing the setting later has no
	 * effect on this class.
	 */
	private static final boolean areCountersEnabled = AbstractConfigurationHelperCache.areCountersEnabled();

	private IVVCUriConverterFactory converterFactory = null;
	
	Logger LOGGER = Logger.getLogger(VVCConfigurationCacheService.class);

	private IVVCURIMapping vvcMapping = null;

	/**
	 * Create the range counters for the public API methods and for selected internal methods.
	 */
	private void createCounters() {
		
		// Counters are keyed by method name only, so overloaded API methods share one counter. For
		// a repeated name, the later put replaces the earlier counter.
		Method[] publicMethods = IVVCConfigurationCacheService.class.getDeclaredMethods();
		for (Method publicMethod : publicMethods) {
			String qualifiedName = PUBLIC_CLASS_NAME + publicMethod.getName();
			IRangeCounter counter = getCounterService().createRangeCounter(
					VVC_SERVICE_GROUP, qualifiedName, VVC_SERVICE_FACET_TIME);
			counters.put(qualifiedName, counter);
		}

		String qualifiedName = PRIVATE_CLASS_NAME + "getUnreferencedStorageURLsSince";
		IRangeCounter counter = getCounterService().createRangeCounter(
				VVC_INTERNAL_SERVICE_GROUP, qualifiedName, VVC_SERVICE_FACET_TIME);
		counters.put(qualifiedName, counter);

		qualifiedName = IMPL_CLASS_NAME + "activate";
		counter = getCounterService().createRangeCounter(
				VVC_INTERNAL_CONCRETE_SERVICE_GROUP, qualifiedName, VVC_SERVICE_FACET_TIME);
		counters.put(qualifiedName, counter);

		qualifiedName = IMPL_CLASS_NAME + "getAllRelevantConfigurations";
		counter = getCounterService().createRangeCounter(
				VVC_INTERNAL_CONCRETE_SERVICE_GROUP, qualifiedName, VVC_SERVICE_FACET_TIME);
		counters.put(qualifiedName, counter);

		qualifiedName = IMPL_CLASS_NAME + "getCaches";
		counter = getCounterService().createRangeCounter(
				VVC_INTERNAL_CONCRETE_SERVICE_GROUP, qualifiedName, VVC_SERVICE_FACET_TIME);
		counters.put(qualifiedName, counter);

		qualifiedName = IMPL_CLASS_NAME + "getNewMappingsSince";
		counter = getCounterService().createRangeCounter(
				VVC_INTERNAL_CONCRETE_SERVICE_GROUP, qualifiedName, VVC_SERVICE_FACET_TIME);
		counters.put(qualifiedName, counter);
	}

	@Override
	protected void activate() {
		// Counters must exist before the first timed call, including the activate timing below.
		createCounters();
		long start = startCounter();
		try {
			// If the cache manager cannot be built, the error is only printed. cacheManagerService
			// stays null and later calls that use it will fail.
			this.cacheManagerService = new VVCCacheManager(getRepositoryItemService(), getServerQueryService(),
					(IInternalTransactionService)getService(IInternalTransactionService.class),getCounterService());
		} catch (TeamRepositoryException e) {
			e.printStackTrace();
		}
		if(areCountersEnabled){
			updateCounter(IMPL_CLASS_NAME + "activate", start);
		}
	}

	public void createConfiguration(final String configurationId, final String parentConfigurationId,
			final String configurationTypeString) throws TeamRepositoryException {
		long start = startCounter();
		if (configurationTypeString == null)
			throw new IllegalArgumentException("configurationTypeString may not be null");
		ConfigurationType configurationType = ConfigurationType.get(configurationTypeString);
		if (configurationType == null) {
			throw new IllegalArgumentException("Illegal value for configurationTypeString:  " + configurationTypeString);
		}
		// Type value 3, an immutable change set, cannot be created directly. It is reached only by
		// converting a type 2 change set in makeConfigurationImmutable.
		if (configurationType.getValue() == 3) {
			throw new IllegalArgumentException("May not create a configuration of type " + configurationType.getLiteral());
		}
		// Only a stream (value 0) may be created without a parent, and so act as a root.
		if (parentConfigurationId == null && configurationType.getValue() != 0) {
			throw new TeamRepositoryException("parentConfigurationId may be null only if configurationType is CONFIG_TYPE_WORKSPACE");
		}

		// check if the configuration ID has been used before
		if (cacheManagerService.getConfiguration(configurationId) != null)
			throw new TeamRepositoryException("configurationId already exists: " + configurationId);

		// The creation time is taken once, before validation, so it reflects when the call
		// started.
		final Timestamp creationTimestamp = new Timestamp(System.currentTimeMillis());
		Configuration parent = null;

		if (parentConfigurationId != null) {
			// find the parent and check to see if the parent is one of the allowed containers for a given child
			parent = getConfiguration(parentConfigurationId);

			// Allowed parent types: stream under baseline, baseline under stream, change set under
			// stream. The parent must also be unarchived.
			if ((configurationType.getValue() == 0) && (parent.getType().getValue() != 1)) {
				throw new TeamRepositoryException("Streams can only inherit from baselines");
			}
			if ((configurationType.getValue() == 1) && (parent.getType().getValue() != 0)) {
				throw new TeamRepositoryException("Baselines can only inherit from streams");
			}
			if ((configurationType.getValue() == 2) && (parent.getType().getValue() != 0)) {
				throw new TeamRepositoryException("Change sets can only inherit from streams");
			}
			if (parent.isArchived()) {
				throw new TeamRepositoryException("Cannot create a new configuration with an archived parent");
			}

		}

		final Configuration configuration = getConfiguration(configurationId);
		if (configuration != null) {
			throw new TeamRepositoryException("Configuration already exists: " + configurationId);
		}

		Configuration config = (Configuration) IConfiguration.ITEM_TYPE.createItem();
		if (parent != null) {
			config.setParent(parent);
			// A new baseline inherits the dependents of its parent stream. If that stream has
			// none, it takes the dependents of the stream's own parent.
			if (configurationType.getValue() == 1) {
				// copy the parent's dependency list
				List<Configuration> parentDependents = parent.getDependents();
				if (parentDependents != null && !parentDependents.isEmpty()) {
					config.getDependents().addAll(parentDependents);
				} else {
					// otherwise copy the dependency list of the parent's parent
					parent = getConfiguration(parent.getFullParent());
					if (parent != null) {
						parentDependents = parent.getDependents();
						if (parentDependents != null && !parentDependents.isEmpty()) {
							config.getDependents().addAll(parentDependents);
						}
					}
				}
			}
		}

		config.setContextId(IContext.PUBLIC);
		config.setId(configurationId);
		config.setCreationTime(creationTimestamp);
		config.setType(configurationType);

		Configuration newConfiguration = (Configuration) getRepositoryItemService().saveItem(config);
		// A baseline is saved twice: first as created, then marked immutable. The cache manager's
		// create handler is invoked only for the other types.
		if (configurationType.getValue() == 1) {
			// baselines are made immutable right after creation
			newConfiguration = (Configuration) newConfiguration.getWorkingCopy();
			newConfiguration.setImmutable(true);
			getRepositoryItemService().saveItem(newConfiguration);
		} else {
			cacheManagerService.handleCreateConfiguration(newConfiguration);
		}
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "createConfiguration", start);
		}
	}

	/**
	 * Indicates whether versionUri is the version mapped for conceptUri in the configuration, its dependents and,
	 * if includeParentConfigurations is true, its parent configurations.
	 */
	public boolean isVersionInConfiguration(String configurationId, String conceptUri, String versionUri,
			boolean includeParentConfigurations) throws TeamRepositoryException {

		if (configurationId == null)
			throw new IllegalArgumentException("configurationId must not be null");
		if (versionUri == null)
			throw new IllegalArgumentException("versionUri must not be null");
		if (conceptUri == null)
			throw new IllegalArgumentException("conceptUri must not be null");

		ArrayList<String> conceptList = new ArrayList<String>(1);
		conceptList.add(conceptUri);
		Map<String, VersionAndStorage> result = getInternalVersionsInConfiguration(configurationId, conceptList,
				includeParentConfigurations, true);
		boolean status;
		// A deleted concept comes back as null, so it reports false here.
		VersionAndStorage versionStorage = result.get(conceptUri);
		if (versionStorage != null && versionStorage.version.equals(versionUri)) {
			status = true;
		} else {
			status = false;
		}
		return status;
	}

	/**
	 * The suffix is "--" followed by digits, and only at the very end. For example "a--12" becomes
	 * "a", while "a--12b" is left unchanged.
	 */
	private static final java.util.regex.Pattern REVISION_SUFFIX = java.util.regex.Pattern.compile("--\\d+$");

	/**
	 * Returns the associated DM source item (model, link or linktype) if the given version is a DM item.
	 * 
	 * @param uri
	 *            URI of version OR storage
	 * @return associated concept, or null if the given uri is not a DM-related artifact.
	 */
	private static String getDMModelConceptFromVersionUri(String uri) {
		// strip the revision suffix and map the storage path to the concept path
		String res = REVISION_SUFFIX.matcher(uri).replaceFirst("");
		if (res.contains("/storage/com.ibm.xtools.rmps.models/")) {
			return res.replace("/storage/com.ibm.xtools.rmps.models/", "/models/");
		} else if (res.contains("/storage/com.ibm.xtools.rmps.links/")) {
			return res.replace("/storage/com.ibm.xtools.rmps.links/", "/links/");
		} else if (res.contains("/storage/com.ibm.xtools.rmps.linktypes/")) {
			return res.replace("/storage/com.ibm.xtools.rmps.linktypes/", "/linktypes/");
		}
		return null;
	}

	/**
	 * Returns the concept for the given storage URL, or null if none is known.
	 * 
	 * @param storageURL
	 * @throws TeamRepositoryException 
	 */
	private String getConceptForStorageURL(String storageURL) throws TeamRepositoryException {
		// Storage URLs under the three storage folders map to concepts by rewriting the path,
		// without consulting the cache.
		String concept = getDMModelConceptFromVersionUri(storageURL);
		if (concept != null)
			return concept;
		return cacheManagerService.getConceptFromCache(storageURL);
	}

	private VersionAndStorage getVersionURLInCacheOrUpdates(String configId, String concept,
			Map<String, VersionAndStorage> configURLs) {

		// Updates made earlier in the current thread's transaction take precedence over the shared
		// cache, so a reader in the same thread sees its own uncommitted writes.
		VersionAndStorage foundVersionAndStorage = cacheManagerService.getVersionInThreadLocalUpdates(configId, concept);
		if (foundVersionAndStorage == null)
			foundVersionAndStorage = configURLs.get(concept);
		return foundVersionAndStorage;
	}

	private Map<String, VersionAndStorage> getVersionURLInCacheOrUpdates(String configId, List<String>concepts,
			Map<String, VersionAndStorage> configURLs) {

		Map<String, VersionAndStorage> results = new HashMap<String, VersionAndStorage>(1);
	
		for (String concept : concepts) {
			// Same precedence as the single-concept lookup: thread-local updates first, then the
			// configuration's cached map. Concepts found in neither are left out of the result,
			// not mapped to null.
			VersionAndStorage foundVersionAndStorage = cacheManagerService.getVersionInThreadLocalUpdates(configId, concept);
			if (foundVersionAndStorage == null)
				foundVersionAndStorage = configURLs.get(concept);
			if(foundVersionAndStorage != null)  {
				// a deleted concept is reported as found with a null mapping
				if (foundVersionAndStorage.equals(DELETED_MARKER))
					results.put(concept, null);
				else
					results.put(concept, foundVersionAndStorage);
			}
		}
		return results;	

	}
	
	/**
	 * Iterate through the configuration and dependent configurations, and see if this conceptUri is in there.
	 * 
	 * @param configurationId
	 * @param conceptUri
	 * @return
	 * @throws TeamRepositoryException
	 */
	public boolean isConceptInConfiguration(String configurationId, String conceptUri, boolean includeParentConfigurations)
			throws TeamRepositoryException {

		if (configurationId == null)
			throw new IllegalArgumentException("configurationId must not be null");
		if (conceptUri == null)
			throw new IllegalArgumentException("conceptUri must not be null");

		ArrayList<String> conceptList = new ArrayList<String>(1);
		conceptList.add(conceptUri);
		Map<String, VersionAndStorage> result = getInternalVersionsInConfiguration(configurationId, conceptList,
				includeParentConfigurations, true);

		// concepts that were not found are mapped to null in the result
		boolean status;
		// Concepts that are deleted or not found both come back as null and report false.
		VersionAndStorage versionStorage = result.get(conceptUri);
		if (versionStorage != null) {
			status = true;
		} else {
			status = false;
		}
		return status;
	}

	/**
	 * Returns the versionURL registered for this configuration given the provided conceptURL
	 * 
	 * @param configurationId
	 * @param conceptUri
	 * @return
	 * @throws TeamRepositoryException
	 */
	public String getVersionInConfiguration(String configurationId, String conceptUri)
			throws TeamRepositoryException {

		long start = startCounter();
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null");
		}
		if (conceptUri == null)
			throw new IllegalArgumentException("conceptUri must not be null");

		ArrayList<String> conceptList = new ArrayList<String>(1);
		conceptList.add(conceptUri);
		Map<String, VersionAndStorage> result = getVersionsInConfiguration(configurationId, conceptList);
		String versionURL = null;
		VersionAndStorage versionStorage = result.get(conceptUri);
		// A deleted or unmapped concept yields null.
		if (versionStorage != null)
			versionURL = versionStorage.version;
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "getVersionInConfiguration", start);
		}
		return versionURL;

	}

	/**
	 * Update a configuration with one or more new versionable URLs, conceptURLs.
	 * 
	 * This API will fail if the configuration cannot be modified.
	 * 
	 * @param configurationId
	 *            the configuration to update with the new URLs
	 * @param addedVersions
	 *            a map of ConceptURL to VersionAndStorage
	 * @param removedConcepts
	 *            a collection of concept URLs which will be removed
	 * @throws TeamRepositoryException
	 *             indicates either an internal repository exception or that the configuration URLs may not be changed
	 */
	public void updateConfiguration(final String configurationId, final Map<String, VersionAndStorage> addedVersions,
			final Collection<String> removedConcepts)
			throws TeamRepositoryException {
		long start = startCounter();
		if (configurationId == null)
			throw new IllegalArgumentException("configurationId must not be null");
		if ((addedVersions == null) && (removedConcepts == null))
			throw new IllegalArgumentException("either addedVersions or removedVersions must not be null");

		// Values cannot be assigned to enclosing locals from an anonymous runnable, so one-element
		// arrays carry the configuration and its cached mappings out of the read transaction.
		final Object[] cachedVersionInfo = new Object[1];
		final Configuration[] configInfo = new Configuration[1];

		// The first transaction is read-only, passing true. It validates the configuration and
		// captures its cached mappings before any write starts.
		getTransactionService().runInTransaction(true, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				// Thread-local update state is cleared first, so leftovers from an earlier call on
				// this thread do not affect stale-data checks or lookups.
				cacheManagerService.handleClearThreadLocalInfo();
				Configuration configuration = getConfiguration(configurationId);
				if (configuration == null) {
					throw new ItemNotFoundException("Configuration not found: " + configurationId);
				}
				if (configuration.isArchived())
					throw new TeamRepositoryException("Configuration cannot be updated because it is archived: " + configurationId);
				// Baselines and immutable change sets are rejected before any version item is
				// created.
				if (isConfigurationTypeImmutable(configuration.getType().getValue()))
					throw new ImmutableConfigurationException("Configuration " + configurationId + " is immutable");
				configInfo[0] = configuration;
				cachedVersionInfo[0] = cacheManagerService.getVersionURLFromCache(configuration); // existing cached mappings
				return null;
			}
		});

		// Write the new versions in a separate, writable transaction:
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				handleConfigurationUpdates(configInfo[0], addedVersions, removedConcepts, (Map<String,VersionAndStorage>)cachedVersionInfo[0]);
				return null;
			}
		});

		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "updateConfiguration", start);
		}

	}

	/**
	 * Returns whether the provided configuration type is immutable (baseline or immutable change set).
	 * 
	 * @param configurationType
	 * @return
	 */
	private boolean isConfigurationTypeImmutable(int configurationType) {
		// Values 1, a baseline, and 3, an immutable change set, are the immutable types.
		if(configurationType == 1 ||
				configurationType == 3)
			return true;
		return false;
	}

	/**
	 * Updates the version list and the cache for the provided configuration and persists the changes.
	 * 
	 * @param configuration
	 * @param addedVersions
	 * @param removedConcepts
	 * @param cachedVersionInfo
	 * @throws TeamRepositoryException
	 */
	private void handleConfigurationUpdates(Configuration configuration, Map<String, VersionAndStorage> addedVersions,
			Collection<String> removedConcepts, Map<String, VersionAndStorage> cachedVersionInfo) throws TeamRepositoryException {
		final Timestamp creationTime = new Timestamp(System.currentTimeMillis());
		Timestamp oldestTime = creationTime;
		final List<VersionHandle> oldVersions = new ArrayList<VersionHandle>(1);
		Timestamp oldVersionTimestamp = null;
		
		if (removedConcepts != null) {
			for (String removedConcept:removedConcepts) {
				// Removals are stored as new current versions carrying DELETED_MARKER and the
				// deleted flag, so a removal is itself a versioned mapping.
				oldVersionTimestamp = createVersionItem(configuration, removedConcept, DELETED_MARKER, true, creationTime, oldVersions, cachedVersionInfo);
				// oldestTime ends up as the earliest creation time among the replaced versions,
				// and it never starts later than this update. For example, if replaced versions
				// were created at 10:00 and 09:30 and this update runs at 11:00, oldestTime is
				// 09:30.
				if((oldVersionTimestamp != null) && (oldVersionTimestamp.before(oldestTime)))
					oldestTime = oldVersionTimestamp;
			}
		}

		// Removals are processed before additions. A concept that appears in both ends with the
		// added version as its current mapping.
		if (addedVersions != null) {
			for (Map.Entry<String, VersionAndStorage> addedVersionEntry : addedVersions.entrySet()) {
				// Create the Version and save it to the DB:
				String concept = addedVersionEntry.getKey();
				VersionAndStorage version = addedVersionEntry.getValue();
				oldVersionTimestamp = createVersionItem(configuration, concept, version, false, creationTime, oldVersions,
						cachedVersionInfo);
				if((oldVersionTimestamp != null) && (oldVersionTimestamp.before(oldestTime)))
					oldestTime = oldVersionTimestamp;
			}
		}

		// The caller has already required that at least one of the two is non-null. The update is
		// queued even when both collections are empty.
		if ((addedVersions != null) || (removedConcepts != null)) {

			// record the update for later processing
			ConfigurationUpdate update = new ConfigurationUpdate(oldestTime, creationTime, oldVersions, configuration); 
			// The update is pushed to thread-local state. getUpdateJobs later drains the jobs held
			// by the cache manager.
			cacheManagerService.handlePushThreadLocal(update);
		}
	}

	@SuppressWarnings("deprecation")
	private Timestamp createVersionItem(Configuration config, String conceptName, VersionAndStorage versionAndStorage, boolean isDeleted, Timestamp creationTime,
			Collection<VersionHandle> oldVersions, Map<String, VersionAndStorage> cachedVersionInfo) throws TeamRepositoryException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Creating new version item for configuration: " + config.getId() + ", concept: " + conceptName
					+ ", version: " + versionAndStorage.version);
		}
		
		Version version = (Version) VERSION_ITEM_TYPE.createItem();
		version.setContextId(IContext.PUBLIC);
		version.setConfiguration(config);
		version.setConcept(conceptName);
		version.setVersion(versionAndStorage.version);
		version.setStorage(versionAndStorage.storage);
		version.setCurrent(true);
		
		version.setDeleted(isDeleted);
		version.setCreationTime(creationTime);
		
		Timestamp oldVersionTimeStamp = null;
		boolean retryForStaleData = false;
		// The current version is read again on each pass. A StaleDataException on the first save
		// causes one more attempt with fresh data, and a second stale failure is rethrown to the
		// caller.
		do {
			// Fetch the current version from the DB so we can mark it as not current (retried once on stale data):
			Version oldVersion = queryForCurrentVersion(conceptName, cachedVersionInfo);
			// If this thread has already deleted the concept in this transaction, the old row is
			// not marked non-current again. The new version item is still written.
			if (oldVersion != null && oldVersion.isCurrent() && !cacheManagerService.checkIsConceptDeletedInThreadLocalUpdates(config.getId(), conceptName)) {
				// The creation time is taken before the save. A failed stale attempt is followed
				// by a re-read that overwrites it, so the value returned comes from the version
				// actually replaced.
				oldVersionTimeStamp = oldVersion.getCreationTime();
				oldVersion = (Version) oldVersion.getWorkingCopy();
				try {
					oldVersion.setCurrent(false);
					VersionHandle oldVersionHandle = (VersionHandle) getRepositoryItemService().saveItemInTxn(oldVersion);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Saved version state: " + oldVersionHandle.getStateId().getUuidValue());
					}
					// Handles of replaced versions go into the ConfigurationUpdate, so later
					// processing knows which rows stopped being current.
					oldVersions.add(oldVersionHandle);
					retryForStaleData = false;
				} catch (StaleDataException e) {
					if (retryForStaleData) {
						throw e;
					} else {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Save attempt failed for version state: " + oldVersion.getStateId().getUuidValue());
						}
						retryForStaleData = true;
					}
				}
			} else {
				// no current version is left to retire
				retryForStaleData = false;
			}
		} while (retryForStaleData);
		
		
		// The new version is saved only after the previous current one has been turned off. This
		// keeps at most one current row per concept being written per call.
		VersionHandle newVersionHandle = (VersionHandle) getRepositoryItemService().saveItemInTxn(version);

		// Add the new versionAndStorage to the cache:
		cacheManagerService.handleAddToThreadLocal(config.getId(), version.getConcept(), version.getVersion(), version.getStorage(), newVersionHandle, isDeleted);
		return oldVersionTimeStamp;
	}

	/**
	 * Returns the current version for the provided concept. 
	 * 
	 * @param concept
	 *            the versionable artifact to search for
	 * @param conceptVersions
	 *            the cached mappings of the configuration
	 * @return the current (ie, latest) Version for the specific concept, or null if there is no cached item id
	 * @throws TeamRepositoryException
	 */
	private Version queryForCurrentVersion(String concept, Map<String, VersionAndStorage> conceptVersions) throws TeamRepositoryException {

		VersionHandle version = null;

		// Only the configuration's own cached map is consulted, and the version is fetched by its
		// cached item id. A concept with no cached item id has no old version to retire.
		VersionAndStorage vs = conceptVersions.get(concept);
		
		// A mapping without an itemId cannot be turned into a handle, so it is treated as having
		// no current version.
		if (vs != null && vs.itemId != null) {
			version = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, vs.itemId, null);
		}

		if (version != null) {
			return (Version) getRepositoryItemService().fetchItem(version, IRepositoryItemService.COMPLETE);
		}
		return null;
	}

	/**
	 * Add a collection of additional dependencies to the provided configuration.  
	 * 
	 * @param configurationId
	 * @param dependencies
	 * @throws TeamRepositoryException 
	 */
	public void addDependencies(final String configurationId, final Collection<String> dependencies) throws TeamRepositoryException {

		long start = startCounter();
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null");
		}
		// Null or empty dependency lists are rejected before any transaction starts.
		if (dependencies == null || dependencies.size() == 0)
			throw new IllegalArgumentException("dependencies must not be null or empty");

		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				Configuration configuration = getConfiguration(configurationId);
				if (configuration == null) {
					throw new TeamRepositoryException("Configuration not found in repository: " + configurationId);
				}
				if (configuration.isArchived()) {
					throw new TeamRepositoryException("Cannot add dependencies to an archived configuration");
				}
				// work item 366853 is allowing dependents on immutable change sets and baselines
				if (isConfigurationTypeImmutable(configuration.getType().getValue())) {
					if (LOGGER.isEnabledFor(Level.WARN)) {
						LOGGER.warn(String.format("WI 366853 is allowing addition of dependencies to %s %s", configuration.getType().toString(), configuration));
					}
				}
				// Ids that do not resolve to a configuration are dropped without error.
				List<ConfigurationHandle> dependencyHandles = getDependencyHandles(dependencies);

				Configuration configWorkingCopy = (Configuration) configuration.getWorkingCopy();
				// Dependents are appended. An id that is already a dependent is added again.
				configWorkingCopy.getDependents().addAll(dependencyHandles);
				// The saved item, not the working copy, is handed to the cache so it carries the
				// stored state.
				Configuration cacheReplacement = (Configuration) getRepositoryItemService().saveItem(configWorkingCopy);
				cacheManagerService.handleUpdateDependencies(cacheReplacement);
				return null;
			}
		});
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "addDependencies", start);
		}

	}

	/**
	 * Remove selected dependencies from the provided configuration.  
	 * 
	 * @param configurationId
	 * @param dependencies
	 * @throws TeamRepositoryException 
	 */
	public void removeDependencies(final String configurationId, final Collection<String> dependencies) throws TeamRepositoryException {

		long start = startCounter();
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null");
		}
		// Same precondition as addDependencies.
		if (dependencies == null || dependencies.size() == 0)
			throw new IllegalArgumentException("dependencies must not be null or empty");

		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				Configuration configuration = getConfiguration(configurationId);
				if (configuration == null) {
					throw new TeamRepositoryException("Configuration not found in repository: " + configurationId);
				}
				if (configuration.isArchived()) {
					throw new TeamRepositoryException("Cannot remove dependencies to an archived configuration");
				}
				// work item 366853 is allowing dependents on immutable change sets and baselines
				if (isConfigurationTypeImmutable(configuration.getType().getValue())) {
					if (LOGGER.isEnabledFor(Level.WARN)) {
						LOGGER.warn(String.format("WI 366853 is allowing removal of dependencies from %s %s", configuration.getType().toString(), configuration));
					}
				}
				
				Configuration configWorkingCopy = (Configuration) configuration.getWorkingCopy();
				List<ConfigurationHandle> currentDependents = configWorkingCopy.getDependents();

				// remove the configuration from the dependency list
				for (Iterator iter = currentDependents.iterator(); iter.hasNext();) {
					ConfigurationHandle dependent = (ConfigurationHandle) iter.next();
					// Each remaining handle is resolved to an id. Matching is done by
					// configuration id, not by handle.
					Configuration dependentConfig = getConfiguration(dependent);
					if (dependentConfig != null && dependencies.contains(dependentConfig.getId())) {
						iter.remove();
					}
				}

				// The saved working copy replaces the cached configuration so later lookups see
				// the new dependents.
				Configuration cacheReplacement = (Configuration) getRepositoryItemService().saveItem(configWorkingCopy);
				cacheManagerService.handleUpdateDependencies(cacheReplacement);
				return null;

			}
		});
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "removeDependencies", start);
		}
	}

	/**
	 * Return the ids of all dependents of the specified configuration, collected recursively.
	 * 
	 * @param configurationId
	 * @return
	 */
	public Collection<String> getDependencies(String configurationId) throws TeamRepositoryException {

		long start = startCounter();
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null");
		}
		Configuration configuration = getConfiguration(configurationId);
		if (configuration == null) {
			throw new ItemNotFoundException("Configuration not found in repository: " + configurationId);
		}

		// find all dependents of this configuration, recursively
		Set<Configuration> dependencies = new LinkedHashSet<Configuration>();
		// The LinkedHashSet keeps the first-seen order and drops configurations reached more than
		// once.
		getAllDependents(configuration, configuration.getType().getLiteral(), dependencies);
		
		List<String> dependencyIds = new ArrayList<String>(dependencies.size());
		for(ConfigurationHandle dependencyHandle : dependencies) {
			dependencyIds.add(getConfiguration(dependencyHandle).getId());
		}
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "getDependencies", start);
		}
		return dependencyIds;

	}

	protected List<ConfigurationHandle> getDependencyHandles(Collection<String> dependencies) throws TeamRepositoryException {
		List<ConfigurationHandle> handles = new ArrayList<ConfigurationHandle>(dependencies.size());
		for (String dependencyId : dependencies) {
			Configuration configuration = getConfiguration(dependencyId);
			if (configuration != null) {
				handles.add(configuration);
			}
		}
		return handles;
	}

	/**
	 * Archive the selected configuration. This means that the configuration is available to view but not able to check
	 * in or check out.
	 * 
	 * @param configurationId
	 */
	public void archiveConfiguration(final String configurationId) throws TeamRepositoryException {

		long start = startCounter();
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null");
		}
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				Configuration configuration = getConfiguration(configurationId);
				if (configuration == null) {
					throw new ItemNotFoundException("Configuration not found in repository: " + configurationId);
				}
				// Archiving sets every version of the configuration as unreferenced. Archiving a
				// configuration that is already archived is not an error: only the cache handler
				// runs.
				if (isConfigurationArchiveable(configuration)) {
					configuration = setConfigurationArchived(configuration, true);
					setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false);
				} else {
					if(!configuration.isArchived()) {
						throw new TeamRepositoryException("Child is unarchived");
					}
				}
				cacheManagerService.handleArchive(configuration);
				
				return null;
			}
		});
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "archiveConfiguration", start);
		}
	}
	
	/**
	 * UnArchive the selected configuration. This means that the configuration can be used for check in or check out.
	 * 
	 * @param configurationId
	 */
	public void unArchiveConfiguration(final String configurationId) throws TeamRepositoryException {
		
		long start = startCounter();
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null");
		}
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				Configuration configuration = getConfiguration(configurationId);
				if (configuration == null) {
					throw new ItemNotFoundException("Configuration not found in repository: " + configurationId);
				}
				// Unarchiving marks only the current versions as referenced again. Non-current
				// versions stay unreferenced.
				if (isConfigurationUnArchiveable(configuration)) {
					configuration = setConfigurationArchived(configuration,false);
					setUnReferencedFlag(configuration, UnReferencedActionScope.currentVersions, true);
				} else {
					// Reaching this branch with an archived configuration means it cannot be
					// unarchived because its full parent is archived. An already unarchived
					// configuration falls through to the cache handler.
					if(configuration.isArchived()) {
						// the parent is archived
						throw new TeamRepositoryException("Ancestor is archived");
					}
				}
				cacheManagerService.handleUnArchive(configuration);
				
				return null;
			}
		});
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "unArchiveConfiguration", start);
		}

	}

	/**
	 * This returns true if the given configuration is archived.
	 * 
	 * @param configurationId
	 * @return
	 * @throws TeamRepositoryException
	 */
	public boolean isConfigurationArchived(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null");
		}
		Configuration configuration = getConfiguration(configurationId);
		if (configuration == null) {
			throw new ItemNotFoundException("Configuration not found in repository: " + configurationId);
		}
		boolean result = configuration.isArchived();
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "isConfigurationArchived", start);
		}
		return result;
	}
	
	protected boolean isConfigurationUnArchiveable(Configuration config) throws TeamRepositoryException {
		// Make sure that the configuration itself is archived
		if (!config.isArchived()) {
			return false;
		}
		// A configuration without a full parent has no ancestor to block it. Only the direct full
		// parent is checked, not ancestors further up.
		Configuration parentConfig = getConfiguration(config.getFullParent());
		if (parentConfig != null) {
			if (parentConfig.isArchived()) {
				return false;
			}
		}
		return true;
	}
	

	private boolean isConfigurationArchiveable(Configuration config) throws TeamRepositoryException {
		// Make sure that the configuration itself is not archived
		if (config.isArchived()) {
			return false;
		}
		// baseline or stream
		if (config.getType().getValue() == 1 || config.getType().getValue() == 0) {
			// check to see if there are any unarchived configuration children
			if (checkForUnarchivedChildren(config)) {
				// children are not archived so this is not archiveable
				return false;
			}
		} else {
			// check for dependents if this is not a stream or baseline
			if (config.getDependents().size() > 0) {
				// there are still dependents - not archiveable
				return false;
			}
		}
		return true;
	}

	private boolean checkForUnarchivedChildren(Configuration configuration) throws TeamRepositoryException {

		IDataQueryResult queryResult = getServerQueryService().queryData(getDataQueryConfigurationChildren(),
				new Object[] { configuration.getItemHandle(), false });
		try {
			// The query selects children of this configuration whose archived flag is false. Any
			// row at all means some child is still unarchived.
			if (!queryResult.hasNext()) {
				// every child is archived
				return false;
			}

		} finally {
			queryResult.close();
		}

		// children not archived - not archiveable
		return true;
	}
	
	/**
	 * Set the value for archived
	 * 
	 * @param configuration
	 * @param archived
	 * @return
	 * @throws TeamRepositoryException
	 */
	protected Configuration setConfigurationArchived(Configuration configuration, boolean archived) throws TeamRepositoryException {

		Configuration configWorkingCopy = (Configuration) configuration.getWorkingCopy();
		configWorkingCopy.setArchived(archived);
		return (Configuration) getRepositoryItemService().saveItem(configWorkingCopy);
	}

	/**
	 * Returns the type of the configuration, as a String, which is one of the following:
	 * <p>
	 * CONFIG_TYPE_BASELINE - a configuration which will not be dependent on change sets and is immutable
	 * <p>
	 * CONFIG_TYPE_CHANGE_SET - an mutable configuration which is dependent on at least one other configuration
	 * <p>
	 * CONFIG_TYPE_CHANGE_SET_IMMUTABLE - an immutable configuration which is dependent on at least one other
	 * configuration
	 * <p>
	 * CONFIG_TYPE_WORKSPACE general mutable configuration
	 * 
	 * @param configurationId
	 * @return
	 * @throws TeamRepositoryException
	 */
	public String getConfigurationType(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null");
		}
		Configuration configuration = getConfiguration(configurationId);
		if (configuration == null) {
			throw new TeamRepositoryException("Configuration not found in repository: " + configurationId);
		}
		String result = configuration.getType().getLiteral();
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "getConfigurationType", start);
		}
		return result;
	}

	private boolean isConfigurationStream(String configurationId) throws TeamRepositoryException {
		String configType = getConfigurationType(configurationId);
		// The configuration type literal is compared with the workspace type constant.
		if (configType.equals(CONFIG_TYPE_WORKSPACE)) {
			return true;
		}
		return false;
	}

	/**
	 * Return the storage URLs of versions that are unreferenced and were created in the time range given. The time
	 * range is inclusive of the creation times.
	 * 
	 * @param sinceTimestamp
	 *            the beginning creation time.
	 * @param untilTimestamp
	 *            the end creation time.
	 * @return a data query result with storageURL as the first column in the result.
	 * @throws TeamRepositoryException
	 */
	public IDataQueryResult getUnreferencedStorageURLsSince(long sinceTimestamp, long untilTimestamp) throws TeamRepositoryException {

		long start = startCounter();
		Timestamp since = new Timestamp(sinceTimestamp);
		Timestamp until = new Timestamp(untilTimestamp);
		// The timestamps are passed in the order the query declares its arguments: lower bound
		// first, then upper bound.
		IDataQueryResult result = getServerQueryService().queryData(getDataQueryVersionStorageByUnreferencedStartEndTime(),
				new Timestamp[] { since, until });
		
		if(areCountersEnabled){
			updateCounter(PRIVATE_CLASS_NAME + "getUnreferencedStorageURLsSince", start);
		}
		return result;
	}

	/**
	 * Get a list of new mappings for a configuration since the given timestamp value.
	 * 
	 * @param configurationId
	 * @param sinceTimestamp
	 * @return
	 * @throws TeamRepositoryException
	 */
	public Map<String, VersionAndStorage> getNewMappingsSince(String configurationId, long sinceTimestamp)
			throws TeamRepositoryException {

		long start = startCounter();
		// Immutable configurations are rejected because they never receive new mappings.
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null");
		}
		Configuration configuration = this.getConfiguration(configurationId);
		if (configuration == null) {
			throw new ItemNotFoundException("Configuration not found in repository: " + configurationId);
		}
		// Only baselines and immutable change sets are treated as immutable here.
		if (isConfigurationTypeImmutable(configuration.getType().getValue())) {
			throw new TeamRepositoryException("This configuration is immutable and will not have new mappings: "
					+ configurationId);
		}
		
		Map<String, VersionAndStorage> result = queryForRecentVersions(configuration, sinceTimestamp);
		if(areCountersEnabled){
			updateCounter(IMPL_CLASS_NAME + "getNewMappingsSince", start);
		}
		return result;
	}

	/**
	 * Search the server for current versions of the configuration created at or after the given timestamp.
	 * 
	 * @param configuration
	 * @param sinceTimestamp
	 * @return a map of conceptUri to versionURIs (and storageURI)
	 * @throws TeamRepositoryException
	 */
	@SuppressWarnings("deprecation")
	private Map<String, VersionAndStorage> queryForRecentVersions(Configuration configuration, long sinceTimestamp)
			throws TeamRepositoryException {

		// The long is epoch milliseconds, converted as-is to a SQL timestamp.
		Timestamp since = new Timestamp(sinceTimestamp);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getNewMappingsSince: " + configuration.getId() + " sincetime: " + since);
		}
		IDataQueryResult result = getServerQueryService().queryData(getDataQueryVersionsByConfigurationAndModified(),
				new Object[] { configuration.getItemHandle(), since });
		try {
			Map<String, VersionAndStorage> conceptMap = new HashMap<String, VersionAndStorage>();
			while (result.hasNext()) {

				IDataRow row = result.nextDataRow();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("VersionsByConfigurationAndModified" + " - " + "concept: " + row.getString(0) + 
							" | version: " + row.getString(1) + 
							" | storage: " + row.getString(2) + 
							" | isDeleted: " + row.getBoolean(3));
				}
				VersionAndStorage newVersionStorage = new VersionAndStorage(row.getString(1), row.getString(2));
				boolean deleted = row.getBoolean(3);
				if(!deleted) {
					// Later rows for the same concept overwrite earlier ones in this map. A
					// deleted row leaves the key present with a null value.
					conceptMap.put(row.getString(0), newVersionStorage);
				} else{
					// a deleted concept is reported with a null mapping
					conceptMap.put(row.getString(0), null);
				}
			}
			
			return conceptMap;
		} finally {
			// The query result is closed even when reading a row fails.
			result.close();
		}
	}

	/**
	 * Make a configuration immutable.
	 * 
	 * This API will fail unless the configuration is a mutable, unarchived change set.
	 * 
	 * @param configurationId
	 * @throws TeamRepositoryException
	 */
	@SuppressWarnings("deprecation")
	public void makeConfigurationImmutable(final String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null");
		}

		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				Configuration configuration = getConfiguration(configurationId);
				if (configuration == null) {
					throw new ItemNotFoundException("Configuration not found in repository: " + configurationId);
				}
				if (isConfigurationTypeImmutable(configuration.getType().getValue())) {
					throw new TeamRepositoryException("This configuration is already immutable: " + configurationId);
				}
				if (configuration.isArchived()) {
					throw new TeamRepositoryException("Cannot make configuration immutable, it is archived: " + configurationId);
				}
				// After the immutable and archived checks, only a mutable change set (value 2)
				// remains eligible for conversion.
				if (configuration.getType().getValue() != 2) {
					throw new TeamRepositoryException("Invalid configuration type. Cannot make anything immutable other than changeset: " + configurationId);
				}
				configuration = (Configuration) configuration.getWorkingCopy();
				configuration.setType(ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL);
				// The converted configuration is saved before the cache is told, so the cache
				// holds the stored item.
				configuration = (Configuration) getRepositoryItemService().saveItem(configuration);
				cacheManagerService.handleConfigurationImmutable(configuration);
				return null;
			}
		});
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "makeConfigurationImmutable", start);
		}
	}

	public void deleteConfiguration(final String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null");
		}
		// The configuration is read before the transaction. The deletion inside the transaction
		// uses that same item.
		final Configuration configuration = getConfiguration(configurationId);
		if (configuration == null) {
			throw new ItemNotFoundException("Configuration does not exist in repository: " + configurationId);
		}
		// streams and baselines cannot be deleted
		if( configuration.getType().getValue() == 0 || configuration.getType().getValue() == 1) {
			throw new TeamRepositoryException("Invalid configuration type. Cannot delete configurations other than changeset or immutable changeset: " + configurationId);
		}
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				// The item is deleted before its versions are flagged as unreferenced, and both
				// happen in the same transaction.
				getRepositoryItemService().deleteItem(configuration);
				// Versions are flagged, not deleted, so getUnreferencedStorageURLsSince can later
				// report their storage.
				setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false);
				cacheManagerService.handleDeleteConfiguration(configuration);
				return null;
			}
		});
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "deleteConfiguration", start);
		}
	}

	
	
	private IDataQuery getDataQueryConfigurationChildren() {
		BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);

		// This takes two arguments: the parent handle and the archived value to match.
		query.filter(model.parent()._eq(query.newItemHandleArg())._and(model.archived()  ._eq(query.newBooleanArg())));

		query.select(model.archived());
		return query;
	}
	
	private IDataQuery getDataQueryVersionStorageByUnreferencedStartEndTime() {
		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);

		// Both bounds are inclusive. With since equal to until, only versions created at exactly
		// that instant match.
		query.filter(model.unreferenced()._eq(Boolean.TRUE)._and(model.creationTime()._gtOrEq(query.newDateTimeArg()))
				._and(model.creationTime()._ltOrEq(query.newDateTimeArg())));

		query.select(model.storage());
		return query;
	}

	private IItemQuery getItemQueryAllVersionsByConfiguration() {
		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);

		query.filter(model.configuration()._eq(query.newItemHandleArg()));
		return query;
	}

	private IDataQuery getDataQueryVersionsByConfigurationAndModified() {
		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);

		// Only current versions created at or after the given time are returned. Older current
		// mappings and superseded rows are excluded.
		query.filter(model.configuration()._eq(query.newItemHandleArg())
				._and(model.creationTime()._gtOrEq(query.newDateTimeArg()))._and(model.current()._isTrue()));

		// The column order concept, version, storage, deleted is what queryForRecentVersions reads
		// by index 0 to 3.
		query.select(model.concept(), model.version(), model.storage());
		query.select(model.deleted());
		return query;
	}

	private IItemQuery getItemQueryCurrentVersionsByConfiguration() {
		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);

		query.filter(model.configuration()._eq(query.newItemHandleArg())._and(model.current()._isTrue()));
		return query;
	}
	
	private IItemQuery getItemQueryNonCurrentVersionsByConfiguration() {
		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);

		query.filter(model.configuration()._eq(query.newItemHandleArg())._and(model.current()._isFalse()));
		return query;
	}
	
	private IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService)getService(IRepositoryItemService.class);
	}
	
	private IServerQueryService getServerQueryService() {
		return (IServerQueryService)getService(IServerQueryService.class);
	}
	
	private ICounterService getCounterService() {
		return (ICounterService)getService(ICounterService.class);
	}
	
	private ITransactionService getTransactionService() {
		return (ITransactionService)getService(ITransactionService.class);
	}
	
	
	/**
	 * Returns the versions mapped for the given concepts in the configuration, including its parents and dependents.
	 * Concepts without a mapping are mapped to null.
	 */

	public Map<String, VersionAndStorage> getVersionsInConfiguration(String configurationId,
			Collection<String> conceptUris) throws TeamRepositoryException {

		long start = startCounter();
		Map<String, VersionAndStorage> result = getInternalVersionsInConfiguration(configurationId, conceptUris, true, true);
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "getVersionsInConfiguration", start);
		}
		return result;
	}

	/**
	 * From the configuration, find the versions mapped for the provided concepts, optionally including the parent
	 * configurations and the dependent configurations.
	 * <p>
	 * If a concept is not found this method will return a null for this entry in the map returned to the caller
	 * 
	 * @param configurationId
	 *            the configuration for which to query the concept versions
	 * @param conceptUris
	 *            the concepts for which to see if there's a matching entry
	 * @return a map of all concepts and their matching VersionURLs and StorageURLs, NULL if there is none.
	 */
	private Map<String, VersionAndStorage> getInternalVersionsInConfiguration(String configurationId,
			Collection<String> conceptUris, boolean includeParentConfigurations, boolean includeDependents)
			throws TeamRepositoryException {

		if (configurationId == null)
			throw new IllegalArgumentException("configurationId must not be null");
		// An empty concept list is rejected. The result always has one key per distinct requested
		// concept.
		if ((conceptUris == null) || (conceptUris.isEmpty()))
			throw new IllegalArgumentException("conceptUris must not be null and should not be empty");

		ArrayList<String> configIds = new ArrayList<String>(1);
		configIds.add(configurationId);

		// get current live configuration list of related streams and change sets (which are dependents ...)
		Set<Configuration> relevantConfigs = getAllRelevantConfigurations(configIds, includeParentConfigurations, includeDependents);

		// get a map of all the concepts to version/storageURLs for all configurations from caches
		Map<Configuration, Map<String, VersionAndStorage>> configToVersionStorageMap = getCaches(relevantConfigs);

		Collection<String> urlsNotFound = new ArrayList<String>(1);
		Map<String, VersionAndStorage> result = new HashMap<String, VersionAndStorage>(1);

		ArrayList<String> urlsToIterate = new ArrayList<String>(1);
		urlsToIterate.addAll(conceptUris);

		for (Map.Entry<Configuration, Map<String, VersionAndStorage>> entry : configToVersionStorageMap.entrySet()) {

			Configuration config = entry.getKey();
			Map<String, VersionAndStorage> cache = entry.getValue();
			// getCaches may have stored a null cache for a configuration, so it is asked for again
			// here rather than passing null on to the lookup.
			if(cache == null) 
				cache = cacheManagerService.getVersionURLFromCache(config);
			// Concepts already settled by an earlier configuration are dropped before the next
			// lookup, so the first configuration in iteration order that knows a concept wins. The
			// LinkedHashSet from getAllRelevantConfigurations puts the configuration itself first,
			// then its dependents, then its parents and their dependents.
			urlsToIterate.removeAll(result.keySet());
			Map<String, VersionAndStorage> conceptMap = getVersionURLInCacheOrUpdates(config.getId(), urlsToIterate, cache);
			result.putAll(conceptMap);

			// Keys in result are distinct concepts, so this early exit is reached only once every
			// requested concept has an entry. That entry may be a real mapping or a null recorded
			// for a deletion. Configurations later in the iteration order are then never
			// consulted.
			if (result.size() == conceptUris.size()) {
				// found resources for all the input concepts.
				break;
			}
			
		}
		// make sure that we populate the null entries for any concept for which we did not find a mapping so that
		// the result set has the same size as the input set
		urlsNotFound.addAll(conceptUris);
		// Concepts never found get a null entry, so callers can tell them apart only from a
		// deletion by looking elsewhere.
		urlsNotFound.removeAll(result.keySet());
		for(String concept: urlsNotFound) {
			result.put(concept, null);
		}
		return result;
	}

	public List<ConfigurationUpdate> getUpdateJobs() {
		ArrayList<ConfigurationUpdate> jobs = new ArrayList<ConfigurationUpdate>(1);
		// Jobs are copied before the manager's list is cleared. This relies on getUpdateJobs
		// returning the same live list on both calls.
		jobs.addAll(cacheManagerService.getUpdateJobs());
		cacheManagerService.getUpdateJobs().clear();
		return jobs;
	}

	/**
	 * Given a configurationId, check to see if the storage URL is mapped in this configuration or its dependents,
	 * and, if includeParentConfigurations is true, in its parent configurations.
	 */
	public boolean isStorageURLInConfiguration(String configurationId, String storageURL, boolean includeParentConfigurations)
			throws TeamRepositoryException {

		if (configurationId == null) {
			throw new IllegalArgumentException("configurationIds must not be null");
		}
		if (storageURL == null) {
			throw new IllegalArgumentException("storageURL must not be null");
		}
		ArrayList<String> configIds = new ArrayList<String>(1);
		configIds.add(configurationId);
		return isStorageURLInConfigurations(configIds, storageURL, includeParentConfigurations);
	}

	/**
	 * This is a convenience method which implicitly includes the parent configurations.
	 */
	public boolean isVersionInConfiguration(String configurationId, String conceptUri, String versionUri)
			throws TeamRepositoryException {
		long start = startCounter();
		boolean result = isVersionInConfiguration(configurationId, conceptUri, versionUri, true);
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "isVersionInConfiguration", start);
		}
		return result;
	}

	/**
	 * This is a convenience method which implicitly includes the parent configurations.
	 */
	public boolean isConceptInConfiguration(String configurationId, String conceptUri) throws TeamRepositoryException {
		long start = startCounter();
		boolean result = isConceptInConfiguration(configurationId, conceptUri, true);
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "isConceptInConfiguration", start);
		}
		return result;
	}

	/**
	 * This is a convenience method which implicitly includes the parent configurations.
	 */
	public boolean isStorageURLInConfiguration(String configurationId, String storageURL) throws TeamRepositoryException {
		long start = startCounter();
		boolean result = isStorageURLInConfiguration(configurationId, storageURL, true);
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "isStorageURLInConfiguration", start);
		}
		return result;
	}

	/**
	 * Find all parents of this configuration, following the fullParent of the configuration. Change sets also add
	 * the parent of their parent.
	 * 
	 * @param configId
	 * @param configType
	 * @param includeDependents
	 * @param configurations
	 * @throws TeamRepositoryException
	 */
	private void getAllParents(Configuration configId, String configType, boolean includeDependents,
			Set<Configuration> configurations) throws TeamRepositoryException {

		// A snapshot does not walk its parents and only contributes its own dependents. Change
		// sets also pull in the grandparent, because their parent is a stream that itself has a
		// baseline parent.
		if (!configType.equals(CONFIG_TYPE_SNAPSHOT)) {
			Configuration parent = getConfiguration(configId.getFullParent());
			if (parent == null) {
				// no parent stream or baseline - we're at the root
				return;
			}
			configurations.add(parent);
			if (includeDependents) {
				getAllDependents(parent, parent.getType().getLiteral(), configurations);
			}

			if (configType.equals(CONFIG_TYPE_CHANGE_SET_IMMUTABLE) || configType.equals(CONFIG_TYPE_CHANGE_SET)) {
				// we are a change set and need to find the grandparent
				Configuration grandParent = getConfiguration(parent.getFullParent());
				if (grandParent == null) {
					return;
				}
				configurations.add(grandParent);
				if (includeDependents) {
					getAllDependents(grandParent, grandParent.getType().getLiteral(), configurations);
				}
			}
		} else {
			// a snapshot has no parents to dig through
			if (includeDependents) {
				getAllDependents(configId, configId.getType().getLiteral(), configurations);
			}
		}
	}

	/**
	 * Gather all the dependents for the configuration identified by configId.
	 * 
	 * @param configId
	 * @param configType
	 * @param configurations
	 * @throws TeamRepositoryException
	 */
	private void getAllDependents(Configuration configId, String configType, Set<Configuration> configurations)
			throws TeamRepositoryException {
		
		// With no own dependents, non-snapshots borrow the dependents of their parent. If the
		// parent has none and this is not a workspace, they borrow those of the grandparent.
		List<Configuration> dependents = configId.getDependents();
		if (dependents == null || dependents.isEmpty()) {
			if (configType.equals(CONFIG_TYPE_SNAPSHOT)) {
				// a snapshot without dependents
				return;
			}
			Configuration parent = getConfiguration(configId.getFullParent());
			if (parent != null) {
				dependents = parent.getDependents();
				if (dependents == null || (dependents.isEmpty() && !configType.equals(CONFIG_TYPE_WORKSPACE))) {
					// see if the stream has any dependents
					Configuration grandParentStream = getConfiguration(parent.getFullParent());
					if (grandParentStream != null) {
						dependents = grandParentStream.getDependents();
					}
				}
			}
		}
		if (dependents == null || dependents.isEmpty()) {
			return;
		}
		// add each dependent and, recursively, its dependents
		for(ConfigurationHandle dependent : dependents) {
			Configuration config = getConfiguration(dependent);
			if(config != null && configurations.add(config)) {
				getAllDependents(config, config.getType().getLiteral(), configurations);
			}
		}
	}

	/**
	 * From a list of configurations, check whether the storage URL is mapped in any of these configurations or their
	 * related configurations.
	 * 
	 * @param configIds
	 * @param storageURL
	 * @param includeParentConfigurations
	 * @return
	 */
	public boolean isStorageURLInConfigurations(Collection<String> configIds, String storageURL,
			boolean includeParentConfigurations) throws TeamRepositoryException {

		if (configIds == null || configIds.isEmpty())
			throw new IllegalArgumentException("configIds must not be null or empty");
		if (storageURL == null)
			throw new IllegalArgumentException("storageURL must not be null");

		// get current live configuration list of related streams and change sets
		Set<Configuration> relevantConfigs = getAllRelevantConfigurations(configIds, includeParentConfigurations, true);
		// get a map of all the concepts to version/storageURLs for all configurations
		Map<Configuration, Map<String, VersionAndStorage>> configToVersionStorageMap = getCaches(relevantConfigs);
		return isStorageURLInScope(storageURL, configToVersionStorageMap);
	}

	private Set<Configuration> getAllRelevantConfigurations(Collection<String> configIds,
			boolean includeParentConfigurations, boolean includeDependents) throws TeamRepositoryException {
		
		long start = startCounter();
		if (configIds == null)
			throw new IllegalArgumentException("configIds must not be null");
		if (configIds.isEmpty())
			throw new IllegalArgumentException("configIds must not be empty");

		Set<Configuration> resultConfigs = new LinkedHashSet<Configuration>(1);

		// collect each known configuration with its dependents and, optionally, its parents
		for (String configId : configIds) {

			// Unknown ids are skipped silently instead of raising an error.
			Configuration configuration = getConfiguration(configId);
			if (configuration == null)
				continue;			
			String configType = configuration.getType().getLiteral();
			resultConfigs.add(configuration);

			if (includeDependents)
				getAllDependents(configuration, configType, resultConfigs);

			// A root has no parents to add; the ids that follow are not affected.
			if (includeParentConfigurations && configuration.getFullParent() != null)
				getAllParents(configuration, configType, includeDependents, resultConfigs);

		}
		
		if(areCountersEnabled){
			updateCounter(IMPL_CLASS_NAME + "getAllRelevantConfigurations", start);
		}
		return resultConfigs;
	}

	/**
	 * Collect the cached concept maps for the given configurations.
	 * 
	 * @param configIds
	 * @return
	 * @throws TeamRepositoryException
	 */
	public Map<Configuration, Map<String, VersionAndStorage>> getCaches(Set<Configuration> configIds)
			throws TeamRepositoryException {

		long start = startCounter();
		if (configIds == null)
			throw new IllegalArgumentException("configIds must not be null");
		if (configIds.isEmpty())
			throw new IllegalArgumentException("configIds must not be empty");

		Map<Configuration, Map<String, VersionAndStorage>> results = new LinkedHashMap<Configuration, Map<String, VersionAndStorage>>(
				1);

		for (Configuration configId : configIds) {
			// The input is a Set, so this check never skips an entry. The LinkedHashMap keeps the
			// set's iteration order, which decides precedence in lookups.
			if (results.containsKey(configId))
				continue;
			// The value may be null. Readers fetch it again when they find null.
			Map<String, VersionAndStorage> value = cacheManagerService.getVersionURLFromCache(configId);
			results.put(configId, value);
		}
		if(areCountersEnabled){
			updateCounter(IMPL_CLASS_NAME + "getCaches", start);
		}
		return results;
	}

	/**
	 * See if this storageURL is in the scope provided by the configuration/version hash map. The first configuration
	 * that maps the concept decides the result.
	 * 
	 * @param storageURL
	 * @param configToVersionStorageMap
	 * @return
	 * @throws TeamRepositoryException 
	 */
	private boolean isStorageURLInScope(String storageURL,
			Map<Configuration, Map<String, VersionAndStorage>> configToVersionStorageMap)
			throws TeamRepositoryException {
		
		if (configToVersionStorageMap == null)
			throw new IllegalArgumentException("cache map must not be null");
		if (storageURL == null)
			throw new IllegalArgumentException("storageURL must not be null");

		
		String conceptURL = getConceptForStorageURL(storageURL);
		if (conceptURL == null)
			// If this is not a versionable item, then it is False
			return false;
		
		for (Map.Entry<Configuration, Map<String, VersionAndStorage>> entry : configToVersionStorageMap.entrySet()) {

			Configuration config = entry.getKey();
			Map<String, VersionAndStorage> cache = entry.getValue();
			if (cache == null)
				cache = cacheManagerService.getVersionURLFromCache(config);
			VersionAndStorage foundVersionAndStorage = getVersionURLInCacheOrUpdates(config.getId(),conceptURL, cache);
						
			if (foundVersionAndStorage != null) {
				// Only the first configuration that maps the concept decides the answer. A storage
				// URL held by a later configuration for the same concept does not count.
				return foundVersionAndStorage.storage.equals(storageURL);
			}
		}
		return false;
	}

	/**
	 * Returns true if the configuration itself maps the given conceptUri to the passed versionUri. Mappings of
	 * dependent or parent configurations are not considered.
	 */
	public boolean isVersionExplicitInConfiguration(String configurationId, String conceptUri, String versionUri) throws TeamRepositoryException {
		long start = startCounter();
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null");
		}
		if (versionUri == null)
			throw new IllegalArgumentException("versionUri must not be null");
		if (conceptUri == null)
			throw new IllegalArgumentException("conceptUri must not be null");
		
		Configuration configuration = getConfiguration(configurationId);
		if (configuration == null) {
			throw new TeamRepositoryException("Configuration not found in repository: " + configurationId);
		}

		Map<String, VersionAndStorage> result = cacheManagerService.getVersionURLFromCache(configuration);
		// Only the configuration's own cache is read, ignoring parents, dependents and this
		// thread's uncommitted updates.
		VersionAndStorage versionStorage = result == null ? null : result.get(conceptUri);
		boolean status = (versionStorage != null && versionStorage.version.equals(versionUri));
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "isVersionExplicitInConfiguration", start);
		}
		return status;
	}

	public IVVCQueryFilterExecutor getQueryFilterExecutor(Collection<String> configIds, QueryExecutorContext context)throws TeamRepositoryException{
		return new QueryFilterExecutor(configIds, context);
	}
	
	/**
	 * This filter executor will return all the results if there are no valid configurations, otherwise it is lazily loaded
	 * if there is a non-null list of configurations.
	 *
	 */
	private class QueryFilterExecutor implements IVVCQueryFilterExecutor {
		private Map<Configuration, Map<String, VersionAndStorage>> configToVersionStorageMap = null;
		private Collection<String> configIds;
		private IVVCUriConverter converter;
		public QueryFilterExecutor(Collection<String> queryConfigIds, QueryExecutorContext context){
			this.configIds = queryConfigIds;
			// The converter factory is read when the executor is created. Registering or removing
			// a factory afterwards does not affect existing executors.
			this.converter = (converterFactory != null) ? converterFactory.createVVCUriConverter(context) : null;
		}
		
		public boolean checkQueryScopeFor(String storageURI) throws TeamRepositoryException {
			// With no configuration ids, every storage URI counts as in scope.
			if (configIds == null || configIds.isEmpty())
				return true;
			// Caches are loaded once, on first use, and reused for the life of this executor, so
			// later mapping changes are not seen by it.
			if (configToVersionStorageMap == null)
				loadAllCachesForConfigs();
			// Without a converter the storage URI is tested as given.
			String uri = (converter != null) ? converter.getVVCRelatedUri(storageURI) : storageURI;
			return isStorageURLInScope(uri, configToVersionStorageMap);
		}

		/**
		 * Load the caches of all configurations relevant to the query.
		 * 
		 * @throws TeamRepositoryException 
		 */
		private void loadAllCachesForConfigs() throws TeamRepositoryException {
			Set<Configuration> relevantConfigs = getAllRelevantConfigurations(configIds, true, true);
			configToVersionStorageMap = getCaches(relevantConfigs);
		}		
	}

	public Collection<String> getExplicitConceptsInConfiguration(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null");
		}
		Configuration configuration = getConfiguration(configurationId);
		if (configuration == null) {
			throw new ItemNotFoundException("Configuration not found in repository: " + configurationId);
		}
		// Baselines and archived configurations are rejected. The result lists only the
		// configuration's own cached concepts and may be empty.
		if(configuration.isArchived() || configuration.getType().getValue() == 1 ) {
			throw new TeamRepositoryException("Invalid Configuration type: Configuration cannot be a baseline or archived");
		}
		
		ArrayList<String> conceptList = new ArrayList<String>(1);

		Map<String, VersionAndStorage> cache = cacheManagerService.getVersionURLFromCache(configuration);
		if(cache != null && !cache.isEmpty()) {
			conceptList.addAll(cache.keySet());
		}
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "getExplicitConceptsInConfiguration", start);
		}		
		return conceptList;
	}

	public String getParent(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		String result = null;
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null");
		}
		Configuration configuration = getConfiguration(configurationId);
		if (configuration != null) {
			Configuration parent = getConfiguration(configuration.getFullParent());
			// Both an unknown configuration and a root configuration yield null.
			result = (parent != null) ? parent.getId() : null;
		}
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "getParent", start);
		}
		return result;
	}
	
	
	/**
	 * Get the starttime for a counter.
	 * 
	 * @return
	 */
	private long startCounter() {
		return System.currentTimeMillis();
	}

	/**
	 * Update the named counter with a delta time per the start time.
	 * 
	 * @param methodName
	 * @param startTime
	 */
	private void updateCounter(String methodName, long startTime) {
		// Names without a registered counter are ignored silently.
		IRangeCounter counter = counters.get(methodName);
		if (counter != null) {
			// Elapsed time is measured in wall-clock milliseconds.
			getCounterService().updateCounter(counter, System.currentTimeMillis() - startTime);
		}
	}

	/**
	 * Returns the cached configuration for the given handle.
	 * 
	 * @param handle
	 * @return
	 * @throws TeamRepositoryException
	 */
	private Configuration getConfiguration(ConfigurationHandle handle) throws TeamRepositoryException {
		
		return cacheManagerService.getConfiguration(handle);
	}	

	/**
	 * Returns the cached configuration for the given id.
	 * 
	 * @param configurationId
	 * @return
	 * @throws TeamRepositoryException
	 */
	private Configuration getConfiguration(String configurationId) throws TeamRepositoryException {	
		return cacheManagerService.getConfiguration(configurationId);
	}

	/**
	 * Return the ids of all configurations in the repository.
	 */
	public Collection<String> getAllConfigurations() throws TeamRepositoryException {

		long start = startCounter();
		// A LinkedHashSet drops repeated ids and keeps query order.
		Collection<String> configIds = new LinkedHashSet<String>(1);
		IItemQueryResult queryResult = getServerQueryService().queryItems(getItemQueryAllConfigurations(),
				new Object[] {});
		while (queryResult.hasNext()) {
			// Handles are fetched in batches of at most 2048 to bound the size of each fetch.
			final IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
			IItem[] allConfigurations = getRepositoryItemService().fetchItems(configurationHandles,
					IRepositoryItemService.COMPLETE);

			for (IItem configurationItem : allConfigurations) {
				Configuration configuration = (Configuration) configurationItem;
				configIds.add(configuration.getId());
			}
		}
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "getAllConfigurations", start);
		}
		return configIds;
	}

	private IItemQuery getItemQueryAllConfigurations() {
		BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		return query;
	}

	/**
	 * For migration - mark all versions as unreferenced.
	 * 
	 * @param configId
	 * @throws TeamRepositoryException
	 */
	public void markAllVersionsAsUnReferenced(final String configId) throws TeamRepositoryException {
		long start = startCounter();
		// The migration-only methods check the migration flag before validating arguments.
		if (!cacheManagerService.isMigrationInProgress()) {
			throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
		}
		if (configId == null) {
			throw new IllegalArgumentException("configId must not be null");
		}
		
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				Configuration configuration = getConfiguration(configId);
				if (configuration == null) {
					throw new ItemNotFoundException("Configuration not found in repository: " + configId);
				}
				setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false);
				return null;
			}
		});
		
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "markAllVersionsAsUnReferenced", start);
		}

	}

	/**
	 * For migration - mark the specified versions as unreferenced.
	 * 
	 * @param configId
	 * @param versions
	 * @throws TeamRepositoryException
	 */
	public void markSpecifiedVersionsAsUnReferenced(final String configId, final Collection<String> versions) throws TeamRepositoryException {
		long start = startCounter();
		if (!cacheManagerService.isMigrationInProgress()) {
			throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
		}
		if (configId == null) {
			throw new IllegalArgumentException("configId must not be null");
		}		
		if(versions == null || versions.isEmpty()) {
			throw new IllegalArgumentException("versions must not be null and cannot be empty");
		}
		
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				Configuration configuration = getConfiguration(configId);
				if (configuration == null) {
					throw new ItemNotFoundException("Configuration not found in repository: " + configId);
				}
				setUnReferencedFlag(configuration, UnReferencedActionScope.specifiedVersions, false, versions);
				return null;
			}
		});
		
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "markSpecifiedVersionsAsUnReferenced", start);
		}

	}
	
	/**
	 * For migration - mark all non-current versions as unreferenced.
	 * 
	 * @param configId
	 * @throws TeamRepositoryException
	 */
	public void markNonCurrentVersionsAsUnReferenced(final String configId) throws TeamRepositoryException {
		
		long start = startCounter();
		if (!cacheManagerService.isMigrationInProgress()) {
			throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
		}
		if (configId == null) {
			throw new IllegalArgumentException("configId must not be null");
		}
		
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				Configuration configuration = getConfiguration(configId);
				if (configuration == null) {
					throw new ItemNotFoundException("Configuration not found in repository: " + configId);
				}
				setUnReferencedFlag(configuration, UnReferencedActionScope.nonCurrentVersions, false);
				return null;
			}
		});
		
		if(areCountersEnabled){
			updateCounter(PUBLIC_CLASS_NAME + "markNonCurrentVersionsAsUnReferenced", start);
		}

	}
	
	/**
	 * For migration - set versions as unreferenced.
	 * 
	 * @param configId
	 * @throws TeamRepositoryException
	 */
	public void setUnReferencedFlag(String configId, UnReferencedActionScope scope, boolean isReferenceable) throws TeamRepositoryException {
		
		if (!cacheManagerService.isMigrationInProgress()) {
			throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
		}
		if (configId == null) {
			throw new IllegalArgumentException("configId must not be null");
		}		
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				Configuration configuration = getConfiguration(configId);
				if (configuration == null) {
					throw new ItemNotFoundException("Configuration not found in repository: " + configId);
				}
				// This call resolves to the private overload taking a Configuration.
				setUnReferencedFlag(configuration, scope, isReferenceable);
				return null;
			}
		});
	}

	private void setUnReferencedFlag(Configuration configId, UnReferencedActionScope scope, boolean isReferenceable) throws TeamRepositoryException {
		// A null version collection means every version in scope is affected.
		setUnReferencedFlag(configId, scope, isReferenceable, null );
	}
	/**
	 * Set the unreferenced flag of the Versions of a configuration.
	 * 
	 * @param configId the configuration whose versions are set as referenced or unreferenced
	 * @param scope the scope at which the versions should be marked
	 * @param isReferenceable whether the versions will be referenceable
	 * @param versionsToBeSet the versions to set; null or empty sets every version in scope
	 * @throws TeamRepositoryException
	 */
	private void setUnReferencedFlag(Configuration configId, UnReferencedActionScope scope, boolean isReferenceable, Collection<String> versionsToBeSet)
			throws TeamRepositoryException {
		IItemQueryResult queryResult = null;

		// specifiedVersions queries all versions of the configuration. The filtering happens per
		// item below.
		if (scope == UnReferencedActionScope.allVersions || scope == UnReferencedActionScope.specifiedVersions)
		{
			queryResult = getServerQueryService().queryItems(getItemQueryAllVersionsByConfiguration(), new Object[] { configId });
		}
		else if (scope == UnReferencedActionScope.nonCurrentVersions) {
			queryResult = getServerQueryService().queryItems(getItemQueryNonCurrentVersionsByConfiguration(), new Object[] { configId });
		}
		else if (scope == UnReferencedActionScope.currentVersions)
		{
			queryResult = getServerQueryService().queryItems(getItemQueryCurrentVersionsByConfiguration(), new Object[] { configId });
		}
		// This is reached only if scope is null. Nothing is changed in that case.
		if(queryResult == null)return;
		// A null or empty collection means every version in scope is set. Otherwise versions are
		// matched by their version URI.
		final boolean checkVersionsCollection = (versionsToBeSet != null && !versionsToBeSet.isEmpty());
		
		try {
			while (queryResult.hasNext()) {
				// Versions are processed in batches of at most 2048 handles.
				final IItemHandle[] versionHandles = queryResult.nextHandles(2048);
				final IItem[] dbVersions = (IItem[]) getRepositoryItemService().fetchItems(versionHandles, IRepositoryItemService.COMPLETE);

				for (final IItem version : dbVersions) {
					Version next = (Version) version;
					if(checkVersionsCollection) {
						if(!versionsToBeSet.contains(next.getVersion())){
							continue;
						}
					} 
					// A version is saved only if its flag actually changes, so repeated calls
					// write nothing.
					boolean shouldWeSet = (isReferenceable && next.isUnreferenced()) || (!isReferenceable && !next.isUnreferenced()) ;
					if (shouldWeSet) {
						next =  (Version)next.getWorkingCopy();
						next.setUnreferenced(!isReferenceable);
						getRepositoryItemService().saveItemInTxn(next);
					}
				}

			}
		} finally {
			queryResult.close();
		}
	}

	public void registerUriConverterFactory(IVVCUriConverterFactory factory) throws TeamRepositoryException {
		converterFactory = factory;
	}
	
	public void unRegisterUriConverterFactory(IVVCUriConverterFactory factory) throws TeamRepositoryException {
		// The registered factory is cleared whatever factory is passed in.
		converterFactory = null;
	}
	
	
	public boolean doesConfigurationExist(String configId) throws TeamRepositoryException {
		{
			// Existence is judged by the cache manager's lookup alone.
			if(cacheManagerService.getConfiguration(configId) != null) return true;
			return false;
		}
	}

	public Configuration getConfigurationFromCache(String configId) throws TeamRepositoryException  {
		return getConfiguration(configId);
	}

	public void setVVCURIMapping(IVVCURIMapping mapping) throws TeamRepositoryException {
		vvcMapping = mapping;
	}

	public IVVCURIMapping getVVCURIMapping() {
		return vvcMapping;
	}

}
