/*
 * Serves queries and admin operations on the server's friend entries. Reads go straight to the
 * FriendsConfig singleton. The admin operations first assert that the caller is a JazzAdmin, then
 * fetch the remote root services document through the rootServices helper, which turns I/O
 * failures into TeamRepositoryException. Adding a friend derives its OAuth domain list from that
 * document and its URL, and only then stores the entry.
 */
package com.ibm.team.repository.service.internal.discovery;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IInternalFriendsService;

import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The friends of this server, in the friends file of the data directory ({@link FriendsConfig}).
 * A new friend's OAuth domains are the oauthDomain its root services name and the URL its root
 * services lie under.
 */
public class FriendsService extends AbstractService implements IInternalFriendsService, IFriendsAdminRestService {

    public FriendsConfig getFriendsConfig() {
        return FriendsConfig.getFriendsConfig();
    }

    public List<IFriend> getFriendsWithFilter(String filter, boolean requireRootServices, boolean includeInternal, boolean exactTitle) {
        List<IFriend> result = new ArrayList<IFriend>();
        // Matching ignores case. A null filter becomes empty: every title contains it, but with
        // exactTitle it matches only friends whose title is empty or missing.
        String lowerFilter = filter == null ? "" : filter.toLowerCase(); //$NON-NLS-1$
        for (IFriend friend : FriendsConfig.getFriendsConfig().getFriends(includeInternal)) {
            // A friend without a title is treated as having an empty one.
            String title = friend.getTitle() == null ? "" : friend.getTitle().toLowerCase(); //$NON-NLS-1$
            if (requireRootServices && friend.getRootServicesLocation() == null) {
                continue;
            }
            // For example, the filter "Jts" matches the title "My JTS" by substring but not with
            // exactTitle set.
            if (exactTitle ? title.equals(lowerFilter) : title.contains(lowerFilter)) {
                result.add(friend);
            }
        }
        return result;
    }

    public void removeFriend(String title) {
        FriendsConfig.removeFriend(title);
    }

    public IFriend getFriendMatchForOauthDomain(String uri) {
        return getFriendsConfig().getFriendMatchForOauthDomain(uri);
    }

    public void postNewFriend(ParmsNewFriend parms) throws TeamRepositoryException {
        // The admin check runs before argument validation, so non-admins are refused even for
        // incomplete requests.
        getService(IPermissionService.class).assertJazzAdmins();
        if (parms.rootServices == null || parms.oauthConsumerKey == null || parms.oauthConsumerSecret == null) {
            throw new IllegalArgumentException("The rootServices, oauthConsumerKey and oauthConsumerSecret are required"); //$NON-NLS-1$
        }
        // Reads the root services before anything is stored, so a document that cannot be read
        // leaves the friends file unchanged.
        RootServicesUtil rootServices = rootServices(parms.rootServices);
        List<String> domains = new ArrayList<String>();
        if (rootServices.getOauthDomain() != null) {
            domains.add(rootServices.getOauthDomain());
        }
        String parent = parms.rootServices.substring(0, parms.rootServices.lastIndexOf('/'));
        if (!domains.contains(parent)) {
            domains.add(parent);
        }
        FriendsConfig.addFriend(parms.title, URI.create(parms.rootServices), parms.oauthConsumerKey, parms.oauthConsumerSecret, domains);
    }

    /**
     * Reads the root services the new friend names: {"code":"OK"}, or {"code":"ERROR","message":…}
     * when they cannot be read or name no OAuth URLs.
     */
    public JSONObject postTestNewFriend(ParmsNewFriend parms) throws TeamRepositoryException {
        getService(IPermissionService.class).assertJazzAdmins();
        JSONObject result = new JSONObject();
        try {
            // Root services without an OAuth request token URL are reported as naming no OAuth
            // URLs. The exception is caught just below and becomes the ERROR object.
            if (rootServices(parms.rootServices).getOauthRequestTokenUrl() == null) {
                throw new TeamRepositoryException(String.format("The root services \"%s\" name no OAuth URLs", parms.rootServices)); //$NON-NLS-1$
            }
            result.put("code", "OK"); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (TeamRepositoryException e) {
            result.put("code", "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
            result.put("message", e.getMessage()); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * The URL where the server whose root services are at url registers consumers.
     */
    public String getFriendsOAuthInfo(ParmsFriendsOAuthInfo parms) throws TeamRepositoryException {
        getService(IPermissionService.class).assertJazzAdmins();
        // A failure to read the root services reaches the caller as TeamRepositoryException from
        // the helper.
        return rootServices(parms.url).getOauthRequestConsumerKeyUrl();
    }

    /**
     * For JazzAdmins only: the call by which the admin command line checks that its user is an
     * administrator.
     */
    public List<JSONObject> getFriends(ParmsFriends parms) throws TeamRepositoryException {
        getService(IPermissionService.class).assertJazzAdmins();
        List<JSONObject> friends = new ArrayList<JSONObject>();
        // Each JSON object holds the title, root services URL and consumer key, but not the
        // consumer secret.
        for (IFriend friend : FriendsConfig.getFriendsConfig().getFriends()) {
            JSONObject json = new JSONObject();
            json.put("title", friend.getTitle()); //$NON-NLS-1$
            json.put("rootServicesURL", friend.getRootServicesLocation().toString()); //$NON-NLS-1$
            json.put("oauthConsumerKey", friend.getOauthConsumerKey()); //$NON-NLS-1$
            friends.add(json);
        }
        return friends;
    }

    private static RootServicesUtil rootServices(String url) throws TeamRepositoryException {
        if (url == null) {
            // A missing URL is thrown unchecked as a caller error, unlike read failures.
            throw new IllegalArgumentException("The root services URL is required"); //$NON-NLS-1$
        }
        try {
            return RootServicesUtil.instance(url);
        } catch (UncheckedIOException e) {
            // Unwraps the IOException, so callers see the message and cause of the underlying I/O
            // failure.
            throw new TeamRepositoryException(e.getCause().getMessage(), e.getCause());
        }
    }
}
