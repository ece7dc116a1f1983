package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

/**
 * A node of a query model that has values in a candidate row: a field, or a model node whose
 * values are the objects (items, handles or helpers) reached at it.
 */
public interface IAstValueSource {

	/**
	 * The values in the row: one value (possibly null) for a single-valued path, any number for a
	 * path through many-valued properties.
	 */
	List<Object> getValues(IAstEvaluationContext context) throws TeamRepositoryException;
}
