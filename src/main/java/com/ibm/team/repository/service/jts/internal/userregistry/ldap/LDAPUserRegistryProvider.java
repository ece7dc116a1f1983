package com.ibm.team.repository.service.jts.internal.userregistry.ldap;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.userregistry.provider.IUserRegistry;

/**
 * The service that declares the ldap.* settings and makes the LDAP user registry over them.
 */
public class LDAPUserRegistryProvider extends AbstractService {

	public IUserRegistry createUserRegistry() {
		// Each call makes a new registry, which reads its ldap settings through the getters of
		// this provider.
		return new LDAPUserRegistry(this);
	}

	public String getStringProperty(String name) {
		return getStringConfigProperty(name);
	}

	public boolean getBooleanProperty(String name) {
		return getBooleanConfigProperty(name);
	}

	public int getIntProperty(String name) {
		return getIntegerConfigProperty(name).intValue();
	}
}
