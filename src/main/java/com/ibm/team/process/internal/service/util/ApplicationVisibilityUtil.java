package com.ibm.team.process.internal.service.util;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.process.internal.service.rest.IServiceContext;

/**
 * The applications process items belong to. In JTS mode the server keeps the project areas and
 * templates of its fronting applications (friends marked internal), each keyed by its
 * application; otherwise every item belongs to the sentinel application.
 */
public class ApplicationVisibilityUtil {

	public static final String SENTINEL_ID = "JTS-Sentinel-Id"; //$NON-NLS-1$
	private static final String SEPARATOR = "/"; //$NON-NLS-1$

	/**
	 * True as soon as one friend is internal; with no friends at all, false.
	 */
	public static boolean isJTSModeEnabled(IServiceContext service) {
		FriendsConfig config = FriendsConfig.getFriendsConfig();
		for (IFriend friend : config.getFriends(true)) {
			if (friend.isInternal()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the key the items of the application are stored under
	 */
	public static String populateApplicationKey(String owningApplicationKey, IServiceContext service) {
		// A null key, or JTS mode off, stores the item under the sentinel application.
		if (!isJTSModeEnabled(service) || owningApplicationKey == null) {
			return SENTINEL_ID;
		}
		return owningApplicationKey;
	}

	public static String composeUniqueProcessId(String processId, String owningApplicationKey) {
		// For example, process id "scrum" with key "app1" gives "app1/scrum"; a null key leaves
		// the id unchanged.
		return owningApplicationKey == null ? processId : owningApplicationKey + SEPARATOR + processId;
	}

	/**
	 * Unlike composeUniqueProcessId, never returns the bare id, since the key is at least
	 * SENTINEL_ID, as in "JTS-Sentinel-Id/scrum".
	 */
	public static String constructUniqueProcessId(String processId, String owningApplicationKey, IServiceContext service) {
		return composeUniqueProcessId(processId, populateApplicationKey(owningApplicationKey, service));
	}

	public static String composeUniqueProjectName(String name, String owningApplicationKey) {
		return owningApplicationKey == null ? name : owningApplicationKey + SEPARATOR + name;
	}

	/**
	 * @return the id of the friend whose root services document is at the URL, or null
	 */
	public static String getOwningApplicationKey(String rootServicesUrl, IServiceContext service) {
		for (IFriend friend : FriendsConfig.getFriendsConfig().getFriends(true)) {
			// Matches the exact string of the location, so a trailing slash or different case
			// misses; a null rootServicesUrl throws once a friend has a location.
			if (friend.getRootServicesLocation() != null && rootServicesUrl.equals(friend.getRootServicesLocation().toString())) {
				return friend.getId();
			}
		}
		return null;
	}
}
