package com.ibm.team.repository.common;

public class PermissionDeniedException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public PermissionDeniedException(String message) {
		super(message);
	}

	public PermissionDeniedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Stays null until setProcessReportData is called. The constructors never set it, and the
	 * message does not include it.
	 */
	private Object processReportData;

	/**
	 * @return the report of the process check that denied the operation, or null
	 */
	public Object getProcessReportData() {
		return processReportData;
	}

	public void setProcessReportData(Object report) {
		processReportData = report;
	}
}
