/*
 * Tests a `Validator` built directly, with no server, for a fixed consumer "key"/"secret" and a
 * nonce period of 300. `signed` builds a net.oauth request message and `assertRefused` expects
 * `validateMessage` to throw `OAuthProblemException` with the given problem name. Each test gets a
 * new instance and so a fresh validator.
 */
package com.ibm.team.repository.service.internal.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.team.repository.service.internal.distributed.DistributedOperationService;

import java.util.List;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;

import org.junit.Test;

/**
 * The validator refuses a wrong signature, a timestamp out of the nonce tracking period and a
 * nonce used before.
 */
public class ValidatorTest {

	private static final String URL = "http://localhost/jts/service/x";

	private final Validator validator;
	private final OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, "key", "secret", null));

	public ValidatorTest() throws Exception {
		validator = new Validator(new DistributedOperationService(), null);
		// The timestamp test sets a timestamp 301 seconds back, just past this period.
		validator.setNonceCachePeriod(300);
	}

	private OAuthMessage signed(String... parameters) throws Exception {
		List<OAuth.Parameter> list = OAuth.newList(parameters);
		return accessor.newRequestMessage("GET", URL, list);
	}

	private void assertRefused(OAuthMessage message, String problem) throws Exception {
		try {
			validator.validateMessage(message, accessor);
			fail("accepted");
		} catch (OAuthProblemException e) {
			assertEquals(problem, e.getProblem());
		}
	}

	@Test
	public void wrongSignatureIsRefused() throws Exception {
		OAuthMessage message = signed();
		validator.validateMessage(message, accessor);
		OAuthAccessor other = new OAuthAccessor(new OAuthConsumer(null, "key", "other", null));
		// Same key but secret "other", while the validator checks against the accessor holding
		// "secret", so the signature can't match.
		assertRefused(other.newRequestMessage("GET", URL, null), OAuth.Problems.SIGNATURE_INVALID);
	}

	@Test
	public void timestampOutOfThePeriodIsRefused() throws Exception {
		// OAuth timestamps are seconds since the epoch; given explicitly, this value replaces the
		// current time that signing would otherwise add.
		String old = String.valueOf(System.currentTimeMillis() / 1000L - 301);
		assertRefused(signed(OAuth.OAUTH_TIMESTAMP, old), OAuth.Problems.TIMESTAMP_REFUSED);
	}

	@Test
	public void reusedNonceIsRefused() throws Exception {
		OAuthMessage message = signed();
		// The first validation records the nonce, so the identical message sent again must be
		// refused.
		validator.validateMessage(message, accessor);
		assertRefused(message, OAuth.Problems.NONCE_USED);
	}
}
