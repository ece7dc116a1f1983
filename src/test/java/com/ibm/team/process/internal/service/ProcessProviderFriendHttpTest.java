/*
 * Runs a friend server beside the main server and checks, over the web UI process service's HTTP
 * interface, that a friend registered in the friends configuration is offered as a container of
 * process providers. The friend's rootservices URL and the id returned by registration are what
 * the container-info and application requests pass; a URL no friend was registered with is
 * refused.
 */
package com.ibm.team.process.internal.service;

import static com.ibm.team.process.internal.service.ProcessWebUIServiceHttpTest.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.repository.service.internal.FriendServer;
import com.ibm.team.repository.service.internal.ServerFixture;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The process providers of a friend: a second instance of the server.
 */
public class ProcessProviderFriendHttpTest {

	/**
	 * Neither server is a JUnit rule; start and stop below fix the order in which they run.
	 */
	private static final FriendServer friend = new FriendServer();

	private static final ServerFixture server = new ServerFixture();

	/**
	 * The friend starts first and stops last, so its rootservices document can be reached whenever
	 * the main server is up.
	 */
	@BeforeClass
	public static void start() throws Exception {
		friend.start();
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		friend.stop();
	}

	@Test
	public void aFriendIsAContainerOfProcessProvidersThatFitsThisServer() throws Exception {
		String rootServices = friend.url("/jts/rootservices");
		// Registers the friend under the name Friendly; the returned friend's id is passed below
		// as the owning application key.
		IFriend added = FriendsConfig.addFriend("Friendly", new URI(rootServices), "key", "secret", Collections.<String> emptyList());
		String[] containers = http("GET", "processProviderContainers", null);
		assertTrue(containers[1], containers[1].contains("\"local\":true") && containers[1].contains("\"name\":\"Friendly\""));
		String[] info = http("GET", "processProviderContainerInfo?providerRootServicesUrl=" + URLEncoder.encode(rootServices, "UTF-8")
				+ "&owningApplicationKey=" + added.getId(), null);
		// the providers' URL is given only when every check passed (status 0)
		assertTrue(info[1], info[1].contains("/process/project-areas/process-providers"));
		assertTrue(http("GET", "application?owningApplicationKey=" + added.getId(), null)[1].contains("Friendly"));
		// A rootservices URL that was never registered, sent without an owning application key,
		// gets status 400; the body serves as the failure message.
		String[] notAFriend = http("GET", "processProviderContainerInfo?providerRootServicesUrl=" + URLEncoder.encode("http://localhost:1/jts/rootservices", "UTF-8"), null);
		assertEquals(notAFriend[1], "400", notAFriend[0]);
	}
}
