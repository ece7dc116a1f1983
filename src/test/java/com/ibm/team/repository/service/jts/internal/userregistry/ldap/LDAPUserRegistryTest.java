/*
 * Starts a server configured through system properties to use an LDAP user registry, then starts
 * an in-memory directory on a port chosen free beforehand. Against that directory it tests user
 * lookups and their filter escaping, mapped groups, credential checks and the HTTP status of
 * requests that log in, and paging of users in a role. It also covers the read-only external
 * registry, lookups while the directory is down or a base DN names no entry, the nightly sync and
 * JNDI binding. The tests expect user1 in both mapped groups and user2 only in the users group.
 * Every property set at start is cleared at the end, and a test that changes one restores it in
 * finally.
 */
package com.ibm.team.repository.service.jts.internal.userregistry.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.ldap.standin.InMemoryDirectory;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel.ChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.jndi.IJNDIService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.ServerFixture.Answer;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.userregistry.provider.IUserRegistryProviderService;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.AuthenticationException;
import javax.naming.directory.DirContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The LDAP user registry of a started server with user.registry.type=LDAP, over the in-memory
 * directory on a free port.
 */
public class LDAPUserRegistryTest {

	/** Answers only to JazzAdmins: 200 for them, 403 for other users. */
	private static final String ADMINS_ONLY = "/jts/service/com.ibm.team.repository.common.internal.diagnostic.IDiagnosticRestService/allDiagnosticResults";

	/**
	 * Holds every property set at start, so that stop can clear exactly those names and tests can
	 * restore a changed value from it.
	 */
	private static final ServerFixture server = new ServerFixture();
	private static final Map<String, String> settings = new TreeMap<String, String>();
	private static InMemoryDirectory directory;
	private static String location;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Port 0 lets the system pick an unused port; the socket closes so the directory can bind
		// that port later.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		location = "ldap://localhost:" + port;
		// These settings reach the server only as system properties, so they must all be set
		// before server.start.
		settings.put("user.registry.type", "LDAP");
		settings.put("ldap.registryLocation", location);
		settings.put("ldap.baseUserDN", "ou=people,dc=example,dc=com");
		settings.put("ldap.baseGroupDN", "ou=groups,dc=example,dc=com");
		settings.put("ldap.userAttributesMapping", "userId=uid,name=cn,emailAddress=mail");
		settings.put("ldap.groupMapping", "JazzAdmins=admins,JazzUsers=users");
		settings.put("ldap.findUsersByUserIdQuery", "uid=?1");
		settings.put("ldap.findUsersByNameQuery", "(cn=?1)");
		settings.put("ldap.findUsersByAnyNameQuery", "(|(uid=?1)(mail=?1))");
		settings.put("ldap.findGroupsForUserQuery", "uniqueMember={USER-DN}");
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			System.setProperty(setting.getKey(), setting.getValue());
		}
		// the server starts while the directory is down: its registry connects once the directory is up
		server.start();
		directory = new InMemoryDirectory(port);
		directory.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The server stops before the directory, and the finally block clears the properties even
		// if either stop fails.
		try {
			server.stop();
			directory.stop();
		} finally {
			for (String name : settings.keySet()) {
				System.clearProperty(name);
			}
		}
	}

	private static LDAPUserRegistry registry() {
		// The cast holds because the settings select the LDAP registry type.
		return (LDAPUserRegistry) ServerFixture.service(IUserRegistryProviderService.class).getUserRegistry();
	}

	private static ILDAPNightlySyncService sync() {
		return ServerFixture.service(ILDAPNightlySyncService.class);
	}

	private static TreeSet<String> userIds(IExternalUser[] users) {
		// Collecting ids into a sorted set makes comparisons ignore order and repeats.
		TreeSet<String> ids = new TreeSet<String>();
		for (IExternalUser user : users) {
			ids.add(user.getUserId());
		}
		return ids;
	}

	private static int status(String user, String password) throws Exception {
		// The HTTP status of a GET on the admins-only diagnostic path, logged in as the given
		// user.
		return call("GET", ADMINS_ONLY, user, password).status;
	}

	private static Answer call(String verb, String path, String user, String password) throws Exception {
		// Every request carries a basic authentication header for the user, the CSRF-prevention
		// header and a JSON Accept header.
		return ServerFixture.send(verb, "http://localhost:" + ServerFixture.httpPort() + path, null, "Authorization", ServerFixture.basic(user, password),
				"X-Jazz-CSRF-Prevent", "1", "Accept", "application/json");
	}

	@Test
	public void fetchUserReadsTheEntryOfTheUserId() throws Exception {
		IExternalUser user = registry().fetchUser("user1");
		assertEquals("user1", user.getUserId());
		assertEquals("User One", user.getFullName());
		assertEquals("user1@example.com", user.getEmailAddress());
		// An unknown user id gives null rather than an exception.
		assertNull(registry().fetchUser("nobody"));
		// fetchUser escapes '*'
		assertNull(registry().fetchUser("user*"));
	}

	@Test
	public void usersAreFoundByNameWithWildcardsAndEscapedParentheses() throws Exception {
		// A trailing * in the name matches both users, and the any-name search also matches the
		// mail attribute.
		assertEquals(new TreeSet<String>(Arrays.asList("user1", "user2")), userIds(registry().findUsersByName("User*")));
		assertEquals(new TreeSet<String>(Arrays.asList("user1")), userIds(registry().findUsersByAnyName("user1@example.com")));
		// unescaped, "(" and ")" would make the filter a mistake
		assertNull(registry().findUsersByName("User (One)"));
		// Once escaped, the injected clause is searched for as plain text, finds no entry and
		// gives null.
		assertNull(registry().findUsersByAnyName("user1)(uid=*"));
	}

	@Test
	public void groupsComeFromTheMappedLDAPGroups() throws Exception {
		// user1 has both mapped groups and user2 only the users group; a group that the mapping
		// does not name is refused with a message listing the known groups.
		assertEquals(new TreeSet<String>(Arrays.asList("JazzAdmins", "JazzUsers")), new TreeSet<String>(Arrays.asList(registry().fetchGroupsForUser("user1"))));
		assertArrayEquals(new String[] { "JazzUsers" }, registry().fetchGroupsForUser("user2"));
		assertTrue(registry().isMember("user1", "JazzAdmins"));
		assertFalse(registry().isMember("user2", "JazzAdmins"));
		try {
			registry().isMember("user1", "NoSuchGroup");
			fail("a group the mapping does not name was taken");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("JazzAdmins, JazzDWAdmins"));
		}
	}

	@Test
	public void credentialsAreCheckedByTheDirectoryAndRequestsLogInWithThem() throws Exception {
		// The directory decides: the right password gives true, a wrong password or an unknown
		// user gives false, and a null password throws IllegalArgumentException.
		assertTrue(registry().validateUserCredentials("user1", "pw1"));
		assertFalse(registry().validateUserCredentials("user1", "pw2"));
		assertFalse(registry().validateUserCredentials("nobody", "pw1"));
		try {
			registry().validateUserCredentials("user1", null);
			fail("a null password was taken");
		} catch (IllegalArgumentException e) {
			// expected
		}
		// Over HTTP, an admin gets 200, a user outside the admins group gets 403 and a wrong
		// password gets 401.
		assertEquals(200, status("user1", "pw1"));
		assertEquals(403, status("user2", "pw2"));
		assertEquals(401, status("user1", "wrong"));
	}

	@Test
	public void usersInRoleArePaged() throws Exception {
		// The arguments are the start and the most to return: from 0 with up to 10 gives both
		// users, up to 1 gives one, from 1 gives the second and from 2 gives none.
		assertEquals(new TreeSet<String>(Arrays.asList("user1", "user2")), userIds(registry().fetchUsersInRole("JazzUsers", 0, 10)));
		assertEquals(1, registry().fetchUsersInRole("JazzUsers", 0, 1).length);
		assertEquals(1, registry().fetchUsersInRole("JazzUsers", 1, 10).length);
		assertEquals(0, registry().fetchUsersInRole("JazzUsers", 2, 10).length);
	}

	@Test
	public void theExternalRegistryIsQueryableAndReadOnly() throws Exception {
		IExternalUserRegistryService external = ServerFixture.service(IExternalUserRegistryService.class);
		// The type is LDAP, queryable but not writable, and the three mapped attributes are
		// read-only in mapping order.
		assertEquals("LDAP", external.getExternalRegistryType());
		assertTrue(external.isExternalRegistryQueryable());
		assertFalse(external.isExternalRegistryWriteable());
		assertArrayEquals(new String[] { "userId", "name", "emailAddress" }, external.listAllReadOnlyAttributes());
		// the user administration says so, and makes new users in the repository only
		String adminRest = "/jts/service/com.ibm.team.repository.service.internal.IAdminRestService/";
		assertTrue(call("GET", adminRest + "userRegistryInfo", "user1", "pw1").body.contains("\"writable\":false"));
		// Creating a user through the admin service is refused, and the answer names
		// repository-only creation.
		Answer create = call("POST", adminRest + "contributor?itemId=new&userId=user3&name=Three", "user1", "pw1");
		assertNotEquals(200, create.status);
		assertTrue(create.body.contains("repoOnly=true"));
	}

	@Test
	public void lookupsFailWhileTheDirectoryIsDownAndWorkAgainOnceItIsBack() throws Exception {
		// While the directory is stopped, fetchUser fails with TeamRepositoryException; the
		// finally block starts it again so that this registry, and later tests, can read from it
		// once more.
		directory.stop();
		try {
			registry().fetchUser("user1");
			fail("a user was read from a stopped directory");
		} catch (TeamRepositoryException e) {
			// expected
		} finally {
			directory.start();
		}
		assertEquals("User One", registry().fetchUser("user1").getFullName());
	}

	@Test
	public void aBaseGroupDNNamingNoEntryFailsTheGroupLookupOnce() throws Exception {
		// The base group DN is pointed at an entry that does not exist, so the group lookup must
		// fail with TeamRepositoryException; finally restores the configured value from settings.
		System.setProperty("ldap.baseGroupDN", "ou=nothing,dc=example,dc=com");
		try {
			registry().fetchGroupsForUser("user1");
			fail("groups were read under a missing entry");
		} catch (TeamRepositoryException e) {
			// expected, where a StackOverflowError was thrown
		} finally {
			System.setProperty("ldap.baseGroupDN", settings.get("ldap.baseGroupDN"));
		}
	}

	@Test
	public void theSyncAsAdministratorImportsNothingWithoutTheLicence() throws Exception {
		// Run as administrator, the sync completes without error but creates no contributor for
		// user1 and records no change events.
		TeamServiceContext.runAsAdmin(() -> {
			sync().synchronizeUsers();
			assertNull(ServerFixture.service(IContributorService.class).fetchContributorByUserId("user1"));
			assertEquals(0, ServerFixture.service(IServerQueryService.class).queryItems(IItemQuery.FACTORY.newInstance(ChangeEventQueryModel.ROOT)).toHandleArray().length);
			return null;
		});
	}

	@Test
	public void theSyncNeedsJazzAdminsAndSkipsOtherRegistryTypes() throws Exception {
		// A fresh context is not in the admins group, so the sync is refused. With the type set to
		// FILE, the same caller's sync returns without refusal, so the registry type is checked
		// before the permission.
		TeamServiceContext previous = TeamServiceContext.setCurrent(new TeamServiceContext(null, null));
		try {
			try {
				sync().synchronizeUsers();
				fail("a user outside JazzAdmins synchronized the users");
			} catch (PermissionDeniedException e) {
				// expected
			}
			System.setProperty("user.registry.type", "FILE");
			sync().synchronizeUsers();
		} finally {
			// Restores the type and the context whatever happens, because every test shares the
			// server and its properties.
			System.setProperty("user.registry.type", "LDAP");
			TeamServiceContext.setCurrent(previous);
		}
	}

	@Test
	public void theJNDIServiceBindsWithTheCredentials() throws Exception {
		IJNDIService jndi = ServerFixture.service(IJNDIService.class);
		// Binds as user1's entry with its password and reads the cn attribute; binding with a
		// wrong password throws AuthenticationException.
		DirContext context = jndi.getLDAPDirContext(location, "uid=user1,ou=people,dc=example,dc=com", "pw1");
		assertEquals("User One", context.getAttributes("uid=user1,ou=people,dc=example,dc=com").get("cn").get());
		context.close();
		try {
			jndi.getLDAPDirContext(location, "uid=user1,ou=people,dc=example,dc=com", "wrong");
			fail("a wrong password was taken");
		} catch (AuthenticationException e) {
			// expected
		}
	}
}
