package com.ibm.team.process.internal.service.rest;


/**
 * What process code running in a service needs from it.
 */
public interface IServiceContext {

	<T> T getPeerService(Class<T> clazz);

	String getTeamRepositoryURL();

	boolean is3xClient();
}
