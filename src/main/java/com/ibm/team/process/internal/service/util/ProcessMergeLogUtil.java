package com.ibm.team.process.internal.service.util;

import com.ibm.team.process.internal.service.rest.IServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs (at debug level) the start and end of a process merge, with what it was for and how long
 * it took.
 */
public class ProcessMergeLogUtil {

	private static final Log LOG = LogFactory.getLog(ProcessMergeLogUtil.class);

	private final String fDescription;
	private long fStart;

	public ProcessMergeLogUtil(IServiceContext serviceContext, String description) {
		fDescription = description;
	}

	/**
	 * The start is taken even with debug off, so the elapsed time stays right if debug is turned
	 * on mid-request.
	 */
	public void enterRequest() {
		fStart = System.currentTimeMillis();
		// The guard avoids building the message when debug is off.
		if (LOG.isDebugEnabled()) {
			LOG.debug("Process merge started: " + fDescription); //$NON-NLS-1$
		}
	}

	public void leaveRequest() {
		if (LOG.isDebugEnabled()) {
			// Without a prior enterRequest the elapsed time is measured from 0.
			LOG.debug("Process merge ended after " + (System.currentTimeMillis() - fStart) + " ms: " + fDescription); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
