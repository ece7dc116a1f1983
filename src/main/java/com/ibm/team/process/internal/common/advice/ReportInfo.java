package com.ibm.team.process.internal.common.advice;

import com.ibm.team.process.common.advice.IReportInfo;

import org.eclipse.emf.ecore.EObject;

/**
 * The model of one finding of a report.
 */
public interface ReportInfo extends EObject, IReportInfo {
}
