/*
 * Routes every verb the platform hands to the service through one method, which splits the URI
 * into a first segment and the rest. It looks the segment up among the resources that subclasses
 * register and calls the matching verb method of that resource with the rest and the service
 * itself. Resource failures become plain-text answers here, so resources only throw.
 */
package com.ibm.rational.datacollection.service.internal;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.service.internal.rest.AbstractResource;
import com.ibm.rational.datacollection.service.internal.util.ErrorUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A service whose requests /&lt;segment&gt;/&lt;rest&gt; go to the {@link AbstractResource}
 * registered for the segment, which gets the rest and the verb; 404 when no resource is. A
 * resource's {@link GeneralException} answers 400 and any other of its errors 500, with the
 * error's text.
 */
public abstract class AbstractDataCollectionService extends TeamRawService {

	/**
	 * Keyed by the first path segment. It is concurrent so that registration during activation and
	 * lookups on request threads can overlap. Registering a segment again replaces its resource,
	 * and a null segment or resource throws, since ConcurrentHashMap takes no nulls.
	 */
	private final Map<String, AbstractResource> resources = new ConcurrentHashMap<String, AbstractResource>();

	protected void registerResource(String segment, AbstractResource resource) {
		resources.put(segment, resource);
	}

	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform(uri, request, response);
	}

	@Override
	public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform(uri, request, response);
	}

	@Override
	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform(uri, request, response);
	}

	@Override
	public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform(uri, request, response);
	}

	@Override
	public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform(uri, request, response);
	}

	private void perform(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Example: "/jobs/a/b" gives segment "jobs" and rest "a/b"; "jobs" alone gives rest "";
		// and "/" gives segment "", which matches only a resource registered under the empty
		// string.
		String path = uri.startsWith("/") ? uri.substring(1) : uri; //$NON-NLS-1$
		int slash = path.indexOf('/');
		String segment = slash < 0 ? path : path.substring(0, slash);
		String rest = slash < 0 ? "" : path.substring(slash + 1); //$NON-NLS-1$
		AbstractResource resource = resources.get(segment);
		if (resource == null) {
			ServerHttpUtil.serializeError(request, response, HttpServletResponse.SC_NOT_FOUND, "No resource " + segment); //$NON-NLS-1$
			return;
		}
		String method = request.getMethod();
		try {
			if ("GET".equals(method)) { //$NON-NLS-1$
				resource.get(rest, request, response, this);
			} else if ("POST".equals(method)) { //$NON-NLS-1$
				resource.post(rest, request, response, this);
			} else if ("PUT".equals(method)) { //$NON-NLS-1$
				resource.put(rest, request, response, this);
			} else if ("DELETE".equals(method)) { //$NON-NLS-1$
				resource.delete(rest, request, response, this);
			} else {
				// HEAD and any verb not named above reach head.
				resource.head(rest, request, response, this);
			}
		} catch (GeneralException e) {
			// A GeneralException answers 400 and is not logged.
			writeError(response, HttpServletResponse.SC_BAD_REQUEST, e);
		} catch (TeamRepositoryException e) {
			// Only this case is logged, with its stack trace, before answering 500; any other
			// exception type leaves perform unhandled.
			getLog().error(e.getMessage(), e);
			writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
	}

	private static void writeError(HttpServletResponse response, int status, Exception e) throws IOException {
		// Status and content type are set before the output stream is taken. The message argument
		// is null, so the body is only the exception's own message, or empty when it has none.
		response.setStatus(status);
		response.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
		ErrorUtil.writeError(response.getOutputStream(), null, e);
	}
}
