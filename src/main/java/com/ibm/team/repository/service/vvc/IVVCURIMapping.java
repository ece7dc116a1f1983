package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService.VersionAndStorage;

import java.util.List;
import java.util.Map;

/**
 * Maps storage URLs to the concepts and versions they store; an application that versions its
 * resources hands one to the storage service.
 */
public interface IVVCURIMapping {

	/**
	 * @return the concept of each URL with its version and storage
	 */
	Map<String, VersionAndStorage> getConceptAndVersionURIs(String configurationId, List<String> storageURLs);
}
