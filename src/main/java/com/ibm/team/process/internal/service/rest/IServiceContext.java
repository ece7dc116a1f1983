package com.ibm.team.process.internal.service.rest;


/**
 * What process code running in a service needs from it.
 */
public interface IServiceContext {

	<T> T getPeerService(Class<T> clazz);

	String getTeamRepositoryURL();

	/**
	 * Whether the client of the request is a 3.x client; services that serve none say false.
	 */
	default boolean is3xClient() {
		// The default suits services that serve no 3.x clients; others override it.
		return false;
	}
}
