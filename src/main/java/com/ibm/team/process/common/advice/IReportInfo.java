/*
 * Declares one finding of a report: identifier, summary, description and severity, each with its
 * own getter and setter.
 */
package com.ibm.team.process.common.advice;

/**
 * One finding of a report.
 */
public interface IReportInfo {

	String getIdentifier();

	void setIdentifier(String value);

	String getSummary();

	void setSummary(String value);

	String getDescription();

	void setDescription(String value);

	int getSeverity();

	void setSeverity(int value);
}
