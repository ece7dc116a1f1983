package com.ibm.team.reports.service;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * What the reports' data sources need of the report service: the limits of a query, its warnings,
 * storage, and the variables of parameter values.
 */
public interface IInternalReportService {

	/**
	 * The most rows a query may read; more fail it.
	 */
	int getMaximumRecordCount();

	/**
	 * The number of rows from which a query is logged as large.
	 */
	int getLargeRecordCount();

	/**
	 * The seconds from which a query is logged as long running.
	 */
	int getLongRunningTime();

	/**
	 * The seconds after which a warehouse query is stopped; 0 for no limit.
	 */
	int getMaximumRunningTime();

	void logLargeRecordCountWarning(IProjectAreaHandle projectArea, IReportDescriptorHandle reportDescriptor, String query, int recordCount);

	/**
	 * runningTime is in seconds, like getLongRunningTime().
	 */
	void logLongRunningTimeWarning(IProjectAreaHandle projectArea, IReportDescriptorHandle reportDescriptor, String query, int runningTime);

	/**
	 * The folder of the reports' temporary files.
	 */
	String getTempFolder() throws TeamRepositoryException;

	/**
	 * Where the reports keep what they store.
	 */
	IInternalReportStorageService getStorageService();

	/**
	 * The values a variable stands for in a parameter value of a field with these flags, in the
	 * project area of the report.
	 * 
	 * @return the values, or null when the value is no variable
	 */
	String[] resolveVariable(IProjectAreaHandle projectArea, int flags, String value) throws TeamRepositoryException;
}
