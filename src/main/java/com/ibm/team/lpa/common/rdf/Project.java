package com.ibm.team.lpa.common.rdf;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.lpa.common.LpaConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A lifecycle project: its name (the last segment of its URL), title, description, the contexts
 * (project areas) it joins and the users who administer it.
 */
public class Project {

	/**
	 * The last segment of the front-side URL, which is the subject of the project's triples.
	 */
	private final String resourceName;
	private String title;
	private String description;
	private final List<String> contexts = new ArrayList<String>();
	private final List<String> admins = new ArrayList<String>();

	public Project(String resourceName) {
		this.resourceName = resourceName;
	}

	/**
	 * A project from the form parameters title, description and context (repeated); named by its
	 * title when the name is null.
	 */
	public Project(String resourceName, HttpServletRequest request) {
		// The title is read first so a null name can fall back to it; with neither given, the name
		// is null.
		this.title = request.getParameter("title"); //$NON-NLS-1$
		this.description = request.getParameter("description"); //$NON-NLS-1$
		this.resourceName = resourceName != null ? resourceName : title;
		// Contexts keep the order of the form parameters; with none, the list stays empty.
		String[] values = request.getParameterValues("context"); //$NON-NLS-1$
		if (values != null) {
			for (String value : values) {
				contexts.add(value);
			}
		}
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getContexts() {
		return contexts;
	}

	public List<String> getAdmins() {
		return admins;
	}

	/**
	 * The project's triples, about its front-side URL.
	 */
	public Model getModel() {
		// A fresh model on each call, so later changes to the project do not reach a model already
		// made.
		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefixes(LPASchema.PREFIX_MAP);
		Resource project = model.createResource(LpaConfiguration.getProjectFrontsideUrl(resourceName), LPASchema.Project);
		// A null title or description is left out rather than written empty.
		if (title != null)
			project.addProperty(LPASchema.title, title);
		if (description != null)
			project.addProperty(LPASchema.description, description);
		for (String context : contexts)
			project.addProperty(LPASchema.context, model.createResource(context));
		for (String admin : admins)
			project.addProperty(LPASchema.admin, admin);
		return model;
	}

	/**
	 * Takes the title, description, contexts and admins the model holds about the project.
	 */
	public void read(Model model) {
		// The project is looked up by the same front-side URL getModel writes, so the name and the
		// web root must match the stored ones.
		Resource project = model.getResource(LpaConfiguration.getProjectFrontsideUrl(resourceName));
		title = string(project.getProperty(LPASchema.title));
		description = string(project.getProperty(LPASchema.description));
		// Appends without clearing, so reading twice duplicates contexts and admins. Each context
		// must be a resource and each admin a literal, or Jena throws.
		for (Statement s : project.listProperties(LPASchema.context).toList())
			contexts.add(s.getResource().getURI());
		for (Statement s : project.listProperties(LPASchema.admin).toList())
			admins.add(s.getString());
	}

	private static String string(Statement statement) {
		if (statement == null)
			return null;
		RDFNode node = statement.getObject();
		// A resource or blank node gives its toString form in place of a lexical value.
		return node.isLiteral() ? node.asLiteral().getString() : node.toString();
	}
}
