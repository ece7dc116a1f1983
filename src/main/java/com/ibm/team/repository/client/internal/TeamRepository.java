/*
 * Implements a client repository over Apache HttpClient. Login builds an HTTP client whose SSL
 * context takes its trust material from a keystore bundled as a class resource, then posts the
 * form login, and the client's cookies carry the session on later requests. getConnection hands
 * out connections only while that client exists. Each request reads its whole response into memory
 * before the response is closed. login and logout replace or close the shared client under the
 * object's lock.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * A repository reached over HTTP(S) with httpclient: HTTPS trusts the certificate of the keystore
 * the server ships; the form login's session cookie goes with every later call.
 */
public class TeamRepository implements ITeamRepository, ITeamRawRestServiceClient {

	private static final String KEYSTORE = "/ibm-team-ssl.keystore"; //$NON-NLS-1$
	private static final char[] KEYSTORE_PASSWORD = "ibm-team".toCharArray(); //$NON-NLS-1$
	private static final String CSRF_PREVENT_HEADER = "X-Jazz-CSRF-Prevent"; //$NON-NLS-1$

	private final String repositoryURI;
	private CloseableHttpClient client;

	public TeamRepository(String repositoryURI) {
		// Dropping one trailing slash lets paths such as "/auth/j_security_check" be appended
		// directly; for example, "x/" becomes "x".
		this.repositoryURI = repositoryURI.endsWith("/") ? repositoryURI.substring(0, repositoryURI.length() - 1) : repositoryURI; //$NON-NLS-1$
	}

	public String getRepositoryURI() {
		return repositoryURI;
	}

	public synchronized void login(String userId, String password) throws TeamRepositoryException {
		// Closing any earlier client first makes a second login start a fresh session with no old
		// cookies.
		logout();
		try {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = TeamRepository.class.getResourceAsStream(KEYSTORE)) {
				trusted.load(in, KEYSTORE_PASSWORD);
			}
			// The SSL context takes its trust material from this keystore alone, not from the JVM
			// default, for this client.
			client = HttpClients.custom().setSSLContext(SSLContexts.custom().loadTrustMaterial(trusted, null).build()).build();
		} catch (IOException | java.security.GeneralSecurityException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("j_username", userId)); //$NON-NLS-1$
		form.add(new BasicNameValuePair("j_password", password)); //$NON-NLS-1$
		// The form post builds a Connection directly because getConnection would refuse it while
		// login is still in progress; client is already set at this point.
		Response response = new Connection(URI.create(repositoryURI + "/auth/j_security_check")).doPost(form); //$NON-NLS-1$
		// the form login redirects when it took the user id and password, else it refuses them
		if (response.getStatusCode() != 302) {
			// Closing the client on refusal keeps loggedIn false, so getConnection goes on
			// refusing.
			logout();
			throw new TeamRepositoryException("The login of " + userId + " at " + repositoryURI + " failed: " + response.getStatusCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	public synchronized void logout() {
		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				// closed already
			}
			// A null client is the state that loggedIn tests for.
			client = null;
		}
	}

	public synchronized boolean loggedIn() {
		return client != null;
	}

	public ITeamRawRestServiceClient getRawRestServiceClient() {
		return this;
	}

	public IRawRestClientConnection getConnection(URI uri) throws TeamRepositoryException {
		if (!loggedIn()) {
			throw new TeamRepositoryException("Not logged in to " + repositoryURI); //$NON-NLS-1$
		}
		return new Connection(uri);
	}

	private final class Connection implements IRawRestClientConnection {

		private final URI uri;

		Connection(URI uri) {
			this.uri = uri;
		}

		public Response doGet() throws TeamRepositoryException {
			return execute(new HttpGet(uri));
		}

		public Response doPost(List<NameValuePair> parameters) throws TeamRepositoryException {
			HttpPost post = new HttpPost(uri);
			post.setEntity(new UrlEncodedFormEntity(parameters, java.nio.charset.StandardCharsets.UTF_8));
			return execute(post);
		}

		private Response execute(HttpUriRequest request) throws TeamRepositoryException {
			// Every request, the login post included, carries the CSRF header and asks for JSON.
			request.setHeader(CSRF_PREVENT_HEADER, "1"); //$NON-NLS-1$
			request.setHeader("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
			// The response is closed once its body has been copied into memory, so the returned
			// Response stays readable after that.
			try (CloseableHttpResponse response = client.execute(request)) {
				final int status = response.getStatusLine().getStatusCode();
				// A missing entity gives an empty body, so getResponseStream never returns null.
				final byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
				return new Response() {
					public int getStatusCode() {
						return status;
					}

					public InputStream getResponseStream() {
						// Each call returns a new stream over the same bytes, so the body can be
						// read more than once.
						return new ByteArrayInputStream(body);
					}
				};
			} catch (IOException e) {
				// I/O failures while sending or reading surface as TeamRepositoryException, as
				// keystore failures do in login.
				throw new TeamRepositoryException(e.getMessage(), e);
			}
		}
	}
}
