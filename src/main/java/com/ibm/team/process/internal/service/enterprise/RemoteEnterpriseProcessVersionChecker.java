package com.ibm.team.process.internal.service.enterprise;

import java.util.Map;

/**
 * Checks that a process provider's process about document fits this server's process sharing.
 */
public class RemoteEnterpriseProcessVersionChecker {

	public static final int PROVIDER_NEWER = 518;
	public static final int PROVIDER_OLDER = 519;
	public static final int INVALID_COMPONENT = 520;

	/**
	 * @throws ProcessSharingException 519 when the provider's version is lower than ours (or
	 *             missing), 518 when it is higher
	 */
	public static void assertVersionMatch(String providerVersion, String consumerVersion) throws ProcessSharingException {
		// A missing provider version counts as older and gives 519. When the provider version is
		// given, the consumer version must not be null.
		int compare = providerVersion == null ? -1 : compare(providerVersion, consumerVersion);
		if (compare < 0) {
			throw new ProcessSharingException("The process provider's version " + providerVersion + " is older than " + consumerVersion, PROVIDER_OLDER); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (compare > 0) {
			throw new ProcessSharingException("The process provider's version " + providerVersion + " is newer than " + consumerVersion, PROVIDER_NEWER); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @throws ProcessSharingException 520 when a component has no version
	 */
	public static void assertValidComponents(Map<String, String> componentVersions) throws ProcessSharingException {
		for (Map.Entry<String, String> component : componentVersions.entrySet()) {
			// Null, empty and blank versions are all rejected. The first such component in the
			// map's iteration order is named.
			if (component.getValue() == null || component.getValue().trim().length() == 0) {
				throw new ProcessSharingException("The component " + component.getKey() + " has no version", INVALID_COMPONENT); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Compares dotted versions part by part, numerically where both parts are numbers.
	 */
	private static int compare(String a, String b) {
		// Splits on a literal dot: "7.0.2" gives 7, 0 and 2.
		String[] as = a.trim().split("\\."); //$NON-NLS-1$
		String[] bs = b.trim().split("\\."); //$NON-NLS-1$
		// The shorter version is padded with zeros, so "1.2" equals "1.2.0".
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			String x = i < as.length ? as[i] : "0"; //$NON-NLS-1$
			String y = i < bs.length ? bs[i] : "0"; //$NON-NLS-1$
			int c;
			try {
				// Numbers compare by value, so "10" is above "9". When either part is not a
				// number, the parts compare as strings, so "10" is below "9a".
				c = Integer.compare(Integer.parseInt(x), Integer.parseInt(y));
			} catch (NumberFormatException e) {
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
}
