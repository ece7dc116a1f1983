package com.ibm.team.lpa.automation;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its tasks in order on one context and stops at the first that fails. A monitored task's
 * label goes into the status of the outermost composite when it starts; that status ends done with
 * the result handler's message, or failed with the error.
 */
public class CompositeTask implements ITask {

	private static final String STATUS = CompositeTask.class.getName() + ".status"; //$NON-NLS-1$

	private final List<ITask> tasks = new ArrayList<ITask>();
	/**
	 * Parallel to tasks by index. A null label marks a step that is not monitored.
	 */
	private final List<String> labels = new ArrayList<String>();
	private TaskStatus status;
	private MonitoredTaskResultHandler resultHandler;

	public void addTask(ITask task) {
		addMonitoredTask(null, task);
	}

	public void addMonitoredTask(String label, ITask task) {
		tasks.add(task);
		labels.add(label);
	}

	public void setResultHandler(MonitoredTaskResultHandler resultHandler) {
		this.resultHandler = resultHandler;
	}

	/**
	 * The id under which the taskStatus resource answers this task's status.
	 */
	public synchronized String getTaskStatusUri() {
		// Created lazily so the id can be handed out before run. Synchronized so concurrent
		// callers share one status.
		if (status == null)
			status = new TaskStatus();
		return status.getId();
	}

	public void run(IExecutionContext context) throws TaskException {
		Object outer = context.getValue(STATUS);
		// A nested composite keeps no status and does not use its result handler. Its labels go
		// into the outer status.
		if (outer != null) {
			// inside another composite, whose status tells of this one's steps
			runTasks(context);
			return;
		}
		getTaskStatusUri();
		// Published in the context so nested composites and runTasks find the outermost status.
		context.setValue(STATUS, status);
		try {
			runTasks(context);
			status.end(TaskStatus.DONE, resultHandler == null ? null : resultHandler.resultMessage());
		} catch (TaskException e) {
			status.end(TaskStatus.FAILED, e.getMessage());
			throw e;
		} catch (RuntimeException e) {
			status.end(TaskStatus.FAILED, e.toString());
			throw e;
		} finally {
			// Restores the previous value, null for the outermost composite, so a later composite
			// on this context starts its own status.
			context.setValue(STATUS, outer);
		}
	}

	private void runTasks(IExecutionContext context) throws TaskException {
		for (int i = 0; i < tasks.size(); i++) {
			// Read from the context, not the field, so a nested composite writes into the outer
			// status.
			TaskStatus current = (TaskStatus) context.getValue(STATUS);
			if (labels.get(i) != null && current != null)
				current.addMessage(labels.get(i));
			runTask(tasks.get(i), context);
		}
	}

	protected void runTask(ITask task, IExecutionContext context) throws TaskException {
		task.run(context);
	}
}
