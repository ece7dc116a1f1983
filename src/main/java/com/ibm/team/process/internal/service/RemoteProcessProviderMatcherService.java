package com.ibm.team.process.internal.service;

import com.ibm.team.process.internal.common.service.IRemoteProcessProviderMatcherService;
import com.ibm.team.repository.service.AbstractService;

/**
 * Matches product types by their publisher identifiers: the same identifier, ignoring case and a
 * trailing slash.
 */
public class RemoteProcessProviderMatcherService extends AbstractService implements IRemoteProcessProviderMatcherService {

	/**
	 * A null type never matches, even when both types are null.
	 */
	public boolean productTypeMatches(String consumerType, String providerType) {
		if (consumerType == null || providerType == null) {
			return false;
		}
		return strip(consumerType).equalsIgnoreCase(strip(providerType));
	}

	/**
	 * @return whether the versions are the same, ignoring surrounding white space
	 */
	public boolean versionMatches(String consumerVersion, String providerVersion) {
		if (consumerVersion == null || providerVersion == null) {
			return false;
		}
		return consumerVersion.trim().equals(providerVersion.trim());
	}

	private static String strip(String type) {
		String result = type.trim();
		// Trimming happens first, then one trailing slash is removed: "a/b/ " becomes "a/b", but
		// "a//" becomes "a/" and so does not match "a".
		return result.endsWith("/") ? result.substring(0, result.length() - 1) : result; //$NON-NLS-1$
	}
}
