/*
 * Serves the REST operations for OAuth consumers. It can approve or reject a provisional consumer
 * registration, set a consumer's trust and pre-authorization user, and register this server as a
 * consumer at a remote provider. The first two operations pass their parameters to the internal
 * provider service, which is looked up again on each call. The third builds a JSON registration,
 * POSTs it with one shared HTTP client and returns the JSON answer, parsed.
 */
package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Administration of the OAuth consumers over REST, through the provider.
 */
public class OAuthRestService extends AbstractOAuthService implements IOAuthRestService {

	private static final JazzHttpClient CLIENT = new JazzHttpClient();

	private IInternalOAuthServiceProvider getProvider() {
		return getService(IInternalOAuthServiceProvider.class);
	}

	public void postAcceptProvisionalRegistration(ParmsAcceptProvisionalRegistration parms) throws TeamRepositoryException {
		getProvider().approveProvisionalRegistration(parms.consumerKey, parms.accept, parms.trusted);
	}

	public void postSetConsumerAttributes(ParmsSetConsumerAttributes parms) throws TeamRepositoryException {
		assertAdminUser();
		getProvider().setConsumerTrust(parms.consumerKey, parms.trusted);
		// An absent or empty user id leaves the pre-authorization as it was, while the trust above
		// is set in every case.
		if (parms.userId != null && parms.userId.length() > 0) {
			getProvider().setConsumerPreAuthorizationId(parms.consumerKey, parms.userId);
		}
	}

	public JSONObject postRequestRemoteProvisionalKey(ParmsRequestRemoteProvisionalKey parms) throws TeamRepositoryException, IOException {
		assertAdminUser();
		if (parms.url == null || parms.consumerSecret == null) {
			throw new IllegalArgumentException("The url and the consumerSecret are required"); //$NON-NLS-1$
		}
		JSONObject registration = new JSONObject();
		registration.put("name", parms.title); //$NON-NLS-1$
		registration.put("secret", parms.consumerSecret); //$NON-NLS-1$
		registration.put("secretType", "string"); //$NON-NLS-1$ //$NON-NLS-2$
		registration.put("trusted", Boolean.valueOf(parms.trusted)); //$NON-NLS-1$
		// the server's outbound client, which also reaches a friend's self-signed HTTPS
		HttpPost post = new HttpPost(parms.url);
		post.setEntity(new StringEntity(registration.toString(), ContentType.APPLICATION_JSON));
		HttpResponse response = CLIENT.execute(post);
		try {
			// Only 200 counts as success; any other code, including other 2xx codes such as 201,
			// becomes an exception that carries the code.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new TeamRepositoryException("The consumer registration at " + parms.url + " answered " + response.getStatusLine().getStatusCode()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The answer is read as UTF-8 whatever charset the response declares.
			try (Reader reader = new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8)) {
				return JSONObject.parse(reader);
			}
		} finally {
			// Runs on both the error and the success path, so the response body is read to its end
			// and the connection can be reused.
			EntityUtils.consume(response.getEntity());
		}
	}
}
