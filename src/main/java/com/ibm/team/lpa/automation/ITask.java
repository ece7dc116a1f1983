package com.ibm.team.lpa.automation;

/**
 * One step of an automation, run on an execution context that carries the values the steps share.
 */
public interface ITask {

	/**
	 * Throwing TaskException stops the enclosing CompositeTask, and the message becomes the failed
	 * status's result.
	 */
	void run(IExecutionContext context) throws TaskException;
}
