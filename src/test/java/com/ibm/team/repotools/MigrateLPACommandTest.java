/*
 * Drives the -migrateLPA admin command as a separate process on the data directory of a server
 * that the test has stopped, then checks the outcome. Setup goes through the running server:
 * friendWithConsumer registers and approves an OAuth consumer over HTTP and adds it as a friend,
 * storage areas are created with OAuth-signed PUTs, and oldHome writes the folder of an old server
 * for the command to read. Results are read from the exit code and output of the process, from
 * teamserver.properties and its backups, and, after a restart, from the friends, consumers and
 * storage areas. The data directory and lock folder reach the child process as system properties
 * of the test JVM, so a test changes them by setting those properties.
 */
package com.ibm.team.repotools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.resource.IApplicationStorageArea;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.internal.StorageArea;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.FriendServer;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.oauth.IInternalOAuthServiceProvider;
import com.ibm.team.server.embedded.Launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;

import org.junit.Test;

/**
 * -migrateLPA through the admin command line, on the data directory of a stopped server, from the
 * folder of an old server whose lifecycle project application was a friend with storage areas.
 */
public class MigrateLPACommandTest {

	/**
	 * Both the friends' rootservices URLs and the storage area descriptions are built under this
	 * URL.
	 */
	private static final String OLD_FRONTSIDE = "http://old.example.org/lpa";

	/**
	 * Runs the command line in a JVM of its own, as the README's, on the server's data directory, lock
	 * folder and https port; answers its return code and what it wrote to standard out and error.
	 */
	private static Object[] repoTools(String... args) throws Exception {
		// The child JVM uses the same java binary and class path as the test and receives the data
		// directory, lock folder and https port as read from this JVM at call time. The refusal
		// test relies on this, since it repoints those properties at another server first.
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "-D" + Launcher.DATA_DIR_PROPERTY + "=" + System.getProperty(Launcher.DATA_DIR_PROPERTY),
				"-Dcom.ibm.team.repository.tempDir=" + System.getProperty("com.ibm.team.repository.tempDir"),
				"-D" + Launcher.HTTPS_PORT_PROPERTY + "=" + ServerFixture.httpsPort(), RepoTools.class.getName()));
		command.addAll(List.of(args));
		// Standard error is merged into standard out so a single stream is read. Reading it to the
		// end before waitFor keeps the child from blocking on a full pipe. The answer is { Integer
		// exit code, String output }.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Object[] { process.waitFor(), output };
	}

	/**
	 * Each request is sent as ADMIN with the CSRF prevention header. Any status but 200 fails the
	 * test, with the path as the message, and the body is returned as UTF-8 text.
	 */
	private static String http(String method, String path, String contentType, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + ServerFixture.httpPort() + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ADMIN:ADMIN".getBytes(StandardCharsets.UTF_8)));
		c.setRequestProperty("X-Jazz-CSRF-Prevent", "1");
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(path, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** An approved consumer of the server, which is also its friend of the title. */
	private static String friendWithConsumer(String title) throws Exception {
		// The consumer is registered as trusted with the string secret "s", which
		// friendWithConsumer also gives the friend and the test uses later to sign requests.
		String reply = http("POST", "/jts/oauth-request-consumer", "application/json", "{\"name\":\"" + title + "\",\"secret\":\"s\",\"secretType\":\"string\",\"trusted\":true}");
		// A regex pulls the value of the "key" member out of the JSON reply; because .* is greedy,
		// the last such member wins.
		String key = reply.replaceAll(".*\"key\":\"([^\"]*)\".*", "$1");
		// Accepting the provisional registration approves the consumer, so requests it signs are
		// accepted.
		http("POST", "/jts/service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService/acceptProvisionalRegistration?consumerKey=" + key
				+ "&accept=true&trusted=true", null, null);
		// The friend carries the same key and secret, with its rootservices at OLD_FRONTSIDE, then
		// the title, then /rootservices.
		FriendsConfig.addFriend(title, URI.create(OLD_FRONTSIDE + "/" + title + "/rootservices"), key, "s", Collections.<String> emptyList());
		return key;
	}

	/** The old server's folder: product.properties and the application's folder lpa with its files. */
	private static File oldHome(String key, boolean adminFile) throws Exception {
		// Each call makes a new temporary folder, so runs do not share an old home.
		File home = Files.createTempDirectory("oldjts").toFile();
		File lpa = new File(home, "lpa");
		lpa.mkdirs();
		// Version 4.0.3 is written by default; the fix pack test overwrites this file with
		// 3.0.1.1.
		Files.writeString(new File(home, "product.properties").toPath(), "jts.version=4.0.3\napplication.version=4.0.3\n");
		// The consumer key in friends.rdf is the one given, so each test picks which registered
		// consumer the old folder refers to.
		Files.writeString(new File(lpa, "friends.rdf").toPath(), "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:f=\""
				+ FriendsConfig.FRIENDS_NAMESPACE + "\">\n <rdf:Description rdf:about=\"urn:jts\">\n  <f:title>JTS</f:title>\n"
				+ "  <f:rootServices rdf:resource=\"http://old.example.org/jts/rootservices\"/>\n  <f:oauthConsumerKey>" + key
				+ "</f:oauthConsumerKey>\n  <f:oauthConsumerSecret>s</f:oauthConsumerSecret>\n </rdf:Description>\n</rdf:RDF>\n");
		// admin.properties carries the storage area label LPA, the name lpa and the frontside URL.
		// The first test expects exit code 4 when it is left out.
		if (adminFile) {
			Files.writeString(new File(lpa, "admin.properties").toPath(), "com.ibm.team.jfs.app.context.storage.area.label=LPA\n"
					+ "com.ibm.team.jfs.app.context.storage.area.name=lpa\ncom.ibm.team.jfs.app.context.frontside.url=" + OLD_FRONTSIDE + "\n");
		}
		return home;
	}

	private static Object[] migrate(File oldHome, String... more) throws Exception {
		// Each run passes -migrateLPA, the old home and the context root lpa, followed by extra
		// arguments such as onlyRemoveFriend=true.
		List<String> args = new ArrayList<String>(List.of("-migrateLPA", "oldJTSHome=" + oldHome, "lpaContextRoot=lpa"));
		args.addAll(List.of(more));
		return repoTools(args.toArray(new String[0]));
	}

	private static Properties teamserverProperties() throws Exception {
		Properties properties = new Properties();
		File file = new File(System.getProperty(Launcher.DATA_DIR_PROPERTY), "teamserver.properties");
		// A missing file gives empty Properties, so lookups answer null instead of throwing.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		}
		return properties;
	}

	/** The descriptions of the storage areas of the consumer. */
	private static List<String> areas(String consumerKey) throws Exception {
		List<String> descriptions = new ArrayList<String>();
		// All storage areas of the consumer are queried through the in-process query service. Each
		// one is fetched and its content read as UTF-8, which is the RDF description written when
		// the area was created. The result is closed after the loop.
		IItemQueryResult result = ServerFixture.service(IServerQueryService.class).queryItems(Queries.getAllJFSStorageAreasQuery(consumerKey, false, true),
				IServerQueryService.EMPTY_PARAMETERS);
		IResourceServiceInternal resources = ServerFixture.service(IResourceServiceInternal.class);
		while (result.hasNext()) {
			IApplicationStorageArea area = (IApplicationStorageArea) resources.basicFetchResource(result.nextHandle(), null);
			try (InputStream in = resources.retrieveContent(area.getContent(), null)) {
				descriptions.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		result.close();
		return descriptions;
	}

	@Test
	public void migrateLPAMovesTheOldApplicationsStorageAreasAndRemovesItsFriend() throws Exception {
		ServerFixture server = new ServerFixture();
		server.start();
		// An admin context is made current so that the in-process service calls have rights; the
		// previous one is restored in finally.
		TeamServiceContext previous = TeamServiceContext.setCurrent(TeamServiceContext.adminContext());
		try {
			String lpaKey = friendWithConsumer("lpa");
			String otherKey = friendWithConsumer("other");
			// the areas stored as the README's storage example does, with no charset, signed by the consumer
			http("POST", "/jts/service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService/setConsumerAttributes?consumerKey=" + lpaKey
					+ "&trusted=true&userId=ADMIN", null, null);
			// Requests are signed with the lpa consumer's key and its secret "s" and an empty
			// token and token secret, so the storage PUTs are signed by the consumer alone.
			OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, lpaKey, "s", null));
			accessor.accessToken = "";
			accessor.tokenSecret = "";
			// Two areas, lpa-templates and lpa-configs, are created, each described under
			// OLD_FRONTSIDE; 201 is expected, with the body as the failure message.
			for (String folder : new String[] { "templates", "configs" }) {
				String url = "http://localhost:" + ServerFixture.httpPort() + "/jts/storage/lpa-" + folder;
				ServerFixture.Answer stored = ServerFixture.send("PUT", url, StorageArea.toRDFXml(OLD_FRONTSIDE + "/" + folder, IStorageArea.Indexer.NONE,
						IStorageArea.HistoryMode.SINGLE, null), "Authorization", accessor.newRequestMessage("PUT", url, null).getAuthorizationHeader(null),
						"Content-Type", "application/rdf+xml", "X-Jazz-CSRF-Prevent", "1");
				assertEquals(stored.body, 201, stored.status);
			}
			// Captured before the stop, this is the base under which the moved areas are expected,
			// such as root followed by /lifecycle-project/templates.
			String root = "https://localhost:" + ServerFixture.httpsPort() + "/jts";
			// The server is stopped before the command runs, because the command works on the data
			// directory of a stopped server.
			Launcher.stop();

			// only the friend of the other application's friends.rdf is unregistered
			Object[] removed = migrate(oldHome(otherKey, true), "onlyRemoveFriend=true");
			assertEquals((String) removed[1], 0, removed[0]);
			// A run with onlyRemoveFriend writes no com.ibm.team.lpa property.
			assertTrue(teamserverProperties().stringPropertyNames().stream().noneMatch(n -> n.startsWith("com.ibm.team.lpa")));
			// without admin.properties
			assertEquals(4, migrate(oldHome(lpaKey, false))[0]);

			File lpaHome = oldHome(lpaKey, true);
			Object[] migrated = migrate(lpaHome);
			assertEquals((String) migrated[1], 0, migrated[0]);
			// The label and name from admin.properties end up under com.ibm.team.lpa keys in
			// teamserver.properties.
			assertEquals("LPA", teamserverProperties().getProperty("com.ibm.team.lpa.storage.area.label"));
			assertEquals("lpa", teamserverProperties().getProperty("com.ibm.team.lpa.storage.area.name"));
			// Backups are named teamserver.properties.<something>.bak, and after the runs so far
			// exactly one is expected.
			File[] backups = new File(System.getProperty(Launcher.DATA_DIR_PROPERTY)).listFiles((dir, name) -> name.startsWith("teamserver.properties.") && name.endsWith(".bak"));
			assertEquals(1, backups.length);
			// A second run on the same folder still exits 0 and reports that it merged before.
			Object[] again = migrate(lpaHome);
			assertEquals(0, again[0]);
			assertTrue((String) again[1], ((String) again[1]).contains("merged before"));

			// The restart makes the friends, consumers and areas checked below come from what the
			// command left on disk.
			server.restart();
			List<String> titles = new ArrayList<String>();
			for (IFriend friend : FriendsConfig.getFriendsConfig().getFriends()) {
				titles.add(friend.getTitle());
			}
			assertFalse(titles.toString(), titles.contains("lpa") || titles.contains("other"));
			assertNull(ServerFixture.service(IInternalOAuthServiceProvider.class).getConsumer(lpaKey));
			assertNull(ServerFixture.service(IInternalOAuthServiceProvider.class).getConsumer(otherKey));
			// The lpa consumer keeps no areas, while internal_consumer now holds both, described
			// under root/lifecycle-project.
			assertEquals(0, areas(lpaKey).size());
			String moved = areas("internal_consumer").toString();
			assertTrue(moved, moved.contains(root + "/lifecycle-project/templates") && moved.contains(root + "/lifecycle-project/configs"));
		} finally {
			TeamServiceContext.setCurrent(previous);
			server.stop();
		}
	}

	@Test
	public void migrateLPAWhileAServerRunsOnTheDatabaseIsRefused() throws Exception {
		FriendServer running = new FriendServer();
		running.start();
		// The child JVM is pointed at the data directory and lock folder of the running friend
		// server, so the command finds a live server on that database.
		System.setProperty(Launcher.DATA_DIR_PROPERTY, running.dataDir().getPath());
		System.setProperty("com.ibm.team.repository.tempDir", new File(running.dataDir(), "locks").getPath());
		try {
			Object[] refused = migrate(oldHome("key", true));
			// The refused run is expected to exit with 6, with its output as the failure message.
			assertEquals((String) refused[1], 6, refused[0]);
		} finally {
			System.clearProperty("com.ibm.team.repository.tempDir");
			running.stop();
		}
	}

	@Test
	public void migrateLPAFromAFixPackOfTheFirstVersionInRangeMerges() throws Exception {
		ServerFixture server = new ServerFixture();
		server.start();
		try {
			Launcher.stop();
			// 3.0.1.1 is a fix pack of 3.0.1, the first version the command merges from
			File fixPack = oldHome("key", true);
			// Only the versions change, so the run is expected to merge and write the storage area
			// name, as it does from 4.0.3.
			Files.writeString(new File(fixPack, "product.properties").toPath(), "jts.version=3.0.1.1\napplication.version=3.0.1.1\n");
			Object[] migrated = migrate(fixPack);
			assertEquals((String) migrated[1], 0, migrated[0]);
			assertEquals("lpa", teamserverProperties().getProperty("com.ibm.team.lpa.storage.area.name"));
		} finally {
			server.stop();
		}
	}
}
