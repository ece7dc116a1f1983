/*
 * Dispatches the OAuth provider's URLs by servlet path to the registered OAuth service provider,
 * and itself answers /checkauth, /rootservices, /publisher and /process-about. Each request runs
 * with a TeamServiceContext made current for its thread and carrying the remote user, and the
 * previous context is restored afterwards. Repository and runtime errors are written to the
 * response through ServerHttpUtil, while IOException and ServletException go to the container. The
 * rootservices document is built from the request URL, so the URLs it names follow the host and
 * context path the client used.
 */
package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthException;

/**
 * The OAuth provider's URLs: /oauth-request-token, /oauth-authorize (for a logged-in user),
 * /oauth-access-token, /oauth-request-consumer (POST registers a consumer, GET tells the status of
 * keys), /oauth-expire-token, /checkauth (tells who signed a request given as its text) and
 * /rootservices (the document that names them).
 */
public class OAuthProviderServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getServletPath();
		// The provider's services read the current user from this context, so it must be installed
		// before the provider is called.
		TeamServiceContext context = new TeamServiceContext(this, request, response);
		context.setUserid(request.getRemoteUser());
		// The previous context is kept so that the finally block can restore it, even for nested
		// or pooled threads.
		TeamServiceContext previous = TeamServiceContext.setCurrent(context);
		try {
			// Looked up per request from the registry rather than cached in a field.
			IInternalOAuthServiceProvider provider = (IInternalOAuthServiceProvider) ServiceRegistry.getInstance().getService(IInternalOAuthServiceProvider.class.getName());
			if ("/oauth-request-token".equals(path)) { //$NON-NLS-1$
				provider.handleRequestTokenRequest(request, response);
			} else if ("/oauth-authorize".equals(path)) { //$NON-NLS-1$
				// Authorizing a token needs a logged-in user; without one the client gets 401 with
				// a Basic challenge for the server's public URI, plus the header the web client
				// uses to show a login.
				if (request.getRemoteUser() == null) {
					response.setHeader("X-com-ibm-team-repository-web-auth-msg", "authrequired"); //$NON-NLS-1$ //$NON-NLS-2$
					response.setHeader("WWW-Authenticate", "Basic realm=\"" + getRealm() + '"'); //$NON-NLS-1$ //$NON-NLS-2$
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				provider.handleAuthorizeRequest(request, response);
			} else if ("/oauth-access-token".equals(path)) { //$NON-NLS-1$
				provider.handleAccessTokenRequest(request, response);
			} else if ("/oauth-request-consumer".equals(path)) { //$NON-NLS-1$
				// Any method other than POST, not only GET, is treated as a status request.
				if ("POST".equals(request.getMethod())) { //$NON-NLS-1$
					provider.handleRegisterConsumerRequest(request, response);
				} else {
					provider.handleGetProvisionalRegistrationsStatus(request, response);
				}
			} else if ("/oauth-expire-token".equals(path)) { //$NON-NLS-1$
				provider.handleExpireTokenRequest(request, response);
			} else if ("/checkauth".equals(path)) { //$NON-NLS-1$
				checkAuth(provider, request, response);
			} else if ("/publisher".equals(path) || "/process-about".equals(path)) { //$NON-NLS-1$ //$NON-NLS-2$
				about(path, request, response);
			} else {
				// Every other path, including unknown ones, gets the rootservices document.
				rootServices(request, response);
			}
		} catch (TeamRepositoryException e) {
			ServerHttpUtil.serializeError(request, response, e);
		} catch (RuntimeException e) {
			ServerHttpUtil.serializeError(request, response, e);
		} finally {
			TeamServiceContext.setCurrent(previous);
		}
	}

	private String getRealm() {
		// The public URI root doubles as the realm in both the Basic and the OAuth challenges.
		return ((IBaseServerDescriptionService) ServiceRegistry.getInstance().getService(IBaseServerDescriptionService.class.getName())).getPublicUriRoot();
	}

	/**
	 * Reads the request given as text (a request line, then header lines) and answers, as form
	 * parameters, whether its OAuth signature holds and for whom.
	 */
	private void checkAuth(IInternalOAuthServiceProvider provider, HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException {
		BufferedReader reader = request.getReader();
		// String.valueOf turns an empty body's null into "null", which splits into one part and
		// fails the check below. For "GET /ctx/x?a=1 HTTP/1.1" the parts are GET, /ctx/x?a=1 and
		// the protocol; only the first two are used.
		String[] requestLine = String.valueOf(reader.readLine()).trim().split(" "); //$NON-NLS-1$
		if (requestLine.length < 2) {
			throw new IllegalArgumentException("The request text has no request line"); //$NON-NLS-1$
		}
		final List<String[]> headers = new ArrayList<String[]>();
		// Header lines are read up to the first blank line or the end of input; a line with no
		// colon, or a colon in first place, is skipped.
		for (String line; (line = reader.readLine()) != null && line.trim().length() > 0;) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
			}
		}
		List<OAuth.Parameter> answer;
		try {
			// Only OAuthException counts as "not authenticated"; a TeamRepositoryException goes up
			// to service and is serialized as an error.
			IOAuthPrincipal principal = provider.getOAuthPrincipal(new TextRequest(request, requestLine[0], requestLine[1], headers));
			StringBuilder roles = new StringBuilder();
			for (String role : principal.getIdentity().getRoles()) {
				// Joins the roles with commas and no spaces, for example "a,b" for roles a and b,
				// and gives an empty string for none.
				roles.append(roles.length() == 0 ? "" : ",").append(role); //$NON-NLS-1$ //$NON-NLS-2$
			}
			answer = OAuth.newList("authenticated", "true", "user_principal", principal.getIdentity().getUserId(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"user_roles", roles.toString(), "oauth_token", principal.getAccessToken(), "oauth_secret", principal.getTokenSecret()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (OAuthException e) {
			// On a failed check the answer includes the OAuth challenge the caller can pass on to
			// its own client.
			answer = OAuth.newList("authenticated", "false", "auth_challenge_header", "OAuth realm=\"" + getRealm() + '"'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		response.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
		Writer writer = response.getWriter();
		// The answer is form-encoded name=value pairs joined by &, matching the text/plain type
		// set above.
		writer.write(OAuth.formEncode(answer));
		writer.close();
	}

	/**
	 * The RDF/XML document that names the OAuth URLs.
	 */
	private void rootServices(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String root = request.getRequestURL().toString();
		// Removing the servlet path from the request URL leaves the server root:
		// ".../ctx/rootservices" minus "/rootservices" gives ".../ctx". For a fallback path such
		// as "/other", the root is the URL minus "/other" instead.
		root = root.substring(0, root.length() - request.getServletPath().length());
		response.setContentType("application/rdf+xml;charset=UTF-8"); //$NON-NLS-1$
		Writer writer = response.getWriter();
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //$NON-NLS-1$
				+ "<rdf:Description rdf:about=\"" + root + "/rootservices\"\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "    xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" //$NON-NLS-1$
				+ "    xmlns:dc=\"http://purl.org/dc/terms/\"\n" //$NON-NLS-1$
				+ "    xmlns:jfs=\"http://galbenia.net/xmlns/prod/jazz/jfs/1.0/\"\n" //$NON-NLS-1$
				+ "    xmlns:jp06=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\"\n" //$NON-NLS-1$
				+ "    xmlns:lpa=\"http://galbenia.net/xmlns/foundation/lpa/1.0/\">\n" //$NON-NLS-1$
				+ "  <dc:title>Team Server</dc:title>\n" //$NON-NLS-1$
				+ "  <jfs:oauthRealmName>" + getRealm() + "</jfs:oauthRealmName>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "  <jfs:oauthDomain>" + root + "</jfs:oauthDomain>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "  <jfs:oauthRequestTokenUrl rdf:resource=\"" + root + "/oauth-request-token\"/>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "  <jfs:oauthUserAuthorizationUrl rdf:resource=\"" + root + "/oauth-authorize\"/>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "  <jfs:oauthAccessTokenUrl rdf:resource=\"" + root + "/oauth-access-token\"/>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "  <jfs:oauthRequestConsumerKeyUrl rdf:resource=\"" + root + "/oauth-request-consumer\"/>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "  <jfs:oauthExpireTokenUrl rdf:resource=\"" + root + "/oauth-expire-token\"/>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "  <jfs:checkAuthUrl rdf:resource=\"" + root + "/checkauth\"/>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "  <jp06:projectAreas rdf:resource=\"" + root + "/process/project-areas\"/>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "  <jfs:storage rdf:resource=\"" + root + "/storage\"/>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "  <jfs:query rdf:resource=\"" + root + "/query\"/>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "  <jfs:friends rdf:resource=\"" + root + "/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/friends\"/>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "  <lpa:taskStatus rdf:resource=\"" + root + "/lifecycle-project/taskStatus\"/>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "  <oslc:publisher xmlns:oslc=\"http://open-services.net/ns/core#\" rdf:resource=\"" + root + "/publisher\"/>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "  <jp06:processAbout rdf:resource=\"" + root + "/process-about\"/>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "</rdf:Description>\n"); //$NON-NLS-1$
		// Closing the writer ends the response body.
		writer.close();
	}

	/**
	 * The publisher document (this server's product identifier and its bundle's version) or the
	 * process about document (the version of process sharing, 2, that process providers and
	 * consumers compare).
	 */
	private void about(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String root = request.getRequestURL().toString();
		// Same root derivation as rootServices.
		root = root.substring(0, root.length() - request.getServletPath().length());
		Writer writer = response.getWriter();
		if ("/publisher".equals(path)) { //$NON-NLS-1$
			response.setContentType("application/rdf+xml;charset=UTF-8"); //$NON-NLS-1$
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //$NON-NLS-1$
					+ "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dcterms=\"http://purl.org/dc/terms/\"" //$NON-NLS-1$
					+ " xmlns:oslc=\"http://open-services.net/ns/core#\">\n" //$NON-NLS-1$
					+ "  <oslc:Publisher rdf:about=\"" + root + "/publisher\">\n" //$NON-NLS-1$ //$NON-NLS-2$
					+ "    <dcterms:title>Team Server</dcterms:title>\n" //$NON-NLS-1$
					+ "    <dcterms:identifier>http://galbenia.net/application/jts</dcterms:identifier>\n" //$NON-NLS-1$
					+ "    <oslc:version>" + bundleVersion() + "</oslc:version>\n" //$NON-NLS-1$ //$NON-NLS-2$
					+ "  </oslc:Publisher>\n</rdf:RDF>\n"); //$NON-NLS-1$
		} else {
			// The process about document is fixed; only its content type differs from the
			// publisher's.
			response.setContentType("application/xml;charset=UTF-8"); //$NON-NLS-1$
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<processAbout><processVersion>2</processVersion></processAbout>\n"); //$NON-NLS-1$
		}
		writer.close();
	}

	private String bundleVersion() {
		org.osgi.framework.Bundle bundle = org.osgi.framework.FrameworkUtil.getBundle(getClass());
		// Outside an OSGi bundle there is no version, so the publisher's version element is empty.
		return bundle == null ? "" : bundle.getVersion().toString(); //$NON-NLS-1$
	}

	/**
	 * A request read from its text: its method, URL, query parameters and headers.
	 */
	private static class TextRequest extends HttpServletRequestWrapper {
		private final String method;
		private final String url;
		private final String query;
		private final List<String[]> headers;

		/**
		 * Wraps the real request, so anything not overridden, such as the remote user or the body,
		 * still comes from the servlet's request.
		 */
		TextRequest(HttpServletRequest request, String method, String url, List<String[]> headers) {
			super(request);
			this.method = method;
			// The URL is split at the first '?': "/ctx/x?a=1&b=2" gives the URL "/ctx/x" and the
			// query "a=1&b=2"; without '?' the query is null.
			int q = url.indexOf('?');
			this.url = q < 0 ? url : url.substring(0, q);
			this.query = q < 0 ? null : url.substring(q + 1);
			this.headers = headers;
		}

		@Override
		public String getMethod() {
			return method;
		}

		@Override
		public StringBuffer getRequestURL() {
			// The URL is returned as written in the request line and may be a bare path.
			return new StringBuffer(url);
		}

		@Override
		public String getQueryString() {
			return query;
		}

		@Override
		public String getHeader(String name) {
			List<String> values = values(name);
			// Answers the first of the headers with that name, or null when none was given.
			return values.isEmpty() ? null : values.get(0);
		}

		@Override
		public Enumeration<String> getHeaders(String name) {
			return Collections.enumeration(values(name));
		}

		private List<String> values(String name) {
			List<String> values = new ArrayList<String>();
			for (String[] header : headers) {
				// Header names match regardless of case, as in HTTP, and repeated headers keep
				// their order.
				if (header[0].equalsIgnoreCase(name)) {
					values.add(header[1]);
				}
			}
			return values;
		}

		@Override
		public Map<String, String[]> getParameterMap() {
			// Parameters come only from the request line's query string, never from a request
			// body.
			return UriUtil.parseQueryParameters(query);
		}

		@Override
		public String getParameter(String name) {
			String[] values = getParameterMap().get(name);
			// Answers the first value of a repeated parameter.
			return values == null ? null : values[0];
		}
	}
}
