package com.ibm.team.lpa.common.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The logs of the lifecycle-project application, one per concern.
 */
public final class LoggingConcerns {

	/**
	 * Fixed category names, so the logging configuration can set each concern's level on its own.
	 */
	public static final Log APPLICATIONS = LogFactory.getLog("com.ibm.team.lpa.applications"); //$NON-NLS-1$

	public static final Log TEMPLATES = LogFactory.getLog("com.ibm.team.lpa.templates"); //$NON-NLS-1$

	private LoggingConcerns() {
	}
}
