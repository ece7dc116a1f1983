/*
 * Routes lifecycle-project HTTP requests to resources plugged in through an extension point.
 * activate builds a map from each declared path to its resource, then publishes the service as the
 * shared instance. Each GET, POST, PUT or DELETE looks up the first path segment and installs a
 * fresh LPAServiceContext on the thread. It then calls the matching verb and turns repository
 * errors into HTTP errors.
 */
package com.ibm.team.lpa.common.services.internal;

import com.ibm.team.jfs.app.http.HttpForbiddenException;
import com.ibm.team.lpa.common.services.AbstractLpaResource;
import com.ibm.team.lpa.common.services.ILpaResourceService;
import com.ibm.team.lpa.common.util.LPAServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Hands "&lt;resource&gt;/&lt;rest&gt;" to the resource declared for it, with the caller on the
 * LPAServiceContext.
 */
public class LpaResourceService extends TeamRawService implements ILpaResourceService {

	private static final String EXTENSION_POINT = "com.ibm.team.lpa.common.resource"; //$NON-NLS-1$

	/**
	 * Volatile so that other threads see the instance set at the end of activate; it is null until
	 * then.
	 */
	private static volatile LpaResourceService instance;

	private final Map<String, AbstractLpaResource> resources = new HashMap<String, AbstractLpaResource>();

	/**
	 * The running service, through which the LPA classes reach the other services and settings.
	 */
	public static LpaResourceService getInstance() {
		return instance;
	}

	@Override
	protected void activate() {
		super.activate();
		// A resource whose class cannot be created is logged and skipped, so its path answers 404;
		// a later declaration with the same path replaces an earlier one.
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			try {
				resources.put(element.getAttribute("path"), (AbstractLpaResource) element.createExecutableExtension("class")); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (CoreException e) {
				getLog().error("Could not create the resource " + element.getAttribute("class"), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Published only after every resource is registered.
		instance = this;
	}

	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform("GET", uri, request, response); //$NON-NLS-1$
	}

	@Override
	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform("POST", uri, request, response); //$NON-NLS-1$
	}

	@Override
	public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform("PUT", uri, request, response); //$NON-NLS-1$
	}

	@Override
	public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform("DELETE", uri, request, response); //$NON-NLS-1$
	}

	private void perform(String verb, String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Example: "projects/p1" looks up "projects"; an empty uri looks up the empty string.
		AbstractLpaResource resource = resources.get(uri.split("/")[0]); //$NON-NLS-1$
		if (resource == null) {
			ServerHttpUtil.serializeError(request, response, HttpServletResponse.SC_NOT_FOUND, uri);
			return;
		}
		// The previous context is kept and restored in finally, so a nested call leaves the outer
		// caller's context in place.
		LPAServiceContext previous = LPAServiceContext.setCurrent(new LPAServiceContext(this));
		try {
			if ("GET".equals(verb)) { //$NON-NLS-1$
				resource.get(uri, request, response);
			} else if ("POST".equals(verb)) { //$NON-NLS-1$
				resource.post(uri, request, response);
			} else if ("PUT".equals(verb)) { //$NON-NLS-1$
				resource.put(uri, request, response);
			} else {
				resource.delete(uri, request, response);
			}
		} catch (TeamRepositoryException e) {
			// A forbidden cause answers 403 with its message; any other repository error goes
			// through the server's own error serialization.
			if (e.getCause() instanceof HttpForbiddenException) {
				ServerHttpUtil.serializeError(request, response, HttpServletResponse.SC_FORBIDDEN, e.getCause().getMessage());
			} else {
				ServerHttpUtil.serializeError(request, response, e);
			}
		} finally {
			LPAServiceContext.setCurrent(previous);
		}
	}
}
