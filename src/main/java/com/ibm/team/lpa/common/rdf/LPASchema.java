/*
 * Defines the RDF vocabulary that Project writes and reads: lpa: classes and properties, the
 * Dublin Core title and description, and two terms of the process namespace. PREFIX_MAP gives the
 * prefixes that Project.getModel sets on its models. Domains is a model of one resource, built
 * once when the class loads.
 */
package com.ibm.team.lpa.common.rdf;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;

import java.util.HashMap;
import java.util.Map;

/**
 * The RDF terms of lifecycle projects, their contexts (project areas) and applications.
 */
public final class LPASchema {

	public static final String NS = "http://galbenia.net/xmlns/prod/jazz/lpa/1.0/"; //$NON-NLS-1$

	public static final String JP06_NS = "http://galbenia.net/xmlns/prod/jazz/process/0.6/"; //$NON-NLS-1$

	/**
	 * A mutable HashMap shared by every model that sets these prefixes; the static block just
	 * below fills it.
	 */
	public static final Map<String, String> PREFIX_MAP = new HashMap<String, String>();

	static {
		PREFIX_MAP.put("lpa", NS); //$NON-NLS-1$
		PREFIX_MAP.put("jp06", JP06_NS); //$NON-NLS-1$
		PREFIX_MAP.put("dcterms", DCTerms.NS); //$NON-NLS-1$
		PREFIX_MAP.put("rdf", RDF.getURI()); //$NON-NLS-1$
	}

	/**
	 * Each class is NS followed by its name, for example NS + "Project".
	 */
	public static final Resource Application = resource("Application"); //$NON-NLS-1$
	public static final Resource Context = resource("Context"); //$NON-NLS-1$
	public static final Resource Project = resource("Project"); //$NON-NLS-1$
	public static final Resource PublicAccess = resource("PublicAccess"); //$NON-NLS-1$
	public static final Resource MemberAccess = resource("MemberAccess"); //$NON-NLS-1$
	public static final Resource ACL = resource("ACL"); //$NON-NLS-1$

	/**
	 * Built with createProperty(NS, name), so each property URI is NS followed by the name.
	 */
	public static final Property version = property("version"); //$NON-NLS-1$
	public static final Property domain = property("domain"); //$NON-NLS-1$
	public static final Property application = property("application"); //$NON-NLS-1$
	public static final Property access = property("access"); //$NON-NLS-1$
	public static final Property summary = property("summary"); //$NON-NLS-1$
	public static final Property context = property("context"); //$NON-NLS-1$
	public static final Property admin = property("admin"); //$NON-NLS-1$
	/**
	 * Title and description reuse the Dublin Core terms rather than lpa: ones.
	 */
	public static final Property title = DCTerms.title;
	public static final Property description = DCTerms.description;
	public static final Property jp06_modified = ResourceFactory.createProperty(JP06_NS, "modified"); //$NON-NLS-1$
	public static final Property jp06_membersUrl = ResourceFactory.createProperty(JP06_NS, "members-url"); //$NON-NLS-1$

	/**
	 * The Domains resource: the list of the domains applications serve.
	 */
	public static final Model Domains = ModelFactory.createDefaultModel();

	static {
		// This block must stay after title is declared: static fields initialise in text order, so
		// placed earlier it would read title while it is still null.
		Domains.createResource(NS + "Domains", resource("DomainList")) //$NON-NLS-1$ //$NON-NLS-2$
				.addProperty(title, "Domains"); //$NON-NLS-1$
	}

	private LPASchema() {
	}

	private static Resource resource(String name) {
		return ResourceFactory.createResource(NS + name);
	}

	private static Property property(String name) {
		return ResourceFactory.createProperty(NS, name);
	}
}
