/*
 * Runs the -createFriend admin command against two live servers and checks what it leaves behind,
 * and checks how the team platform shuts down. The destination starts before the source and stops
 * after it, once for the whole class. Every command run goes through repoTools, which swaps
 * System.err for a buffer, calls RepoTools.run and hands back the return code with the captured
 * text. The first test follows the new friend from the source's friends list to its OAuth consumer
 * key, then to the consumer's approval at the destination, then to a call sent as the application.
 */
package com.ibm.team.repotools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.internal.TeamPlatformActivator;
import com.ibm.team.repository.service.internal.FriendServer;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService.ProviderStatus;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.http.client.methods.HttpGet;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * -createFriend through the admin command line: this server (in the test's process) is the
 * source, a second server in a child JVM the destination.
 */
public class CreateFriendCommandTest {

	private static final String FRIENDS = "/jts/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/friends";

	private static final FriendServer destination = new FriendServer();
	private static final ServerFixture source = new ServerFixture();

	@BeforeClass
	public static void start() throws Exception {
		destination.start();
		source.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		source.stop();
		destination.stop();
	}

	private static String sourceUrl() {
		return "https://localhost:" + ServerFixture.httpsPort() + "/jts";
	}

	/** Runs the command line; answers its return code and what it wrote to standard error. */
	static Object[] repoTools(String... args) throws Exception {
		// The previous stream is kept so the finally block puts it back even when run throws. The
		// autoflushing UTF-8 stream lets all written text reach the buffer before it is read.
		// Element 0 holds the return code and element 1 the captured text.
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true, "UTF-8"));
		try {
			return new Object[] { RepoTools.run(args), captured.toString("UTF-8") };
		} finally {
			System.setErr(err);
		}
	}

	/**
	 * The source password is the user id itself, so ADMIN logs in as ADMIN/ADMIN and GUEST as
	 * GUEST/GUEST, while the destination admin is always ADMIN.
	 */
	private static Object[] createFriend(String srcUser, String destUrl) throws Exception {
		return repoTools("-createFriend", "srcRepositoryURL=" + sourceUrl(), "srcAdminUserId=" + srcUser, "srcAdminPassword=" + srcUser,
				"destRepositoryURL=" + destUrl, "destAdminUserId=ADMIN", "destAdminPassword=ADMIN");
	}

	private static String get(String url) throws Exception {
		ServerFixture.Answer answer = ServerFixture.send("GET", url, null, "Authorization", ServerFixture.basic("ADMIN", "ADMIN"), "Accept", "application/json");
		// Fails unless the answer is 200, and adds the body to the failure message only for
		// statuses of 400 and up.
		assertEquals(url + (answer.status < 400 ? "" : answer.body), 200, answer.status);
		return answer.body;
	}

	@Test
	public void createFriendMakesTheDestinationAFriendWhoseConsumerActsAsItsAdmin() throws Exception {
		Object[] created = createFriend("ADMIN", destination.secureUrl("/jts"));
		assertEquals((String) created[1], 0, created[0]);

		String friends = get("http://localhost:" + ServerFixture.httpPort() + FRIENDS);
		assertTrue(friends, friends.contains("\"rootServicesURL\":\"" + destination.secureUrl("/jts/rootservices") + "\""));
		// Both .* are greedy, so with several friends the key of the last oauthConsumerKey entry
		// is taken. When nothing matches, replaceAll returns the whole text, which the next check
		// rejects.
		String key = friends.replaceAll(".*\"oauthConsumerKey\":\"([^\"]+)\".*", "$1");
		assertTrue(friends, key.length() > 0 && !key.equals(friends));

		String status = get(destination.url("/jts/oauth-request-consumer?key=" + key));
		assertTrue(status, status.contains("approved") || status.contains("APPROVED"));

		// the source's call as the application runs at the destination as ADMIN: an administrator's call answers 200
		int[] answered = { 0 };
		// setCurrent answers the context it replaces, and the finally restores it so the empty
		// context does not outlive this call.
		TeamServiceContext previous = TeamServiceContext.setCurrent(new TeamServiceContext(null, null));
		try {
			// The handler stores the status code in a one-element array because the lambda can
			// only write through an effectively final reference.
			assertEquals(ProviderStatus.PROVIDER_RESPONDED, ServerFixture.service(IAuthenticatingClientService.class).sendAsApplication(null,
					new HttpGet(destination.secureUrl(FRIENDS)), r -> answered[0] = r.getStatusLine().getStatusCode()));
		} finally {
			TeamServiceContext.setCurrent(previous);
		}
		assertEquals(200, answered[0]);
	}

	@Test
	public void platformStopLogsOutTheRepositoriesAndCancelsTheJobsWaitingAtMost5s() throws Exception {
		// The platform here is started by the test itself. It gets one repository logged in and
		// two jobs: polite spins until its monitor is cancelled, and stubborn sleeps without
		// looking at the monitor.
		TeamPlatformActivator platform = new TeamPlatformActivator();
		platform.start(null);
		ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getTeamRepository(sourceUrl());
		repository.login("ADMIN", "ADMIN");
		Job polite = new Job("polite") {
			protected IStatus run(IProgressMonitor monitor) {
				while (!monitor.isCanceled()) {
					Thread.onSpinWait();
				}
				return Status.CANCEL_STATUS;
			}
		};
		Job stubborn = new Job("stubborn") {
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// 8000 ms is longer than the wait the test expects, so stop returns while this
					// job still sleeps, and only an interrupt ends it early.
					Thread.sleep(8000);
				} catch (InterruptedException e) {
					// ends
				}
				return Status.OK_STATUS;
			}
		};
		polite.schedule();
		stubborn.schedule();
		while (polite.getState() != Job.RUNNING || stubborn.getState() != Job.RUNNING) {
			Thread.sleep(20);
		}
		long start = System.currentTimeMillis();
		platform.stop(null);
		long waited = System.currentTimeMillis() - start;
		assertFalse(repository.loggedIn());
		assertEquals(Job.NONE, polite.getState());
		assertEquals(Job.RUNNING, stubborn.getState());
		// The stop must wait at least 5000 ms for the stubborn job and return before 6500 ms,
		// which leaves 1.5 s of slack.
		assertTrue(String.valueOf(waited), waited >= 5000 && waited < 6500);
	}

	@Test
	public void mistakesEndWithTheirMessageAndReturnCode() throws Exception {
		Object[] guest = createFriend("GUEST", destination.url("/jts"));
		assertEquals(1, guest[0]);
		assertTrue((String) guest[1], ((String) guest[1]).contains("The user GUEST is not a member of JazzAdmins at " + sourceUrl()));

		// Nothing is expected to listen on port 1, so the connection is refused and the return
		// code is 3.
		Object[] silent = createFriend("ADMIN", "http://localhost:1/jts");
		assertEquals((String) silent[1], 3, silent[0]);
		assertTrue((String) silent[1], ((String) silent[1]).contains("Connection refused"));

		Object[] missing = repoTools("-createFriend", "srcRepositoryURL=" + sourceUrl());
		assertEquals(1, missing[0]);
		assertTrue((String) missing[1], ((String) missing[1]).contains("srcAdminUserId, srcAdminPassword, destRepositoryURL"));

		Object[] unknown = repoTools("-noSuchCommand");
		assertEquals(1, unknown[0]);
		assertTrue((String) unknown[1], ((String) unknown[1]).contains("-createFriend, -migrateLPA"));
	}
}
