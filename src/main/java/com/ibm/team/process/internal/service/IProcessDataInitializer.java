package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Gives a new project area the process data of its definition, and saves it.
 */
public interface IProcessDataInitializer {

	/**
	 * @return the saved project area
	 */
	IProjectArea initializeProcessData(IProjectArea projectArea, IProcessDefinition definition) throws TeamRepositoryException;
}
