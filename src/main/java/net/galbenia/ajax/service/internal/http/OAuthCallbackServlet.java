package net.galbenia.ajax.service.internal.http;

import com.ibm.team.jfs.app.auth.JazzTokenCookie;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;
import com.ibm.team.jfs.app.util.oauth.OAuthAccessTokenStorageService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.internal.util.StreamUtil;
import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.ajax.service.auth.DelegatedAuthProvider;
import net.galbenia.ajax.service.internal.util.EnvironmentUtil;
import net.galbenia.ajax.servlets.LoggingHttpServlet;

import org.eclipse.core.runtime.Assert;

/**
 * Callback HTTP Servlet to handle the third step in the OAuth dance.
 * 
 * If a chained callback URL parameter was given in the request, control will be passed to it
 * after the access token exchange has completed successfully.
 */
public class OAuthCallbackServlet extends LoggingHttpServlet {

	final static TraceSupport LOG = TraceSupport.create("net.galbenia.ajax.service/AuthClient.oauth.dance");//$NON-NLS-1$
	
    /**
     * Exchanges the token first, then either redirects to a chained callback or writes the
     * callback HTML page.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    		throws ServletException, IOException {
    	
    	String oauth_token = request.getParameter("oauth_token");
    	String oauth_verifier = request.getParameter("oauth_verifier");
    	
    	OAuthAccessToken token = null;
    	// Without oauth_token no exchange is attempted and token stays null, so only the HTML page
    	// is written.
    	if (oauth_token != null) {
    		LOG.trace("Exchanging oauth_token \"", oauth_token,
    				"\" with oauth_verifier \"", oauth_verifier, "\"");

    		// We get here iff the security provider is front of a CCM or QM.
    		// We don't get here when JAF talks to CCM or QM directly. JAF has oauth endpoints and
    		// does local oauth in that case.  
    		if (EnvironmentUtil.isDelegatingAuthentication() && EnvironmentUtil.hasLocalRepository()) {
    			// Extract the request token and any secret provided in a cookie as part of the response to 
    			//    /login/<login-id>  request that started the dance
    			//    (We can't attempt to exchange without being ready to convert the request token to some useful authentication cookies)
    			token = doFrontingAppExchange(request, response, oauth_token, oauth_verifier);

    			// But if that failed...
    			if (token == null)
    				// Try the local LTPA cookie approach.
    				token = OAuthAccessTokenStorageService.instance().doExchange(oauth_token, oauth_verifier);
    		} else if (EnvironmentUtil.isDelegatingAuthentication()) {
    			// Service provider. Front for CCM or QM. Regardless of deployment model CCM or QM, 
    			// we go directly to the front door service provider. So doFrontingAppExchange is all we need.
    			token = doFrontingAppExchange(request, response, oauth_token, oauth_verifier);
    		} else {
    			// Standalone JAF. Do oauth with local JAF if available, CCM or QM if not
    			// (JAF adds self to key ring to indicate whether local repo endpoints are available)
    			
    			// token ends up null e. g. if there are no oauth cookies available on return from the dance 
    			// (something went wrong with the authentication mechanism protecting the local JAF)
    			token = OAuthAccessTokenStorageService.instance().doExchange(oauth_token, oauth_verifier);
    			if ( token == null ) 
    				LOG.trace("Unexpected null token returned from doExchange"); //$NON-NLS-1$
    			else
    				LOG.trace("Token returned from doExchange"); //$NON-NLS-1$
    		}
    	}
    	
    	String chainedCallback = request.getParameter(OAuthHelper.JAF_OAUTH_CHAINED_CALLBACK_PARM);
    	// A redirect needs a token, a callback and a local target, so a failed exchange never
    	// redirects.
    	if (token != null && chainedCallback != null && isLocalTarget(request, chainedCallback)) {
    		LOG.trace("Redirecting to chainedCallback: ", chainedCallback);
    		// Let the chained callback handler's callback complete processing.
    		response.sendRedirect(chainedCallback);
    		return;
    	}

    	// At this point we assume there was no usable chained callback passed in the request
    	// or a failure was encountered reconciling the oauth_token with oauth_verifier
    	// and a request token.

    	// TODO: We arrive here after a successful exchange but no chained callback.
    	//       We shouldn't just delete the chained callback parm and send and HTML success
    	//       response. We should compare code on the request side that processed the 
    	//       chained callback parm, add that processing here, and then send to the 
    	//       chained callback target.
    	      
		InputStream html = getClass().getResourceAsStream("OAuthCallback.html");//$NON-NLS-1$
		
		// OAuthCallback.html is looked up relative to this class's package and must be on the
		// classpath.
		Assert.isNotNull(html); // We must actually get the HTML content to write it.
		try {
			Reader reader = new InputStreamReader(html, "UTF-8");//$NON-NLS-1$
			Writer writer = ServletUtil.negotiateWriter(request, response);
			response.setContentType("text/html"); //$NON-NLS-1$
			StreamUtil.pipe(reader, writer);
			LOG.trace("Callback HTML written");
		} finally {
			// The HTML stream is closed even if negotiating the writer or piping fails.
			html.close();
		}	
	}
	
	/**
	 * A target without scheme and authority, e.g. "/app/next", is local; otherwise it needs http
	 * or https and the request's server name as host, ignoring case. An unparsable target is not
	 * local.
	 */
	private static boolean isLocalTarget(HttpServletRequest request, String target) {
		try {
			URI uri = new URI(target);
			String scheme = uri.getScheme();
			if (scheme == null && uri.getAuthority() == null) {
				return true;
			}
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) //$NON-NLS-1$ //$NON-NLS-2$
					&& request.getServerName().equalsIgnoreCase(uri.getHost());
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
	/**
	 * Returns null when no request-token cookie matches or the exchange throws; on success the
	 * access-token cookies are already on the response.
	 */
	static OAuthAccessToken doFrontingAppExchange (
				HttpServletRequest request,
				HttpServletResponse response,
				String request_token,
				String oauth_verifier) {
	
			Cookie [] cookies = request.getCookies();
	
			String secret = null;
			String requestTokenCookie = null;
			String cookieName = null;
	
			// comparing the request token from /callback against
			// all the ones whose cookies were sent along with the request.
			// Ensures we agree with the caller as to which request token we're going to exchange.
	
			// Caller is required to set secret into RT cookie.
	
			// RT secret could be a parm in the request if it is a fragment URL that stores itself 
			// in window.sessionStorage. Caller puts it in a parm instead of a cookie in this case.
			// In this case there wouldn't be an RT cookie.
	
			boolean httpOnly = true;
	
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					// The cookie name is the prefix followed by the request token, and its value
					// is the secret; the first cookie whose suffix matches is used.
					if (cookie.getName().startsWith(OAuthHelper.JAF_REQUEST_TOKEN_COOKIE_PREFIX)) {
						cookieName = cookie.getName();
						requestTokenCookie = cookieName.substring(OAuthHelper.JAF_REQUEST_TOKEN_COOKIE_PREFIX.length());
						if (requestTokenCookie.equals(request_token)) {
							secret = cookie.getValue();
							break;
						} else {
							// This is not the one we want.  Don't carry junk along for the ride.
							requestTokenCookie = null;
						}	
					}
				}
			}
	
			// This also holds when no cookies were sent, since requestTokenCookie stays null.
			// Without a matching cookie nothing is exchanged. request_token must not be null here.
			if (!request_token.equals(requestTokenCookie)) {
				return null;
			}
	
			String cookiePath = request.getContextPath();
	
			if (secret == null) {
				secret = ServletUtil.queryParam(request, "request_token_secret");		// Legacy caller using parameter.
			} else {
				// retrieved secret from cookie. Now that we're done with it, clear the cookie.
				ServletUtil.clearCookie(response, cookieName, cookiePath, OAuthHelper.shouldUseSecureModeForCookies(), httpOnly);
			}
	
			OAuthRequestToken requestToken = new OAuthRequestToken(request_token, secret, oauth_verifier);
	
			try {
				// oauth exchange done on behalf of delegated oauth provider
				OAuthAccessToken accessToken = OAuthHelper.exchangeRequestTokenForAccessToken(DelegatedAuthProvider.getJTSProviderProps(), DelegatedAuthProvider.getJTSConsumerProps(), requestToken);
				setCookies(response, accessToken, cookiePath);
				return accessToken;
			} catch (Exception e) {
				// Every exchange failure becomes null after a trace entry, so the caller can try
				// its fallback.
				LOG.trace("Exception during token exchange:\n", e.toString());
				return null;
			}	
		}
	
		static void setCookies(HttpServletResponse response,
						OAuthAccessToken access,
						String path) {		
	
			// Only the first OAuth domain URI is mapped, to realm 0; URL encoding turns e.g. "a=0"
			// into "a%3D0".
			String encodedMapping = DelegatedAuthProvider.getJTS().getOauthDomainURIs().get(0) + "=0";
			try {
				encodedMapping = URLEncoder.encode(encodedMapping, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Can't happen.
				throw new RuntimeException(e);
			}
	
			boolean useSecure = OAuthHelper.shouldUseSecureModeForCookies();
			// Every cookie set through setCookie here is HttpOnly.
			boolean useHttpOnly = true;
	
			ServletUtil.setCookie(response, path, OAuthHelper.JAF_ACCESS_TOKEN, access.token, useSecure, useHttpOnly);
			ServletUtil.setCookie(response, path, OAuthHelper.JAF_ACCESS_TOKEN_SECRET, access.secret, useSecure, useHttpOnly);
	
			// Carry this along to make JFS obtain and use LTPA if available
			JazzTokenCookie jazzCookie = new JazzTokenCookie(access.token, access.secret, null);
			ServletUtil.setCookie(response, path, JazzTokenCookie.JAZZ_AUTH_TOKEN_COOKIE_NAME, jazzCookie.toString(), useSecure, useHttpOnly);
	
			// This cookie is built by hand and, unlike the ones above, carries no HttpOnly flag;
			// Secure follows the same setting.
			StringBuilder sb = new StringBuilder("jfs-oauth-realm-mapping=");
			sb.append(encodedMapping);
			sb.append("; path=");
			sb.append(path);
	
			if (useSecure) {
				sb.append("; Secure");
			}
	
			response.addHeader("Set-Cookie", sb.toString());
		}
}
