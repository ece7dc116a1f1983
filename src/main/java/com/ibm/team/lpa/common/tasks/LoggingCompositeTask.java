package com.ibm.team.lpa.common.tasks;

import com.ibm.team.lpa.automation.CompositeTask;
import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.automation.ITask;
import com.ibm.team.lpa.automation.TaskException;

import org.apache.commons.logging.Log;

/**
 * A composite task that logs each of its tasks, and the failure of one.
 */
public class LoggingCompositeTask extends CompositeTask {

	private final Log log;

	public LoggingCompositeTask(Log log) {
		this.log = log;
	}

	@Override
	protected void runTask(ITask task, IExecutionContext context) throws TaskException {
		// Checked first so the message is not built when tracing is off.
		if (log.isTraceEnabled())
			log.trace("running " + task.getClass().getName()); //$NON-NLS-1$
		try {
			super.runTask(task, context);
		} catch (TaskException e) {
			// Logged here, then rethrown unchanged; any other exception passes unlogged.
			log.error(e.getMessage(), e);
			throw e;
		}
	}
}
