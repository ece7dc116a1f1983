/*
 * Tests the licence settings validator directly, without a server. properties builds a base map
 * with logging as given, a 30000 ms denial timeout and a 3600 logging period, values the first
 * asserts in two tests accept. validate runs the validation with true as its second argument and a
 * services map that may hold an ILicenseChecker stub. Each test changes one entry and reads the
 * status the result holds under that key, where null or a missing key means no complaint.
 */
package com.ibm.team.repository.service.internal.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.team.repository.service.ILicenseChecker;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

public class LicenseServiceConfigurationValidatorTest {

	private static Map<String, Object> properties(boolean logging) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("licenseService.calEnableLogging", Boolean.valueOf(logging));
		properties.put("licenseService.floatingLicenseDenialTimeout", Long.valueOf(30000L));
		properties.put("licenseService.calLogPeriod", Integer.valueOf(3600));
		return properties;
	}

	private static Map<String, IStatus> validate(Map<String, Object> properties, Map<String, Object> services) {
		// Passes true, the fast validation; the answer maps property names to their statuses.
		return new LicenseServiceConfigurationValidator().validateProperties(properties, true, services);
	}

	@Test
	public void aDenialTimeoutUnderThirtySecondsIsAnError() {
		assertNull(validate(properties(false), new HashMap<String, Object>()).get("licenseService.floatingLicenseDenialTimeout"));
		Map<String, Object> properties = properties(false);
		// 10000 ms is below the 30000 minimum, so the timeout becomes an ERROR with a message
		// naming that minimum.
		properties.put("licenseService.floatingLicenseDenialTimeout", Long.valueOf(10000L));
		IStatus status = validate(properties, new HashMap<String, Object>()).get("licenseService.floatingLicenseDenialTimeout");
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals("The floating license denial timeout must be at least 30000 milliseconds.", status.getMessage());
	}

	@Test
	public void aLoggingPeriodThatDoesNotDivideAnHourIsAnError() {
		assertNull(validate(properties(true), new HashMap<String, Object>()).get("licenseService.calLogPeriod"));
		Map<String, Object> properties = properties(true);
		// 3600 divides an hour and passes; 7 does not, since 3600 / 7 leaves a remainder of 2, so
		// it is an ERROR.
		properties.put("licenseService.calLogPeriod", Integer.valueOf(7));
		IStatus status = validate(properties, new HashMap<String, Object>()).get("licenseService.calLogPeriod");
		assertEquals(IStatus.ERROR, status.getSeverity());
		// logging off: the period is not checked
		properties.put("licenseService.calEnableLogging", Boolean.FALSE);
		assertNull(validate(properties, new HashMap<String, Object>()).get("licenseService.calLogPeriod"));
	}

	@Test
	public void aServerUriIsNotSupportedWhenTheLicenceRefusesFloating() {
		Map<String, Object> properties = properties(false);
		// With a checker that refuses floating, a configured server URI gives only a WARNING.
		properties.put("licenseService.floatingLicenseServerURI", "https://localhost:9443/jts");
		Map<String, Object> services = new HashMap<String, Object>();
		services.put(ILicenseChecker.class.getName(), checker(false));
		IStatus status = validate(properties, services).get("licenseService.floatingLicenseServerURI");
		assertEquals(IStatus.WARNING, status.getSeverity());
		assertEquals("Floating licenses are not supported by this server's license.", status.getMessage());
		// a checker that allows floating: a fast validation of a well-formed URI finds nothing
		services.put(ILicenseChecker.class.getName(), checker(true));
		// A fast validation does not report the well-formed URI at all, not even with an OK
		// status.
		assertFalse(validate(properties, services).containsKey("licenseService.floatingLicenseServerURI"));
	}

	/**
	 * isOperationAllowed answers the fixed flag for every operation id; assertLicense throws, and
	 * these tests pass without it being called.
	 */
	private static ILicenseChecker checker(final boolean allowed) {
		return new ILicenseChecker() {
			public boolean isOperationAllowed(String operationId) {
				return allowed;
			}

			public void assertLicense(String operationId) {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Test
	public void theOverloadWithoutServicesIsUnsupported() {
		try {
			// The two-argument overload, without a services map, throws
			// UnsupportedOperationException.
			new LicenseServiceConfigurationValidator().validateProperties(properties(false), true);
			fail("validated");
		} catch (UnsupportedOperationException e) {
			// expected
		}
	}
}
