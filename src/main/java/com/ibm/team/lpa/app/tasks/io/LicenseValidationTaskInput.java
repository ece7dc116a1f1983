package com.ibm.team.lpa.app.tasks.io;

import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.common.tasks.AbstractTaskIO;

/**
 * The user whose licence LicenseValidationTask checks, and the root services of the server that licenses.
 */
public class LicenseValidationTaskInput extends AbstractTaskIO {

	public LicenseValidationTaskInput(IExecutionContext context) {
		super(context);
	}

	/**
	 * Looked up as a contributor's user id; any failure to look it up fails the licence check.
	 */
	public String getUserId() {
		return (String) get("UserId"); //$NON-NLS-1$
	}

	public void setUserId(String value) {
		set("UserId", value); //$NON-NLS-1$
	}

	public String getJfsRootServicesUrl() {
		return (String) get("JfsRootServicesUrl"); //$NON-NLS-1$
	}

	public void setJfsRootServicesUrl(String value) {
		set("JfsRootServicesUrl", value); //$NON-NLS-1$
	}
}
