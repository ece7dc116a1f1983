package com.ibm.team.process.common.advice;

/**
 * A report of what process advice found: its severity, its infos and nested reports.
 */
public interface IProcessReport {

	int getSeverity();

	void setSeverity(int value);

	String getSummary();

	void setSummary(String value);

	IReportInfo[] getInfos();

	void addInfos(IReportInfo[] infos);

	/**
	 * The interface offers no way to add nested reports.
	 */
	IProcessReport[] getNestedReports();
}
