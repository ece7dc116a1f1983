/*
 * Tests the server's floating-licence client against a refusing floating-licence server that start
 * registers as a friend. One server and one refusing server are shared by all tests. Tests call
 * the client as administrator through TeamServiceContext.runAsAdmin, build a managed client to
 * attempt a checkout, run the configuration validator, and restart the server with the floating
 * server URI set as a system property. restartWithFloatingServer captures what the licence service
 * logs during that restart through a temporary log4j appender. A URL on port 1, neither this
 * server nor a friend, checks the error text in the client, the validator and the setup status.
 */
package com.ibm.team.repository.service.internal.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.floatinglicense.standin.RefusingFloatingLicenseServer;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.FloatingSetupStatusDTO;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.core.runtime.IStatus;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The floating-licence client of the started server against the refusing floating-licence server,
 * a friend of it.
 */
public class FloatingLicenseClientTest {

	private static final ServerFixture server = new ServerFixture();
	private static final RefusingFloatingLicenseServer floating = new RefusingFloatingLicenseServer();
	/**
	 * Set in start; it ends with the refusing server's root path, so paths such as rootservices
	 * can be appended.
	 */
	private static String floatingUrl;

	@BeforeClass
	public static void start() throws Exception {
		server.start();
		// Port 0 lets the refusing server choose a free port, read back by getPort for the URL.
		floating.start(0);
		floatingUrl = "http://localhost:" + floating.getPort() + RefusingFloatingLicenseServer.ROOT;
		// Adds the refusing server as a friend named floating whose rootservices document sits
		// under its root; the first test relies on this for isFriendRegistered.
		FriendsConfig.addFriend("floating", URI.create(floatingUrl + "rootservices"), "key", "secret", Collections.singletonList(floatingUrl));
	}

	@AfterClass
	public static void stop() throws Exception {
		// The refusing server is stopped before the main server, the reverse of the start order.
		floating.stop();
		server.stop();
	}

	/**
	 * Builds a plain client for the given URL from the server's authenticating client service and
	 * server description service.
	 */
	private static FloatingLicenseClient client(String url) {
		return new FloatingLicenseClient(url, ServerFixture.service(IAuthenticatingClientService.class),
				ServerFixture.service(IServerDescriptionService.class));
	}

	@Test
	public void theRefusingServerListsNoLicenseAndNoneInUse() throws Exception {
		FloatingLicenseClient client = client(floatingUrl);
		assertTrue(client.isFriendRegistered(floatingUrl));
		// runAsAdmin runs the call in an administrator context; the policies come back as an empty
		// iterable.
		assertEquals(false, TeamServiceContext.runAsAdmin(() -> client.getFloatingPolicies()).iterator().hasNext());
		JSONObject inUse = TeamServiceContext.runAsAdmin(() -> client.getLicensesInUse("p"));
		// used is read back as a Long, so it is compared with 0L and not with the int 0.
		assertEquals(0L, inUse.get("used"));
	}

	@Test
	public void aManagedCheckoutIsRefusedWithTheServersMessageAndNoLeaseIsCached() throws Exception {
		IRepositoryItemService items = ServerFixture.service(IRepositoryItemService.class);
		// The checkout request takes an IContributor, so the ADMIN handle is resolved to the full
		// item.
		IContributor admin = (IContributor) items.fetchItem(IContributor.ITEM_TYPE.createItemHandle(Contributor.ADMIN_UUID, null), null);
		IClientAccessLicenseType license = MergedContributorLicenseType.addKeyToType(new ContributorLicenseKey("p", "Test"), null);
		FloatingLicenseCheckoutRequest request = new FloatingLicenseCheckoutRequest(admin, license, "op",
				new FloatingLicenseClient.StaticRepoInfoProvider(items.getRepositoryRoot(), null), IFloatingLicenseAdvisor.DEFAULT, null);
		// The managed client is shut down in finally, so whatever the checkout does it does not
		// outlive the test.
		ManagedFloatingLicenseClient managed = new ManagedFloatingLicenseClient(floatingUrl, ServerFixture.service(IDistributedOperationService.class),
				ServerFixture.service(IServerDescriptionService.class), ServerFixture.service(IAuthenticatingClientService.class), 30000L);
		try {
			TeamServiceContext.runAsAdmin(() -> managed.checkoutLicense(request));
			fail("checked out");
		} catch (LicenseNotGrantedException e) {
			// The refusal carries the refusing server's own message, with the underlying
			// repository exception as its cause.
			assertEquals("The floating license server has no license to lease.", e.getMessage());
			assertTrue(e.getCause() instanceof TeamRepositoryException);
		} finally {
			managed.shutdown();
		}
		// After the refusal no lease is cached for the type, so the active-lease list is empty.
		assertTrue(managed.getActiveLeases(Collections.singletonList(license)).isEmpty());
	}

	@Test
	public void aServerNeitherLocalNorAFriendIsNamedInTheError() throws Exception {
		// Port 1 on localhost is neither this server nor a registered friend.
		String stranger = "http://localhost:1/other/";
		try {
			TeamServiceContext.runAsAdmin(() -> client(stranger).getFloatingPolicies());
			fail("listed");
		} catch (TeamRepositoryException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("The floating license server " + stranger + " is neither this server nor a friend"));
		}
		// the validator that a slow validation of the settings runs says the same
		Map<String, Object> properties = new HashMap<String, Object>();
		// With logging off the validator does not check the logging period, so only the URI entry
		// matters here.
		properties.put("licenseService.calEnableLogging", Boolean.FALSE);
		properties.put("licenseService.floatingLicenseServerURI", stranger);
		// The services map is keyed by interface name; false as the second argument to
		// validateProperties gives the slow validation named above.
		Map<String, Object> services = new HashMap<String, Object>();
		services.put(IAuthenticatingClientService.class.getName(), ServerFixture.service(IAuthenticatingClientService.class));
		services.put(IServerDescriptionService.class.getName(), ServerFixture.service(IServerDescriptionService.class));
		IStatus status = TeamServiceContext.runAsAdmin(() -> new LicenseServiceConfigurationValidator().validateProperties(properties, false, services))
				.get("licenseService.floatingLicenseServerURI");
		// The slow validation reports the stranger URL as an ERROR, with the same wording as the
		// client's exception.
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertTrue(status.getMessage(), status.getMessage().startsWith("The floating license server " + stranger + " is neither"));
	}

	/**
	 * Starts the server again with the licence service pointed at the floating-licence server, and
	 * answers the warnings the licence service logged meanwhile.
	 */
	private static List<String> restartWithFloatingServer(String url) throws Exception {
		// Each logged event adds its rendered message and, when it carries an exception, that
		// exception's message as a further entry.
		final List<String> warnings = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				warnings.add(event.getRenderedMessage());
				if (event.getThrowableInformation() != null) {
					warnings.add(event.getThrowableInformation().getThrowable().getMessage());
				}
			}

			public void close() {
			}

			// No layout is needed, since only the rendered message is read.
			public boolean requiresLayout() {
				return false;
			}
		};
		// The appender is attached to the LicenseService logger only for the restart and removed
		// in finally.
		Logger logger = Logger.getLogger(LicenseService.class);
		logger.addAppender(appender);
		// Set before the restart and cleared after it, so only this restart sees the floating URI.
		System.setProperty(LicenseService.PROPERTY_FLOATING_LICENSE_SERVER_URI, url);
		try {
			server.restart();
		} finally {
			System.clearProperty(LicenseService.PROPERTY_FLOATING_LICENSE_SERVER_URI);
			logger.removeAppender(appender);
		}
		return warnings;
	}

	@Test
	public void aConfiguredFloatingServerIsIgnoredForWantOfLicenceYetShownAsSetUp() throws Exception {
		// The server licence does not support floating, so the restart logs that the setting is
		// ignored.
		List<String> warnings = restartWithFloatingServer(floatingUrl);
		assertTrue(warnings.toString(), warnings.contains("The setting licenseService.floatingLicenseServerURI is ignored: the server license does not support floating licenses."));
		// A fresh lookup after the restart; the status still names the server as a client of the
		// configured URL, but not as a floating server itself.
		IInternalLicenseAdminService admin = ServerFixture.service(IInternalLicenseAdminService.class);
		FloatingSetupStatusDTO status = TeamServiceContext.runAsAdmin(() -> admin.getFloatingSetupStatus());
		assertTrue(status.isClient());
		assertEquals(floatingUrl, status.getServerURL());
		assertEquals(false, status.isServer());

		// a server neither local nor a friend: the client says why it cannot reach it
		String stranger = "http://localhost:1/other/";
		// The warnings of this restart are not checked; only the setup status afterwards is.
		restartWithFloatingServer(stranger);
		IInternalLicenseAdminService restarted = ServerFixture.service(IInternalLicenseAdminService.class);
		status = TeamServiceContext.runAsAdmin(() -> {
			// getLicenseTypes runs in the same admin call just before the status is read.
			restarted.getLicenseTypes();
			return restarted.getFloatingSetupStatus();
		});
		assertEquals(stranger, status.getServerURL());
		// The status keeps the configured URL and a connection error starting with the same text
		// as the client's own refusal.
		assertTrue(status.getConnectionError(), status.getConnectionError().startsWith("The floating license server " + stranger + " is neither"));
	}
}
