package com.ibm.team.repository.migration.textindex;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Rebuilds the full-text indexes of the repository.
 */
public interface ITextIndexerService {

	/**
	 * Empties the indexes and forgets their last indexed times, so that the next update indexes
	 * afresh; the index folder stays.
	 *
	 * @param wait whether to return only once the indexes are empty; else the asynchronous task
	 *            manager empties them
	 */
	void rebuildTextIndexes(boolean wait) throws TeamRepositoryException;
}
