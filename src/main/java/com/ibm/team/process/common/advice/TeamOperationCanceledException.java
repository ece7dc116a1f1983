package com.ibm.team.process.common.advice;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Thrown when process advice stops an operation; the report, when there is one, says why.
 */
public class TeamOperationCanceledException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	private final IProcessReport report;

	public TeamOperationCanceledException(String message) {
		// Without a report, so getReport returns null.
		this(message, null);
	}

	public TeamOperationCanceledException(String message, IProcessReport report) {
		super(message);
		// Kept as given; it may be null.
		this.report = report;
	}

	/**
	 * The report of the advice that stopped the operation, or null.
	 */
	public IProcessReport getReport() {
		return report;
	}
}
