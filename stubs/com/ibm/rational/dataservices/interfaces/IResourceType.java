/*
 * Stand-in for the reportable REST framework com.ibm.rational.dataservices (the maker's, not served):
 * written from the calls the reports service makes.
 */
package com.ibm.rational.dataservices.interfaces;

/**
 * A declared resource type.
 */
public interface IResourceType extends ILocalizable {

	String getName();

	/**
	 * @param inherited whether to look in the types it extends too
	 * @return the relationship of this name, or null
	 */
	IRelationshipType findRelationshipType(String name, boolean inherited);
}
