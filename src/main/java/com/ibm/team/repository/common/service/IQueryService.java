package com.ibm.team.repository.common.service;

/**
 * The repository's queries.
 */
public interface IQueryService {

	/**
	 * The parameters of a query that takes none.
	 */
	public static final Object[] EMPTY_PARAMETERS = new Object[0];
}
