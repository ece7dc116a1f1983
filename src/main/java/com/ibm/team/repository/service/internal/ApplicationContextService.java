package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService;

/**
 * The application this server runs: the Jazz Team Server, "jts".
 */
public class ApplicationContextService extends AbstractService implements IApplicationContextService {

	public String getApplicationId() {
		return "jts"; //$NON-NLS-1$
	}

	public boolean isRegisteredApplication(String applicationKey) {
		if (getApplicationId().equals(applicationKey)) {
			return true;
		}
		for (IFriend friend : FriendsConfig.getFriendsConfig().getFriends(true)) {
			if (friend.isInternal() && friend.getId().equals(applicationKey)) {
				return true;
			}
		}
		return false;
	}
}
