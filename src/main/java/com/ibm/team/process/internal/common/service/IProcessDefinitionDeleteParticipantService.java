package com.ibm.team.process.internal.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Told when a process definition is deleted, to delete what it keeps about it.
 */
public interface IProcessDefinitionDeleteParticipantService {

	/**
	 * The id names the process definition being deleted.
	 */
	void deleteParticipant(String processDefinitionId) throws TeamRepositoryException;
}
