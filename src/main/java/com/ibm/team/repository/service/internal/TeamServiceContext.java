package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.scenario.internal.IScenarioTeamServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request the current thread is serving, the user who made it, the scenario it names and the
 * configuration it is served in.
 */
public class TeamServiceContext implements IScenarioTeamServiceContext, ITeamServiceContext {

	/**
	 * One context per thread. Another thread sees none until one is set on it.
	 */
	private static final ThreadLocal<TeamServiceContext> CURRENT = new ThreadLocal<TeamServiceContext>();

	private static final String ADMIN_USERID = "ADMIN"; //$NON-NLS-1$

	private final HttpServlet servlet;
	private final HttpServletRequest request;
	private HttpServletResponse response;
	private IConfiguration configuration;
	private String userid;
	/** The user's roles, or null to ask the request. */
	private Set<String> roles;
	private boolean impersonatingUser;
	private UUID contributorUUID;
	private UUID contributorRecordUUID;
	private UUID[] contributorIdentities;
	private UUID originalContributorUUID;
	private UUID originalContributorRecordUUID;
	private UUID[] originalContributorIdentities;
	private String repositoryURL;
	/** The user an outbound call runs as when the context serves no live request, or null. */
	private Object userState;

	public TeamServiceContext(HttpServlet servlet, HttpServletRequest request) {
		this.servlet = servlet;
		this.request = request;
	}

	public TeamServiceContext(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) {
		this(servlet, request);
		this.response = response;
	}

	/**
	 * Runs the work in a transaction as the administrator, on a copy of the current context, and
	 * makes the current context current again after it.
	 */
	public static <T> T runAsAdmin(ITransactionRunnable<T> runnable) throws TeamRepositoryException {
		// setCurrent returns the replaced context, and finally restores it even if the work
		// throws. A null previous context restores having none.
		TeamServiceContext previous = setCurrent(adminContext());
		try {
			return runnable.run();
		} finally {
			setCurrent(previous);
		}
	}

	/**
	 * A copy of the current context (or a new one) that runs as the administrator; also the
	 * in-process login of the admin command line.
	 */
	public static TeamServiceContext adminContext() {
		TeamServiceContext current = getCurrent();
		// A copy is made, so the caller's context keeps its own user once it is restored.
		TeamServiceContext admin = current == null ? new TeamServiceContext(null, null) : current.duplicate();
		admin.setUserid(ADMIN_USERID);
		// Roles are set directly, so isUserInRole answers from them and not from the request's
		// login.
		admin.roles = Collections.singleton(IPermissionService.JAZZ_ADMINS);
		admin.setContributorUUID(Contributor.ADMIN_UUID);
		admin.setContributorRecordUUID(ContributorRecord.ADMIN_UUID);
		admin.setContributorIdentities(new UUID[] { Contributor.ADMIN_UUID });
		admin.setImpersonatingUser(true);
		// the user the work is done for, which checks of an impersonating context read (the
		// licence service's); work that serves no user is done for the administrator
		if (admin.getOriginalContributorUUID() == null) {
			admin.setOrginalContributorUUID(current != null && current.getContributorUUID() != null ? current.getContributorUUID() : Contributor.ADMIN_UUID);
		}
		return admin;
	}

	/**
	 * A copy of the current context, or a new context that serves no request if there is none.
	 */
	public static TeamServiceContext duplicateContext() {
		TeamServiceContext current = getCurrent();
		return current == null ? new TeamServiceContext(null, null) : current.duplicate();
	}

	/**
	 * A copy of the current context for work in the background: the same user, no request or
	 * response.
	 */
	public static TeamServiceContext duplicateContextForBackground() {
		TeamServiceContext current = getCurrent();
		// With no current context, the result has no user, and no request for isUserInRole to ask.
		if (current == null)
			return new TeamServiceContext(null, null);
		TeamServiceContext copy = current.duplicate();
		TeamServiceContext background = new TeamServiceContext(null, null);
		// Roles are read now, while the request can still be asked, because the background context
		// has none. Only these five roles carry over, and any other role answers false.
		background.roles = new HashSet<String>();
		for (String role : new String[] { IPermissionService.JAZZ_GUESTS, IPermissionService.JAZZ_USERS, IPermissionService.JAZZ_ADMINS,
				IPermissionService.JAZZ_DW_ADMINS, IPermissionService.JAZZ_PROJECT_ADMINS }) {
			if (copy.isUserInRole(role))
				background.roles.add(role);
		}
		background.configuration = copy.configuration;
		background.userid = copy.userid;
		background.impersonatingUser = copy.impersonatingUser;
		background.contributorUUID = copy.contributorUUID;
		background.contributorRecordUUID = copy.contributorRecordUUID;
		// The identities array is shared, not copied.
		background.contributorIdentities = copy.contributorIdentities;
		background.repositoryURL = copy.repositoryURL;
		// The original contributor fields and the user state are not carried over.
		return background;
	}

	/**
	 * Forgets the user the context serves and the configuration it is served in.
	 */
	public void clear() {
		// The servlet, request, response and user state are kept.
		configuration = null;
		userid = null;
		roles = null;
		impersonatingUser = false;
		contributorUUID = null;
		contributorRecordUUID = null;
		contributorIdentities = null;
		originalContributorUUID = null;
		originalContributorRecordUUID = null;
		originalContributorIdentities = null;
		repositoryURL = null;
	}

	private TeamServiceContext duplicate() {
		// Shares the request, response, roles set and arrays with this context. The user state is
		// not copied.
		TeamServiceContext copy = new TeamServiceContext(servlet, request, response);
		copy.configuration = configuration;
		copy.userid = userid;
		copy.roles = roles;
		copy.impersonatingUser = impersonatingUser;
		copy.contributorUUID = contributorUUID;
		copy.contributorRecordUUID = contributorRecordUUID;
		copy.contributorIdentities = contributorIdentities;
		copy.originalContributorUUID = originalContributorUUID;
		copy.originalContributorRecordUUID = originalContributorRecordUUID;
		copy.originalContributorIdentities = originalContributorIdentities;
		copy.repositoryURL = repositoryURL;
		return copy;
	}

	/**
	 * Records the contributor of the user who made the request, while the context serves another.
	 */
	public void setOrginalContributorUUID(UUID contributorUUID) {
		this.originalContributorUUID = contributorUUID;
	}

	/**
	 * @return the contributor of the user who made the request, while the context serves another
	 */
	public UUID getOriginalContributorUUID() {
		return originalContributorUUID;
	}

	public void setOriginalContributorRecordUUID(UUID contributorRecordUUID) {
		this.originalContributorRecordUUID = contributorRecordUUID;
	}

	public void setOriginalContributorIdentities(UUID[] contributorIdentities) {
		this.originalContributorIdentities = contributorIdentities;
	}

	public HttpServlet getHttpServlet() {
		return servlet;
	}

	public HttpServletResponse getHttpServletResponse() {
		return response;
	}

	/**
	 * @return the id of the user the request is served for, or null for an anonymous request
	 */
	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * Whether the user is in the role: in the administrator's role while the context runs as the
	 * administrator, else as the request's login says; false outside a request.
	 */
	public boolean isUserInRole(String role) {
		// Explicit roles fully replace the request's. A role missing from them answers false even
		// if the login has it.
		if (roles != null) {
			return roles.contains(role);
		}
		return request != null && request.isUserInRole(role);
	}

	/**
	 * Whether the context serves a user other than the one who logged in, as the server does
	 * when it runs work as the administrator or as another user.
	 */
	public boolean isImpersonatingUser() {
		return impersonatingUser;
	}

	public void setImpersonatingUser(boolean impersonatingUser) {
		this.impersonatingUser = impersonatingUser;
	}

	/**
	 * @return the ids of the contributors the user is known by, or null if not known
	 */
	public UUID[] getContributorIdentities() {
		return contributorIdentities;
	}

	public void setContributorIdentities(UUID[] contributorIdentities) {
		this.contributorIdentities = contributorIdentities;
	}

	public void setContributorRecordUUID(UUID contributorRecordUUID) {
		this.contributorRecordUUID = contributorRecordUUID;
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
			// null removes the entry instead of storing null, so the thread keeps no reference to
			// the old context.
			CURRENT.remove();
		} else {
			CURRENT.set(context);
		}
		return previous;
	}

	public HttpServletRequest getHttpServletRequest() {
		return request;
	}

	/**
	 * @return the scenario the request names in its {@link IScenarioTeamServiceContext#SCENARIO_HEADER}
	 *         header, or null if it names none or the context serves no request
	 */
	public Scenario getScenario() {
		if (request == null) {
			return null;
		}
		final String name = request.getHeader(SCENARIO_HEADER);
		// An empty header counts as no scenario.
		if (name == null || name.length() == 0) {
			return null;
		}
		return new Scenario() {
			public String getName() {
				return name;
			}
		};
	}

	/**
	 * @return the configuration the request is served in, or null if it is served in none: then
	 *         configuration-aware items are read in no configuration. No service of this server
	 *         resolves configurations for requests yet, so a request is served in none unless the
	 *         data layer sets one while it writes the changes of a configuration.
	 */
	public IConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Serves the rest of the request in the configuration, or in none for null.
	 */
	public void setConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * @return the id of the contributor item of the user the request is served for, or null if it
	 *         is not known
	 */
	public UUID getContributorUUID() {
		return contributorUUID;
	}

	/**
	 * Records the contributor item of the user the request is served for, once it is found.
	 */
	public void setContributorUUID(UUID contributorUUID) {
		this.contributorUUID = contributorUUID;
	}

	/**
	 * @return the id of the contributor record of the user the request is served for, or null if
	 *         it is not known
	 */
	public UUID getContributorRecordUUID() {
		return contributorRecordUUID;
	}

	/**
	 * @return the URL of the repository that work run outside a request is done for, or null
	 */
	public String getRepositoryURL() {
		return repositoryURL;
	}

	public void setRepositoryURL(String repositoryURL) {
		this.repositoryURL = repositoryURL;
	}

	public Object getUserState() {
		return userState;
	}

	public void setUserState(Object userState) {
		this.userState = userState;
	}

	/**
	 * The URL of the web application the request came to (scheme, host, port and context path),
	 * or null without a request.
	 */
	public static String sourceUriContext(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		String url = request.getRequestURL().toString();
		int path = url.indexOf('/', url.indexOf("//") + 2); //$NON-NLS-1$
		// A URL with no path after the host is taken whole.
		return (path < 0 ? url : url.substring(0, path)) + request.getContextPath();
	}
}
