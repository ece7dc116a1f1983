/*
 * Starts one embedded server for the whole class on a free port, registers it as an OAuth consumer
 * and as its own friend, then drives the template resource over HTTP as the users ADMIN and GUEST.
 * Requests go through the local http helper, which answers status, Location, Content-Disposition
 * and body in that order; template builds the XML and upload wraps it in a multipart form.
 * Instantiation runs as a task: instantiate posts the request, takes the task status URL from
 * Location and polls it until the state is no longer running. All tests share the one server, so
 * templates uploaded by one test stay there unless a test deletes them.
 */
package com.ibm.team.lpa.app.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.lpa.app.templates.internal.Template;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.server.embedded.Launcher;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The templates at /jts/lifecycle-project/templates: deploy, list, import, download, instantiate,
 * delete, the mistakes, and the licence check of a template that names applications.
 */
public class TemplateServiceTest {

	/**
	 * Given both when the consumer is registered and when the friend is created, so the two
	 * registrations carry the same secret.
	 */
	private static final String SECRET = "lpa-secret";

	private static final String OAUTH = "/jts/service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService/";

	private static final ServerFixture server = new ServerFixture();

	/**
	 * Scheme, host and port of the started server, set once in start from the free port; every
	 * absolute URL in these tests begins with it.
	 */
	private static String root;

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 lets the operating system pick a free port; the socket is closed at once
		// so the server can bind that same port, which is handed over as a system property before
		// server.start is called.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		root = "http://localhost:" + port;
		System.setProperty(Launcher.HTTP_PORT_PROPERTY, String.valueOf(port));
		// the server's public root, which its root services and the task status URLs name
		System.setProperty("publicUriRoot", root + "/jts");
		server.start();
		// this server is its own friend, so a template may name it as an application
		String[] consumer = ProjectServiceTest.http("POST", root + "/jts/oauth-request-consumer", "ADMIN", "application/json",
				"{\"name\":\"lpa\",\"secret\":\"" + SECRET + "\",\"secretType\":\"string\",\"trusted\":false}");
		// Takes the consumer key from the JSON body at index 4 of the answer; the greedy regex
		// keeps the value of the last "key" field, and if there is no such field replaceAll leaves
		// the whole body unchanged.
		String key = consumer[4].replaceAll(".*\"key\":\"([^\"]*)\".*", "$1");
		// The provisional consumer is accepted and then tied to the ADMIN user, both times as
		// untrusted; the friend below uses this key with the same secret.
		ProjectServiceTest.http("POST", root + OAUTH + "acceptProvisionalRegistration?consumerKey=" + key + "&accept=true&trusted=false", "ADMIN", null, null);
		ProjectServiceTest.http("POST", root + OAUTH + "setConsumerAttributes?consumerKey=" + key + "&trusted=false&userId=ADMIN", "ADMIN", null, null);
		// Registers this server's own root services as a friend titled Self, which the application
		// in the last test points at.
		String[] created = ProjectServiceTest.http("POST", root + "/jts/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/newFriend",
				"ADMIN", null, "title=Self&rootServices=" + URLEncoder.encode(root + "/jts/rootservices", "UTF-8") + "&oauthConsumerKey=" + key + "&oauthConsumerSecret=" + SECRET);
		// Fails the class setup, with the response body as message, unless the friend was created
		// with status 200.
		assertEquals(created[4], "200", created[0]);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** Status, Location, Content-Disposition, body. */
	private static String[] http(String method, String path, String user, String contentType, byte[] body, String language) throws Exception {
		// A path that already starts with http, such as a task status URL taken from Location, is
		// used as is; any other path is relative to the lifecycle-project service. The password
		// sent is the user name itself.
		HttpURLConnection c = ServerFixture.open(path.startsWith("http") ? path : root + "/jts/lifecycle-project/" + path, "X-Jazz-CSRF-Prevent", "1",
				"Authorization", ServerFixture.basic(user, user));
		// Redirects are not followed, so a 202 answer keeps its own status and its Location header
		// for the caller.
		c.setInstanceFollowRedirects(false);
		if (language != null) {
			c.setRequestProperty("Accept-Language", language);
		}
		// Content-Type is sent only with a body; an empty byte array counts as a body, null does
		// not.
		if (body != null) {
			c.setRequestProperty("Content-Type", contentType);
		}
		ServerFixture.Answer answer = ServerFixture.send(c, method, body);
		return new String[] { String.valueOf(answer.status), answer.header("Location"), answer.header("Content-Disposition"), answer.body };
	}

	private static String[] upload(String user, String fileContent) throws Exception {
		// The boundary is made unique per call from the nanosecond clock; the body holds one part,
		// field file with file name t.xml, framed by CRLF lines and closed by the boundary
		// followed by two dashes.
		String boundary = "----lpa" + System.nanoTime();
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"t.xml\"\r\nContent-Type: text/xml\r\n\r\n"
				+ fileContent + "\r\n--" + boundary + "--\r\n";
		return http("POST", "templates", user, "multipart/form-data; boundary=" + boundary, body.getBytes(StandardCharsets.UTF_8), null);
	}

	/**
	 * Applications is inserted verbatim after the title, so an empty string gives a template
	 * naming no applications. For id gamma and project Gamma, the title is Template gamma and the
	 * one lifecycle project is titled Gamma with the description Made from gamma.
	 */
	private static String template(String id, String project, String applications) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lpa:template xmlns:lpa=\"http://galbenia.net/xmlns/foundation/lpa/1.0/\" "
				+ "xmlns:dcterms=\"http://purl.org/dc/terms/\" id=\"" + id + "\"><dcterms:title>Template " + id + "</dcterms:title>" + applications
				+ "<lpa:lifeCycleProjects><lpa:lifeCycleProject id=\"p\"><dcterms:title>" + project + "</dcterms:title>"
				+ "<dcterms:description>Made from " + id + "</dcterms:description></lpa:lifeCycleProject></lpa:lifeCycleProjects></lpa:template>";
	}

	/** Instantiates the template as a scripted client and answers the task's last status. */
	private static String instantiate(String id) throws Exception {
		// The scripted client gets an accepted answer whose body names the template title and
		// whose Location points at the task.
		String[] accepted = http("POST", "templates/" + id + "?client=scripted", "ADMIN", null, null, null);
		assertEquals(accepted[3], "202", accepted[0]);
		assertTrue(accepted[1], accepted[1].matches(root + "/jts/lifecycle-project/taskStatus/[-0-9a-f]+\\?returnStatusDTO=true"));
		assertEquals("{\"sampleName\":\"Template " + id + "\"}", accepted[3]);
		// At most 120 polls 250 ms apart, so about thirty seconds before giving up; the first
		// status whose state is not running, whether done or failed, is returned.
		for (int i = 0; i < 120; i++) {
			String status = http("GET", accepted[1], "ADMIN", null, null, null)[3];
			if (!status.contains("\"state\":\"running\"")) {
				return status;
			}
			Thread.sleep(250);
		}
		throw new AssertionError("The task did not end");
	}

	@Test
	public void predefinedTemplatesAreDeployedInTheLocaleAndListedWithThePermanentOnes() throws Exception {
		// An empty form body with the deploy action and the German locale; the answer is JSON
		// wrapped in a textarea element.
		String[] deployed = http("POST", "templates?action=deployPredefinedTemplates&locale=de", "ADMIN", "application/x-www-form-urlencoded", new byte[0], null);
		assertTrue(deployed[3], deployed[3].contains("<textarea>{\"statusCode\":201}</textarea>"));

		// With Accept-Language de the listed titles are German and the German locale is marked as
		// the client locale.
		String all = http("GET", "templates", "ADMIN", null, null, "de")[3];
		assertTrue(all, all.contains("\"id\":\"simple-lifecycle-project\",\"title\":\"Einfaches Lebenszyklusprojekt\""));
		assertTrue(all, all.contains("\"locales\":[{\"id\":\"de\",\"name\":\"Deutsch\",\"isClientLocale\":\"true\"}]"));
		assertTrue(all, all.contains("\"artifactContainers\":[{\"id\":\"changes\""));
		assertTrue(all, all.contains("\"processTemplates\":[{\"processTemplateId\":\"scrum\",\"processTemplateName\":\"Scrum\"}]"));
		assertTrue(all, all.contains("\"id\":\"blank-lifecycle-project\""));

		// hidePermanent drops the permanent blank template and keeps the deployed simple one.
		String withoutPermanent = http("GET", "templates?hidePermanent=true", "ADMIN", null, null, "de")[3];
		assertTrue(withoutPermanent, withoutPermanent.contains("simple-lifecycle-project"));
		assertFalse(withoutPermanent, withoutPermanent.contains("blank-lifecycle-project"));
	}

	@Test
	public void anUploadedTemplateIsStoredAndDownloadedAndAFileThatIsNoTemplateIsRefused() throws Exception {
		// A successful upload reports 201 inside the body rather than as the HTTP status.
		assertTrue(upload("ADMIN", template("epsilon", "Epsilon", ""))[3].contains("{\"statusCode\":201}"));
		String[] download = http("GET", "templates/epsilon", "ADMIN", null, null, null);
		assertEquals("200", download[0]);
		assertEquals("attachment; filename=epsilon.xml", download[2]);
		assertTrue(download[3], download[3].contains("id=\"epsilon\"") && download[3].contains("Epsilon"));

		// The HTML file is well-formed markup but not a template, so it is refused with 409 in the
		// body.
		String refused = upload("ADMIN", "<html><body>no template</body></html>")[3];
		assertTrue(refused, refused.contains("\"statusCode\":409") && refused.contains("The file is not a template."));
	}

	@Test
	public void aPermanentTemplateIsReadFromTheClasspathWithACharacterAcrossTwoChunks() throws Exception {
		byte[] file;
		// Reads the permanent template's bytes straight from the classpath, to compare with what
		// the server sends.
		try (InputStream in = Template.class.getResourceAsStream(Template.getFilesystemPath("blank-lifecycle-project"))) {
			file = in.readAllBytes();
		}
		// the en dash U+2013 has its first byte in the first 4096 bytes, the others after
		assertEquals((byte) 0xE2, file[4095]);
		// A plain connection with basic credentials and no CSRF header is used for this GET; the
		// download must equal the resource byte for byte, so the three-byte dash split at the 4096
		// mark has to reach the client intact.
		HttpURLConnection c = (HttpURLConnection) new URL(root + "/jts/lifecycle-project/templates/blank-lifecycle-project").openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ADMIN:ADMIN".getBytes(StandardCharsets.UTF_8)));
		assertEquals("attachment; filename=blank-lifecycle-project.xml", c.getHeaderField("Content-Disposition"));
		try (InputStream in = c.getInputStream()) {
			assertArrayEquals(file, in.readAllBytes());
		}
	}

	@Test
	public void aTemplateIsInstantiatedIntoItsLifecycleProjectAndDeleted() throws Exception {
		assertTrue(upload("ADMIN", template("gamma", "Gamma", ""))[3].contains("{\"statusCode\":201}"));
		String status = instantiate("gamma");
		assertTrue(status, status.contains("\"state\":\"done\""));
		// The finished task links the new project by its title Gamma under the projects resource.
		assertTrue(status, status.contains("\"lpaProjects\":[{\"name\":\"Gamma\",\"link\":\"" + root + "/jts/lifecycle-project/projects/Gamma\"}]"));
		// The project list is read through the other test class's helper, whose answer keeps the
		// body at index 4.
		String projects = ProjectServiceTest.http("GET", root + "/jts/lifecycle-project/projects", "ADMIN", "application/json", null)[4];
		assertTrue(projects, projects.contains("/lifecycle-project/projects/Gamma"));

		// After the delete, instantiating the same id answers that no template exists.
		assertEquals("200", http("DELETE", "templates/gamma", "ADMIN", null, null, null)[0]);
		String gone = http("POST", "templates/gamma", "ADMIN", null, null, null)[3];
		assertTrue(gone, gone.contains("There is no template with the id gamma."));
	}

	@Test
	public void harmlessMistakesAreAnswered() throws Exception {
		// A DELETE with no id gets a plain HTTP 400; the checks below read the code from the body
		// instead.
		assertEquals("400", http("DELETE", "templates/", "ADMIN", null, null, null)[0]);
		assertTrue(http("POST", "templates", "ADMIN", "application/x-www-form-urlencoded", new byte[0], null)[3].contains("{\"statusCode\":400}"));
		String forbidden = http("DELETE", "templates/epsilon", "GUEST", null, null, null)[3];
		assertTrue(forbidden, forbidden.contains("\"statusCode\":403"));
		// An unknown id is answered with 500 and a message that names the id.
		String unknown = http("POST", "templates/nope", "ADMIN", null, null, null)[3];
		assertTrue(unknown, unknown.contains("\"statusCode\":500") && unknown.contains("There is no template with the id nope."));
	}

	@Test
	public void aTemplateNamingApplicationsStopsAtTheLicenceCheckAndMakesNothing() throws Exception {
		// The application's root services are this server's own, registered as a friend in start.
		String application = "<lpa:application id=\"self\" name=\"Self\" rootServices=\"" + root + "/jts/rootservices\"/>";
		assertTrue(upload("ADMIN", template("delta", "Delta", application))[3].contains("{\"statusCode\":201}"));
		String status = instantiate("delta");
		// the application answers and lists this server among its friends; no licence is held
		assertTrue(status, status.contains("\"state\":\"failed\""));
		assertTrue(status, status.contains("The user ADMIN holds no licence"));
		// The failed licence check leaves no Delta project behind.
		String projects = ProjectServiceTest.http("GET", root + "/jts/lifecycle-project/projects", "ADMIN", "application/json", null)[4];
		assertFalse(projects, projects.contains("Delta"));
	}
}
