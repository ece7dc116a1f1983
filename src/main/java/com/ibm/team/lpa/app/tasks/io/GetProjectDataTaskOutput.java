package com.ibm.team.lpa.app.tasks.io;

import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.common.tasks.AbstractTaskIO;

/**
 * The project area found: its id in the template and its URL.
 */
public class GetProjectDataTaskOutput extends AbstractTaskIO {

	public GetProjectDataTaskOutput(IExecutionContext context) {
		super(context);
	}

	/**
	 * The input's id, copied only when a match is found; left unset otherwise.
	 */
	public String getRefId() {
		return (String) get("RefId"); //$NON-NLS-1$
	}

	public void setRefId(String value) {
		set("RefId", value); //$NON-NLS-1$
	}

	public String getResourceUrl() {
		return (String) get("ResourceUrl"); //$NON-NLS-1$
	}

	public void setResourceUrl(String value) {
		set("ResourceUrl", value); //$NON-NLS-1$
	}
}
