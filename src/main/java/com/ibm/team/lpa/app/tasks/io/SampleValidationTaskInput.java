/*
 * Holds the application a sample needs as four string values in the execution context, under fixed
 * keys. SampleValidationTask builds its request from the base URL and uses all four values in its
 * failure message.
 */
package com.ibm.team.lpa.app.tasks.io;

import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.common.tasks.AbstractTaskIO;

/**
 * The application a sample template needs.
 */
public class SampleValidationTaskInput extends AbstractTaskIO {

	public SampleValidationTaskInput(IExecutionContext context) {
		super(context);
	}

	public String getApplicationIdentifier() {
		return (String) get("ApplicationIdentifier"); //$NON-NLS-1$
	}

	public void setApplicationIdentifier(String value) {
		set("ApplicationIdentifier", value); //$NON-NLS-1$
	}

	public String getApplicationTitle() {
		return (String) get("ApplicationTitle"); //$NON-NLS-1$
	}

	public void setApplicationTitle(String value) {
		set("ApplicationTitle", value); //$NON-NLS-1$
	}

	public String getApplicationVersion() {
		return (String) get("ApplicationVersion"); //$NON-NLS-1$
	}

	public void setApplicationVersion(String value) {
		set("ApplicationVersion", value); //$NON-NLS-1$
	}

	/**
	 * Should hold no trailing path, since /rootservices is appended to it as is.
	 */
	public String getApplicationBaseUrl() {
		return (String) get("ApplicationBaseUrl"); //$NON-NLS-1$
	}

	public void setApplicationBaseUrl(String value) {
		set("ApplicationBaseUrl", value); //$NON-NLS-1$
	}
}
