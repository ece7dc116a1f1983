/*
 * Keeps lifecycle projects as RDF/XML resources in the configured JFS storage area, one resource
 * per project, named by the project's resource name. Reads fetch the resource, parse it into a
 * Jena model, then call Project.read. Writes call Project.getModel, serialize it, then save. The
 * storage area is created on the first createProject, and the admin list stored with each project
 * decides who sees and changes it.
 */
package com.ibm.team.lpa.common.clients;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.StorageAreaNotFoundException;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.jfs.sdk.storage.ResourceFilter;
import com.ibm.team.jfs.sdk.storage.internal.StorageArea;
import com.ibm.team.lpa.common.LpaConfiguration;
import com.ibm.team.lpa.common.rdf.Project;
import com.ibm.team.lpa.common.services.internal.LpaResourceService;
import com.ibm.team.lpa.common.util.LPAServiceContext;
import com.ibm.team.repository.common.service.IPermissionService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The projects, as RDF/XML resources of the lifecycle-project storage area, named as the projects.
 */
public class ProjectClient {

	private static IStorageService storage() {
		return LpaResourceService.getInstance().getService(IStorageService.class);
	}

	/**
	 * The projects the roles let the caller see: all to administrators, else those the caller
	 * administers.
	 */
	public List<Project> getProjects(List<String> userRoles) throws JfsException {
		final List<String> names = new ArrayList<String>();
		try {
			// Collects the name of every resource in the area; a missing area means no project
			// exists yet, so the list stays empty.
			storage().findResources(LpaConfiguration.getStorageAreaName(), new ResourceFilter(), names::add);
		} catch (StorageAreaNotFoundException e) {
			// no project made yet
		}
		// JazzAdmins or JazzProjectAdmins see every project; any other caller sees only the
		// projects that list their user id as an admin.
		boolean all = userRoles.contains(IPermissionService.JAZZ_ADMINS) || userRoles.contains(IPermissionService.JAZZ_PROJECT_ADMINS);
		String user = LPAServiceContext.getCurrent().getUserId();
		List<Project> projects = new ArrayList<Project>();
		for (String name : names) {
			// A fresh Project each time, since read appends contexts and admins to the lists the
			// project already has.
			Project project = getProject(name, new Project(name));
			if (all || project.getAdmins().contains(user))
				projects.add(project);
		}
		return projects;
	}

	/**
	 * Reads the stored project into the given one.
	 */
	public Project getProject(String uri, Project project) throws JfsException {
		Model model = ModelFactory.createDefaultModel();
		InputStream in = storage().fetch(LpaConfiguration.getStorageAreaName(), project.getResourceName()).getContent();
		// Parsed as RDF/XML with no base URI; the project's subject is its absolute front-side
		// URL.
		model.read(in, null);
		project.read(model);
		return project;
	}

	/**
	 * Stores a new project, administered by the caller.
	 */
	public void createProject(Project project) throws JfsException {
		// The caller is added to the admins before anything is stored.
		project.getAdmins().add(LPAServiceContext.getCurrent().getUserId());
		IResource resource;
		try {
			resource = storage().newResource(LpaConfiguration.getStorageAreaName(), project.getResourceName());
			save(resource, project);
		} catch (StorageAreaNotFoundException e) {
			IStorageArea area = storage().newStorageArea(LpaConfiguration.getStorageAreaName());
			byte[] description = StorageArea.toRDFXml(null, IStorageArea.Indexer.NONE, IStorageArea.HistoryMode.NONE, null).getBytes();
			area.setContentType("application/rdf+xml"); //$NON-NLS-1$
			area.setContent(new ByteArrayInputStream(description));
			storage().save(area);
			save(storage().newResource(LpaConfiguration.getStorageAreaName(), project.getResourceName()), project);
		}
	}

	/**
	 * Stores the project's new title, description and contexts; its admins stay.
	 */
	public void updateProject(Project project) throws JfsException {
		IResource resource = storage().fetch(LpaConfiguration.getStorageAreaName(), project.getResourceName());
		// Example: stored admins [alice] and incoming admins [] give saved admins [alice]; the
		// incoming title, description and contexts replace the stored ones.
		Project stored = getProject(resource.getUri(), new Project(project.getResourceName()));
		project.getAdmins().addAll(stored.getAdmins());
		save(resource, project);
	}

	public void deleteProject(Project project) throws JfsException {
		storage().delete(storage().fetch(LpaConfiguration.getStorageAreaName(), project.getResourceName()));
	}

	/**
	 * Whether the user administers the project, or holds JazzAdmins when the server's
	 * administrators count.
	 */
	public boolean isProjectAdmin(Project project, String user, List<String> userRoles, boolean serverAdmins) {
		// With serverAdmins false, only the project's admin list counts; JazzProjectAdmins never
		// counts here, unlike in getProjects.
		return (serverAdmins && userRoles.contains(IPermissionService.JAZZ_ADMINS)) || project.getAdmins().contains(user);
	}

	private static void save(IResource resource, Project project) throws JfsException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole model is written to memory first, then stored as UTF-8 RDF/XML content.
		project.getModel().write(out, "RDF/XML"); //$NON-NLS-1$
		resource.setContentType("application/rdf+xml"); //$NON-NLS-1$
		resource.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		resource.setContent(new ByteArrayInputStream(out.toByteArray()));
		storage().save(resource);
	}
}
