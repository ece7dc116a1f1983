/*
 * Finds the team server's entry in the friends configuration and derives its OAuth settings.
 * getJTS reads the configured team server URI from the server description service and matches it
 * against the friends configuration by OAuth domain. Both property getters call getJTS again, so
 * each call repeats the lookup and fails the same way. The consumer properties come from the
 * friend's consumer key and secret. The provider properties come from the request-token,
 * authorization and access-token URLs in the root services at the friend's location.
 */
package net.galbenia.ajax.service.auth;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.internal.IInternalFriendsService;

/**
 * The team server users log in at when this server delegates authentication: the friend whose
 * OAuth domain holds {@link IServerDescriptionService#getConfiguredJazzTeamServerURI()}.
 */
public class DelegatedAuthProvider {

	private DelegatedAuthProvider() {
	}

	/**
	 * @throws IllegalStateException if the team server is no friend
	 */
	public static IFriend getJTS() {
		IServerDescriptionService description = (IServerDescriptionService) ServiceRegistry.getInstance().getService(IServerDescriptionService.class.getName());
		IInternalFriendsService friends = (IInternalFriendsService) ServiceRegistry.getInstance().getService(IInternalFriendsService.class.getName());
		String jtsUri = description.getConfiguredJazzTeamServerURI();
		IFriend friend;
		try {
			// A TeamRepositoryException is rethrown unchecked, so callers get
			// IllegalStateException whether the lookup fails or finds no friend.
			friend = friends.getFriendsConfig().getFriendMatchForOauthDomain(jtsUri);
		} catch (TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
		if (friend == null) {
			throw new IllegalStateException(String.format("No friend configured for: \"%s\"", jtsUri)); //$NON-NLS-1$
		}
		return friend;
	}

	public static OAuthConsumerProperties getJTSConsumerProps() {
		IFriend jts = getJTS();
		return new OAuthConsumerProperties(jts.getOauthConsumerKey(), jts.getOauthConsumerSecret());
	}

	public static OAuthProviderProperties getJTSProviderProps() {
		// The root services location is turned into a string, and its three OAuth URLs are read in
		// provider order.
		RootServicesUtil rootServices = RootServicesUtil.instance(getJTS().getRootServicesLocation().toString());
		return new OAuthProviderProperties(rootServices.getOauthRequestTokenUrl(), rootServices.getOauthUserAuthorizationUrl(),
				rootServices.getOauthAccessTokenUrl());
	}
}
