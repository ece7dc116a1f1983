package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The process of a project area as the server runs it: its roles, the operations they permit and
 * its configuration data.
 */
public interface IServerProcess {

	/**
	 * Runs the operation if the current contributor's roles in its area permit it.
	 *
	 * @throws com.ibm.team.repository.common.PermissionDeniedException carrying the report when
	 *         they do not
	 */
	IOperationReport adviseAndExecute(AdvisableOperation operation) throws TeamRepositoryException;

	IOperationReport executeInitializer(AdvisableOperation operation) throws TeamRepositoryException;

	void validateInitializationSource(IOperationConfigurationInfo info) throws TeamRepositoryException;

	void validateSource(IOperationConfigurationInfo info) throws TeamRepositoryException;

	/**
	 * Java picks among the three getRoles overloads by the argument's static type, so a team area
	 * held in an IProcessArea variable reaches the IProcessArea overload, not the ITeamArea one.
	 */
	IRole[] getRoles(IProjectArea projectArea) throws TeamRepositoryException;

	IRole[] getRoles(ITeamArea teamArea) throws TeamRepositoryException;

	IRole[] getRoles(com.ibm.team.process.common.IProcessArea processArea) throws TeamRepositoryException;

	/**
	 * Returns the internal ConfigurationDataElement type, so callers depend on the internal
	 * specification model.
	 */
	ConfigurationDataElement getProjectConfigurationData(String id) throws TeamRepositoryException;

	IContributorHandle[] getContributorsWithRole(IContributorHandle[] contributors, IProcessArea area, String[] roleIds) throws TeamRepositoryException;

	void handleChangeEvent(IChangeEvent event, IProcessArea area) throws TeamRepositoryException;
}
