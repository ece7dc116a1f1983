/*
 * Exercises the user administration REST service over HTTP, with one embedded server and one Wiser
 * SMTP receiver shared by every test in the class. start points the mail.smtp system properties at
 * Wiser before the server starts, so mail sent by the server can be read back from
 * SMTP.getMessages(). Requests go through call with BASIC credentials and are unwrapped by
 * Answer.value. Results are checked against server-side services directly, through fixture, fetch
 * and details. Because the server state persists from test to test, each test uses its own user
 * ids, and any test that changes global state (system properties, ADMIN's roles) restores it in a
 * finally block.
 */
package com.ibm.team.repository.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.UnknownUserException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.eclipse.emf.ecore.EObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/**
 * The user administration REST service on a started server, as ADMIN with BASIC, with an SMTP
 * receiver on localhost. The calls that save a contributor reach the licence administration
 * (default licences), so they run once a licence service is registered.
 */
public class AdminRestServiceTest {

	private static final String ADMIN_REST = "/jts/service/com.ibm.team.repository.service.internal.IAdminRestService/";
	/**
	 * Static and started once per class, so contributors created by one test are still there for
	 * the others.
	 */
	private static final ServerFixture SERVER = new ServerFixture();
	private static final Wiser SMTP = new Wiser();

	@BeforeClass
	public static void start() throws Exception {
		// Binds port 0 to get a free port from the OS, closes the socket, and hands the number to
		// Wiser.
		try (ServerSocket socket = new ServerSocket(0)) {
			SMTP.setPort(socket.getLocalPort());
		}
		SMTP.setHostname("localhost");
		SMTP.start();
		// Set before the server starts, so the server's outgoing mail goes to the Wiser receiver.
		System.setProperty("mail.smtp.host", "localhost");
		System.setProperty("mail.smtp.port", String.valueOf(SMTP.getServer().getPort()));
		SERVER.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The server is stopped before its SMTP target, and then the mail properties are cleared
		// so they cannot affect other test classes.
		SERVER.stop();
		SMTP.stop();
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
	}

	/**
	 * Raw HTTP status and body of one call; value() unwraps the body.
	 */
	static final class Answer {
		final int status;
		final String body;

		Answer(int status, String body) {
			this.status = status;
			this.body = body;
		}

		/** The value of the JSON envelope. */
		Object value() throws Exception {
			// The body is the assertion message, so a failure shows the server's reply.
			assertEquals(body, 200, status);
			// Walks the envelope soapenv:Body → response → returnValue. A body of any other shape
			// fails here with a cast or null error.
			JSONObject returnValue = (JSONObject) ((JSONObject) ((JSONObject) JSONObject.parse(new StringReader(body)).get("soapenv:Body")).get("response")).get("returnValue");
			// Multi-valued answers carry "values" and single ones carry "value"; "values" is used
			// whenever it is present.
			return returnValue.containsKey("values") ? returnValue.get("values") : returnValue.get("value");
		}
	}

	/**
	 * A call of the service as user:password (the user's id is its password when none is given),
	 * asking for JSON.
	 */
	static Answer call(String verb, String path, String user) throws Exception {
		// "ADMIN" becomes "ADMIN:ADMIN", and "alice:pw" is used as given, so an id that contains a
		// colon must always be passed together with its password.
		String credentials = user.contains(":") ? user : user + ':' + user;
		// The null is the request body. The trailing strings go in name/value pairs: BASIC
		// credentials Base64-encoded from UTF-8, the CSRF prevention header, and a JSON Accept
		// header.
		ServerFixture.Answer answer = ServerFixture.send(verb, "http://localhost:" + ServerFixture.httpPort() + ADMIN_REST + path, null,
				"Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)), "X-Jazz-CSRF-Prevent", "1",
				"Accept", "application/json");
		return new Answer(answer.status, answer.body);
	}

	static String enc(String text) throws Exception {
		// Percent-encodes a query value as UTF-8. Form encoding turns a space into "+".
		return URLEncoder.encode(text, "UTF-8");
	}

	/**
	 * A contributor and its user (password: its id, role JazzUsers), stored through the services.
	 */
	private static IContributor fixture(String userId, String name) throws Exception {
		// The contributor is saved through IContributorService, and a matching registry user is
		// then added with password equal to the user id and the group JazzUsers, which is what
		// lets call log in as userId alone.
		IContributor contributor = (IContributor) IContributor.ITEM_TYPE.createItem();
		contributor.setUserId(userId);
		contributor.setName(name);
		contributor.setEmailAddress(userId + "@localhost");
		IContributor saved = ServerFixture.service(IContributorService.class).saveContributor(contributor);
		ServerFixture.service(IExternalUserRegistryService.class).addExternalUser(userId, userId, name, userId + "@localhost", new String[] { "JazzUsers" });
		return saved;
	}

	private static IContributor fetch(UUID id) throws Exception {
		// The null state id asks for the current state of the item, fetched complete.
		return (IContributor) ServerFixture.service(IRepositoryItemService.class).fetchItem(
				(IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(id, null), IRepositoryItemService.COMPLETE);
	}

	@Test
	public void aNewContributorLogsInWithItsPasswordAndRolesAndAnOldStateConflicts() throws Exception {
		// itemId=new creates a contributor. jsonRoles is a URL-encoded JSON array, and password
		// sets the login password for the new user.
		Answer created = call("POST", "contributor?itemId=new&userId=alice&name=Alice&emailAddress=a@x&jsonRoles=" + enc("[\"JazzUsers\"]") + "&password=pw", "ADMIN");
		assertEquals(created.body, 200, created.status);
		String id = (String) ((JSONObject) created.value()).get("contributorId");
		IContributor alice = fetch(UUID.valueOf(id));
		assertEquals("a@x", alice.getEmailAddress());

		// alice logs in with pw, and the service tells her roles from her request
		Answer self = call("GET", "contributorByUUID?uuid=" + id, "alice:pw");
		assertEquals(self.body, 200, self.status);
		assertEquals("[\"JazzUsers\"]", ((JSONObject) self.value()).get("roles").toString());

		// The state id is read before any update. The first update made with it succeeds and makes
		// it stale, so the second update with the same id gets 409 and the name stays Alice2.
		String oldState = alice.getStateId().getUuidValue();
		assertEquals(200, call("POST", "contributor?itemId=" + id + "&stateId=" + oldState + "&name=Alice2", "ADMIN").status);
		assertEquals(409, call("POST", "contributor?itemId=" + id + "&stateId=" + oldState + "&name=Alice3", "ADMIN").status);
		assertEquals("Alice2", fetch(UUID.valueOf(id)).getName());
	}

	@Test
	public void aNewContributorIsMadeWithURLMappings() throws Exception {
		// The mapping is read only on restart. The finally block clears the property and restarts
		// again, so the other tests run without it.
		System.setProperty("jpiMappings", "https://jpi.example.org/jts=https://localhost:9443/jts");
		try {
			SERVER.restart();
			Answer created = call("POST", "contributor?itemId=new&userId=henry&name=Henry&emailAddress=h@x", "ADMIN");
			assertEquals(created.body, 200, created.status);
		} finally {
			System.clearProperty("jpiMappings");
			SERVER.restart();
		}
	}

	@Test
	public void mistakesInAContributorAreAnswered400() throws Exception {
		// "taken" is created first so that creating it again gives the "already exists" refusal.
		fixture("taken", "Taken");
		// Without itemId the request is refused with 400.
		assertEquals(400, call("POST", "contributor?userId=x1", "ADMIN").status);
		assertEquals(400, call("POST", "contributor?itemId=new&userId=" + enc("a<b"), "ADMIN").status);
		Answer taken = call("POST", "contributor?itemId=new&userId=taken&name=T2", "ADMIN");
		assertEquals(400, taken.status);
		assertTrue(taken.body, taken.body.contains("already exists"));
		// A photo location with no photoSize is refused, and the answer names the missing
		// parameter.
		Answer noSize = call("POST", "contributor?itemId=new&userId=x2&photoLocation=" + enc("http://localhost/jts/resource/content/" + UUID.generate().getUuidValue()), "ADMIN");
		assertEquals(400, noSize.status);
		assertTrue(noSize.body, noSize.body.contains("photoSize"));
	}

	@Test
	public void repoOnlySavesTheContributorAloneAndAnEmptyPhotoLocationRemovesThePhoto() throws Exception {
		// Stores three bytes as a PNG; their content id forms the photo URL.
		IContent content = ServerFixture.service(IContentService.class).storeContent3("image/png", null, LineDelimiter.LINE_DELIMITER_NONE,
				new ByteArrayInputStream(new byte[] { 1, 2, 3 }), 3, null, null);
		String photo = enc("http://localhost/jts/resource/content/" + content.getContentId().getUuidValue());
		// repoOnly=true saves the contributor without a registry user. photoSize=3 matches the
		// stored content.
		Answer created = call("POST", "contributor?itemId=new&userId=ronly&name=R&repoOnly=true&photoLocation=" + photo
				+ "&photoSize=3&photoContentType=image/png&photoChecksum=c", "ADMIN");
		assertEquals(created.body, 200, created.status);
		UUID id = UUID.valueOf((String) ((JSONObject) created.value()).get("contributorId"));
		assertNotNull(ServerFixture.service(IContributorService.class).fetchContributorByUserId("ronly"));
		try {
			// fetchUser2 must throw UnknownUserException. The AssertionError thrown when it does
			// not is not caught by the catch below.
			ServerFixture.service(IExternalUserRegistryService.class).fetchUser2("ronly");
			throw new AssertionError("repoOnly made a user in the registry");
		} catch (UnknownUserException e) {
			// expected
		}
		assertEquals("image/png", details(id).getPhoto().getContentType());

		IContributor saved = fetch(id);
		// An empty photoLocation, sent with the current state id, removes the photo.
		assertEquals(200, call("POST", "contributor?itemId=" + id.getUuidValue() + "&stateId=" + saved.getStateId().getUuidValue() + "&repoOnly=true&photoLocation=", "ADMIN").status);
		assertNull(details(id).getPhoto());
	}

	private static IContributorDetails details(UUID contributorId) throws Exception {
		// Follows the contributor's details handle and fetches that item complete.
		return (IContributorDetails) ServerFixture.service(IRepositoryItemService.class).fetchItem(fetch(contributorId).getDetails(), IRepositoryItemService.COMPLETE);
	}

	@Test
	public void aDefaultLicenceNoKeyGivesIsRefused() throws Exception {
		// Names a default licence type for new contributors; the finally block clears it.
		System.setProperty("licenseService.defaultLicenseIds", "com.example.developer");
		try {
			// no key gives the licence type, so its assignment is refused after the contributor is saved
			Answer created = call("POST", "contributor?itemId=new&userId=lic1&name=L", "ADMIN");
			assertEquals(created.body, 400, created.status);
			assertTrue(created.body, created.body.contains("com.example.developer"));
			IContributorHandle lic1 = ServerFixture.service(IContributorService.class).fetchContributorByUserId("lic1");
			// The contributor saved before the refusal holds no licence.
			assertEquals(0, ServerFixture.service(ILicenseAdminService.class).getAssignedLicenses(lic1).length);
			// jsonLicenses asks to add the unknown type id "x".
			Answer unknown = call("POST", "contributor?itemId=new&userId=lic2&name=L&jsonLicenses=" + enc("{\"add\":[\"x\"],\"remove\":[]}"), "ADMIN");
			// The body escapes apostrophes as &#x27;, so they are put back before the text is
			// matched.
			assertTrue(unknown.body, unknown.body.replace("&#x27;", "'").contains("The licenseId 'x' does not correspond to a known license type"));
		} finally {
			System.clearProperty("licenseService.defaultLicenseIds");
		}
	}

	/**
	 * A licence type and its assignments to h1, h2 and h3, stored as a restored repository holds
	 * them (the licence model through EMF, by name).
	 */
	@Test
	public void aLicenceSearchPagesTheHoldersAndALicenceFilterLeavesThemOut() throws Exception {
		IRepositoryItemService items = ServerFixture.service(IRepositoryItemService.class);
		// Saves a LicenseType whose id is the search term used below.
		IItem type = item("LicenseType", "id", "com.example.stored");
		IItemHandle typeHandle = items.saveItem(type).getItemHandle();
		for (String userId : new String[] { "h1", "h2", "h3" }) {
			// Each assignment points at a contributor made by fixture, and the next line points it
			// at the saved type handle.
			IItem assignment = item("LicenseAssignment", "contributor", fixture(userId, "Holder " + userId).getItemHandle());
			((EObject) assignment).eSet(((EObject) assignment).eClass().getEStructuralFeature("license"), typeHandle);
			items.saveItem(assignment);
		}
		String search = "contributors?isLicenseSearch=true&searchTerm=com.example.stored";
		JSONObject all = (JSONObject) call("GET", search, "ADMIN").value();
		// count is compared as a Long.
		assertEquals(3L, all.get("count"));
		assertEquals(3, ((JSONArray) all.get("elements")).size());
		// pageNum=0 with no pageSize still returns all three holders.
		assertEquals(3, ((JSONArray) ((JSONObject) call("GET", search + "&pageNum=0", "ADMIN").value()).get("elements")).size());
		// With pageSize 2, page 0 holds h1 and h2 and page 1 holds only h3, so one element comes
		// back.
		JSONArray last = (JSONArray) ((JSONObject) call("GET", search + "&pageNum=1&pageSize=2", "ADMIN").value()).get("elements");
		assertEquals(1, last.size());
		assertEquals("h3", ((JSONObject) last.get(0)).get("userId"));

		// %25 decodes to "%", so "Holder%" matches h1 to h3. The licence filter leaves all three
		// out, and the answer then has no elements key.
		JSONObject filtered = (JSONObject) call("GET", "contributors?searchTerm=Holder%25&licenseFilter=com.example.stored", "ADMIN").value();
		assertFalse(filtered.toString(), filtered.containsKey("elements"));
	}

	private static IItem item(String typeName, String feature, Object value) {
		// Finds the item type by name in the repository package namespace and sets a single
		// feature reflectively through EMF.
		IItem item = IItemType.IRegistry.INSTANCE.getItemType(typeName, RepositoryPackage.eNS_URI).createItem();
		((EObject) item).eSet(((EObject) item).eClass().getEStructuralFeature(feature), value);
		return item;
	}

	@Test
	public void multipleNewContributorsAnswerTheFailuresByUser() throws Exception {
		// "dup" already exists, so creating it again in the batch must fail.
		fixture("dup", "Dup");
		Answer none = call("POST", "multipleNewContributors?jsonUserInfo=" + enc("[{\"userId\":\"m1\",\"name\":\"M1\"}]"), "ADMIN");
		assertEquals(none.body, 200, none.status);
		// When no user fails, the value is the empty string.
		assertEquals("", none.value());
		assertNotNull(ServerFixture.service(IContributorService.class).fetchContributorByUserId("m1"));

		// m2 is created and dup fails. The value is a JSON string that must be parsed again, and
		// it lists only the failures.
		Answer failed = call("POST", "multipleNewContributors?jsonUserInfo=" + enc("[{\"userId\":\"m2\"},{\"userId\":\"dup\"}]"), "ADMIN");
		JSONArray failures = JSONArray.parse(new StringReader((String) failed.value()));
		assertEquals(1, failures.size());
		assertEquals("dup", ((JSONObject) failures.get(0)).get("userId"));
		assertTrue(failures.toString(), ((String) ((JSONObject) failures.get(0)).get("exception")).contains("already exists"));
	}

	@Test
	public void archiveUserArchivesOrTellsTheError() throws Exception {
		IContributor arch = fixture("arch", "Arch");
		String id = arch.getItemId().getUuidValue();
		// archiveUser answers a JSON string that echoes the item id.
		JSONObject archived = JSONObject.parse(new StringReader((String) call("POST", "archiveUser?itemId=" + id + "&archived=true", "ADMIN").value()));
		assertEquals(id, archived.get("itemId"));
		assertTrue(fetch(arch.getItemId()).isArchived());

		String unknown = UUID.generate().getUuidValue();
		// An unknown id still answers 200, since value() asserts it, with errMessage set in the
		// JSON.
		JSONObject error = JSONObject.parse(new StringReader((String) call("POST", "archiveUser?itemId=" + unknown + "&archived=true", "ADMIN").value()));
		assertEquals(unknown, error.get("itemId"));
		assertNotNull(error.get("errMessage"));
	}

	@Test
	public void contributorsArePagedSortedAndFiltered() throws Exception {
		fixture("s1", "Sam One");
		fixture("s2", "Sam Two");
		// "%" matches every user, and hideAdminGuest drops ADMIN and GUEST.
		JSONObject all = (JSONObject) call("GET", "contributors?searchTerm=%25&hideAdminGuest=true&sortBy=userId&pageSize=10&pageNum=0", "ADMIN").value();
		String users = all.get("elements").toString();
		assertFalse(users, users.contains("\"ADMIN\"") || users.contains("\"GUEST\""));
		// count is the total number of matches; here it equals the size of the page returned.
		assertEquals(((JSONArray) all.get("elements")).size(), ((Long) all.get("count")).intValue());

		// "Sam%" on name matches s1 and s2. Sorted by userId descending that gives s2, s1, and
		// with pageSize 1 page 1 is s1.
		JSONObject second = (JSONObject) call("GET", "contributors?searchTerm=Sam%25&searchField=name&sortBy=userId&sortOrder=desc&pageSize=1&pageNum=1", "ADMIN").value();
		assertEquals(2L, second.get("count"));
		assertEquals("s1", ((JSONObject) ((JSONArray) second.get("elements")).get(0)).get("userId"));

		// filterOutUsers removes s1 from the two matches, which leaves a count of 1.
		JSONObject filtered = (JSONObject) call("GET", "contributors?searchTerm=Sam%25&filterOutUsers=" + enc("[{\"userId\":\"s1\"}]"), "ADMIN").value();
		assertEquals(1L, filtered.get("count"));

		// phone is not an accepted searchField, so the request gets 400.
		assertEquals(400, call("GET", "contributors?searchTerm=%25&searchField=phone", "ADMIN").status);
	}

	@Test
	public void contributorByUUIDTellsPhotoPathAndRoles() throws Exception {
		IContributor other = fixture("other", "Other");
		JSONObject dto = (JSONObject) call("GET", "contributorByUUID?uuid=" + other.getItemId().getUuidValue(), "ADMIN").value();
		assertEquals("other", dto.get("userId"));
		// photoPath is a query string made of the contributor's item id followed by an etag.
		assertTrue(dto.toString(), ((String) dto.get("photoPath")).startsWith("?contributorItemId=" + other.getItemId().getUuidValue() + "&etag="));
		assertEquals("[\"JazzUsers\"]", dto.get("roles").toString());

		IContributorHandle admin = ServerFixture.service(IContributorService.class).fetchContributorByUserId("ADMIN");
		JSONObject self = (JSONObject) call("GET", "contributorByUUID?uuid=" + admin.getItemId().getUuidValue(), "ADMIN").value();
		assertTrue(self.toString(), ((JSONArray) self.get("roles")).contains("JazzAdmins"));

		// An unknown uuid gets 404.
		assertEquals(404, call("GET", "contributorByUUID?uuid=" + UUID.generate().getUuidValue(), "ADMIN").status);
	}

	@Test
	public void rolesRegistryInfoAndAdminAccess() throws Exception {
		// Checked on the raw body, since the roles are matched as JSON text.
		assertTrue(call("GET", "allRoles", "ADMIN").body.contains("{\"name\":\"JazzUsers\"}"));
		JSONObject info = (JSONObject) call("GET", "userRegistryInfo", "ADMIN").value();
		assertEquals(Boolean.TRUE, info.get("writable"));
		assertEquals(Boolean.TRUE, info.get("queryable"));
		// allowAdminAccess answers the string "true".
		assertEquals("true", call("GET", "allowAdminAccess", "ADMIN").value());
	}

	@Test
	public void passwordsAreChangedAndResetAndTheTestMailIsSent() throws Exception {
		fixture("pw1", "Pw One");
		// ADMIN changes pw1's password, giving the old one. pw1 then changes its own, and a wrong
		// old password gets 403.
		assertEquals(200, call("POST", "userPassword?userId=pw1&oldPassword=pw1&newPassword=new1", "ADMIN").status);
		assertEquals(200, call("POST", "userPassword?userId=pw1&oldPassword=new1&newPassword=new2", "pw1:new1").status);
		assertEquals(403, call("POST", "userPassword?userId=pw1&oldPassword=wrong&newPassword=new3", "ADMIN").status);

		// Cleared so that the reset mail is message 0 and the test mail below is message 1.
		SMTP.getMessages().clear();
		assertEquals(200, call("POST", "resetPassword?userId=pw1", "ADMIN").status);
		WiserMessage reset = SMTP.getMessages().get(0);
		assertEquals("pw1@localhost", reset.getEnvelopeReceiver());
		// The new password is read from the plain-text mail body after "is now: ".
		Matcher password = Pattern.compile("is now: (\\S+)").matcher((String) reset.getMimeMessage().getContent());
		assertTrue(password.find());
		// The mailed password logs in, and the password set before the reset no longer does.
		assertEquals(200, call("GET", "allowAdminAccess", "pw1:" + password.group(1)).status);
		assertEquals(401, call("GET", "allowAdminAccess", "pw1:new2").status);

		assertEquals(200, call("POST", "sendTestEmail?emailAddress=b@x", "ADMIN").status);
		MimeMessage test = SMTP.getMessages().get(1).getMimeMessage();
		assertEquals("b@x", test.getAllRecipients()[0].toString());
		assertTrue(test.getSubject(), test.getSubject().contains("ADMIN"));

		// a contributor with no user in the registry: the reset is refused and nothing is mailed
		assertEquals(200, call("POST", "contributor?itemId=new&userId=carol&name=C&repoOnly=true", "ADMIN").status);
		SMTP.getMessages().clear();
		// The registry has no user carol, so the reset is refused even though an address is given.
		assertEquals(400, call("POST", "resetPassword?userId=carol&emailAddresses=c@x", "ADMIN").status);
		assertTrue(SMTP.getMessages().isEmpty());
	}

	@Test
	public void removeAdminRolesRefusesTheAdministratorAfter() throws Exception {
		try {
			assertEquals(200, call("POST", "removeAdminRoles", "ADMIN").status);
			assertEquals(401, call("GET", "allowAdminAccess", "ADMIN").status);
		} finally {
			// ADMIN is restored as a JazzAdmins user even if the test fails, because every later
			// test in the class calls the service as ADMIN.
			ServerFixture.service(IExternalUserRegistryService.class).addExternalUser("ADMIN", "ADMIN", "ADMIN", null, new String[] { "JazzAdmins" });
		}
	}
}
