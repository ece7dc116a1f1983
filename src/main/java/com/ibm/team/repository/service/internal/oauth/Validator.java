/*
 * validateMessage runs its checks in a fixed order: required parameters, version, timestamp
 * window, signature, then the nonce record. A message that fails an earlier check therefore never
 * records its nonce. The time window and the nonce lifetime are one value, nonceCachePeriodMs, so
 * a replayed message either falls outside the window or finds its nonce still stored. Each
 * validation that reaches the nonce step calls pruneNonces, which sweeps at most once a period.
 */
package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IDistributedOperationService.IDistributedMap;

import java.io.IOException;
import java.net.URISyntaxException;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.signature.OAuthSignatureMethod;

/**
 * Checks signed OAuth messages: the version, the timestamp (no further than the nonce tracking
 * period from this server's clock), the nonce (not used before within that period, kept in a
 * distributed map) and the signature.
 */
public class Validator {

	private final IDistributedMap<String, String> nonces;
	/**
	 * Defaults to 300 000 ms, which is five minutes. It is volatile so that a change made by
	 * setNonceCachePeriod is seen by the threads validating messages.
	 */
	private volatile long nonceCachePeriodMs = 5 * 60 * 1000L;
	private volatile long lastPrune = System.currentTimeMillis();

	public Validator(IDistributedOperationService distributedOperationService, IBaseServerDescriptionService descriptionService) throws TeamRepositoryException {
		this.nonces = distributedOperationService.getStringKeyedMap(Validator.class.getName() + ".nonces", new StringValueSerializer()); //$NON-NLS-1$
	}

	/**
	 * @param period how long, in seconds, nonces are kept; timestamps further from now are refused
	 */
	public void setNonceCachePeriod(long period) {
		// Converts seconds to milliseconds: 600 gives 600 000, a ten-minute window either side of
		// now.
		this.nonceCachePeriodMs = period * 1000L;
	}

	public void validateMessage(OAuthMessage message, OAuthAccessor accessor) throws OAuthException, IOException, URISyntaxException, TeamRepositoryException {
		message.requireParameters(OAuth.OAUTH_CONSUMER_KEY, OAuth.OAUTH_SIGNATURE_METHOD, OAuth.OAUTH_SIGNATURE, OAuth.OAUTH_TIMESTAMP, OAuth.OAUTH_NONCE);
		String version = message.getParameter(OAuth.OAUTH_VERSION);
		if (version != null && !OAuth.VERSION_1_0.equals(version)) {
			OAuthProblemException problem = new OAuthProblemException(OAuth.Problems.VERSION_REJECTED);
			// The acceptable range is written as lowest-highest; since only 1.0 is accepted, it
			// reads "1.0-1.0".
			problem.setParameter(OAuth.Problems.OAUTH_ACCEPTABLE_VERSIONS, OAuth.VERSION_1_0 + '-' + OAuth.VERSION_1_0);
			throw problem;
		}
		long now = System.currentTimeMillis();
		long timestamp;
		try {
			// The parameter is in seconds and is scaled to milliseconds to compare with the clock.
			// A value that is not a number is rejected as a bad parameter.
			timestamp = Long.parseLong(message.getParameter(OAuth.OAUTH_TIMESTAMP)) * 1000L;
		} catch (NumberFormatException e) {
			throw new OAuthProblemException(OAuth.Problems.PARAMETER_REJECTED);
		}
		// Refuses timestamps both too far in the past and too far ahead. With the default period,
		// a message 301 s old is refused.
		if (Math.abs(now - timestamp) > nonceCachePeriodMs) {
			OAuthProblemException problem = new OAuthProblemException(OAuth.Problems.TIMESTAMP_REFUSED);
			// The range is given back in seconds. For example, now = 1 000 000 ms and a period of
			// 300 000 ms give "700-1300".
			problem.setParameter(OAuth.Problems.OAUTH_ACCEPTABLE_TIMESTAMPS, (now - nonceCachePeriodMs) / 1000L + "-" + (now + nonceCachePeriodMs) / 1000L); //$NON-NLS-1$
			throw problem;
		}
		OAuthSignatureMethod.newSigner(message, accessor).validate(message);
		pruneNonces(now);
		// The key joins consumer key, token, raw timestamp and nonce with '&'. The same nonce
		// therefore counts as new under another consumer, another token or another second.
		String nonce = message.getConsumerKey() + '&' + message.getToken() + '&' + message.getParameter(OAuth.OAUTH_TIMESTAMP) + '&' + message.getParameter(OAuth.OAUTH_NONCE);
		// Stores the timestamp in milliseconds, which pruneNonces later compares with the clock. A
		// non-null result means the key was already stored.
		if (nonces.putIfAbsent(nonce, String.valueOf(timestamp)) != null) {
			throw new OAuthProblemException(OAuth.Problems.NONCE_USED);
		}
	}

	/**
	 * Forgets the nonces whose timestamps are out of the period, once a period at most.
	 */
	private void pruneNonces(long now) throws TeamRepositoryException {
		// Returns unless a full period has passed since the last sweep. A map that cannot list its
		// keys is never swept here.
		if (now - lastPrune < nonceCachePeriodMs || !nonces.allowsGetKeys()) {
			return;
		}
		// Set before the sweep, so the next period counts from this sweep's start.
		lastPrune = now;
		for (String key : nonces.getKeys()) {
			String timestamp = nonces.get(key);
			if (timestamp != null && now - Long.parseLong(timestamp) > nonceCachePeriodMs) {
				nonces.remove(key, timestamp);
			}
		}
	}
}
