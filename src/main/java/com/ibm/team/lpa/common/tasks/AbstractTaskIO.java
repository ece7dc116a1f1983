package com.ibm.team.lpa.common.tasks;

import com.ibm.team.lpa.automation.IExecutionContext;

/**
 * The inputs or outputs of a task, kept in the execution context under names of the task's own.
 */
public abstract class AbstractTaskIO {

	protected final IExecutionContext context;

	protected AbstractTaskIO(IExecutionContext context) {
		this.context = context;
	}

	protected Object get(String name) {
		// Keys carry the runtime class name, such as "<class>.url", so two IO classes never share
		// a key, while instances of one class share values.
		return context.getValue(getClass().getName() + '.' + name);
	}

	protected void set(String name, Object value) {
		context.setValue(getClass().getName() + '.' + name, value);
	}
}
