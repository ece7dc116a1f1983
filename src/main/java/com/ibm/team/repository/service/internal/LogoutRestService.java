/*
 * Handles a logout request sent by POST or GET. It first tries to end the caller's license leases,
 * then works out where the client goes next. Under delegated authentication it points that next
 * URL back at this same service on the configured server, adding the redirect target and, when an
 * identity token is present, the OAuth consumer key and token. A request arriving with those
 * parameters has its token expired. The final response is left to AuthHelper.handleLogoutResponse.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.AppModeUtil;
import com.ibm.team.jfs.app.auth.IdentityHelper;
import com.ibm.team.jfs.app.auth.IdentityToken;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseAdminService2;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.provision.AuthHelper;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.oauth.OAuthException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogoutRestService extends TeamRawService implements ILogoutRestService {

	private static final Log LOG = LogFactory.getLog(LogoutRestService.class);

	private static final String CONSUMER_PARAM = "consumer";
	private static final String EXPIRE_TOKEN_PARAM = "expire-token";
	private static final String ERROR_GETTING_FRIEND =
		"LogoutRestService.ErrorGettingFriend"; //$NON-NLS-1$
	private static final String ERROR_NO_FRIEND =
		"LogoutRestService.NoFriend"; //$NON-NLS-1$
		
	public LogoutRestService() {
		super();
	}

	/**
	 * POST and GET behave the same; both delegate to logout.
	 */
	public void perform_POST(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		logout(request, response);
	}

	public void perform_GET(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		logout(request, response);
	}
	
	private void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Failures to release leases are only logged at debug level, so logout proceeds even when
		// they fail.
		ILicenseAdminService2 licenseAdminService = (ILicenseAdminService2) getService(ILicenseAdminService2.class);
		try {
			IContributorHandle contributorHandle = this.getAuthenticatedContributor();
			if (contributorHandle != null) {
				LOG.debug(NLS.bind("perform_POST was called with an authenticated user, itemId={0}, so the licenses will be released.", contributorHandle.getItemId())); 
				licenseAdminService.terminateLeases(contributorHandle);
			} else {
				LOG.debug("perform_POST was not called with an authenticated user, so no licenses will be released.");
			}
		} catch (TeamRepositoryException e) {
			LOG.debug("An error occurred while trying to release licenses.", e); 
		}
		// Stays empty when no servlet context is found; getSession() creates a session if the
		// request had none.
		String serverInfo = ""; 
		try {
			HttpSession session = request.getSession();
			if (null != session) {
				ServletContext servletContext = session.getServletContext();
				if (null != servletContext) {
					serverInfo = servletContext.getServerInfo();
				}
			}
			
			String nextUrl;
			boolean redirected = false;
			if (AppModeUtil.useDelegatedAuthentication()) {
				
				// The next URL targets this logout service on the configured server, so the
				// follow-up request runs the expire-token step below.
				String jatsUri = 
					UriUtil.trimTrailingSlash(getJazzTeamServerURI())+"/service/com.ibm.team.repository.service.internal.ILogoutRestService";
				
				
				nextUrl = jatsUri;
				String query = request.getQueryString();
				if (query != null) {
					Map<String, String[]> queryParms = UriUtil.parseQueryParameters(query);
					String[] uris = queryParms.get("redirectURL");
					// Only the first redirectURL value is used, URL-encoded; with
					// ?redirectURL=a&redirectURL=b the URL becomes the service path plus
					// ?redirectURL= and the encoded a.
					if (uris != null && uris.length > 0) {
						nextUrl = String.format(
							"%s?%s=%s", nextUrl, "redirectURL", UriUtil.encode(uris[0]));
						//Since the query already has a parameter, if we add others, they
						//have to be appended with &
						redirected = true;
					}
				}
				
				String jtsUrl = getJazzTeamServerURI();
				IFriend friend;
				try {
					IInternalFriendsService friendsService = getFriendsService();
					friend = friendsService.getFriendMatchForOauthDomain(jtsUrl);
				}
				catch (TeamRepositoryException tre) {
					String failMsg = NLS.bind(Messages.getClientString(ERROR_GETTING_FRIEND), 
							 jtsUrl, tre.getMessage());
					throw new IOException(failMsg);
				}
				// Without a matching friend the method throws, so no logout response is written.
				if (friend == null) {
					String failMsg = NLS.bind(Messages.getClientString(ERROR_NO_FRIEND), jtsUrl);
					throw new IOException(failMsg);
				}
				
				IdentityToken token = IdentityHelper.getIdentityToken(request);
				
				// With no identity token, the built URL carries no consumer or expire-token
				// parameters.
				if (token != null) {
					IdentityHelper.removeIdentityFromCache(token);

					String consumerKey = friend.getOauthConsumerKey();
					String tknVal = token.getToken();
					
					// The separator depends on whether redirectURL was already added: & after an
					// existing query, ? otherwise.
					if (redirected) {
						nextUrl = String.format("%s&%s=%s&%s=%s", nextUrl, 
								CONSUMER_PARAM, UriUtil.encode(consumerKey), 
								EXPIRE_TOKEN_PARAM, UriUtil.encode(tknVal));
					}
					else {
						nextUrl = String.format("%s?%s=%s&%s=%s", nextUrl, 
								CONSUMER_PARAM, UriUtil.encode(consumerKey), 
								EXPIRE_TOKEN_PARAM, UriUtil.encode(tknVal));
					}
				}
			}
			else {
				// Without delegated authentication the target comes straight from the request and
				// may be null.
				nextUrl = request.getParameter("redirectURL");
			}
			
			// Both parameters are read from the current request; the consumer value is null if
			// only the token was given.
			String expireToken = request.getParameter(EXPIRE_TOKEN_PARAM);
			if (expireToken != null) {
				String consumer = request.getParameter(CONSUMER_PARAM);
				IExpireOAuthTokenService expService = (IExpireOAuthTokenService) 
						getService(IExpireOAuthTokenService.class);
				expService.expireToken(consumer, expireToken);
			}
			
			AuthHelper.handleLogoutResponse(request, response, serverInfo, nextUrl);
			
		} catch (ServletException e) {
			IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		} catch (TeamRepositoryException e) {
			IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		} catch (OAuthException e) {
			IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		}
	}
	
	private IInternalFriendsService getFriendsService() {
		// Looks the service up by class name string, unlike the other lookups here, which pass the
		// Class.
		return (IInternalFriendsService) getService(
				IInternalFriendsService.class.getName());
	}
	
	/**
	 * @return The configured URI for the Jazz Team Server.
	 */
	private String getJazzTeamServerURI() {
		IServerDescriptionService descriptionService = (IServerDescriptionService) getService(IServerDescriptionService.class);
		String jazzTeamServerURI = 
			descriptionService.getConfiguredJazzTeamServerURI();
		// IllegalStateException is unchecked, so it escapes all of logout's catch clauses.
		if (jazzTeamServerURI == null) {
			throw new IllegalStateException("JazzTeamServer URI not set");
		}
		return jazzTeamServerURI;
	}

}
