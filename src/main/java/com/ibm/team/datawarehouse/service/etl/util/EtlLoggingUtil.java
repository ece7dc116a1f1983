package com.ibm.team.datawarehouse.service.etl.util;

import org.apache.commons.logging.Log;

/**
 * The log lines that open and close a data warehouse job.
 */
public class EtlLoggingUtil {

	public static void logEtlJobStarted(Log log, String jobName) {
		log.info("Started the job " + jobName); //$NON-NLS-1$
	}

	/**
	 * A failure is logged at error level and a success at info.
	 */
	public static void logEtlJobFinished(Log log, String jobName, boolean success) {
		if (success) {
			log.info("Finished the job " + jobName); //$NON-NLS-1$
		} else {
			log.error("The job " + jobName + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
