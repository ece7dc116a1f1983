package com.ibm.team.lpa.app.tasks.io;

import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.common.tasks.AbstractTaskIO;

/**
 * The project area GetProjectDataTask looks up: its id in the template, name and the feed of its application.
 */
public class GetProjectDataTaskInput extends AbstractTaskIO {

	public GetProjectDataTaskInput(IExecutionContext context) {
		super(context);
	}

	public String getRefId() {
		return (String) get("RefId"); //$NON-NLS-1$
	}

	public void setRefId(String value) {
		set("RefId", value); //$NON-NLS-1$
	}

	/**
	 * Compared exactly, case included, with each area's name.
	 */
	public String getProjectName() {
		return (String) get("ProjectName"); //$NON-NLS-1$
	}

	public void setProjectName(String value) {
		set("ProjectName", value); //$NON-NLS-1$
	}

	/**
	 * The feed of project areas, passed as given to ProjectAreaClient.
	 */
	public String getProjectResourcesUri() {
		return (String) get("ProjectResourcesUri"); //$NON-NLS-1$
	}

	public void setProjectResourcesUri(String value) {
		set("ProjectResourcesUri", value); //$NON-NLS-1$
	}
}
