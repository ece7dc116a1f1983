/*
 * Stand-in for the reportable REST framework com.ibm.rational.dataservices (the maker's, not served):
 * written from the calls the reports service makes.
 */
package com.ibm.rational.dataservices.interfaces;

/**
 * The resource types a resource declared.
 */
public interface IResourceTypeRegistry {

	IResourceType getRootResourceType();
}
