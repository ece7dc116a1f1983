/*
 * Stand-in for the reportable REST framework com.ibm.rational.dataservices (the maker's, not served):
 * written from the calls the reports service makes.
 */
package com.ibm.rational.dataservices.interfaces;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A request of a resource.
 */
public interface IRequestInfo {

	/**
	 * The query parameter's value, or null.
	 */
	Object getParameterValue(String name);

	/**
	 * The query parameter as a number, or the default if it is not given.
	 */
	int getParameterValue_int(String name, int defaultValue);

	/**
	 * The query parameters, changeable.
	 */
	Map<String, String> getParameters();

	/**
	 * The path segments after /rpt/repository/, the resource's name first.
	 */
	List<String> getResourceIdentifiers();

	/**
	 * The time of the modifiedsince parameter, or null.
	 */
	Date getIfModifiedSince();

	/**
	 * The URL requested, without its query.
	 */
	String getResourceUrl();
}
