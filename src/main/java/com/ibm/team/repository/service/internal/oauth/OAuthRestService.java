package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Administration of the OAuth consumers over REST, through the provider.
 */
public class OAuthRestService extends AbstractOAuthService implements IOAuthRestService {

	private IInternalOAuthServiceProvider getProvider() {
		return getService(IInternalOAuthServiceProvider.class);
	}

	public void postAcceptProvisionalRegistration(ParmsAcceptProvisionalRegistration parms) throws TeamRepositoryException {
		getProvider().approveProvisionalRegistration(parms.consumerKey, parms.accept, parms.trusted);
	}

	public void postSetConsumerAttributes(ParmsSetConsumerAttributes parms) throws TeamRepositoryException {
		assertAdminUser();
		getProvider().setConsumerTrust(parms.consumerKey, parms.trusted);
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
		HttpURLConnection connection = (HttpURLConnection) new URL(parms.url).openConnection();
		try {
			connection.setRequestMethod("POST"); //$NON-NLS-1$
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			try (OutputStream out = connection.getOutputStream()) {
				out.write(registration.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new TeamRepositoryException("The consumer registration at " + parms.url + " answered " + connection.getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				return JSONObject.parse(reader);
			}
		} finally {
			connection.disconnect();
		}
	}
}
