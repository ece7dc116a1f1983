package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.transport.ITeamServiceContext;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * The request the current thread is serving, and the user who made it.
 */
public class TeamServiceContext implements ITeamServiceContext {

	private static final ThreadLocal<TeamServiceContext> CURRENT = new ThreadLocal<TeamServiceContext>();

	private final HttpServlet servlet;
	private final HttpServletRequest request;

	public TeamServiceContext(HttpServlet servlet, HttpServletRequest request) {
		this.servlet = servlet;
		this.request = request;
	}

	/**
	 * The context of the request the current thread serves, or null outside a request.
	 */
	public static TeamServiceContext getCurrent() {
		return CURRENT.get();
	}

	/**
	 * Makes a context current and returns the one it replaces.
	 */
	public static TeamServiceContext setCurrent(TeamServiceContext context) {
		TeamServiceContext previous = CURRENT.get();
		if (context == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(context);
		}
		return previous;
	}

	public HttpServlet getHttpServlet() {
		return servlet;
	}

	public HttpServletRequest getHttpServletRequest() {
		return request;
	}

	public String getUserid() {
		return request.getRemoteUser();
	}

	public boolean isUserInRole(String role) {
		return request.isUserInRole(role);
	}
}
