/*
 * Carries the created project's URL under the ProjectUrl key of the execution context.
 * CreateLPAProjectTask sets it after the project is stored.
 */
package com.ibm.team.lpa.app.tasks.io;

import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.common.tasks.AbstractTaskIO;

/**
 * The URL of the lifecycle project made.
 */
public class CreateLocalLPAProjectTaskOutput extends AbstractTaskIO {

	public CreateLocalLPAProjectTaskOutput(IExecutionContext context) {
		super(context);
	}

	public String getProjectUrl() {
		return (String) get("ProjectUrl"); //$NON-NLS-1$
	}

	public void setProjectUrl(String value) {
		set("ProjectUrl", value); //$NON-NLS-1$
	}
}
