package com.ibm.team.process.internal.common.service;

/**
 * Tells whether an application may use the process of a provider application.
 */
public interface IRemoteProcessProviderMatcherService {

	/**
	 * @return whether the provider's product type (its publisher identifier) fits the consumer's
	 */
	boolean productTypeMatches(String consumerType, String providerType);

	/**
	 * @return whether the provider's version fits the consumer's
	 */
	boolean versionMatches(String consumerVersion, String providerVersion);
}
