/*
 * Tests the configuration cache service of a server started once for the whole class, through its
 * public and internal interfaces. Before each test, four configurations are created under a fresh
 * prefix: a workspace with no parent, a snapshot of it, a workspace on that snapshot and a change
 * set on that workspace. The prefix keeps each test's ids apart on the shared server. Tests map
 * concepts to versions and storage, then check lookups through parents and dependencies,
 * immutability, archiving, deletion, query scope, rollback, counters and error messages. A context
 * with a generated contributor id is current for the whole class, and the previous context is
 * restored at the end.
 */
package com.ibm.team.repository.service.internal.vvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService.QueryExecutorContext;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService.VersionAndStorage;
import com.ibm.team.repository.service.vvc.ImmutableConfigurationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The configuration cache service of a running server, through its interfaces: each test builds a
 * stream s1, a baseline b1 of it, a stream s2 on b1 and a change set c1 on s2, under ids of its
 * own.
 */
public class VVCConfigurationCacheServiceTest {

	/**
	 * One server for every test in the class, started and stopped by the class-level methods.
	 */
	private static final ServerFixture server = new ServerFixture();
	private static TeamServiceContext previousContext;

	private IVVCConfigurationCacheService vvc;
	private String s1, b1, s2, c1;

	@BeforeClass
	public static void startServer() throws Exception {
		server.start();
		TeamServiceContext context = new TeamServiceContext(null, null);
		// The context that setCurrent replaces is kept so that stopServer can put it back.
		context.setContributorUUID(UUID.generate());
		previousContext = TeamServiceContext.setCurrent(context);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Restores the context before stopping the server, the reverse of the start order.
		TeamServiceContext.setCurrent(previousContext);
		server.stop();
	}

	@Before
	public void createConfigurations() throws Exception {
		vvc = ServerFixture.service(IVVCConfigurationCacheService.class);
		// A fresh UUID as prefix means ids created by earlier tests on the same server never
		// collide with this test's ids.
		String prefix = UUID.generate().getUuidValue();
		s1 = prefix + "s1";
		b1 = prefix + "b1";
		s2 = prefix + "s2";
		c1 = prefix + "c1";
		// Each configuration is created after the one it names as parent, giving the chain s1, b1,
		// s2, c1 from root to change set.
		vvc.createConfiguration(s1, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
		vvc.createConfiguration(b1, s1, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
		vvc.createConfiguration(s2, b1, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
		vvc.createConfiguration(c1, s2, IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET);
	}

	private void map(String configurationId, String concept, String version, String storage) throws TeamRepositoryException {
		// Adds a single mapping; the third argument lists concepts to remove and is null here, so
		// nothing is removed.
		vvc.updateConfiguration(configurationId, Collections.singletonMap(concept, new VersionAndStorage(version, storage)), null);
	}

	private static IInternalVVCConfigurationCacheService internal() {
		return ServerFixture.service(IInternalVVCConfigurationCacheService.class);
	}

	@Test
	public void configurationsKnowTheirTypeAndParent() throws Exception {
		assertEquals(IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET, vvc.getConfigurationType(c1));
		assertEquals(s2, vvc.getParent(c1));
		assertEquals(b1, vvc.getParent(s2));
		// The root workspace was created with a null parent and reports none.
		assertNull(vvc.getParent(s1));
	}

	@Test
	public void updateMapsAConceptAndASecondUpdateRetiresTheFirstVersion() throws Exception {
		map(c1, "k", "v1", "st1");
		assertEquals("v1", vvc.getVersionInConfiguration(c1, "k"));
		assertTrue(vvc.isStorageURLInConfiguration(c1, "st1"));
		// Keeps the item id of the first version so the retired item can still be fetched after
		// the second update.
		UUID firstVersion = vvc.getVersionsInConfiguration(c1, Arrays.asList("k")).get("k").itemId;

		map(c1, "k", "v2", "st2");
		assertEquals("v2", vvc.getVersionInConfiguration(c1, "k"));
		// The storage of the replaced version no longer counts as part of the configuration.
		assertFalse(vvc.isStorageURLInConfiguration(c1, "st1"));
		Version retired = (Version) ServerFixture.service(IRepositoryItemService.class).fetchItem(
				ItemUtil.createItemHandle(VvcmodelPackage.eINSTANCE.getVersion(), firstVersion, null), IRepositoryItemService.COMPLETE);
		// The first version item still exists but is no longer marked current.
		assertFalse(retired.isCurrent());
	}

	@Test
	public void parentsMappingsAreFoundButNotExplicitAndRemovalHidesThem() throws Exception {
		map(s2, "ks", "vs", "sts");
		// The change set finds its parent's mapping, but only the configuration that made the
		// mapping holds it explicitly.
		assertEquals("vs", vvc.getVersionInConfiguration(c1, "ks"));
		assertFalse(vvc.isVersionExplicitInConfiguration(c1, "ks", "vs"));
		assertTrue(vvc.isVersionExplicitInConfiguration(s2, "ks", "vs"));

		// Removing the concept in the child hides the parent's mapping from the child only; the
		// parent keeps it.
		vvc.updateConfiguration(c1, null, Arrays.asList("ks"));
		assertNull(vvc.getVersionInConfiguration(c1, "ks"));
		assertEquals("vs", vvc.getVersionInConfiguration(s2, "ks"));
		Map<String, VersionAndStorage> versions = vvc.getVersionsInConfiguration(c1, Arrays.asList("ks", "unknown"));
		// Every concept asked for is a key of the result, and an unknown one has a null value.
		assertEquals(new HashSet<String>(Arrays.asList("ks", "unknown")), versions.keySet());
		assertNull(versions.get("unknown"));
	}

	@Test
	public void dependenciesAddTheirMappingsUntilRemoved() throws Exception {
		String s3 = s1 + "3";
		vvc.createConfiguration(s3, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
		map(s3, "k3", "v3", "st3");

		// A dependency adds its mappings to the dependent configuration until it is removed, after
		// which the lookup gives null.
		vvc.addDependencies(s2, Arrays.asList(s3));
		assertEquals("v3", vvc.getVersionInConfiguration(s2, "k3"));
		assertEquals(Arrays.asList(s3), vvc.getDependencies(s2));

		vvc.removeDependencies(s2, Arrays.asList(s3));
		assertTrue(vvc.getDependencies(s2).isEmpty());
		assertNull(vvc.getVersionInConfiguration(s2, "k3"));
	}

	@Test
	public void dependenciesThatFormACycleAreAnswered() throws Exception {
		String s3 = s1 + "3";
		vvc.createConfiguration(s3, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
		vvc.addDependencies(s2, Arrays.asList(s3));
		vvc.addDependencies(s3, Arrays.asList(s2));
		// With the two workspaces depending on each other, the answer still ends, listing s3 first
		// and then s2 itself.
		assertEquals(Arrays.asList(s3, s2), vvc.getDependencies(s2));
	}

	@Test
	public void dependenciesAreRemovedAfterAnotherDependentWasDeleted() throws Exception {
		String s3 = s1 + "3";
		vvc.createConfiguration(s3, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
		vvc.addDependencies(s2, Arrays.asList(c1, s3));
		// The deleted change set was one of the dependencies; removing the other one afterwards
		// must still succeed and leave the list empty.
		vvc.deleteConfiguration(c1);

		vvc.removeDependencies(s2, Arrays.asList(s3));
		assertTrue(vvc.getDependencies(s2).isEmpty());
	}

	@Test
	public void immutableChangeSetsAndBaselinesRefuseUpdates() throws Exception {
		// Making the change set immutable changes its reported type to the immutable change-set
		// type.
		vvc.makeConfigurationImmutable(c1);
		assertEquals(IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET_IMMUTABLE, vvc.getConfigurationType(c1));
		// A snapshot refuses updates from the moment it is created, and the change set refuses
		// them after the call above.
		for (String id : Arrays.asList(c1, b1)) {
			try {
				map(id, "k", "v", "st");
				fail("an immutable configuration was updated: " + id);
			} catch (ImmutableConfigurationException e) {
				// refused
			}
		}
	}

	@Test
	public void archivedChangeSetReleasesItsStorageAndOnlyChangeSetsAreDeleted() throws Exception {
		// Times one second on either side of the test bound the window for the
		// unreferenced-storage query.
		long since = System.currentTimeMillis() - 1000;
		map(c1, "ka", "va", "sta");
		vvc.archiveConfiguration(c1);
		assertTrue(vvc.isConfigurationArchived(c1));
		// Archiving the change set leaves its storage unreferenced, so that storage appears within
		// the window.
		IDataQueryResult unreferenced = internal().getUnreferencedStorageURLsSince(since, System.currentTimeMillis() + 1000);
		Set<String> storage = new HashSet<String>();
		while (unreferenced.hasNext()) {
			storage.add(unreferenced.nextDataRow().getString(0));
		}
		assertTrue(storage.contains("sta"));

		vvc.unArchiveConfiguration(c1);
		assertFalse(vvc.isConfigurationArchived(c1));
		// With the change set unarchived again, the workspace above it cannot be archived.
		try {
			vvc.archiveConfiguration(s2);
			fail("a stream with an open change set was archived");
		} catch (TeamRepositoryException e) {
			assertEquals("Child is unarchived", e.getMessage());
		}

		// A change set can be deleted, but deleting a workspace is refused and it stays among all
		// configurations.
		vvc.deleteConfiguration(c1);
		assertFalse(vvc.getAllConfigurations().contains(c1));
		try {
			vvc.deleteConfiguration(s1);
			fail("a stream was deleted");
		} catch (TeamRepositoryException e) {
			assertTrue(vvc.getAllConfigurations().contains(s1));
		}
	}

	@Test
	public void newMappingsAllConfigurationsAndQueryScope() throws Exception {
		long since = System.currentTimeMillis() - 1000;
		map(s2, "kn", "vn", "stn");
		map(c1, "kc", "vc", "st2");
		// The new mappings since the start time include the one just made on the workspace.
		assertEquals(new VersionAndStorage("vn", "stn"), internal().getNewMappingsSince(s2, since).get("kn"));
		assertTrue(vvc.getAllConfigurations().containsAll(Arrays.asList(s1, b1, s2, c1)));
		// The change set's scope covers its own storage, while the root workspace's scope does not
		// cover storage mapped only in its descendant.
		assertTrue(internal().getQueryFilterExecutor(Arrays.asList(c1), QueryExecutorContext.TEXT).checkQueryScopeFor("st2"));
		assertFalse(internal().getQueryFilterExecutor(Arrays.asList(s1), QueryExecutorContext.TEXT).checkQueryScopeFor("st2"));
	}

	/**
	 * A root among the ids of a scope does not hide the parents of the ids after it.
	 */
	@Test
	public void scopeAfterARootStillIncludesParents() throws Exception {
		map(s2, "kp", "vp", "stp");
		// The storage mapped on s2 is in scope because c1, listed after the root s1, still brings
		// its parent s2 in.
		assertTrue(internal().getQueryFilterExecutor(Arrays.asList(s1, c1), QueryExecutorContext.STRUCTURED).checkQueryScopeFor("stp"));
	}

	@Test
	public void updateInATransactionThatRollsBackLeavesNoMapping() throws Exception {
		try {
			// The work maps a concept and then throws, so the transaction rolls back and the
			// caller receives the exception with its message.
			ServerFixture.service(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Object>() {
				public Object run() throws TeamRepositoryException {
					map(c1, "kr", "vr", "str");
					throw new TeamRepositoryException("the work fails");
				}
			});
			fail("the failure of the work was not reported");
		} catch (TeamRepositoryException e) {
			assertEquals("the work fails", e.getMessage());
		}
		// After the rollback, no mapping for the concept is left.
		assertNull(vvc.getVersionInConfiguration(c1, "kr"));
	}

	@Test
	public void countersOfTheServiceExist() throws Exception {
		Set<String> groups = new HashSet<String>(Arrays.asList(ServerFixture.service(ICounterService.class).getGroups()));
		// All three counter groups of the service must be registered with the counter service.
		assertTrue(groups.containsAll(Arrays.asList(VVCConfigurationCacheService.VVC_SERVICE_GROUP, VVCConfigurationCacheService.VVC_INTERNAL_SERVICE_GROUP,
				VVCConfigurationCacheService.VVC_INTERNAL_CONCRETE_SERVICE_GROUP)));
	}

	@Test
	public void mistakesAreRefusedWithTheirMessages() throws Exception {
		try {
			// Each mistake has its own exception: an unknown type an IllegalArgumentException, an
			// id used twice and a migration-only call outside migration a TeamRepositoryException.
			vvc.createConfiguration("x", null, "nonsense");
			fail("an unknown type was accepted");
		} catch (IllegalArgumentException e) {
			assertEquals("Illegal value for configurationTypeString:  nonsense", e.getMessage());
		}
		try {
			vvc.createConfiguration(s1, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
			fail("an id was used twice");
		} catch (TeamRepositoryException e) {
			assertEquals("configurationId already exists: " + s1, e.getMessage());
		}
		try {
			vvc.markAllVersionsAsUnReferenced(s1);
			fail("a migration call was accepted outside migration");
		} catch (TeamRepositoryException e) {
			assertTrue(e.getMessage().startsWith("This API should be invoked during migration only"));
		}
	}
}
