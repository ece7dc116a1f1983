/*
 * Each test sets system properties, then builds and activates a fresh ServletConfigurationService
 * and asks it whether a path is open to anonymous requests or whether a call needs the CSRF check.
 * The floating license switch is set after activation and still takes effect in the test. After
 * each test all three properties are cleared, so no setting carries into the next test.
 */
package com.ibm.team.repository.service.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.service.internal.permission.PermissionService;

import org.junit.After;
import org.junit.Test;

/**
 * The servlet settings: the paths open to anonymous requests and the calls exempt from the
 * cross-site request forgery check, as teamserver.properties (or a system property) sets them.
 */
public class ServletConfigurationServiceTest {

	private static final String PREFIXES = "servlet.allowedAnonymousURLPrefixes";
	private static final String FLOATING = "servlet.allowedAnonymousFloatingLicenseServer";
	private static final String FILTER = "servlet.disable.csrfCheck.filter";

	@After
	public void clearSettings() {
		System.clearProperty(PREFIXES);
		System.clearProperty(FLOATING);
		System.clearProperty(FILTER);
	}

	/**
	 * Activation comes before any question, so every property a test sets must be in place before
	 * this call.
	 */
	private static ServletConfigurationService service() {
		ServletConfigurationService service = new ServletConfigurationService();
		service.activate();
		return service;
	}

	@Test
	public void anonymousAccessFollowsThePrefixesAndTheFloatingLicenseSwitch() {
		// The prefixes are separated by '|', and the space before "b" does not stop "b/x" from
		// matching.
		System.setProperty(PREFIXES, "a| b");
		ServletConfigurationService service = service();
		assertTrue(service.isAnonymousAccessAllowed("a/x"));
		assertTrue(service.isAnonymousAccessAllowed("b/x"));
		assertFalse(service.isAnonymousAccessAllowed("c/x"));
		// This path starts with neither prefix, so it is refused until the floating license
		// property is true.
		String floating = "service/com.ibm.team.repository.service.internal.license.IFloatingLicenseService/licenses";
		assertFalse(service.isAnonymousAccessAllowed(floating));
		System.setProperty(FLOATING, "true");
		assertTrue(service.isAnonymousAccessAllowed(floating));
	}

	@Test
	public void theFilterExemptsTheMatchingCallsAndIgnoresEntriesWithoutAMethod() {
		// Entries are separated by ';' and take the form class pattern ':' method pattern, with
		// '*' as a wildcard. The TimeService entry has no method, so calls on TimeService are
		// still checked.
		System.setProperty(FILTER, "com.ibm.team.*.PermissionService:post*;com.ibm.team.repository.service.internal.TimeService");
		ServletConfigurationService service = service();
		// False means the call is exempt: the class matches "com.ibm.team.*.PermissionService" and
		// the method matches "post*".
		assertFalse(service.shouldCheckForCSRF(PermissionService.class, "postContributor"));
		assertTrue(service.shouldCheckForCSRF(PermissionService.class, "getContributors"));
		assertTrue(service.shouldCheckForCSRF(TimeService.class, "postTime"));
	}
}
