/*
 * Stand-in for the reportable REST framework com.ibm.rational.dataservices (the maker's, not served):
 * written from the calls the reports service makes.
 */
package com.ibm.rational.dataservices;

import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;
import com.ibm.rational.dataservices.interfaces.IFieldDefinition;
import com.ibm.rational.dataservices.interfaces.IRequestInfo;
import com.ibm.rational.dataservices.interfaces.IResourceRegistrar;
import com.ibm.rational.dataservices.interfaces.IResourceType;
import com.ibm.rational.dataservices.interfaces.filter.IFilter;

import java.util.List;

/**
 * A reportable resource: declares its resource types under its root type, and answers the rows
 * of a request.
 */
public interface IResource {

	void register(IResourceRegistrar registrar, IResourceType rootResourceType, IRequestInfo reqInfo) throws ResourceErrorMessageException;

	/**
	 * @param rootField the field of the type the request asks for, below the resource's root
	 * @param filter the conditions on the rows, or null
	 * @param fields the fields asked for of each row
	 * @return the rows, or null for none
	 */
	IResourceSet getResources(IRequestInfo reqInfo, IFieldDefinition rootField, IFilter filter, List<IFieldDefinition> fields) throws ResourceErrorMessageException;
}
