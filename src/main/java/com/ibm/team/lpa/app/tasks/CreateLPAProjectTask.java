/*
 * Runs one template step that creates a project. It reads the name, description and contexts from
 * the execution context through CreateLocalLPAProjectTaskInput, builds a Project and stores it
 * with ProjectClient. It then writes the project's front-side URL back through
 * CreateLocalLPAProjectTaskOutput. The input name serves both to construct the project and as its
 * title.
 */
package com.ibm.team.lpa.app.tasks;

import com.ibm.team.lpa.app.tasks.io.CreateLocalLPAProjectTaskInput;
import com.ibm.team.lpa.app.tasks.io.CreateLocalLPAProjectTaskOutput;
import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.automation.TaskException;
import com.ibm.team.lpa.common.LpaConfiguration;
import com.ibm.team.lpa.common.clients.ProjectClient;
import com.ibm.team.lpa.common.rdf.Project;
import com.ibm.team.lpa.common.tasks.AbstractTask;
import com.ibm.team.lpa.common.tasks.AbstractTaskIO;

/**
 * Makes a lifecycle project of this server, as ProjectClient stores them: named by its name, with
 * its description and contexts; its URL is the output.
 */
public class CreateLPAProjectTask extends AbstractTask {

	@Override
	public void runTask(IExecutionContext context) throws TaskException {
		CreateLocalLPAProjectTaskInput input = new CreateLocalLPAProjectTaskInput(context);
		Project project = new Project(input.getProjectName());
		project.setTitle(input.getProjectName());
		project.setDescription(input.getDescription());
		// Only the context URLs are kept, in the map's insertion order. Their template ids are
		// dropped.
		project.getContexts().addAll(input.getContexts().values());
		try {
			new ProjectClient().createProject(project);
		} catch (Exception e) {
			// Any failure of the store, checked or unchecked, becomes a TaskException, and no
			// output is written.
			throw new TaskException(e);
		}
		// The URL is built from the project's resource name, not from its title.
		new CreateLocalLPAProjectTaskOutput(context).setProjectUrl(LpaConfiguration.getProjectFrontsideUrl(project.getResourceName()));
	}

	@Override
	protected AbstractTaskIO getTaskInput(IExecutionContext context) {
		return new CreateLocalLPAProjectTaskInput(context);
	}

	@Override
	protected AbstractTaskIO getTaskOutput(IExecutionContext context) {
		return new CreateLocalLPAProjectTaskOutput(context);
	}
}
