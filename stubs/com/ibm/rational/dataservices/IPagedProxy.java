/*
 * Stand-in for the reportable REST framework com.ibm.rational.dataservices (the maker's, not served):
 * written from the calls the reports service makes.
 */
package com.ibm.rational.dataservices;

import com.ibm.rational.dataservices.interfaces.IRequestInfo;

/**
 * A resource that answers in pages.
 */
public interface IPagedProxy {

	/**
	 * Called before the rows are asked for; may add parameters to the request.
	 * 
	 * @return the URL of the next page, or null if there is none
	 */
	String getNextPageURL(IRequestInfo reqInfo);
}
