/*
 * Extends the process report with a run flag, so severity, summary, infos, nested reports and
 * severity recomputation all come from ProcessReportImpl.
 */
package com.ibm.team.process.internal.common.advice.impl;

import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.OperationReport;

import org.eclipse.emf.ecore.EClass;

/**
 * The report of an operation run with process advice.
 */
public class OperationReportImpl extends ProcessReportImpl implements OperationReport {

	public OperationReportImpl(EClass eClass) {
		super(eClass);
	}

	public boolean wasRun() {
		// Stored as a boxed Boolean, unboxed on read.
		return ((Boolean) eGet(AdvicePackage.eINSTANCE.getOperationReport_Run())).booleanValue();
	}

	public void setRun(boolean value) {
		eSet(AdvicePackage.eINSTANCE.getOperationReport_Run(), Boolean.valueOf(value));
	}
}
