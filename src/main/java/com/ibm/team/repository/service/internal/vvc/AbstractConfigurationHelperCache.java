package com.ibm.team.repository.service.internal.vvc;

/**
 * The settings of the configuration caches.
 */
public abstract class AbstractConfigurationHelperCache {

	/**
	 * The system property that turns the timing counters of the configuration cache off when it
	 * is false.
	 */
	public static final String COUNTERS_ENABLED_PROPERTY = "com.ibm.team.repository.vvc.countersEnabled"; //$NON-NLS-1$

	public static boolean areCountersEnabled() {
		// Unset, or any value other than "false" in any case, keeps the counters on.
		return !"false".equalsIgnoreCase(System.getProperty(COUNTERS_ENABLED_PROPERTY)); //$NON-NLS-1$
	}
}
