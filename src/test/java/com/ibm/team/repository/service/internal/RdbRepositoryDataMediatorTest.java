/*
 * Starts the embedded server on free ports over new temporary directories before each test, and
 * stops it and deletes them after. Tests drive RdbRepositoryDataMediator directly. inTransaction
 * takes a pooled connection, builds a mediator over the shared state and current-state caches,
 * runs one piece of work, and commits or rolls back. save, fetch and rootId each wrap one
 * operation in it. The two cache fields are the only state kept between transactions. newCaches
 * replaces them so later reads go to the database, and one test puts older caches back to act as a
 * server that missed a write.
 */
package com.ibm.team.repository.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IConnectionRunnable;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdb.TransactionalConfigurationAwareCurrentStateCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalStateCache;
import com.ibm.team.server.embedded.Launcher;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The repository data mediator on the server's embedded Derby database, in a temporary data
 * directory: each unit of work runs in a transaction of its own, as the services over the mediator
 * run them.
 */
public class RdbRepositoryDataMediatorTest {

	/**
	 * The server reads this property to place its lock files. It is set before each start and
	 * cleared after each stop.
	 */
	private static final String TEMP_DIR_PROPERTY = "com.ibm.team.repository.tempDir";

	private File dataDir;
	private File lockDir;
	private TeamServiceContext previousContext;

	/** Who saves and deletes. */
	private final IContributorHandle contributor = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);

	/** The caches a server keeps for all its transactions. */
	private TransactionalStateCache stateCache;
	private TransactionalConfigurationAwareCurrentStateCache currentCache;

	/**
	 * One unit of work is given the transaction's mediator. Its result is returned from
	 * inTransaction only after a commit.
	 */
	private interface Work<T> {
		T run(RdbRepositoryDataMediator mediator) throws TeamRepositoryException;
	}

	@Before
	public void startServer() throws Exception {
		dataDir = Files.createTempDirectory("teamserver").toFile();
		lockDir = Files.createTempDirectory("locks").toFile();
		// The property must be set before Launcher.start, because the server locates its lock
		// folder from it.
		System.setProperty(TEMP_DIR_PROPERTY, lockDir.getAbsolutePath());
		Launcher.start(freePort(), freePort(), dataDir);
		// The caches are built after the server has started, since they take the component
		// metadata service from the registry.
		newCaches();
		// A context with no values is made current for the mediator's calls. The previous context
		// is kept so stopServer can restore it.
		previousContext = TeamServiceContext.setCurrent(new TeamServiceContext(null, null));
	}

	@After
	public void stopServer() throws Exception {
		TeamServiceContext.setCurrent(previousContext);
		Launcher.stop();
		System.clearProperty(TEMP_DIR_PROPERTY);
		// The directories are deleted only after Launcher.stop, once the server no longer uses
		// them.
		delete(dataDir);
		delete(lockDir);
	}

	private void newCaches() throws TeamRepositoryException {
		stateCache = new TransactionalStateCache(cmpms());
		// The current-state cache is built over the new state cache, so the two are always
		// replaced as a pair.
		currentCache = new TransactionalConfigurationAwareCurrentStateCache(cmpms(), null, null, stateCache);
	}

	private static IComponentMetadataProviderManagerService cmpms() {
		return (IComponentMetadataProviderManagerService) ServiceRegistry.getInstance().getService(IComponentMetadataProviderManagerService.class.getName());
	}

	private static IConnectionPoolService pool() {
		return (IConnectionPoolService) ServiceRegistry.getInstance().getService(IConnectionPoolService.class.getName());
	}

	/**
	 * Runs the work in a transaction: committed if it returns, rolled back if it throws.
	 */
	private <T> T inTransaction(final Work<T> work) throws TeamRepositoryException {
		return pool().withNewConnection(new IConnectionRunnable<T>() {
			public T run(Connection connection) throws TeamRepositoryException {
				RepositoryDatabase database = RepositoryDatabase.getCurrentDatabase();
				// Each transaction gets a new mediator, but every mediator shares the same two
				// caches. That sharing lets one transaction's results be served from the cache in
				// the next.
				RdbRepositoryDataMediator mediator = new RdbRepositoryDataMediator(cmpms(), currentCache, stateCache);
				boolean committed = false;
				try {
					// Auto-commit is turned off before the transaction begins and before the
					// mediator receives the connection. Every statement the work makes then
					// belongs to one transaction.
					connection.setAutoCommit(false);
					database.beginTransaction();
					mediator.setTxConnection(connection);
					T result = work.run(mediator);
					// preCommitNotify runs before commit. If it throws, committed is still false,
					// and the finally block rolls the work back.
					mediator.preCommitNotify();
					connection.commit();
					committed = true;
					return result;
				} catch (SQLException e) {
					throw new TeamRepositoryException(e.getMessage(), e);
				} finally {
					// The rollback runs only when the commit did not finish. A failure during
					// rollback is swallowed so the exception from the work is the one that
					// propagates.
					if (!committed) {
						try {
							connection.rollback();
						} catch (SQLException e) {
							// the failure of the work is reported
						}
					}
					// The database and the mediator are told whether the commit happened.
					// postCommitNotify runs only after a real commit, and rolledBack runs in every
					// other case.
					database.endTransaction(committed);
					if (committed) {
						mediator.postCommitNotify();
					} else {
						mediator.rolledBack();
					}
					try {
						// Auto-commit is switched back on before the connection returns to the
						// pool.
						connection.setAutoCommit(true);
					} catch (SQLException e) {
						// the connection goes back to the pool
					}
				}
			}
		});
	}

	private <T extends IItem> T save(final T workingCopy) throws TeamRepositoryException {
		return inTransaction(new Work<T>() {
			@SuppressWarnings("unchecked")
			public T run(RdbRepositoryDataMediator mediator) throws TeamRepositoryException {
				mediator.saveItemInTxn(workingCopy, contributor, null);
				// The fetch happens in the same transaction as the save. The result is the stored
				// state with its new state id, not the working copy passed in.
				return (T) mediator.fetchItem((ItemHandle) workingCopy.getItemHandle(), IRepositoryDataMediator.COMPLETE);
			}
		});
	}

	private Item fetch(final IItemHandle handle) throws TeamRepositoryException {
		return inTransaction(new Work<Item>() {
			public Item run(RdbRepositoryDataMediator mediator) throws TeamRepositoryException {
				return mediator.fetchItem((ItemHandle) handle, IRepositoryDataMediator.COMPLETE);
			}
		});
	}

	private UUID rootId() throws TeamRepositoryException {
		RepositoryRoot root = inTransaction(new Work<RepositoryRoot>() {
			public RepositoryRoot run(RdbRepositoryDataMediator mediator) throws TeamRepositoryException {
				return mediator.getRepositoryRoot(cmpms(), null);
			}
		});
		// A fresh database must already hold a repository root when the first transaction runs.
		assertNotNull("no repository root", root);
		return root.getItemId();
	}

	private static ContributorRecord newRecord(String... identities) {
		ContributorRecord record = (ContributorRecord) ItemUtil.itemTypeFor(RepositoryPackage.eINSTANCE.getContributorRecord()).createItem();
		addIdentities(record, identities);
		return record;
	}

	@SuppressWarnings("unchecked")
	private static void addIdentities(ContributorRecord record, String... identities) {
		for (String identity : identities) {
			ContributorIdentity id = (ContributorIdentity) EcoreUtil.create(RepositoryPackage.eINSTANCE.getContributorIdentity());
			// UUID.valueOf parses the string form. Callers pass UUID.generate().getUuidValue(), so
			// every string given here is a valid UUID.
			id.eSet(RepositoryPackage.eINSTANCE.getContributorIdentity_Id(), UUID.valueOf(identity));
			record.getIdentities().add(id);
		}
	}

	private static SimpleItem newMapping(String jpi, String url) {
		SimpleItem mapping = (SimpleItem) ItemUtil.itemTypeFor(RepositoryPackage.eINSTANCE.getJPIMapping()).createItem();
		mapping.eSet(RepositoryPackage.eINSTANCE.getJPIMapping_Jpi(), jpi);
		mapping.eSet(RepositoryPackage.eINSTANCE.getJPIMapping_Url(), url);
		return mapping;
	}

	@Test
	public void freshDatabaseGetsTheSchemaAndARootThatOutlivesARestart() throws Exception {
		// One flag per table, in the same order as names.
		final boolean[] tables = new boolean[4];
		pool().withNewConnection(new IConnectionRunnable<Object>() {
			public Object run(Connection connection) throws TeamRepositoryException {
				String[] names = { "ITEM_TYPES", "ITEM_STATES", "ITEM_CURRENTS", "DELETED_ITEMS" };
				try {
					for (int i = 0; i < names.length; i++) {
						// A result row from the metadata call means a table with that exact name
						// exists in the REPOSITORY schema.
						ResultSet rs = connection.getMetaData().getTables(null, "REPOSITORY", names[i], null);
						tables[i] = rs.next();
						rs.close();
					}
				} catch (SQLException e) {
					throw new TeamRepositoryException(e.getMessage(), e);
				}
				return null;
			}
		});
		for (boolean table : tables) {
			assertTrue("a table of the REPOSITORY schema is missing", table);
		}
		UUID root = rootId();

		// The server restarts on the same data directory with new caches. The root id read
		// afterwards must be the stored one, not a newly created root.
		Launcher.stop();
		Launcher.start(freePort(), freePort(), dataDir);
		newCaches();
		assertEquals(root, rootId());
	}

	@Test
	public void savedItemsAreFetchedCompleteAndEarlierAuditableStatesStay() throws Exception {
		SimpleItem mapping = save(newMapping("https://jpi/a", "https://host/a"));
		ContributorRecord first = save(newRecord(UUID.generate().getUuidValue()));
		// Dropping the caches forces the following fetches to read the saved states from the
		// database.
		newCaches();

		SimpleItem fetchedMapping = (SimpleItem) fetch(mapping.getItemHandle());
		assertEquals("https://host/a", fetchedMapping.eGet(RepositoryPackage.eINSTANCE.getJPIMapping_Url()));
		assertEquals(mapping.getStateId(), fetchedMapping.getStateId());
		// EcoreUtil.equals compares the two objects structurally, including the contained
		// identities.
		assertTrue(EcoreUtil.equals((EObject) first, (EObject) fetch(first.getItemHandle())));

		ContributorRecord copy = (ContributorRecord) first.getWorkingCopy();
		addIdentities(copy, UUID.generate().getUuidValue());
		ContributorRecord second = save(copy);
		// The new state's predecessor is the state the working copy was taken from.
		assertEquals(first.getStateId(), second.getPredecessor());
		newCaches();

		assertEquals(2, ((ContributorRecord) fetch(first.getItemHandle())).getIdentities().size());
		IItem earlier = inTransaction(new Work<IItem>() {
			public IItem run(RdbRepositoryDataMediator mediator) throws TeamRepositoryException {
				// Fetching by the first state's handle returns that older state with its single
				// identity, even though the current state now has two.
				return mediator.fetchState((ItemHandle) first.getStateHandle(), IRepositoryDataMediator.COMPLETE);
			}
		});
		assertTrue(EcoreUtil.equals((EObject) first, (EObject) earlier));
	}

	@Test
	public void saveFromAStaleStateIsRefused() throws Exception {
		ContributorRecord first = save(newRecord());
		// This save moves the current state forward. A second working copy taken from first still
		// starts from the old state and must be refused.
		save((ContributorRecord) first.getWorkingCopy());
		try {
			save((ContributorRecord) first.getWorkingCopy());
			fail("a save from a state that is no longer current was accepted");
		} catch (StaleDataException e) {
			// refused
		}
	}

	@Test
	public void staleSaveTheCachesMissIsRefusedWhenWritten() throws Exception {
		ContributorRecord first = save(newRecord());
		// The old caches saw first's save but will never see the next one.
		TransactionalStateCache otherStates = stateCache;
		TransactionalConfigurationAwareCurrentStateCache otherCurrents = currentCache;
		newCaches();
		save((ContributorRecord) first.getWorkingCopy());

		// caches that did not see the save, as those of another server of a cluster
		stateCache = otherStates;
		// With the old caches restored, the cached current state is still first's. The save gets
		// past the caches and is refused only when the database row is written.
		currentCache = otherCurrents;
		try {
			save((ContributorRecord) first.getWorkingCopy());
			fail("a save over a replaced state was written");
		} catch (StaleDataException e) {
			// refused when the current state was to be moved
		}
	}

	@Test
	public void deletedItemIsGoneAndDeletingAMissingItemFails() throws Exception {
		final ContributorRecord record = save(newRecord());
		Work<Object> delete = new Work<Object>() {
			public Object run(RdbRepositoryDataMediator mediator) throws TeamRepositoryException {
				mediator.deleteItemInTxn(record.getItemHandle(), contributor);
				return null;
			}
		};
		inTransaction(delete);
		// The mediator's fetch returns null for a deleted item instead of throwing. This is
		// checked once against the caches and once again after they are dropped.
		assertNull(fetch(record.getItemHandle()));
		newCaches();
		assertNull(fetch(record.getItemHandle()));
		try {
			// Running the same delete a second time finds no item to delete and throws.
			inTransaction(delete);
			fail("a missing item was deleted");
		} catch (ItemNotFoundException e) {
			// not found when the delete was written
		}
	}

	@Test
	public void simpleItemIsReadAgainAfterItsCacheEntriesAreDropped() throws Exception {
		final SimpleItem mapping = save(newMapping("https://jpi/b", "https://host/b"));
		Item fetched = inTransaction(new Work<Item>() {
			public Item run(RdbRepositoryDataMediator mediator) throws TeamRepositoryException {
				// The cached entries are dropped and the item is fetched in the same transaction,
				// so the state must be read again from the database.
				mediator.invalidateCachedItem(mapping.getItemHandle());
				return mediator.fetchItem((ItemHandle) mapping.getItemHandle(), IRepositoryDataMediator.COMPLETE);
			}
		});
		assertEquals(mapping.getStateId(), fetched.getStateId());
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system choose a free port. The socket is closed before the port number
		// is returned.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void delete(File dir) throws IOException {
		if (dir != null && dir.exists()) {
			try (Stream<Path> paths = Files.walk(dir.toPath())) {
				// Sorting in reverse puts deeper paths first, so files are deleted before the
				// directories that hold them.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
