/*
 * Stand-in for the reportable REST framework com.ibm.rational.dataservices (the maker's, not served):
 * written from the calls the reports service makes.
 */
package com.ibm.rational.dataservices;

import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;
import com.ibm.rational.dataservices.interfaces.IFieldDefinition;

/**
 * The rows of a request, read one by one.
 */
public interface IResourceSet {

	/**
	 * Moves to the next row.
	 * 
	 * @return false when there is none
	 */
	boolean next() throws ResourceErrorMessageException;

	/**
	 * The value of a field of the current row: a value written as text, a nested IResourceSet
	 * for a relationship, or null.
	 */
	Object getFieldValue(IFieldDefinition field) throws ResourceErrorMessageException;

	/**
	 * The URL of the current row, or null.
	 */
	String getURL() throws ResourceErrorMessageException;
}
