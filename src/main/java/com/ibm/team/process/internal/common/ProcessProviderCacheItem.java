package com.ibm.team.process.internal.common;

import com.ibm.team.repository.common.model.Auditable;

/**
 * The model of the cached process of a remote process provider.
 */
public interface ProcessProviderCacheItem extends Auditable, IProcessProviderCacheItem {

	/**
	 * Counts one more project area using the cache.
	 */
	void incrementReferenceCount();

	/**
	 * Counts one project area fewer using the cache.
	 */
	void decrementReferenceCount();

	/**
	 * @return whether no project area uses the cache any more
	 */
	boolean isNotReferenced();

	/**
	 * @return the status of the last update from the provider: 0 up to date, another value an error
	 */
	int getStatusCode();

	/**
	 * Zero records the last update as up to date; any other value records an error.
	 */
	void setStatusCode(int value);

	/**
	 * @return the message of the last update's error, or null
	 */
	String getStatusMessage();

	void setStatusMessage(String value);
}
