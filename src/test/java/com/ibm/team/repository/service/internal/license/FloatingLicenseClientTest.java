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
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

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
	private static String floatingUrl;

	@BeforeClass
	public static void start() throws Exception {
		server.start();
		floating.start(0);
		floatingUrl = "http://localhost:" + floating.getPort() + RefusingFloatingLicenseServer.ROOT;
		FriendsConfig.addFriend("floating", URI.create(floatingUrl + "rootservices"), "key", "secret", Collections.singletonList(floatingUrl));
	}

	@AfterClass
	public static void stop() throws Exception {
		floating.stop();
		server.stop();
	}

	private static FloatingLicenseClient client(String url) {
		return new FloatingLicenseClient(url, ServerFixture.service(IAuthenticatingClientService.class),
				ServerFixture.service(IServerDescriptionService.class));
	}

	@Test
	public void theRefusingServerListsNoLicenseAndNoneInUse() throws Exception {
		FloatingLicenseClient client = client(floatingUrl);
		assertTrue(client.isFriendRegistered(floatingUrl));
		assertEquals(false, TeamServiceContext.runAsAdmin(() -> client.getFloatingPolicies()).iterator().hasNext());
		JSONObject inUse = TeamServiceContext.runAsAdmin(() -> client.getLicensesInUse("p"));
		assertEquals(0L, inUse.get("used"));
	}

	@Test
	public void aManagedCheckoutIsRefusedWithTheServersMessageAndNoLeaseIsCached() throws Exception {
		IRepositoryItemService items = ServerFixture.service(IRepositoryItemService.class);
		IContributor admin = (IContributor) items.fetchItem(IContributor.ITEM_TYPE.createItemHandle(Contributor.ADMIN_UUID, null), null);
		IClientAccessLicenseType license = MergedContributorLicenseType.addKeyToType(new ContributorLicenseKey("p", "Test"), null);
		FloatingLicenseCheckoutRequest request = new FloatingLicenseCheckoutRequest(admin, license, "op",
				new FloatingLicenseClient.StaticRepoInfoProvider(items.getRepositoryRoot(), null), IFloatingLicenseAdvisor.DEFAULT, null);
		ManagedFloatingLicenseClient managed = new ManagedFloatingLicenseClient(floatingUrl, ServerFixture.service(IDistributedOperationService.class),
				ServerFixture.service(IServerDescriptionService.class), ServerFixture.service(IAuthenticatingClientService.class), 30000L);
		try {
			TeamServiceContext.runAsAdmin(() -> managed.checkoutLicense(request));
			fail("checked out");
		} catch (LicenseNotGrantedException e) {
			assertEquals("The floating license server has no license to lease.", e.getMessage());
			assertTrue(e.getCause() instanceof TeamRepositoryException);
		} finally {
			managed.shutdown();
		}
		assertTrue(managed.getActiveLeases(Collections.singletonList(license)).isEmpty());
	}

	@Test
	public void aServerNeitherLocalNorAFriendIsNamedInTheError() throws Exception {
		String stranger = "http://localhost:1/other/";
		try {
			TeamServiceContext.runAsAdmin(() -> client(stranger).getFloatingPolicies());
			fail("listed");
		} catch (TeamRepositoryException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("The floating license server " + stranger + " is neither this server nor a friend"));
		}
		// the validator that a slow validation of the settings runs says the same
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("licenseService.calEnableLogging", Boolean.FALSE);
		properties.put("licenseService.floatingLicenseServerURI", stranger);
		Map<String, Object> services = new HashMap<String, Object>();
		services.put(IAuthenticatingClientService.class.getName(), ServerFixture.service(IAuthenticatingClientService.class));
		services.put(IServerDescriptionService.class.getName(), ServerFixture.service(IServerDescriptionService.class));
		IStatus status = TeamServiceContext.runAsAdmin(() -> new LicenseServiceConfigurationValidator().validateProperties(properties, false, services))
				.get("licenseService.floatingLicenseServerURI");
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertTrue(status.getMessage(), status.getMessage().startsWith("The floating license server " + stranger + " is neither"));
	}
}
