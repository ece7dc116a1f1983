/*
 * Tests the licence and licence-admin services of a started server, shared through a class rule,
 * with no licence key installed. Most checks run as administrator through
 * TeamServiceContext.runAsAdmin. assertNotGranted expects assertLicense to throw
 * LicenseNotGrantedException whose message names both the operation and the reason. asUser
 * installs a context for another user behind a proxy request that denies every role, and the test
 * that uses it clears the current context in finally. The revoke test restores its operation, so
 * later checks see the same No license refusal.
 */
package com.ibm.team.repository.service.internal.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.IServerLicenseType;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.LicenseKey;
import com.ibm.team.repository.common.model.query.BaseLicenseKeyQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.license.IFloatingLicenseAdvisor;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The licence service of the started server, which holds no licence key.
 */
public class LicenseServiceTest {

	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	/**
	 * Operation id of a licensed operation used by several tests.
	 */
	private static final String SAVE_PROJECT_AREA = "com.ibm.team.process.server.saveProjectArea";

	private static ILicenseService licenses() {
		return ServerFixture.service(ILicenseService.class);
	}

	private static IInternalLicenseAdminService admin() {
		return ServerFixture.service(IInternalLicenseAdminService.class);
	}

	private static IContributorHandle adminHandle() {
		return (IContributorHandle) Contributor.ITEM_TYPE.createItemHandle(Contributor.ADMIN_UUID, null);
	}

	private static void assertNotGranted(String operationId, String expected) {
		try {
			TeamServiceContext.runAsAdmin(() -> {
				licenses().assertLicense(operationId);
				return null;
			});
			fail("granted " + operationId);
		} catch (LicenseNotGrantedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(expected) && e.getMessage().contains(operationId));
		} catch (TeamRepositoryException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void noLicenseGrantsAnOperationAndEachCheckSaysWhy() throws Exception {
		assertNotGranted(SAVE_PROJECT_AREA, "No license");
		// checkLicenses answers one entry per requested id, in request order, each naming its
		// operation.
		String[] checks = TeamServiceContext.runAsAdmin(() -> licenses().checkLicenses(new String[] { SAVE_PROJECT_AREA, "com.ibm.team.repository.support.ldap" }));
		assertEquals(2, checks.length);
		assertTrue(checks[0].contains(SAVE_PROJECT_AREA));
		assertTrue(checks[1].contains("com.ibm.team.repository.support.ldap"));
	}

	@Test
	public void aRevokedOperationIsRefusedAsRevokedUntilRestored() throws Exception {
		// Revoking changes the refusal reason to revoked; restoring returns it to No license, the
		// state the other tests expect.
		licenses().revokeLicense(SAVE_PROJECT_AREA);
		assertNotGranted(SAVE_PROJECT_AREA, "revoked");
		licenses().restoreLicense(SAVE_PROJECT_AREA);
		assertNotGranted(SAVE_PROJECT_AREA, "No license");
		try {
			// An id of spaces only is rejected with an IllegalArgumentException that says blank.
			licenses().revokeLicense("  ");
			fail("revoked a blank operation");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("blank"));
		}
	}

	@Test
	public void theServerHoldsNoLicenseTypeAndAnEmptyServerLicense() throws Exception {
		TeamServiceContext.runAsAdmin(() -> {
			assertEquals(0, admin().getLicenseTypes().length);
			assertEquals(0, admin().getFloatingLicenseTypes().length);
			// The server licence type reports zero used and maximum contributors and no expiration
			// time.
			IServerLicenseType server = admin().getServerLicenseType();
			assertEquals(0, server.getUsedContributors());
			assertEquals(0, server.getMaxContributors());
			assertNull(server.getExpirationTime());
			assertEquals(0, admin().getUsedLicenseInfo().getTotalUsedCount());
			assertFalse(admin().isValidLicense("x"));
			return null;
		});
	}

	@Test
	public void noLicenseCanBeAssignedAndOnlyAnAdministratorMayTry() throws Exception {
		TeamServiceContext.runAsAdmin(() -> {
			try {
				// An unknown licence id throws UnknownLicenseId, whose message need only contain
				// the id.
				admin().assignLicense(adminHandle(), "x");
				fail("assigned");
			} catch (UnknownLicenseId e) {
				assertTrue(e.getMessage().contains("'x'") || e.getMessage().contains("x"));
			}
			try {
				admin().reassignLicense("x", "y", adminHandle());
				fail("reassigned");
			} catch (UnknownLicenseId e) {
				// expected
			}
			return null;
		});
		// The guest handle is fetched before the context switch below.
		IContributorHandle guest = ServerFixture.service(IContributorService.class).fetchContributorByUserId("GUEST");
		// From here calls run as GUEST; finally clears the current context so later tests do not
		// run as GUEST.
		asUser("GUEST");
		try {
			admin().assignLicense(guest, "x");
			fail("GUEST assigned a licence");
		} catch (PermissionDeniedException e) {
			// Although x is unknown, GUEST gets a permission refusal naming the administrators'
			// group, so the permission check comes before the id lookup.
			assertTrue(e.getMessage().contains("JazzAdmins"));
		} finally {
			TeamServiceContext.setCurrent(null);
		}
	}

	@Test
	public void anUnsignedKeyIsRefusedAndNothingStored() throws Exception {
		// Builds in memory a jar holding only a policy entry and no signature, so addLicense
		// rejects it as not signed.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			jar.putNextEntry(new JarEntry("policy.xml"));
			jar.write("<policy purchaseId=\"p\" name=\"n\"><operation id=\"com.ibm.team.process.server.saveProjectArea\"/></policy>".getBytes("UTF-8"));
			jar.closeEntry();
		}
		TeamServiceContext.runAsAdmin(() -> {
			try {
				admin().addLicense(bytes.toByteArray());
				fail("an unsigned key was added");
			} catch (TeamRepositoryException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("not signed"));
			}
			// The query over all licence key items finds none, so the refused key was not stored.
			IItemQuery query = IItemQuery.FACTORY.newInstance(BaseLicenseKeyQueryModel.LicenseKeyQueryModel.ROOT);
			assertFalse(ServerFixture.service(IServerQueryService.class).queryItems(query).hasNext());
			assertEquals(0, admin().getLicenseTypes().length);
			try {
				// activateTrial with an unknown id throws IllegalArgumentException naming it.
				admin().activateTrial("x");
				fail("a trial was activated");
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().contains("x"));
			}
			return null;
		});
	}

	@Test
	public void aLeaseCannotBeTerminatedWithoutAFloatingServerAndOnlyOnceAnHour() throws Exception {
		TeamServiceContext.runAsAdmin(() -> {
			try {
				// No floating server is configured, so the first attempt throws
				// IllegalStateException.
				admin().terminateLease("l");
				fail("terminated");
			} catch (IllegalStateException e) {
				assertTrue(e.getMessage().contains("floating license server"));
			}
			try {
				// The second attempt already hits the hourly limit, so the failed first attempt
				// was counted.
				admin().terminateLease("l");
				fail("terminated");
			} catch (TeamRepositoryException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Only one lease may be terminated an hour"));
			}
			return null;
		});
	}

	@Test
	public void policiesBothCheckedOutAreOrderedOneWay() {
		// The proxy advisor answers TRUE to hasCheckout and 0 to every other method, so both
		// policies look checked out.
		IFloatingLicenseAdvisor bothCheckedOut = (IFloatingLicenseAdvisor) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IFloatingLicenseAdvisor.class }, (proxy, method, args) -> method.getName().equals("hasCheckout") ? Boolean.TRUE : Integer.valueOf(0));
		IClientAccessLicenseType a = MergedContributorLicenseType.addKeyToType(new ContributorLicenseKey("a", "A"), null);
		IClientAccessLicenseType b = MergedContributorLicenseType.addKeyToType(new ContributorLicenseKey("b", "B"), null);
		LicenseService.LicensePolicyComparator comparator = new LicenseService.LicensePolicyComparator(bothCheckedOut);
		// The comparison must be antisymmetric: compare(a, b) has the opposite sign of compare(b,
		// a), for example 1 against -1, or 0 for both.
		assertEquals(-Integer.signum(comparator.compare(b, a)), Integer.signum(comparator.compare(a, b)));
	}

	/**
	 * Serves the rest of the test as a request of the user, as the service servlet does.
	 */
	private static void asUser(String userId) throws TeamRepositoryException {
		// The proxy request answers false to isUserInRole and null to every other method, so the
		// user holds no role.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(LicenseServiceTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("isUserInRole") ? Boolean.FALSE : null);
		TeamServiceContext context = new TeamServiceContext(null, request);
		context.setUserid(userId);
		// The context carries both the user id and that user's contributor record id, looked up by
		// the same user id.
		context.setContributorRecordUUID(ServerFixture.service(IContributorService.class).fetchContributorRecordByUserId(userId).getItemId());
		// This replaces the current context; the caller must reset it, as the one test using it
		// does in finally.
		TeamServiceContext.setCurrent(context);
	}
}
