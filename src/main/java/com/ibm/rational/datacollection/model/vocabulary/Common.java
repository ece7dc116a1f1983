/*
 * Builds the shared vocabulary constants once, when the class loads; the class holds no state and
 * has no instances.
 */
package com.ibm.rational.datacollection.model.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.vocabulary.RDF;

/**
 * The general terms mappings use: dcterms:title and rdf:type.
 */
public class Common {

	public static final String DCTERMS_NS = "http://purl.org/dc/terms/"; //$NON-NLS-1$

	/**
	 * Its URI is the namespace followed directly by title.
	 */
	public static final Property DCTERMS_TITLE_PROP = ResourceFactory.createProperty(DCTERMS_NS, "title"); //$NON-NLS-1$
	public static final Property RDF_TYPE_PROP = RDF.type;

	private Common() {
	}
}
