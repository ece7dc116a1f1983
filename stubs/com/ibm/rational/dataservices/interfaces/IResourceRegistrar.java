/*
 * Stand-in for the reportable REST framework com.ibm.rational.dataservices (the maker's, not served):
 * written from the calls the reports service makes.
 */
package com.ibm.rational.dataservices.interfaces;

import com.ibm.rational.dataservices.IRegistrationCallback;

/**
 * Where a resource declares its resource types.
 */
public interface IResourceRegistrar {

	/**
	 * @return the declared type of this name, or null
	 */
	IResourceType findResourceType(String name);

	IResourceType declareResourceType(String name);

	/**
	 * Declares a type whose properties and relationships the callback declares later.
	 * 
	 * @param parent the type it extends, or null
	 */
	IResourceType declareResourceType(IResourceType parent, String name, IRegistrationCallback callback);

	IPropertyType declarePropertyType(IResourceType resourceType, String name, String xmlType);

	/**
	 * @param upperBound -1 for any number
	 */
	IRelationshipType declareRelationship(IResourceType resourceType, String name, IResourceType relatedType, int lowerBound, int upperBound);

	/**
	 * The rows of the type carry their URL as the href attribute.
	 */
	void declareXMLAttribute_URL(IResourceType resourceType);
}
