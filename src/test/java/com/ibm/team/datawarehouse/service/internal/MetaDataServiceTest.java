/*
 * Tests the data warehouse's metadata service on a server this class starts and stops itself. Some
 * tests set system properties that the service reads on each call, and stop clears them again. One
 * test contributes a snapshot extension to the running platform's extension registry, using the
 * launcher's token read by reflection. It checks that the snapshot is registered, that its service
 * is made only on first request and then cached, and that its remote tables are completed from the
 * local ones. Removing the extension unregisters it again. The nested classes exist only to be
 * named by that contribution.
 */
package com.ibm.team.datawarehouse.service.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.internal.DatawarehouseFactory;
import com.ibm.team.datawarehouse.service.AbstractSnapshotService;
import com.ibm.team.datawarehouse.service.AbstractTableDescriptorFactory;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService.ProviderType;
import com.ibm.team.datawarehouse.service.IMetaDataService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.datawarehouse.service.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.server.embedded.Launcher;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.osgi.util.NLS;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data warehouse's metadata from the server's start: the declared snapshot, the settings, and
 * snapshots contributed and removed while the server runs.
 */
public class MetaDataServiceTest {

	private static final String VALIDATION = "VALIDATION_REMOTE_SNAPSHOT";

	/**
	 * Started and stopped by the BeforeClass and AfterClass methods rather than as a rule.
	 */
	private static final ServerFixture SERVER = new ServerFixture();

	/** The test snapshots made so far. */
	static int snapshotsMade;

	/**
	 * A service that does nothing: it cannot run or be configured, and its ping and update both
	 * report success.
	 */
	public static class TestSnapshot extends AbstractSnapshotService {

		public TestSnapshot() {
			snapshotsMade++;
		}

		public boolean canRun() {
			return false;
		}

		public boolean isConfigurable() {
			return false;
		}

		public boolean pingConnection() {
			return true;
		}

		public boolean updateSnapshot(IContext context) {
			return true;
		}
	}

	/** Adds the tables its class name ends with: the local ones A and B, the remote one A. */
	public static class LocalTables extends AbstractTableDescriptorFactory {
		/**
		 * The names come from this hook, which RemoteTables overrides; recreateTableDescriptors
		 * adds one table descriptor per name to the snapshot descriptor.
		 */
		String[] names() {
			return new String[] { "A", "B" };
		}

		@Override
		public void recreateTableDescriptors() {
			for (String name : names()) {
				ITableDescriptor table = DatawarehouseFactory.eINSTANCE.createTableDescriptor();
				table.setName(name);
				getSnapshotDescriptor().getTableDescriptors().add(table);
			}
		}
	}

	/**
	 * Only A, so a remote descriptor lacks B until B is copied from the local tables.
	 */
	public static class RemoteTables extends LocalTables {
		@Override
		String[] names() {
			return new String[] { "A" };
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		SERVER.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		SERVER.stop();
		// Clears every property a test sets, so later test classes in this JVM see them unset.
		for (String name : new String[] { "datawarehouse.provider", "snapshot.time", "auth.type" }) {
			System.clearProperty(name);
		}
	}

	private static IMetaDataService metaData() {
		return ServerFixture.service(IMetaDataService.class);
	}

	private static String tableNames(ISnapshotDescriptor descriptor) {
		List<String> names = new ArrayList<String>();
		for (ITableDescriptor table : descriptor.getTableDescriptors()) {
			names.add(table.getName());
		}
		return names.toString();
	}

	/**
	 * Checks up to 100 times, 50 ms apart, about five seconds in all, then asserts once more so a
	 * timeout fails on the condition's last value.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	@Test
	public void theValidationSnapshotIsDeclared() throws Exception {
		// At start VALIDATION is the only snapshot, a remote, hidden one at version 1; an unknown
		// name gives null rather than an error.
		assertArrayEquals(new String[] { VALIDATION }, metaData().getSnapshotNames());
		ISnapshotService snapshot = metaData().getSnapshotService(VALIDATION);
		assertEquals(VALIDATION, snapshot.getDisplayName());
		assertEquals(ISnapshotService.SnapshotType.remote, snapshot.getSnapshotType());
		assertTrue(snapshot.isHidden());
		assertNull(metaData().getSnapshotService("NO_SUCH_SNAPSHOT"));
		assertEquals("1", metaData().getSnapshotDescriptor(ProviderType.local, VALIDATION).getVersion());
	}

	@Test
	public void settings() throws Exception {
		System.setProperty("datawarehouse.provider", "remote");
		assertEquals(ProviderType.remote, metaData().getProviderType());
		System.setProperty("datawarehouse.provider", "bogus");
		try {
			metaData().getProviderType();
			fail();
		} catch (TeamRepositoryException e) {
			assertEquals(NLS.bind(Messages.getString("InternalDataWarehouseService.4"), "bogus"), e.getMessage());
		}
		// An empty snapshot.time gives -1, and a number gives that hour.
		System.setProperty("snapshot.time", "");
		assertEquals(-1, metaData().getSnapshotHour());
		System.setProperty("snapshot.time", "2");
		assertEquals(2, metaData().getSnapshotHour());
	}

	@Test
	public void setDbPropertiesSetsTheWarehouseVendor() throws Exception {
		IInternalDataWarehouseService warehouse = ServerFixture.service(IInternalDataWarehouseService.class);
		metaData().setDbProperties("ORACLE", "RI");
		assertEquals("ORACLE", warehouse.getDbVendor());
		metaData().setDbProperties("DERBY", "RI");
		assertEquals("DERBY", warehouse.getDbVendor());
	}

	/**
	 * An auth.type no contributed type names stands for the default type; a named one for itself.
	 */
	@Test
	public void anUnknownAuthTypeIsTheDefault() throws Exception {
		System.setProperty("auth.type", "bogus");
		assertEquals(IInternalDataWarehouseService.AuthType.BASIC, metaData().getXdcAuthType());
		System.setProperty("auth.type", "form");
		assertEquals(IInternalDataWarehouseService.AuthType.FORM, metaData().getXdcAuthType());
	}

	/**
	 * A snapshot contributed while the server runs is known at once, its service made on the first
	 * request; its remote tables are the remote factory's with the missing local ones copied, also
	 * when the warehouse's vendor changes; once its extension is removed it is unknown.
	 */
	@Test
	public void aContributedSnapshotIsRegisteredLazilyAndRemoved() throws Exception {
		// Declares TEST_SNAPSHOT with LocalTables as its factory, RemoteTables as its remote
		// factory and TestSnapshot as its service, each named by class so the registry can load
		// it.
		String xml = "<?xml version=\"1.0\"?><plugin><extension id=\"test\" point=\"com.ibm.team.datawarehouse.service.snapshotDescriptor\">"
				+ "<snapshot name=\"TEST_SNAPSHOT\" displayName=\"Test\" factoryClass=\"" + LocalTables.class.getName() + "\" remoteFactoryClass=\""
				+ RemoteTables.class.getName() + "\"><extensionService class=\"" + TestSnapshot.class.getName() + "\"/></snapshot></extension></plugin>";
		// The registry's add and remove calls take a token, which the launcher keeps in a private
		// static field.
		Field token = Launcher.class.getDeclaredField("masterToken");
		token.setAccessible(true);
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// false keeps the contribution from being persisted, so it lasts only for this run.
		registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new RegistryContributor("dw.test", "dw.test", null, null), false, "test", null,
				token.get(null));
		// The service learns of the addition asynchronously, so the test waits for the name to
		// appear.
		await(() -> Arrays.asList(metaData().getSnapshotNames()).contains("TEST_SNAPSHOT"));
		// Knowing the name did not make the service; the first getSnapshotService does, and the
		// second returns the same instance.
		assertEquals(0, snapshotsMade);
		ISnapshotService snapshot = metaData().getSnapshotService("TEST_SNAPSHOT");
		assertEquals("Test", snapshot.getDisplayName());
		assertSame(snapshot, metaData().getSnapshotService("TEST_SNAPSHOT"));
		assertEquals(1, snapshotsMade);

		ISnapshotDescriptor local = metaData().getSnapshotDescriptor(ProviderType.local, "TEST_SNAPSHOT");
		ISnapshotDescriptor remote = metaData().getSnapshotDescriptor(ProviderType.remote, "TEST_SNAPSHOT");
		// The remote tables are A from the remote factory plus B copied from the local descriptor.
		assertEquals("[A, B]", tableNames(remote));
		// Switching the vendor away and back leaves the same two tables, and the copied B is a
		// separate object from the local one.
		metaData().setDbProperties("ORACLE", null);
		metaData().setDbProperties("DERBY", null);
		assertEquals("[A, B]", tableNames(remote));
		assertNotSame(local.getTableDescriptor("B"), remote.getTableDescriptor("B"));

		// The extension's unique id is the contributor's namespace, a dot, and the id given in the
		// XML.
		IExtension extension = registry.getExtension("dw.test.test");
		registry.removeExtension(extension, token.get(null));
		// Removal is also seen asynchronously; once it is, the name is gone and asking for its
		// service gives null.
		await(() -> !Arrays.asList(metaData().getSnapshotNames()).contains("TEST_SNAPSHOT"));
		assertNull(metaData().getSnapshotService("TEST_SNAPSHOT"));
		assertFalse(Arrays.asList(metaData().getSnapshotNames()).contains("TEST_SNAPSHOT"));
	}
}
