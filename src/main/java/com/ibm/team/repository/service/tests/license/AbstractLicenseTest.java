package com.ibm.team.repository.service.tests.license;

import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.license.IInternalLicenseAdminService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.InputStream;

import junit.framework.TestCase;

/**
 * The base of the licence tests on the running server: it starts the server unless it runs, adds
 * the licence keys the test names with {@link InstallLicenses} as the administrator, and reaches
 * the server's services.
 */
public abstract class AbstractLicenseTest extends TestCase {

	/**
	 * How long waitForFloatingLicense polls: 30 seconds in 500 ms steps, so about 60 tries.
	 */
	private static final long FLOATING_WAIT_MS = 30000;

	/**
	 * Whether this test started the server, so that tearDown stops only a server it started.
	 */
	private boolean startedServer;

	protected AbstractLicenseTest(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		startedServer = AbstractRemoteServiceTestCase.startServer();
		// The annotation is read from the public no-argument method named after the test;
		// getMethod throws NoSuchMethodException if there is none.
		InstallLicenses install = getClass().getMethod(getName()).getAnnotation(InstallLicenses.class);
		if (install != null) {
			for (String key : install.value()) {
				final byte[] bytes;
				// The whole resource is read before it is added, and the stream is closed either
				// way.
				try (InputStream in = getClass().getClassLoader().getResourceAsStream("licenses/" + key)) { //$NON-NLS-1$
					assertNotNull("No licence key " + key, in); //$NON-NLS-1$
					bytes = in.readAllBytes();
				}
				// Added as the administrator, one key at a time, in the order the annotation lists
				// them.
				TeamServiceContext.runAsAdmin(() -> {
					getService(ILicenseAdminService.class).addLicense(bytes);
					return null;
				});
			}
		}
	}

	@Override
	protected void tearDown() throws Exception {
		if (startedServer) {
			// Cleared first, so a second tearDown does not stop the server again.
			startedServer = false;
			AbstractRemoteServiceTestCase.stopServer();
		}
		super.tearDown();
	}

	protected <T> T getService(Class<T> serviceInterface) {
		return serviceInterface.cast(ServiceRegistry.getInstance().getService(serviceInterface.getName()));
	}

	protected IRepositoryItemService getRepoItemService() {
		return getService(IRepositoryItemService.class);
	}

	/**
	 * @return the public URL of the server's web app
	 */
	protected String getJazzServerUrl() {
		return getService(IServerDescriptionService.class).getPublicUriRoot();
	}

	/**
	 * @return the repository's URL: the server's web app
	 */
	protected String getRepositoryURL() {
		return getJazzServerUrl();
	}

	/**
	 * @return the floating licence type one of whose keys has the purchase id, or null
	 */
	protected IContributorLicenseType findFloatingType(String purchaseId) throws TeamRepositoryException {
		return TeamServiceContext.runAsAdmin(() -> getService(IInternalLicenseAdminService.class).getContributorLicenseType(purchaseId));
	}

	/**
	 * Waits until the floating licence type of the id is among the server's floating licences.
	 */
	protected void waitForFloatingLicense(String licenseId) throws TeamRepositoryException {
		long end = System.currentTimeMillis() + FLOATING_WAIT_MS;
		while (System.currentTimeMillis() < end) {
			for (IContributorLicenseType type : TeamServiceContext.runAsAdmin(() -> getService(ILicenseAdminService.class).getFloatingLicenseTypes())) {
				if (type.getId().equals(licenseId)) {
					return;
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and the test then fails.
				break;
			}
		}
		fail("The floating licence " + licenseId + " did not come"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
