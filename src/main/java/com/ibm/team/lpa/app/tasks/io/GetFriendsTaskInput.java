package com.ibm.team.lpa.app.tasks.io;

import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.common.tasks.AbstractTaskIO;

import java.net.URI;

/**
 * The friends list GetFriendsTask reads, and the root services of the server it belongs to.
 */
public class GetFriendsTaskInput extends AbstractTaskIO {

	public GetFriendsTaskInput(IExecutionContext context) {
		super(context);
	}

	public URI getGetFriendsUri() {
		return (URI) get("GetFriendsUri"); //$NON-NLS-1$
	}

	public void setGetFriendsUri(URI value) {
		set("GetFriendsUri", value); //$NON-NLS-1$
	}

	/**
	 * ValidationTask looks up GetFriendsTask's output by this same URI, so it must be set exactly.
	 */
	public URI getRootServicesUri() {
		return (URI) get("RootServicesUri"); //$NON-NLS-1$
	}

	public void setRootServicesUri(URI value) {
		set("RootServicesUri", value); //$NON-NLS-1$
	}
}
