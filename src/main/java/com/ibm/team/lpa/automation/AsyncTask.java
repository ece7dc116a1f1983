/*
 * Wraps a task so that run only queues it on the server's asynchronous task manager and returns at
 * once. The wrapped task runs later with the same context, and a TaskException it throws is logged
 * as a warning, not passed on.
 */
package com.ibm.team.lpa.automation;

import com.ibm.team.lpa.common.services.internal.LpaResourceService;
import com.ibm.team.lpa.common.util.LoggingConcerns;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;

/**
 * Runs a task in the background, on the server's asynchronous task manager.
 */
public class AsyncTask implements ITask {

	private final ITask task;

	public AsyncTask(ITask task) {
		this.task = task;
	}

	public void run(final IExecutionContext context) {
		LpaResourceService.getInstance().getService(IAsynchronousTaskManager.class).addAsynchronousTask(new IAsynchronousTask() {
			public void run() throws Exception {
				try {
					// The context is captured here, so it must stay usable after run has returned.
					task.run(context);
				} catch (TaskException e) {
					LoggingConcerns.TEMPLATES.warn(e.getMessage(), e);
				}
			}

			public long getStopTimeout() {
				return 0;
			}
		});
	}
}
