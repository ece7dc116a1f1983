/*
 * Checks the contexts listing under /jts/lifecycle-project, which gathers project areas from the
 * server's friends. A friend server and this server are started by hand in start, in that order,
 * and stopped in reverse; each is registered as a friend through befriend, which sets up an OAuth
 * consumer on that root and then the friend entry here. A project area named Zeta is saved on this
 * server before it befriends itself, so the listing must show it. Requests reuse
 * ProjectServiceTest.http, whose answer has the body at index 4.
 */
package com.ibm.team.lpa.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.lpa.common.clients.ProjectAreaClient;
import com.ibm.team.lpa.common.rdf.LPASchema;
import com.ibm.team.lpa.common.services.internal.LpaResourceService;
import com.ibm.team.lpa.common.util.LPAServiceContext;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.FriendServer;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The contexts at /jts/lifecycle-project/contexts: the project areas of the friends, a second server and this one.
 */
public class ContextServiceTest {

	private static final String SECRET = "lpa-secret";

	/**
	 * Path of the OAuth admin REST service, to which each operation and its query are appended.
	 */
	private static final String OAUTH = "/jts/service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService/";

	private static final FriendServer friend = new FriendServer();

	private static final ServerFixture server = new ServerFixture();

	/**
	 * Saved in start; its item UUID forms the project area path the listing must contain.
	 */
	private static IProjectArea zeta;

	@BeforeClass
	public static void start() throws Exception {
		friend.start();
		server.start();
		String self = "http://localhost:" + ServerFixture.httpPort();
		befriend("A", friend.url(""));
		// this server lists itself too, with a project area stored as a restored repository holds it
		zeta = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
		zeta.setName("Zeta");
		ServerFixture.service(IRepositoryItemService.class).saveItem(zeta);
		befriend("Self", self);
	}

	/** Makes the server at the root a friend, whose calls as this application run as its ADMIN. */
	private static void befriend(String title, String root) throws Exception {
		String[] consumer = ProjectServiceTest.http("POST", root + "/jts/oauth-request-consumer", "ADMIN", "application/json",
				"{\"name\":\"lpa\",\"secret\":\"" + SECRET + "\",\"secretType\":\"string\",\"trusted\":false}");
		// The consumer key is cut from the JSON body by a regex that keeps only the value of the
		// key field.
		String key = consumer[4].replaceAll(".*\"key\":\"([^\"]*)\".*", "$1");
		// The registration is accepted and then bound to the ADMIN user, so calls through this
		// consumer run as ADMIN.
		assertEquals("200", ProjectServiceTest.http("POST", root + OAUTH + "acceptProvisionalRegistration?consumerKey=" + key + "&accept=true&trusted=false",
				"ADMIN", null, null)[0]);
		assertEquals("200", ProjectServiceTest.http("POST", root + OAUTH + "setConsumerAttributes?consumerKey=" + key + "&trusted=false&userId=ADMIN",
				"ADMIN", null, null)[0]);
		// The friend is added on this server, naming the root's rootservices document along with
		// the consumer key and value just registered.
		String[] created = ProjectServiceTest.http("POST", "http://localhost:" + ServerFixture.httpPort()
				+ "/jts/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/newFriend", "ADMIN", null,
				"title=" + title + "&rootServices=" + URLEncoder.encode(root + "/jts/rootservices", "UTF-8") + "&oauthConsumerKey=" + key + "&oauthConsumerSecret=" + SECRET);
		assertEquals(created[4], "200", created[0]);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		friend.stop();
	}

	@Test
	public void theContextsHoldTheDomainsAndTheProjectAreasOfTheFriendsFeed() throws Exception {
		// The client call needs both a team and an LPA service context, set here and restored in
		// finally.
		TeamServiceContext previousTeam = TeamServiceContext.setCurrent(new TeamServiceContext(null, null));
		LPAServiceContext previous = LPAServiceContext.setCurrent(new LPAServiceContext(LpaResourceService.getInstance()));
		try {
			// no licence lets the friend make a project area, so its feed is read and empty
			assertEquals(0, new ProjectAreaClient().getProjectAreas(RootServicesUtil.instance(friend.url("/jts/rootservices")).getProjectAreasService()).getProjectAreas().size());
		} finally {
			LPAServiceContext.setCurrent(previous);
			TeamServiceContext.setCurrent(previousTeam);
		}
		String[] all = ProjectServiceTest.http("GET", "contexts", "ADMIN", "application/json", null);
		assertEquals(all[4], "200", all[0]);
		assertTrue(all[4], all[4].contains(LPASchema.NS + "Domains"));
		assertTrue(all[4], all[4].contains("/jts/process/project-areas/" + zeta.getItemId().getUuidValue()) && all[4].contains("Zeta"));
	}

	@Test
	public void aPatternAnswersItsDescribeResult() throws Exception {
		assertTrue(ProjectServiceTest.http("GET", "contexts?q=domains", "ADMIN", "application/json", null)[4].contains(LPASchema.NS + "Domains"));
		assertFalse(ProjectServiceTest.http("GET", "contexts?q=nothing", "ADMIN", "application/json", null)[4].contains(LPASchema.NS + "Domains"));
	}

	@Test
	public void aUserWhoAdministersNothingGetsAnEmptyObject() throws Exception {
		// GUEST administers nothing, so the JSON answer is an empty object.
		assertEquals("{}", ProjectServiceTest.http("GET", "contexts", "GUEST", "application/json", null)[4].trim());
	}
}
