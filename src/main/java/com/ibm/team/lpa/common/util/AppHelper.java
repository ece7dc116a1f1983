package com.ibm.team.lpa.common.util;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.lpa.common.util.resources.AppVersion;
import com.ibm.team.lpa.common.util.resources.Application;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;

import java.io.UncheckedIOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The applications the server of the given root services works with: its friends.
 */
public class AppHelper {

	private static final String JFS_NAMESPACE = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$

	private final RootServicesUtil rootServices;

	private AppHelper(RootServicesUtil rootServices) {
		this.rootServices = rootServices;
	}

	public static AppHelper instance(RootServicesUtil rootServices) {
		return new AppHelper(rootServices);
	}

	/**
	 * The friends, each with the identifier (OAuth domain) and version its root services name; a
	 * friend whose root services cannot be read is left out.
	 */
	public Set<Application> getSupportedApplications() {
		// Keeps the friends in the order FriendsConfig lists them.
		Set<Application> applications = new LinkedHashSet<Application>();
		for (IFriend friend : FriendsConfig.getFriendsConfig().getFriends()) {
			String url = friend.getRootServicesLocation().toString();
			try {
				// The friend that is this server itself reuses the given root services instead of
				// loading them again.
				RootServicesUtil friendServices = url.equals(rootServices.getUrl()) ? rootServices : RootServicesUtil.instance(url);
				String version = friendServices.getService(JFS_NAMESPACE, "version"); //$NON-NLS-1$
				// A friend whose root services name no version gets version "0".
				applications.add(new Application(friendServices.getOauthDomain(), friend.getTitle(), new AppVersion(version == null ? "0" : version), url)); //$NON-NLS-1$
			} catch (UncheckedIOException e) {
				LoggingConcerns.APPLICATIONS.warn(e.getMessage(), e);
			}
		}
		return applications;
	}
}
