package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.rdb.RepoProperties;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The progress of the online migration: the states to migrate and migrated of each old type, the
 * last state migrated (where a run resumes), the time spent and the estimated time to completion.
 * It is kept in JAZZ.PROPERTIES under keys starting with "NewTypeMigrationService.status.".
 */
public class NewTypeMigrationStatus {

	/**
	 * Every key this class writes starts with this prefix. Changing it orphans the statuses
	 * already stored.
	 */
	private static final String KEY = "NewTypeMigrationService.status."; //$NON-NLS-1$
	private static final String TYPE_KEY = KEY + "type."; //$NON-NLS-1$

	/**
	 * The states of an old type: to migrate, migrated and failed.
	 */
	public static class TypeStatus {
		/**
		 * These three counts are saved as "total,processed,failed", for example "120,40,2", which
		 * retrieveFromDb splits back by position.
		 */
		public int total;
		public int processed;
		public int failed;

		@Override
		public String toString() {
			return total + "," + processed + "," + failed; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * A TreeMap, so types are saved and printed in name order.
	 */
	private final Map<String, TypeStatus> itemTypes = new TreeMap<String, TypeStatus>();
	/**
	 * Counts of the transaction that has not committed yet, kept apart from the committed counts.
	 */
	private final Map<String, Integer> pendingProcessed = new HashMap<String, Integer>();
	private long totalStates;
	private long totalProcessed;
	private UUID idOnLastStateProcessed;
	/**
	 * Starts at the epoch, so a fresh status comes before any state's modified time.
	 */
	private Date modifiedOnLastStateProcessed = new Date(0);
	private long startTime = System.currentTimeMillis();
	private Date lastUpdated;
	/** Milliseconds spent migrating, and the states migrated in that time */
	private long processTime;
	/**
	 * Grows only through addPendingProcessed, not through setTotalProcessed, so that it pairs with
	 * processTime in the estimate.
	 */
	private long timedProcessed;
	private long estimatedOfflineTimeToCompletion;
	private long estimatedOnlineTimeToCompletion;

	public static NewTypeMigrationStatus retrieveFromDb(RepoProperties properties) throws TeamRepositoryException {
		NewTypeMigrationStatus status = new NewTypeMigrationStatus();
		for (String key : properties.getKeyNames()) {
			if (key.startsWith(TYPE_KEY)) {
				// A stored value with fewer than three parts, or with a part that is not a number,
				// makes this throw.
				String[] counts = properties.get(key, "0,0,0").split(","); //$NON-NLS-1$ //$NON-NLS-2$
				TypeStatus type = status.typeStatus(key.substring(TYPE_KEY.length()));
				type.total = Integer.parseInt(counts[0]);
				type.processed = Integer.parseInt(counts[1]);
				type.failed = Integer.parseInt(counts[2]);
			}
		}
		status.totalStates = Long.parseLong(properties.get(KEY + "totalStates", "0")); //$NON-NLS-1$ //$NON-NLS-2$
		status.totalProcessed = Long.parseLong(properties.get(KEY + "totalProcessed", "0")); //$NON-NLS-1$ //$NON-NLS-2$
		String id = properties.get(KEY + "idOnLastStateProcessed", null); //$NON-NLS-1$
		status.idOnLastStateProcessed = id == null ? null : UUID.valueOf(id);
		status.modifiedOnLastStateProcessed = new Date(Long.parseLong(properties.get(KEY + "modifiedOnLastStateProcessed", "0"))); //$NON-NLS-1$ //$NON-NLS-2$
		// When no start time is stored, the start time stays the time this object was created.
		status.startTime = Long.parseLong(properties.get(KEY + "startTime", String.valueOf(status.startTime))); //$NON-NLS-1$
		String lastUpdated = properties.get(KEY + "lastUpdated", null); //$NON-NLS-1$
		status.lastUpdated = lastUpdated == null ? null : new Date(Long.parseLong(lastUpdated));
		status.processTime = Long.parseLong(properties.get(KEY + "processTime", "0")); //$NON-NLS-1$ //$NON-NLS-2$
		status.timedProcessed = Long.parseLong(properties.get(KEY + "timedProcessed", "0")); //$NON-NLS-1$ //$NON-NLS-2$
		status.estimatedOfflineTimeToCompletion = Long.parseLong(properties.get(KEY + "estimatedOfflineTimeToCompletion", "0")); //$NON-NLS-1$ //$NON-NLS-2$
		status.estimatedOnlineTimeToCompletion = Long.parseLong(properties.get(KEY + "estimatedOnlineTimeToCompletion", "0")); //$NON-NLS-1$ //$NON-NLS-2$
		return status;
	}

	public void saveToDb(RepoProperties properties) throws TeamRepositoryException {
		for (String key : properties.getKeyNames()) {
			// Removes the stored types that are no longer in itemTypes, so that they do not come
			// back on the next retrieveFromDb.
			if (key.startsWith(TYPE_KEY) && !itemTypes.containsKey(key.substring(TYPE_KEY.length()))) {
				properties.remove(key);
			}
		}
		for (Map.Entry<String, TypeStatus> e : itemTypes.entrySet()) {
			properties.put(TYPE_KEY + e.getKey(), e.getValue().toString());
		}
		properties.put(KEY + "totalStates", String.valueOf(totalStates)); //$NON-NLS-1$
		properties.put(KEY + "totalProcessed", String.valueOf(totalProcessed)); //$NON-NLS-1$
		if (idOnLastStateProcessed == null) {
			properties.remove(KEY + "idOnLastStateProcessed"); //$NON-NLS-1$
		} else {
			properties.put(KEY + "idOnLastStateProcessed", idOnLastStateProcessed.getUuidValue()); //$NON-NLS-1$
		}
		properties.put(KEY + "modifiedOnLastStateProcessed", String.valueOf(modifiedOnLastStateProcessed.getTime())); //$NON-NLS-1$
		properties.put(KEY + "startTime", String.valueOf(startTime)); //$NON-NLS-1$
		// A null lastUpdated leaves any stored value as it is. A null idOnLastStateProcessed, by
		// contrast, removes its key.
		if (lastUpdated != null) {
			properties.put(KEY + "lastUpdated", String.valueOf(lastUpdated.getTime())); //$NON-NLS-1$
		}
		properties.put(KEY + "processTime", String.valueOf(processTime)); //$NON-NLS-1$
		properties.put(KEY + "timedProcessed", String.valueOf(timedProcessed)); //$NON-NLS-1$
		properties.put(KEY + "estimatedOfflineTimeToCompletion", String.valueOf(estimatedOfflineTimeToCompletion)); //$NON-NLS-1$
		properties.put(KEY + "estimatedOnlineTimeToCompletion", String.valueOf(estimatedOnlineTimeToCompletion)); //$NON-NLS-1$
	}

	private TypeStatus typeStatus(String typeName) {
		TypeStatus type = itemTypes.get(typeName);
		if (type == null) {
			type = new TypeStatus();
			itemTypes.put(typeName, type);
		}
		return type;
	}

	/**
	 * Returns the map itself, not a copy. Changes made to it are written by the next saveToDb.
	 */
	public Map<String, TypeStatus> getItemTypes() {
		return itemTypes;
	}

	public long getTotalStates() {
		return totalStates;
	}

	public void setTotalStates(long totalStates) {
		this.totalStates = totalStates;
	}

	/**
	 * Sets the states of the type to migrate, and adds them to the total.
	 */
	public void setTotalStates(String typeName, int count) {
		typeStatus(typeName).total = count;
		// totalStates grows by count on every call, whatever the type held before.
		totalStates += count;
	}

	public long getTotalProcessed() {
		return totalProcessed;
	}

	public void setTotalProcessed(long totalProcessed) {
		this.totalProcessed = totalProcessed;
	}

	/**
	 * Sets the states of the type migrated, and adds them to the total.
	 */
	public void setTotalProcessed(String typeName, int count) {
		typeStatus(typeName).processed = count;
		// totalProcessed grows by count on every call, whatever the type held before.
		// timedProcessed is left unchanged.
		totalProcessed += count;
	}

	/**
	 * Counts a state of the type migrated in the current transaction.
	 */
	public void incPendingProcessed(String typeName) {
		Integer count = pendingProcessed.get(typeName);
		pendingProcessed.put(typeName, count == null ? 1 : count + 1);
	}

	/**
	 * Adds the states counted in the transaction, which commits, to the migrated states.
	 */
	public void addPendingProcessed() {
		for (Map.Entry<String, Integer> e : pendingProcessed.entrySet()) {
			// Adds to the committed counts only when the transaction commits.
			typeStatus(e.getKey()).processed += e.getValue();
			totalProcessed += e.getValue();
			timedProcessed += e.getValue();
		}
		// Cleared so that the next transaction starts its counts from zero.
		pendingProcessed.clear();
	}

	/**
	 * Drops the counts of a transaction that did not commit, so that they never reach the migrated
	 * states.
	 */
	public void clearPendingProcessed() {
		pendingProcessed.clear();
	}

	public UUID getIdOnLastStateProcessed() {
		return idOnLastStateProcessed;
	}

	public void setIdOnLastStateProcessed(UUID idOnLastStateProcessed) {
		this.idOnLastStateProcessed = idOnLastStateProcessed;
	}

	public Date getModifiedOnLastStateProcessed() {
		return modifiedOnLastStateProcessed;
	}

	public void setModifiedOnLastStateProcessed(Date modifiedOnLastStateProcessed) {
		this.modifiedOnLastStateProcessed = modifiedOnLastStateProcessed;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void incProcessTime(long time) {
		processTime += time;
	}

	/**
	 * Estimates the time to migrate the remaining states from the time the migrated ones took:
	 * offline, without pauses, and online, where the migration takes the priority's percentage of
	 * the time.
	 */
	public void calculateCompletionTimes(int priority) {
		// Clamped at zero in case more states were migrated than were counted.
		long remaining = Math.max(0, totalStates - totalProcessed);
		// Example: 1000 states with 400 migrated leaves 600 remaining. If 300 states were timed
		// over 60000 ms, the estimate is 600 * 60000 / 300 = 120000 ms. With nothing timed yet,
		// the estimate is 0.
		estimatedOfflineTimeToCompletion = timedProcessed == 0 ? 0 : remaining * processTime / timedProcessed;
		// With priority 25, 120000 becomes 480000 ms. A priority of 0 or below counts as 1, which
		// gives 100 times the offline estimate.
		estimatedOnlineTimeToCompletion = estimatedOfflineTimeToCompletion * 100 / Math.max(1, priority);
	}

	public long getEstimatedOfflineTimeToCompletion() {
		return estimatedOfflineTimeToCompletion;
	}

	public long getEstimatedOnlineTimeToCompletion() {
		return estimatedOnlineTimeToCompletion;
	}

	@Override
	public String toString() {
		return "NewTypeMigrationStatus(states=" + totalStates + ", processed=" + totalProcessed + ", types=" + itemTypes //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ", lastState=" + idOnLastStateProcessed + ", lastModified=" + modifiedOnLastStateProcessed.getTime() + ", processTime=" + processTime + ')'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
