/*
 * Stand-in for the reportable REST framework com.ibm.rational.dataservices (the maker's, not served):
 * written from the calls the reports service makes.
 */
package com.ibm.rational.dataservices.interfaces;

import com.ibm.rational.dataservices.interfaces.filter.IFilter;

import java.util.List;

/**
 * A field of the fields parameter: its name, the fields asked for below it and its filter.
 */
public interface IFieldDefinition {

	String getSimpleName();

	IResourceTypeRegistry getTypeContainer();

	List<IFieldDefinition> getChildren();

	/**
	 * The conditions given in brackets after the field, or null.
	 */
	IFilter getFilter();
}
