/*
 * Builds the public URIs of project and team areas, and a project area's dashboard page. Each URI
 * joins a repository URL, normalised by root to end in a slash, with fixed path segments and item
 * UUIDs.
 */
package com.ibm.team.process.internal.service.util;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.service.rest.IServiceContext;

/**
 * The public URIs of process areas: &lt;repository&gt;/process/project-areas/&lt;id&gt; and
 * .../project-areas/&lt;id&gt;/team-areas/&lt;id&gt;.
 */
public class PublicProcessAreaURIHelper {

	/**
	 * Adds a slash only when one is missing, so "x/ccm" and "x/ccm/" both give "x/ccm/".
	 */
	private static String root(String repositoryURL) {
		return repositoryURL.endsWith("/") ? repositoryURL : repositoryURL + '/'; //$NON-NLS-1$
	}

	public static String makeProjectAreasURI(IProjectAreaHandle projectArea, IServiceContext service) {
		return root(service.getTeamRepositoryURL()) + "process/project-areas/" + projectArea.getItemId().getUuidValue(); //$NON-NLS-1$
	}

	public static String makeTeamAreasURI(IProjectAreaHandle projectArea, ITeamArea teamArea, IServiceContext service) {
		// The prefix comes from the given project handle; nothing checks that the team area
		// belongs to that project.
		return makeProjectAreasURI(projectArea, service) + "/team-areas/" + teamArea.getItemId().getUuidValue(); //$NON-NLS-1$
	}

	/**
	 * @return the page of the project area's dashboard
	 */
	public static String constructProjectAreaDashboardURI(String repositoryURL, IProjectArea projectArea) {
		// Unlike the other two methods, this one uses the URL passed in, not the service context's
		// repository URL.
		return root(repositoryURL) + "dashboards/project-areas/" + projectArea.getItemId().getUuidValue(); //$NON-NLS-1$
	}
}
