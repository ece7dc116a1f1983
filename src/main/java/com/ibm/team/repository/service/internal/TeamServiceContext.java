package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.scenario.internal.IScenarioTeamServiceContext;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * The request the current thread is serving, the user who made it, the scenario it names and the
 * configuration it is served in.
 */
public class TeamServiceContext implements IScenarioTeamServiceContext {

	private static final ThreadLocal<TeamServiceContext> CURRENT = new ThreadLocal<TeamServiceContext>();

	private final HttpServletRequest request;
	private IConfiguration configuration;
	private UUID contributorUUID;
	private UUID contributorRecordUUID;

	public TeamServiceContext(HttpServlet servlet, HttpServletRequest request) {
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
}
