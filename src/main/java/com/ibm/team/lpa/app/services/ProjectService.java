/*
 * Handles REST requests on projects through a single project client that is created lazily and
 * shared. GET returns the full collection, a title-only listing, or one project; DELETE, POST and
 * PUT remove, create and replace a project. The last path segment of the relative URI selects the
 * project. Each single-project operation except POST first loads the project and checks that the
 * current user, with their roles, is a project admin, and answers with a forbidden error
 * otherwise. getProjectModel builds the RDF answer from the client's projects and, except for the
 * title-only listing, merges in contexts from ContextService for those projects' contexts.
 */
package com.ibm.team.lpa.app.services;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jfs.app.http.HttpForbiddenException;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.servlet.util.ServletRequestUtil;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.lpa.app.internal.nls.Messages;
import com.ibm.team.lpa.common.LpaConfiguration;
import com.ibm.team.lpa.common.clients.ProjectClient;
import com.ibm.team.lpa.common.jfs.clients.JfsUserClient;
import com.ibm.team.lpa.common.rdf.LPASchema;
import com.ibm.team.lpa.common.rdf.Project;
import com.ibm.team.lpa.common.services.AbstractLpaResource;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ValidationUtil;

import org.apache.http.HttpException;

public class ProjectService extends AbstractLpaResource {

	static ProjectClient _projectClient;
	static Object _projectClientLock = new Object();
	
	/**
	 * Synchronizing on the lock means concurrent first calls build only one client, and every
	 * caller shares it.
	 */
	static ProjectClient getProjectClient() {
		synchronized(_projectClientLock) {
			if (_projectClient == null)
				_projectClient = new ProjectClient();
			return _projectClient;
		}
	}
	
	@Override
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException {

		// Is projects collection, app instance, or L0?
		try {
			String resourceName = getResourceName(relativeUri);
			JfsUserClient jfsUserClient = new JfsUserClient();
			List<String> userRoles = Arrays.asList(jfsUserClient.getCurrentUserRoles(request));
			
			// The collection branch is also reached by any URI ending in a slash, because
			// getResourceName returns "projects" when nothing follows the last slash.
			if (resourceName.equals("projects") || resourceName.equals("projects/")) { //$NON-NLS-1$
				Model model = getProjectModel(null, null, userRoles, false);
				JSONEntity entity = JSONEntity.createJSONEntity(model);
				writeEntityResponse(response, entity);

			} else if (resourceName.equals("L0")) { //$NON-NLS-1$
				// This listing holds only each project's frontside URL, type and title, with no
				// contexts.
				Model model = getProjectModel(null, null, userRoles, true);
				JSONEntity entity = JSONEntity.createJSONEntity(model);
				writeEntityResponse(response, entity);
			} else {
				// Clients that accept HTML are sent a temporary redirect to the project's web edit
				// page instead of data. Other clients get the model, but only after the admin
				// check.
				if (ServletRequestUtil.isMimeTypeAcceptable(request, "text/html", null)) {
					String location = LpaConfiguration.getLpaWebRootUrl() + "/projects/" + "edit/" + resourceName; //$NON-NLS-1$ //$NON-NLS-2$
					response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
					response.setHeader("Location", location); //$NON-NLS-1$
				} else {
					ProjectClient projectClient = getProjectClient();
					// The Project passed in carries only the name, and the returned project is the
					// one the admin check inspects.
					Project project = projectClient.getProject(relativeUri, new Project(resourceName));

					
					// Does user have permission?
					if (!projectClient.isProjectAdmin(project, jfsUserClient.getCurrentUser(), userRoles, true)) 
						throw new HttpForbiddenException(Messages.getClientString("ProjectService.PermissionDenied", request)); //$NON-NLS-1$
					
					List<String> projectFilter = new ArrayList<String>();
					// The single project is selected by its frontside URL; getProjectModel
					// recovers the name from that URL's last segment.
					String frontsideUrl = LpaConfiguration.getProjectFrontsideUrl(resourceName);
					projectFilter.add(frontsideUrl);
					Model model = getProjectModel(null, projectFilter, userRoles, false);
					JSONEntity entity = JSONEntity.createJSONEntity(model);

					response.addHeader("Content-Location", relativeUri); //$NON-NLS-1$
					writeEntityResponse(response, entity);
				}
				
				// Check if we need to add the vary header, check to see if an accept header was provided
				if (request.getHeader("Accept") != null) { //$NON-NLS-1$
					response.setHeader( "Vary" , "Accept" ); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	@Override
	public void delete(String relativeUri, HttpServletRequest request,
			HttpServletResponse response) throws TeamRepositoryException {
		// To delete a project you need the project name
		try {
			// Deletion loads the project by name first so the admin check can run before
			// deleteProject; a forbidden error is wrapped like any other failure.
			String resourceName = getResourceName(relativeUri);
			ProjectClient projectClient = getProjectClient();
			Project project = projectClient.getProject(relativeUri,
					new Project(resourceName));

			JfsUserClient jfsUserClient = new JfsUserClient();
			List<String> userRoles = Arrays.asList(jfsUserClient.getCurrentUserRoles(request));
			if (!projectClient.isProjectAdmin(project, jfsUserClient.getCurrentUser(), userRoles, true)) 
				throw new HttpForbiddenException(Messages.getClientString("ProjectService.PermissionDenied", request)); //$NON-NLS-1$
			
			projectClient.deleteProject(project);
			response.setStatus(HttpServletResponse.SC_OK);
			response.addHeader("Content-Location", relativeUri); //$NON-NLS-1$
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	@Override
	public void post(String relativeUri, HttpServletRequest request,
			HttpServletResponse response) throws TeamRepositoryException {

		try {
			// The new project is built entirely from the request. The Location header is the
			// frontside URL of the resource name the project reports after createProject.
			Project project = new Project(null, request);
			
			getProjectClient().createProject(project);
			response.setStatus(HttpServletResponse.SC_CREATED);
			response.addHeader("Location", LpaConfiguration.getProjectFrontsideUrl(project.getResourceName())); //$NON-NLS-1$
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	@Override
	public void put(String relativeUri, HttpServletRequest request,
			HttpServletResponse response) throws TeamRepositoryException {

		try {
			String resourceName = getResourceName(relativeUri);
			ProjectClient projectClient = getProjectClient();
			Project project = projectClient.getProject(relativeUri,
					new Project(resourceName));
			
			JfsUserClient jfsUserClient = new JfsUserClient();
			List<String> userRoles = Arrays.asList(jfsUserClient.getCurrentUserRoles(request));
			if (!projectClient.isProjectAdmin(project, jfsUserClient.getCurrentUser(), userRoles, true)) 
				throw new HttpForbiddenException(Messages.getClientString("ProjectService.PermissionDenied", request)); //$NON-NLS-1$

			// The replacement keeps the name taken from the URI but every other field comes from
			// the request. The project loaded above serves only the permission check, and a title
			// that fails name validation stops the update before it is sent.
			Project newProject = new Project(resourceName, request);

			if (!ValidationUtil.isValidName(newProject.getTitle()))
				throw new TeamRepositoryException(
						ValidationUtil.getInvalidNameErrorMessage());

			projectClient.updateProject(newProject);

			response.setStatus(HttpServletResponse.SC_OK);
			response.addHeader("Content-Location", relativeUri); //$NON-NLS-1$
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Returns the text after the last slash, e.g. "/x/projects/demo" gives "demo". When nothing
	 * follows the last slash, as in "projects/" or an empty string, idx reaches the length and
	 * "projects" is returned. A path with no slash gets idx 0 and is returned whole.
	 */
	protected static String getResourceName(String path) {
		int idx = path.lastIndexOf("/") + 1; //$NON-NLS-1$
		return idx < path.length() ? path.substring(idx) : "projects"; //$NON-NLS-1$
	}

	public static Model getProjectModel(List<String> contextFilter,
			List<String> projectFilter, List<String> userRoles, boolean L0)
			throws HttpException, IOException, JfsException {

		if (contextFilter == null)
			contextFilter = new ArrayList<String>();
		if (projectFilter == null)
			projectFilter = new ArrayList<String>();
		
		// True when no context filter was given. In that case the filter is filled below with
		// every context of the selected projects, so getContextModel returns just those; if none
		// of the projects has a context, the filter stays empty and all contexts are returned.
		boolean projectContextFilter = contextFilter.size() == 0;
		
		Model model = ModelFactory.createDefaultModel();

		List<Project> projects = new ArrayList<Project>();
		
		// With no project filter, every project the client returns for the user's roles is
		// considered. Otherwise each listed URI is loaded by its last segment.
		if (projectFilter.size() == 0) {
			// Return all projects
			List<Project> allProjects = getProjectClient().getProjects(userRoles);

			for (Project project : allProjects) {
				if (projectContextFilter) {
					projects.add(project);
					for (String contextUri : project.getContexts())
						if (!contextFilter.contains(contextUri))
							contextFilter.add(contextUri);
				} else {
					// Contexts were specified, so only add projects in a requested context
					for (String contextUri : project.getContexts()) {
						// With a context filter, a project is kept when one of its contexts is
						// among the requested ones.
						if (contextFilter.contains(contextUri))
							projects.add(project);
					}
				}
			}
		} else {
			for (String projectUri : projectFilter) {
				String projectName = getResourceName(projectUri);
				Project project = new Project(projectName);

				// Does the project exist?
				project = getProjectClient().getProject(projectUri, project);
				// Projects named in the filter are kept whatever their contexts.
				projects.add(project);
				if (projectContextFilter) {
					for (String contextUri : project.getContexts())
						if (!contextFilter.contains(contextUri))
							contextFilter.add(contextUri);
				}
			}
		}

		for (Project project : projects) {
			// The title-only form writes a minimal resource, keyed by the frontside URL, that
			// holds the project type and title. Otherwise each project's own model is merged
			// whole.
			if (L0) {
				// L0 triples
				String frontsideUrl = LpaConfiguration
						.getProjectFrontsideUrl(project.getResourceName());
				Resource projectResource = model.createResource(frontsideUrl,
						LPASchema.Project);
				projectResource.addProperty(LPASchema.title, project.getTitle());
			} else {
				// Full triples
				model.add(project.getModel());
			}
		}

		// Contexts are appended only to full output, using the filter gathered above.
		if (!L0)
			model.add(ContextService.getContextModel(contextFilter));

		return model;
	}
}
