package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService;

/**
 * The application this server runs: the Jazz Team Server, "jts". Requests reach it directly, not
 * through an OAuth consumer application.
 */
public class ApplicationContextService extends AbstractService implements IApplicationContextService {

	private static final String APPLICATION_ID = "jts"; //$NON-NLS-1$

	public String getApplicationId() {
		return APPLICATION_ID;
	}

	public boolean isRegisteredApplication(String applicationId) {
		// The server's own id counts as registered even when there is no friends configuration.
		if (APPLICATION_ID.equals(applicationId)) {
			return true;
		}
		FriendsConfig friends = FriendsConfig.getFriendsConfig();
		// Any other id must name a friend. A null id or a missing friends configuration gives
		// false.
		return applicationId != null && friends != null && friends.getFriendById(applicationId) != null;
	}

	public String getApplicationTitle() {
		return APPLICATION_ID;
	}

	public String getFullApplicationName() {
		return APPLICATION_ID;
	}

	public String getConsumerName() {
		// Null because requests reach this application directly, not through a consumer.
		return null;
	}
}
