package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;

import java.util.Collection;
import java.util.Map;

/**
 * Keeps the VVC configurations and, for each, the versions of its concepts. A configuration is a
 * stream (workspace), a baseline (snapshot) of a stream, or a change set on a stream; a stream
 * that is not a root has a baseline as parent. Lookups in a configuration also search its
 * dependents and, unless told otherwise, its parents.
 */
public interface IVVCConfigurationCacheService {

	/**
	 * A stream; the model's literal for a workspace.
	 */
	String CONFIG_TYPE_WORKSPACE = ConfigurationType.WORKSPACE_LITERAL.getLiteral();

	/**
	 * A baseline.
	 */
	String CONFIG_TYPE_SNAPSHOT = ConfigurationType.SNAPSHOT_LITERAL.getLiteral();

	/**
	 * An open change set, which updateConfiguration may still change.
	 */
	String CONFIG_TYPE_CHANGE_SET = ConfigurationType.CHANGE_SET_LITERAL.getLiteral();

	/**
	 * A change set after makeConfigurationImmutable; createConfiguration does not take this type.
	 */
	String CONFIG_TYPE_CHANGE_SET_IMMUTABLE = ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL.getLiteral();

	/**
	 * The version of a concept and the storage URL that holds it; the version item that maps
	 * them, where known. Two are equal when their version and storage are.
	 */
	public static class VersionAndStorage {

		public final String version;
		public final String storage;
		/**
		 * Not part of equals or hashCode, so it may be null without affecting equality.
		 */
		public final UUID itemId;

		public VersionAndStorage(String version, String storage) {
			this(version, storage, null);
		}

		public VersionAndStorage(String version, String storage, UUID itemId) {
			this.version = version;
			this.storage = storage;
			this.itemId = itemId;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof VersionAndStorage)) {
				return false;
			}
			VersionAndStorage other = (VersionAndStorage) obj;
			// Two nulls are equal. itemId is ignored, so values from different version items with
			// the same version and storage are equal.
			return (version == null ? other.version == null : version.equals(other.version))
					&& (storage == null ? other.storage == null : storage.equals(other.storage));
		}

		@Override
		public int hashCode() {
			// Matches equals: version and storage only, with null hashed as 0. For example,
			// version null and storage null give 0.
			return (version == null ? 0 : version.hashCode()) * 31 + (storage == null ? 0 : storage.hashCode());
		}
	}

	/**
	 * @param parentConfigurationId the parent, null only for a stream that is a root
	 * @param configurationTypeString one of the CONFIG_TYPE literals, not the immutable change set
	 */
	void createConfiguration(String configurationId, String parentConfigurationId, String configurationTypeString) throws TeamRepositoryException;

	/**
	 * Searches the parents too, as the class documentation describes for lookups not told
	 * otherwise.
	 */
	boolean isVersionInConfiguration(String configurationId, String conceptUri, String versionUri) throws TeamRepositoryException;

	boolean isVersionInConfiguration(String configurationId, String conceptUri, String versionUri, boolean includeParentConfigurations)
			throws TeamRepositoryException;

	boolean isConceptInConfiguration(String configurationId, String conceptUri) throws TeamRepositoryException;

	boolean isConceptInConfiguration(String configurationId, String conceptUri, boolean includeParentConfigurations) throws TeamRepositoryException;

	/**
	 * Whether some concept in the configuration is stored at the URL.
	 */
	boolean isStorageURLInConfiguration(String configurationId, String storageURL) throws TeamRepositoryException;

	boolean isStorageURLInConfiguration(String configurationId, String storageURL, boolean includeParentConfigurations) throws TeamRepositoryException;

	/**
	 * Whether the configuration itself maps the concept to the version.
	 */
	boolean isVersionExplicitInConfiguration(String configurationId, String conceptUri, String versionUri) throws TeamRepositoryException;

	/**
	 * @return the version of the concept, or null if it is not mapped or was removed
	 */
	String getVersionInConfiguration(String configurationId, String conceptUri) throws TeamRepositoryException;

	/**
	 * @return each concept with its version and storage, or null if it is not mapped or was removed
	 */
	Map<String, VersionAndStorage> getVersionsInConfiguration(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException;

	/**
	 * Maps concepts to new versions and removes others.
	 *
	 * @throws ImmutableConfigurationException if the configuration is a baseline or an immutable
	 *             change set
	 */
	void updateConfiguration(String configurationId, Map<String, VersionAndStorage> addedVersions, Collection<String> removedConcepts)
			throws TeamRepositoryException;

	/**
	 * The concepts the configuration itself maps.
	 */
	Collection<String> getExplicitConceptsInConfiguration(String configurationId) throws TeamRepositoryException;

	/**
	 * The given ids become dependents, which lookups in this configuration also search.
	 */
	void addDependencies(String configurationId, Collection<String> dependencies) throws TeamRepositoryException;

	void removeDependencies(String configurationId, Collection<String> dependencies) throws TeamRepositoryException;

	/**
	 * The ids of the configuration's dependents, and of theirs.
	 */
	Collection<String> getDependencies(String configurationId) throws TeamRepositoryException;

	void archiveConfiguration(String configurationId) throws TeamRepositoryException;

	void unArchiveConfiguration(String configurationId) throws TeamRepositoryException;

	boolean isConfigurationArchived(String configurationId) throws TeamRepositoryException;

	/**
	 * @return one of the CONFIG_TYPE literals
	 */
	String getConfigurationType(String configurationId) throws TeamRepositoryException;

	/**
	 * @return the id of the parent, or null for a root or an unknown configuration
	 */
	String getParent(String configurationId) throws TeamRepositoryException;

	/**
	 * Makes an open change set immutable.
	 */
	void makeConfigurationImmutable(String configurationId) throws TeamRepositoryException;

	/**
	 * Deletes a change set.
	 */
	void deleteConfiguration(String configurationId) throws TeamRepositoryException;

	Collection<String> getAllConfigurations() throws TeamRepositoryException;

	/**
	 * For migration only, as the three following.
	 */
	void markAllVersionsAsUnReferenced(String configId) throws TeamRepositoryException;

	void markSpecifiedVersionsAsUnReferenced(String configId, Collection<String> versions) throws TeamRepositoryException;

	void markNonCurrentVersionsAsUnReferenced(String configId) throws TeamRepositoryException;
}
