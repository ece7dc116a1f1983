package com.ibm.team.repository.provision;

import com.ibm.team.jfs.app.auth.IdentityToken;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.galbenia.ajax.internal.util.ServletUtil;

/**
 * Settings of the authentication cookies.
 */
public final class AuthHelper {

	private AuthHelper() {
	}

	/**
	 * Whether cookies are marked Secure, as {@link OAuthHelper#shouldUseSecureModeForCookies()} says.
	 */
	@SuppressWarnings("deprecation")
	public static boolean shouldUseSecureModeForCookies() {
		return OAuthHelper.shouldUseSecureModeForCookies();
	}

	/**
	 * Ends the caller's login: the session, and the authentication cookies the request carries; then
	 * sends the client to nextUrl (302), or answers 200 without one. serverInfo names the servlet
	 * container; this server's Jetty keeps no login of its own beyond these.
	 */
	public static void handleLogoutResponse(HttpServletRequest request, HttpServletResponse response, String serverInfo, String nextUrl)
			throws IOException, ServletException {
		// Passing false avoids creating a session just to invalidate it.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		// Null when the request carries no cookies.
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				String name = cookie.getName();
				// Prefix matches also catch cookies whose names add a suffix to these names.
				if (name.equals(IdentityToken.JAZZ_AUTH_TOKEN_COOKIE_NAME) || name.startsWith(OAuthHelper.ACCESS_TOKEN_COOKIE_NAME)
						|| name.startsWith("jfs-oauth-access_token-secret")) { //$NON-NLS-1$
					// A cookie clears only when its path matches the one it was set with, hence
					// the request's context path.
					ServletUtil.clearCookie(response, name, request.getContextPath(), shouldUseSecureModeForCookies(), true);
				}
			}
		}
		if (nextUrl != null) {
			response.sendRedirect(nextUrl);
		} else {
			response.setStatus(HttpServletResponse.SC_OK);
		}
	}
}
