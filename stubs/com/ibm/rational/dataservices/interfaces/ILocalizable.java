/*
 * Stand-in for the reportable REST framework com.ibm.rational.dataservices (the maker's, not served):
 * written from the calls the reports service makes.
 */
package com.ibm.rational.dataservices.interfaces;

/**
 * A declared name that may be shown translated.
 */
public interface ILocalizable {

	void setShouldLookupLocalizedName(boolean lookup);
}
