package com.ibm.team.repository.service.userregistry.provider;

import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.model.ExternalUser;
import com.ibm.team.repository.common.model.RepositoryFactory;

import java.util.List;

/**
 * The base of the user registries.
 */
public abstract class AbstractUserRegistry implements IUserRegistry {

	/**
	 * Reads the settings again after they changed.
	 */
	protected void refreshConfigProperties() {
	}

	/**
	 * A user with the values the registry holds (each list may be null), of the attributes the
	 * registry keeps.
	 */
	protected IExternalUser createExternalUser(List<String> userIds, List<String> fullNames, List<String> emailAddresses, List<String> attributes) {
		// A null list leaves that value of the user empty; the entries are added in their list
		// order.
		ExternalUser user = RepositoryFactory.eINSTANCE.createExternalUser();
		if (userIds != null) {
			user.getUserIds().addAll(userIds);
		}
		if (fullNames != null) {
			user.getFullNames().addAll(fullNames);
		}
		if (emailAddresses != null) {
			user.getEmailAddresses().addAll(emailAddresses);
		}
		return user;
	}
}
