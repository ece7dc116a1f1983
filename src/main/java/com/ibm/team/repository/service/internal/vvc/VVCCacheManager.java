package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel.ConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel.VersionQueryModel;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService.VersionAndStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The caches of the configuration cache service: the configurations by id and by item id, read
 * from the repository when first asked for; each configuration's concept map, read from its
 * current versions; and the concept of each storage URL those maps hold. What the service changes
 * in a transaction is kept for the thread until the outermost transaction ends: merged into the
 * caches when it commits, dropped when it rolls back. Outside a transaction a change is merged at
 * once.
 */
public class VVCCacheManager {

	/**
	 * The setting that tells the server is being migrated, false by default.
	 */
	public static final String MIGRATION_IN_PROGRESS = "vvc.migrationInProgress"; //$NON-NLS-1$

	/**
	 * What the thread changed in its transaction.
	 */
	private static class Pending {
		/**
		 * Keyed by configuration id, then concept; a later mapping of the same concept in the
		 * transaction replaces the earlier one.
		 */
		final Map<String, Map<String, VersionAndStorage>> versions = new HashMap<String, Map<String, VersionAndStorage>>();
		final List<ConfigurationUpdate> updates = new ArrayList<ConfigurationUpdate>();
		/**
		 * Merged before the deletions, so a configuration saved and then deleted in one
		 * transaction ends up out of the caches.
		 */
		final List<Configuration> saved = new ArrayList<Configuration>();
		final List<Configuration> deleted = new ArrayList<Configuration>();
	}

	private final IRepositoryItemService itemService;
	private final IServerQueryService queryService;
	private final IInternalTransactionService transactionService;

	/**
	 * These two maps always hold the same configurations, as cache and merge write and remove both
	 * together.
	 */
	private final Map<String, Configuration> configurationsById = new ConcurrentHashMap<String, Configuration>();
	private final Map<UUID, Configuration> configurationsByItemId = new ConcurrentHashMap<UUID, Configuration>();
	/**
	 * Keyed by item id; a map is only present once it has been read whole from the repository.
	 */
	private final Map<UUID, Map<String, VersionAndStorage>> conceptMaps = new ConcurrentHashMap<UUID, Map<String, VersionAndStorage>>();
	private final Map<String, String> conceptsByStorage = new ConcurrentHashMap<String, String>();
	/**
	 * Synchronized because a commit on any thread can add to it while the caller reads or clears
	 * it.
	 */
	private final List<ConfigurationUpdate> updateJobs = Collections.synchronizedList(new ArrayList<ConfigurationUpdate>());
	/**
	 * Set only while the thread is inside a transaction; outside one the Pending is never stored
	 * here.
	 */
	private final ThreadLocal<Pending> pending = new ThreadLocal<Pending>();

	/**
	 * The caches start empty; the service times its calls with the counter service itself.
	 */
	public VVCCacheManager(IRepositoryItemService itemService, IServerQueryService queryService, IInternalTransactionService transactionService,
			ICounterService counterService) throws TeamRepositoryException {
		this.itemService = itemService;
		this.queryService = queryService;
		this.transactionService = transactionService;
	}

	/**
	 * @return the configuration with this id, or null if there is none
	 */
	public Configuration getConfiguration(String configurationId) throws TeamRepositoryException {
		if (configurationId == null) {
			return null;
		}
		Configuration configuration = configurationsById.get(configurationId);
		if (configuration == null) {
			ConfigurationQueryModel model = ConfigurationQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			query.filter(model.id()._eq(query.newStringArg()));
			// A miss caches nothing, so asking again for an unknown id queries the repository
			// again.
			IItemQueryResult result = queryService.queryItems(query, configurationId);
			if (result.hasNext()) {
				// Only the first match is taken.
				configuration = cache((Configuration) itemService.fetchItem(result.nextHandles(1)[0], IRepositoryItemService.COMPLETE));
			}
		}
		return configuration;
	}

	/**
	 * @return the configuration of the handle, or null if there is none
	 */
	public Configuration getConfiguration(ConfigurationHandle handle) throws TeamRepositoryException {
		if (handle == null) {
			return null;
		}
		Configuration configuration = configurationsByItemId.get(handle.getItemId());
		if (configuration == null) {
			try {
				configuration = cache((Configuration) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE));
			} catch (ItemNotFoundException e) {
				// Only a missing item gives null; other failures of the fetch reach the caller.
				return null;
			}
		}
		return configuration;
	}

	/**
	 * Both keys are written so a lookup by id or by handle hits the same object.
	 */
	private Configuration cache(Configuration configuration) {
		configurationsById.put(configuration.getId(), configuration);
		configurationsByItemId.put(configuration.getItemId(), configuration);
		return configuration;
	}

	/**
	 * @return the concepts the configuration itself maps, each to its current version; a removed
	 *         concept to a mapping equal to the deleted marker. Never null.
	 */
	public Map<String, VersionAndStorage> getVersionURLFromCache(Configuration configuration) throws TeamRepositoryException {
		Map<String, VersionAndStorage> map = conceptMaps.get(configuration.getItemId());
		if (map != null) {
			return map;
		}
		// Built outside the cache and published only when complete, so no reader sees a
		// half-filled map.
		map = new ConcurrentHashMap<String, VersionAndStorage>();
		VersionQueryModel model = VersionQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		// Only current versions, so each concept maps to the mapping in force.
		query.filter(model.configuration()._eq(query.newItemHandleArg())._and(model.current()._isTrue()));
		query.select(model.concept(), model.version(), model.storage(), model.itemId());
		IDataQueryResult rows = queryService.queryData(query, configuration.getItemHandle());
		try {
			while (rows.hasNext()) {
				IDataRow row = rows.nextDataRow();
				// Also records each storage URL in the storage index, even if another thread's map
				// wins below.
				put(map, row.getString(0), new VersionAndStorage(row.getString(1), row.getString(2), row.getUUID(3)));
			}
		} finally {
			rows.close();
		}
		// If two threads read the same configuration at once, the first map stored wins and both
		// get it.
		Map<String, VersionAndStorage> known = conceptMaps.putIfAbsent(configuration.getItemId(), map);
		return known != null ? known : map;
	}

	/**
	 * Maps the concept in a concept map, if there is one, and records the concept of the storage.
	 */
	private void put(Map<String, VersionAndStorage> map, String concept, VersionAndStorage versionAndStorage) {
		// The map is null when the configuration's concept map has not been read; then only the
		// storage index changes.
		if (map != null) {
			map.put(concept, versionAndStorage);
		}
		// The deleted marker has no storage to index.
		if (!VVCConfigurationCacheService.DELETED_MARKER.equals(versionAndStorage)) {
			conceptsByStorage.put(versionAndStorage.storage, concept);
		}
	}

	/**
	 * @return the concept of a storage URL of the concept maps read, or null if it is not known
	 */
	public String getConceptFromCache(String storageURL) {
		return conceptsByStorage.get(storageURL);
	}

	/**
	 * @return the mapping of the concept that the thread made in its transaction, or null
	 */
	public VersionAndStorage getVersionInThreadLocalUpdates(String configurationId, String concept) {
		Pending changes = pending.get();
		Map<String, VersionAndStorage> versions = changes == null ? null : changes.versions.get(configurationId);
		return versions == null ? null : versions.get(concept);
	}

	public boolean checkIsConceptDeletedInThreadLocalUpdates(String configurationId, String concept) {
		return VVCConfigurationCacheService.DELETED_MARKER.equals(getVersionInThreadLocalUpdates(configurationId, concept));
	}

	/**
	 * Forgets the thread's mappings; what it changed still reaches the caches if its transaction
	 * commits.
	 */
	public void handleClearThreadLocalInfo() {
		// The done callback still holds the removed Pending and merges it on commit; a later
		// change in the same transaction starts a new Pending with its own callback.
		pending.remove();
	}

	/**
	 * The handle must not be null; its item id is read.
	 */
	public void handleAddToThreadLocal(String configurationId, String concept, String version, String storage, VersionHandle versionHandle, boolean isDeleted) {
		Pending changes = pending();
		Map<String, VersionAndStorage> versions = changes.versions.get(configurationId);
		if (versions == null) {
			versions = new HashMap<String, VersionAndStorage>();
			changes.versions.put(configurationId, versions);
		}
		versions.put(concept, new VersionAndStorage(version, storage, versionHandle.getItemId()));
		// Outside a transaction this merges into the caches at once.
		mergeUnlessPending(changes);
	}

	public void handlePushThreadLocal(ConfigurationUpdate update) {
		Pending changes = pending();
		changes.updates.add(update);
		mergeUnlessPending(changes);
	}

	public void handleCreateConfiguration(Configuration configuration) {
		saved(configuration);
	}

	public void handleUpdateDependencies(Configuration configuration) {
		saved(configuration);
	}

	public void handleArchive(Configuration configuration) {
		saved(configuration);
	}

	public void handleUnArchive(Configuration configuration) {
		saved(configuration);
	}

	public void handleConfigurationImmutable(Configuration configuration) {
		saved(configuration);
	}

	public void handleDeleteConfiguration(Configuration configuration) {
		Pending changes = pending();
		changes.deleted.add(configuration);
		mergeUnlessPending(changes);
	}

	private void saved(Configuration configuration) {
		Pending changes = pending();
		changes.saved.add(configuration);
		mergeUnlessPending(changes);
	}

	/**
	 * The updates that committed since the list was last cleared; the list itself, which the
	 * caller clears.
	 */
	public List<ConfigurationUpdate> getUpdateJobs() {
		// The live synchronized list: a caller iterating it must hold its lock.
		return updateJobs;
	}

	public boolean isMigrationInProgress() {
		// Read on every call, so a change of the setting takes effect without restart.
		return RepositoryServiceProperties.INSTANCE.getBooleanProperty(MIGRATION_IN_PROGRESS, false);
	}

	/**
	 * The thread's changes in its outermost transaction, merged when it commits; outside a
	 * transaction, new changes to merge at once.
	 */
	private Pending pending() {
		Pending changes = pending.get();
		if (changes != null) {
			return changes;
		}
		final Pending created = new Pending();
		final ITransactionStatus status = transactionService.getCurrentTransactionStatus();
		// Not stored in the thread local, so mergeUnlessPending merges it straight away.
		if (status == null) {
			return created;
		}
		pending.set(created);
		status.addDoneCallback(new Runnable() {
			public void run() {
				// The identity check leaves alone a newer Pending made after
				// handleClearThreadLocalInfo.
				if (pending.get() == created) {
					pending.remove();
				}
				// Removed before merging, so the thread never keeps changes that have already been
				// merged.
				if (committed(status)) {
					merge(created);
				}
			}
		});
		return created;
	}

	private static boolean committed(ITransactionStatus status) {
		try {
			// Anything but TRUE, including null, counts as rolled back and the changes are
			// dropped.
			return Boolean.TRUE.equals(status.get());
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the changes are then dropped as if rolled back.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	private void mergeUnlessPending(Pending changes) {
		// Identity, not equality: only the Pending stored for this transaction waits for the
		// commit.
		if (pending.get() != changes) {
			merge(changes);
		}
	}

	private void merge(Pending changes) {
		for (Configuration configuration : changes.saved) {
			cache(configuration);
		}
		for (Map.Entry<String, Map<String, VersionAndStorage>> entry : changes.versions.entrySet()) {
			// Versions are matched to configurations by id through the cache; an uncached
			// configuration gets its map read fresh later.
			Configuration configuration = configurationsById.get(entry.getKey());
			Map<String, VersionAndStorage> map = configuration == null ? null : conceptMaps.get(configuration.getItemId());
			for (Map.Entry<String, VersionAndStorage> version : entry.getValue().entrySet()) {
				put(map, version.getKey(), version.getValue());
			}
		}
		updateJobs.addAll(changes.updates);
		for (Configuration configuration : changes.deleted) {
			configurationsById.remove(configuration.getId());
			configurationsByItemId.remove(configuration.getItemId());
			// The storage index keeps the deleted configuration's URLs.
			conceptMaps.remove(configuration.getItemId());
		}
	}
}
