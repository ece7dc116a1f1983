package com.ibm.team.process.common.advice;

/**
 * The report of an operation run with process advice.
 */
public interface IOperationReport extends IProcessReport {
}
