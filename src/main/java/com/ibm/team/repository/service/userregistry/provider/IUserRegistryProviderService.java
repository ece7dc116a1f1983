package com.ibm.team.repository.service.userregistry.provider;

/**
 * Gives the user registry in use, as the setting <code>user.registry.type</code> names it.
 */
public interface IUserRegistryProviderService {

	IUserRegistry getUserRegistry();
}
