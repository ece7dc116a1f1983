package com.ibm.team.repository.client;

/**
 * The repositories of a client program.
 */
public interface ITeamRepositoryService {

	/**
	 * @return the repository of the URI, made the first time
	 */
	ITeamRepository getTeamRepository(String repositoryURI);

	/**
	 * The repositories made so far; each call returns a new array, so repositories added later do
	 * not show up in it.
	 */
	ITeamRepository[] getTeamRepositories();
}
