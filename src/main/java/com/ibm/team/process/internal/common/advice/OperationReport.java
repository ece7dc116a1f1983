package com.ibm.team.process.internal.common.advice;

import com.ibm.team.process.common.advice.IOperationReport;

import org.eclipse.emf.ecore.EObject;

/**
 * The model of the report of an operation run with process advice.
 */
public interface OperationReport extends EObject, IOperationReport, ProcessReport {

	/**
	 * Whether the operation ran: advice that stops an operation leaves it false.
	 */
	boolean wasRun();

	/**
	 * OperationAdviceManager sets it true on the report it makes when a runnable returns none.
	 */
	void setRun(boolean value);
}
