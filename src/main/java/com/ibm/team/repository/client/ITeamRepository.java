package com.ibm.team.repository.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;

/**
 * A repository a client program logs in to.
 */
public interface ITeamRepository {

	String getRepositoryURI();

	/**
	 * Logs in by the server's form login.
	 * 
	 * @throws TeamRepositoryException if the server refuses the user id and password
	 */
	void login(String userId, String password) throws TeamRepositoryException;

	/**
	 * Ends the session; nothing when not logged in.
	 */
	void logout();

	/**
	 * Whether a session is open; logout ends it.
	 */
	boolean loggedIn();

	ITeamRawRestServiceClient getRawRestServiceClient();
}
