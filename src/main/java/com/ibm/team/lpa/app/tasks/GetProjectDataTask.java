/*
 * Reads the project areas listed at the input's feed URI and picks the first whose name equals the
 * input's project name. It writes that area's URL to the output, together with the input's
 * template id passed through unchanged. If no area matches, the task fails with a message naming
 * the project and the feed.
 */
package com.ibm.team.lpa.app.tasks;

import com.ibm.team.lpa.app.tasks.io.GetProjectDataTaskInput;
import com.ibm.team.lpa.app.tasks.io.GetProjectDataTaskOutput;
import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.automation.TaskException;
import com.ibm.team.lpa.common.clients.ProjectArea;
import com.ibm.team.lpa.common.clients.ProjectAreaClient;
import com.ibm.team.lpa.common.tasks.AbstractTask;
import com.ibm.team.lpa.common.tasks.AbstractTaskIO;

/**
 * Finds a project area by its name in its application's project-areas feed: its URL.
 */
public class GetProjectDataTask extends AbstractTask {

	@Override
	public void runTask(IExecutionContext context) throws TaskException {
		GetProjectDataTaskInput input = new GetProjectDataTaskInput(context);
		GetProjectDataTaskOutput output = new GetProjectDataTaskOutput(context);
		try {
			for (ProjectArea projectArea : new ProjectAreaClient().getProjectAreas(input.getProjectResourcesUri()).getProjectAreas()) {
				// The comparison is exact and case-sensitive. If the input name is null, the call
				// throws inside the try and surfaces as a TaskException.
				if (input.getProjectName().equals(projectArea.getName())) {
					output.setRefId(input.getRefId());
					output.setResourceUrl(projectArea.getUrl());
					// Returning here skips the not-found throw below. Any later areas with the
					// same name are ignored.
					return;
				}
			}
		} catch (Exception e) {
			// Feed or network failures arrive here and are wrapped, so they are reported before
			// any not-found message could be.
			throw new TaskException(e);
		}
		throw new TaskException("No project area " + input.getProjectName() + " in " + input.getProjectResourcesUri()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected AbstractTaskIO getTaskInput(IExecutionContext context) {
		return new GetProjectDataTaskInput(context);
	}

	@Override
	protected AbstractTaskIO getTaskOutput(IExecutionContext context) {
		return new GetProjectDataTaskOutput(context);
	}
}
