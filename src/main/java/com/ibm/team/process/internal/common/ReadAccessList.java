package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.Auditable;

/**
 * The model of the contributors who may read a project area.
 */
public interface ReadAccessList extends Auditable, IReadAccessList, ReadAccessListHandle {

	/**
	 * Adds the contributors the list does not hold yet.
	 */
	void addContributors(IContributorHandle[] contributors);

	/**
	 * Takes the given contributors off the list of those who may read the project area.
	 */
	void removeContributors(IContributorHandle[] contributors);
}
