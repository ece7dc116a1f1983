/*
 * Holds the root services URI of the application to check, under the RootServicesUri key of the
 * execution context. ValidationTask reads it and passes the same URI on to GetFriendsTask.
 */
package com.ibm.team.lpa.app.tasks.io;

import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.common.tasks.AbstractTaskIO;

import java.net.URI;

/**
 * The application ValidationTask checks, by its root services.
 */
public class ValidationTaskInput extends AbstractTaskIO {

	public ValidationTaskInput(IExecutionContext context) {
		super(context);
	}

	public URI getRootServicesUri() {
		return (URI) get("RootServicesUri"); //$NON-NLS-1$
	}

	public void setRootServicesUri(URI value) {
		set("RootServicesUri", value); //$NON-NLS-1$
	}
}
