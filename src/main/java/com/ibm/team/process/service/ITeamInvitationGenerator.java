package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Writes the mail that invites to a process area; contributed to the extension point
 * com.ibm.team.process.service.teamInvitationGenerator.
 */
public interface ITeamInvitationGenerator {

	/**
	 * Subject and body are asked for separately, each given the same area and repository URL.
	 */
	String generateEmailSubject(IProcessArea processArea, String repositoryUrl) throws TeamRepositoryException;

	String generateEmailBody(IProcessArea processArea, String repositoryUrl) throws TeamRepositoryException;
}
