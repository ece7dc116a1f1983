package com.ibm.team.reports.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The progress of a report job, which its user may cancel.
 */
public interface IReportJobProgressMonitor {

	/**
	 * @throws TeamRepositoryException when the job was cancelled
	 */
	void assertNotCancelled() throws TeamRepositoryException;
}
