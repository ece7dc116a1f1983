/*
 * Stand-in for the reportable REST framework com.ibm.rational.dataservices (the maker's, not served):
 * written from the calls the reports service makes.
 */
package com.ibm.rational.dataservices;

import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;
import com.ibm.rational.dataservices.interfaces.IRequestInfo;
import com.ibm.rational.dataservices.interfaces.IResourceRegistrar;
import com.ibm.rational.dataservices.interfaces.IResourceType;

/**
 * Declares the properties and relationships of a resource type once the type is declared.
 */
public interface IRegistrationCallback {

	void registerDetails(IResourceRegistrar registrar, IResourceType resourceType, IRequestInfo reqInfo) throws ResourceErrorMessageException;
}
