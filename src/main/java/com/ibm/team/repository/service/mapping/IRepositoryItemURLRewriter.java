package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Rewrites the URLs an item of one type holds in a form the URL attributes do not show, such as
 * text that lists URLs. Declared in plugin.xml under the extension point
 * com.ibm.team.repository.service.itemURLRewriter for the item type it rewrites.
 */
public interface IRepositoryItemURLRewriter<T> {

	/**
	 * Rewrites the URLs of an item about to be saved into JPIs.
	 */
	void rewriteItemOnSave(IJPIMappingService mappingService, T item) throws TeamRepositoryException;

	/**
	 * Rewrites the JPIs of a fetched item into the URLs they are reached by now.
	 */
	void rewriteItemOnFetch(IJPIMappingService mappingService, T item) throws TeamRepositoryException;
}
