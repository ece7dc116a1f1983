package com.ibm.team.process.internal.common.advice.impl;

import com.ibm.team.process.internal.common.advice.OperationReport;

import org.eclipse.emf.ecore.EClass;

/**
 * The report of an operation run with process advice.
 */
public class OperationReportImpl extends ProcessReportImpl implements OperationReport {

	public OperationReportImpl(EClass eClass) {
		super(eClass);
	}
}
