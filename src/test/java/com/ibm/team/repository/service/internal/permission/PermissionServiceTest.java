/*
 * Checks the permission service's role checks without HTTP, by installing a `TeamServiceContext`
 * the way a servlet would. The class starts the server once and adds the user "pa", who belongs
 * only to the project administrators. `serve` authenticates against the registry's realm and wraps
 * the result in a proxy request that answers just `isUserInRole` and `getHeader`; the permission
 * service reads the current context. The `@After` method clears the context and the forgery flag,
 * so no test leaks into the next.
 */
package com.ibm.team.repository.service.internal.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.userregistry.UserRegistryRealm;
import com.ibm.team.repository.service.permission.SecurityHelper;
import com.ibm.team.repository.service.userregistry.provider.IUserRegistryProviderService;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The role checks of the permission service, for requests whose users logged in against the
 * realm of the server's user registry, as the web server serves them.
 */
public class PermissionServiceTest {

	/**
	 * Started and stopped by hand rather than as a class rule, so the extra user can be added once
	 * the server runs.
	 */
	private static final ServerFixture server = new ServerFixture();

	@BeforeClass
	public static void startServer() throws Exception {
		server.start();
		ServerFixture.service(IUserRegistryProviderService.class).getUserRegistry()
				.addExternalUser("pa", "pa", "Project admin", null, new String[] { IPermissionService.JAZZ_PROJECT_ADMINS }, false);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@After
	public void leaveRequest() {
		TeamServiceContext.setCurrent(null);
		SecurityHelper.setCouldBeSCRFAttack(false);
	}

	/**
	 * Serves a request of the user, logged in with the password, with the given headers, as the
	 * service servlet does.
	 */
	private static void serve(String user, String password, final Map<String, String> headers) throws Exception {
		final UserRegistryRealm realm = new UserRegistryRealm(ServerFixture.service(IUserRegistryProviderService.class).getUserRegistry());
		// A null user makes an anonymous request with no principal.
		final Principal principal = user == null ? null : realm.authenticate(user, password, null);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(PermissionServiceTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					// Only these two request methods are answered; every other call returns null.
					switch (method.getName()) {
					case "isUserInRole":
						// An anonymous request holds no role at all.
						return principal != null && realm.isUserInRole(principal, (String) args[0]);
					case "getHeader":
						return headers.get(args[0]);
					default:
						return null;
					}
				});
		// The user id and contributor record are set only after a login; the record's UUID is set
		// only when the contributor service finds one.
		TeamServiceContext context = new TeamServiceContext(null, request);
		if (principal != null) {
			context.setUserid(user);
			IContributorRecordHandle record = ServerFixture.service(IContributorService.class).fetchContributorRecordByUserId(user);
			if (record != null) {
				context.setContributorRecordUUID(record.getItemId());
			}
		}
		TeamServiceContext.setCurrent(context);
	}

	private static IPermissionService permissions() {
		return ServerFixture.service(IPermissionService.class);
	}

	private static void assertDenied(String role) {
		try {
			permissions().assertPermission(role);
			fail("granted " + role);
		} catch (PermissionDeniedException e) {
			// A denial must name the role that was checked.
			assertTrue(e.getMessage(), e.getMessage().contains(role));
		}
	}

	@Test
	public void rolesOfTheRegistryGrantTheirPermissions() throws Exception {
		serve("ADMIN", "ADMIN", Map.of());
		permissions().assertJazzAdmins();
		// ADMIN's login resolves to the well-known administrator contributor record.
		assertEquals(ContributorRecord.ADMIN_UUID, TeamServiceContext.getCurrent().getContributorRecordUUID());

		serve("GUEST", "GUEST", Map.of());
		try {
			permissions().assertJazzAdmins();
			fail("GUEST is no administrator");
		} catch (PermissionDeniedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("GUEST") && e.getMessage().contains("JazzAdmins"));
		}
		// GUEST holds JazzGuests but not JazzUsers.
		permissions().assertPermission(IPermissionService.JAZZ_GUESTS);
		assertDenied(IPermissionService.JAZZ_USERS);

		serve("pa", "pa", Map.of());
		// A project administrator counts as a user but not as a JazzAdmins member.
		permissions().assertPermission(IPermissionService.JAZZ_USERS);
		assertDenied(IPermissionService.JAZZ_ADMINS);
	}

	@Test
	public void anAnonymousRequestIsDeniedRolesNotFailed() throws Exception {
		serve(null, null, Map.of());
		// Even an anonymous request is granted JazzGuests; higher roles give a denial, not an
		// error.
		permissions().assertPermission(IPermissionService.JAZZ_GUESTS);
		assertDenied(IPermissionService.JAZZ_ADMINS);
		try {
			// A null role is an argument error rather than a denial.
			permissions().assertPermission(null);
			fail("checked no role");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void aMarkedRequestNeedsTheAntiForgeryHeaderForAdministration() throws Exception {
		serve("ADMIN", "ADMIN", Map.of());
		// On a request marked as a possible forgery, JazzAdmins is denied even to ADMIN while
		// JazzUsers is still granted; the anti-forgery header set to "1" lifts the block.
		SecurityHelper.setCouldBeSCRFAttack(true);
		try {
			permissions().assertJazzAdmins();
			fail("a possible forgery was let through");
		} catch (PermissionDeniedException e) {
			// expected
		}
		permissions().assertPermission(IPermissionService.JAZZ_USERS);

		serve("ADMIN", "ADMIN", Map.of(SecurityHelper.CSRF_PREVENT_HEADER, "1"));
		permissions().assertJazzAdmins();
	}
}
