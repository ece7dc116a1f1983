package com.ibm.team.lpa.automation;

/**
 * Gives the result of a composite task once all its tasks are done.
 */
public abstract class MonitoredTaskResultHandler {

	/**
	 * Called only by the outermost composite, after every task succeeds. Without a handler, the
	 * result is null.
	 */
	public abstract String resultMessage();
}
