package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Fetches and saves repository items.
 */
public interface IRepositoryItemService {

	/**
	 * The properties argument that asks for every property of an item.
	 */
	String[] COMPLETE = null;

	/**
	 * The item created with the repository, whose id identifies the repository.
	 */
	IItem getRepositoryRoot() throws TeamRepositoryException;
}
