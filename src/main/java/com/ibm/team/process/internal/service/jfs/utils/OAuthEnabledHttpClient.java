/*
 * Sends each request through a single default Apache client owned by the instance, after adding an
 * Authorization header built from the consumer properties and access token given at construction.
 * A caller passes each response it got from send to finalizeResponse when it is done with it.
 */
package com.ibm.team.process.internal.service.jfs.utils;

import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.IOException;
import java.net.URISyntaxException;


import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends requests signed with OAuth 1.0a as a consumer and access token.
 */
public class OAuthEnabledHttpClient {

	private final OAuthConsumerProperties fConsumer;
	private final OAuthAccessToken fToken;
	/**
	 * One client per instance, shared by every send call, so connections can be pooled across
	 * requests.
	 */
	private final CloseableHttpClient fClient = HttpClients.createDefault();

	public OAuthEnabledHttpClient(OAuthConsumerProperties consumer, OAuthAccessToken token) {
		fConsumer = consumer;
		fToken = token;
	}

	public HttpResponse send(HttpHost host, HttpRequestBase request, boolean followRedirects) throws IOException, URISyntaxException, HttpException, JfsHttpException {
		// Replaces any RequestConfig the caller set on the request, so only the redirect choice
		// made here applies.
		request.setConfig(RequestConfig.custom().setRedirectsEnabled(followRedirects).build());
		// The header is computed from the host and request, so it must be added before execute.
		OAuthHelper.addAuthorizationHeader(request, host, fConsumer, fToken);
		return fClient.execute(host, request);
	}

	/**
	 * Reads the rest of the response, so its connection can be used again.
	 */
	public void finalizeResponse(HttpResponse response) throws IOException {
		if (response != null) {
			EntityUtils.consume(response.getEntity());
		}
	}
}
