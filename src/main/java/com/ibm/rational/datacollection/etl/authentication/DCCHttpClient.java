/*
 * Builds one Apache HttpClient per instance, with a cookie store, optional timeouts and, when a
 * user is given and the type is not FORM, default credentials for any scope. For FORM, execute
 * posts the login once before the first request, and later requests go through the same client and
 * cookie store. A response other than 2xx is closed and raised as an IOException. A successful
 * response stays open until the caller passes it to cleanupConnections, and shutdown closes the
 * client.
 */
package com.ibm.rational.datacollection.etl.authentication;

import com.ibm.rational.datacollection.model.AuthType;
import com.ibm.rational.datacollection.model.utils.XMLUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * The HTTP client of a REST resource group: BASIC credentials, or a FORM login (j_username and
 * j_password posted to &lt;authentication URI&gt;/j_security_check) before the first request.
 */
public class DCCHttpClient {

	private final CloseableHttpClient client;
	private final String user;
	private final String password;
	private final String authenticationUri;
	private final AuthType authType;
	private final Logger logger;
	/**
	 * Set after the first login post has been sent; the login's status code is not checked.
	 */
	private boolean loggedIn;

	public DCCHttpClient(String user, String password, String authenticationUri, AuthType authType, int timeout,
			Logger logger) {
		this.user = user;
		this.password = password;
		this.authenticationUri = authenticationUri;
		this.authType = authType;
		this.logger = logger;
		// The cookie store belongs to this client, so cookies set by the login answer go out with
		// every later request.
		HttpClientBuilder builder = HttpClientBuilder.create().setDefaultCookieStore(new BasicCookieStore());
		// A timeout of zero or less keeps the library defaults; otherwise the same milliseconds
		// apply to connecting and to reading.
		if (timeout > 0) {
			builder.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
		}
		// FORM clients and clients without a user get no credentials provider.
		if (user != null && AuthType.FORM != authType) {
			CredentialsProvider credentials = new BasicCredentialsProvider();
			credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
			builder.setDefaultCredentialsProvider(credentials);
		}
		client = builder.build();
	}

	/**
	 * The response of the request; an answer other than 2xx is an error.
	 */
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		// The login runs at most once per client; if it throws, loggedIn stays false and the next
		// execute tries again.
		if (AuthType.FORM == authType && user != null && !loggedIn) {
			HttpPost login = new HttpPost(XMLUtil.getWholeURL(authenticationUri, "j_security_check")); //$NON-NLS-1$
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("j_username", user)); //$NON-NLS-1$
			form.add(new BasicNameValuePair("j_password", password)); //$NON-NLS-1$
			login.setEntity(new UrlEncodedFormEntity(form, "UTF-8")); //$NON-NLS-1$
			// The login response is read to the end and closed, which frees its connection.
			try (CloseableHttpResponse response = client.execute(login)) {
				EntityUtils.consume(response.getEntity());
			}
			loggedIn = true;
		}
		// This response is returned open, so the caller must release it with cleanupConnections.
		CloseableHttpResponse response = client.execute(request);
		int status = response.getStatusLine().getStatusCode();
		// For example, 204 passes, while 302 or 401 closes the response and throws.
		if (status < 200 || status >= 300) {
			cleanupConnections(response, true);
			throw new IOException("The server answered " + response.getStatusLine() + " to " + request.getURI()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return response;
	}

	/**
	 * Releases the response: its content is read to the end, or with abort the connection is
	 * closed.
	 */
	public void cleanupConnections(HttpResponse response, boolean abort) {
		try {
			// Reading the content to the end leaves the connection reusable; abort skips that and
			// only closes.
			if (!abort) {
				EntityUtils.consume(response.getEntity());
			}
			if (response instanceof CloseableHttpResponse) {
				((CloseableHttpResponse) response).close();
			}
		} catch (IOException e) {
			// Close failures are swallowed, and logged at debug only when a logger was given.
			if (logger != null) {
				logger.debug("The response could not be closed: " + e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * After this the client can't execute again.
	 */
	public void shutdown() {
		try {
			client.close();
		} catch (IOException e) {
			// closed already
		}
	}
}
