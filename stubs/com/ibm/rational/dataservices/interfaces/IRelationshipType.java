/*
 * Stand-in for the reportable REST framework com.ibm.rational.dataservices (the maker's, not served):
 * written from the calls the reports service makes.
 */
package com.ibm.rational.dataservices.interfaces;

/**
 * A declared relationship of a resource type to another.
 */
public interface IRelationshipType extends ILocalizable {

	/**
	 * How the related rows are written: nested in the row's element, or flat.
	 */
	enum XMLRelationshipGenerationType {
		Nested, Flat
	}

	IResourceType getRelatedResourceType();

	void setXMLRelationshipGenerationType(XMLRelationshipGenerationType type);
}
