/*
 * Defines R2RML properties as model-independent Jena properties, each the namespace followed
 * directly by its local name; the class has no state and no instances.
 */
package com.ibm.rational.datacollection.model.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

/**
 * The R2RML terms mappings use for table maps and their columns.
 */
public class R2RML {

	/**
	 * A compile-time constant, inlined into any class that reads it, which then needs recompiling
	 * if it changes; it must stay the standard rr namespace for mapping statements to match.
	 */
	public static final String NS = "http://www.w3.org/ns/r2rml#"; //$NON-NLS-1$

	public static final Property RR_CHILD_PROP = ResourceFactory.createProperty(NS, "child"); //$NON-NLS-1$
	public static final Property RR_CLASS_PROP = ResourceFactory.createProperty(NS, "class"); //$NON-NLS-1$
	public static final Property RR_COLUMN_PROP = ResourceFactory.createProperty(NS, "column"); //$NON-NLS-1$
	public static final Property RR_CONSTANT_PROP = ResourceFactory.createProperty(NS, "constant"); //$NON-NLS-1$
	/**
	 * In R2RML a join condition names a child column of the referring map and a parent column of
	 * the parent triples map, through the child and parent properties.
	 */
	public static final Property RR_JOINCONDITION_PROP = ResourceFactory.createProperty(NS, "joinCondition"); //$NON-NLS-1$
	public static final Property RR_LOGICALTABLE_PROP = ResourceFactory.createProperty(NS, "logicalTable"); //$NON-NLS-1$
	public static final Property RR_OBJECTMAP_PROP = ResourceFactory.createProperty(NS, "objectMap"); //$NON-NLS-1$
	public static final Property RR_PARENTTRIPLESMAP_PROP = ResourceFactory.createProperty(NS, "parentTriplesMap"); //$NON-NLS-1$
	public static final Property RR_PARENT_PROP = ResourceFactory.createProperty(NS, "parent"); //$NON-NLS-1$
	public static final Property RR_PREDICATEMAP_PROP = ResourceFactory.createProperty(NS, "predicateMap"); //$NON-NLS-1$
	public static final Property RR_PREDICATEOBJECTMAP_PROP = ResourceFactory.createProperty(NS, "predicateObjectMap"); //$NON-NLS-1$
	public static final Property RR_PREDICATE_PROP = ResourceFactory.createProperty(NS, "predicate"); //$NON-NLS-1$
	public static final Property RR_SQLQUERY_PROP = ResourceFactory.createProperty(NS, "sqlQuery"); //$NON-NLS-1$
	public static final Property RR_SUBJECTMAP_PROP = ResourceFactory.createProperty(NS, "subjectMap"); //$NON-NLS-1$

	private R2RML() {
	}
}
