package com.ibm.team.process.internal.common.advice;

import com.ibm.team.process.common.advice.IProcessReport;

import org.eclipse.emf.ecore.EObject;

/**
 * The model of a report of what process advice found: its severity, its infos and nested reports.
 */
public interface ProcessReport extends EObject, IProcessReport {

	/**
	 * Sets the severity to the largest of the severities of the infos and nested reports, each
	 * nested report's recomputed first.
	 */
	void recomputeSeverity();
}
