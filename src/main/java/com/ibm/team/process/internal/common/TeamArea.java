package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.ITeamArea;

/**
 * The model of a team area of a project area.
 */
public interface TeamArea extends ProcessArea, ITeamArea {

	/**
	 * @return whether the client (an application id) uses the team area's sub-hierarchy read
	 *         access context
	 */
	boolean hasReadAccessContextClient(String client);

	/**
	 * The client is an application id, as in hasReadAccessContextClient.
	 */
	void addReadAccessContextClient(String client);

	void removeReadAccessContextClient(String client);

	/**
	 * Whether any client uses the sub-hierarchy read access context.
	 */
	boolean hasReadAccessContextClients();
}
