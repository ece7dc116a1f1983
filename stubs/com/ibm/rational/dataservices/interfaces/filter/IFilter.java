/*
 * Stand-in for the reportable REST framework com.ibm.rational.dataservices (the maker's, not served):
 * written from the calls the reports service makes.
 */
package com.ibm.rational.dataservices.interfaces.filter;

import java.util.List;

/**
 * The conditions in brackets in the fields parameter, all of which must hold.
 */
public interface IFilter {

	List<IRelationalOperator> getConditions();
}
