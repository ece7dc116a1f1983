package com.ibm.team.lpa.app.tasks.io;

import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.common.tasks.AbstractTaskIO;

import java.net.URI;
import java.util.Map;
import java.util.Set;

/**
 * The friends read, by the root services of the server whose friends they are.
 */
public class GetFriendsTaskOutput extends AbstractTaskIO {

	public GetFriendsTaskOutput(IExecutionContext context) {
		super(context);
	}

	/**
	 * Null when nothing has been set; readers must check.
	 */
	@SuppressWarnings("unchecked")
	public Map<URI, Set<URI>> getFriendsRootservice() {
		return (Map<URI, Set<URI>>) get("FriendsRootservice"); //$NON-NLS-1$
	}

	public void setFriendsRootservice(Map<URI, Set<URI>> value) {
		set("FriendsRootservice", value); //$NON-NLS-1$
	}
}
