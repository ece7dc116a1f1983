/*
 * Sets up the repository database when activated, then hands out on demand one schema mapping per
 * model package and one mediator service per concrete item class, each made once and cached in a
 * concurrent map. Activation builds the shared mediator dependencies and the generic
 * serialized-document service, and makes its RepositoryDatabase the current one. It then creates
 * the REPOSITORY schema, maps the repository package, and finds or creates the repository root.
 * Mapping a package creates its missing tables at once, so a later mediator lookup for that
 * package's classes finds them. Deactivation empties both caches.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.ContributorRecordMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IGenericMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.SerializedDocumentGenericMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.SerializedDocumentMediatorService;
import com.ibm.team.repository.service.internal.db.util.JdbcDB;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ItemContextMediatorService;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IConnectionRunnable;
import com.ibm.team.repository.service.internal.rdb.PluggableJdbcDbBuilder;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdb.TransactionalConfigurationAwareCurrentStateCache;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;
import com.ibm.team.repository.service.internal.rdb.TransactionalStateCache;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * Keeps the components of the repository, one per model package with item classes, and the
 * mediator services of their item types. On activation it sets up the repository database: the
 * tables of the REPOSITORY schema and of the repository's own items, and on the first start the
 * repository root. The tables of another component are created when its items are first stored.
 * Every item type is stored as serialized documents (see {@link SerializedDocumentMediatorService}).
 */
public class ComponentMetadataProviderManagerService extends AbstractService implements IComponentMetadataProviderManagerService {

	/**
	 * Keyed by namespace URI and filled only inside the synchronized block of
	 * getProviderForPackage, so each package is mapped, and its tables created, at most once per
	 * activation.
	 */
	private final Map<String, IComponentMetadataProvider> providers = new ConcurrentHashMap<String, IComponentMetadataProvider>();
	/**
	 * One mediator service per concrete item class; the putIfAbsent cast in getMediatorService
	 * holds because this map is created as a ConcurrentHashMap.
	 */
	private final Map<EClass, IMediatorService> mediatorServices = new ConcurrentHashMap<EClass, IMediatorService>();

	private IConnectionPoolService connectionPool;
	private MediatorDependencies dependencies;
	private IGenericMediatorService genericService;
	private RepositoryDatabase database;

	@Override
	protected void activate() {
		// Activation fails with the IllegalStateException from setUp if the database cannot be
		// prepared.
		setUp();
	}

	private void setUp() {
		connectionPool = getService(IConnectionPoolService.class);
		// The dependencies must exist before getProviderForPackage first runs, because it
		// registers each mapped schema name with their query rewriter.
		dependencies = new MediatorDependencies(connectionPool.getProvider(), getService(ITimeService.class));
		genericService = new SerializedDocumentGenericMediatorService(dependencies);
		database = new RepositoryDatabase(connectionPool.getProvider(), connectionPool);
		// Published before the schema work below, so code run during it can reach this database
		// through RepositoryDatabase.getCurrentDatabase.
		RepositoryDatabase.setCurrentDatabase(database);
		try {
			connectionPool.withNewConnection(new IConnectionRunnable<Object>() {
				public Object run(Connection connection) throws TeamRepositoryException {
					// The boolean result only decides the log line: when the tables already exist,
					// nothing is logged.
					if (database.createRepositorySchema(connection)) {
						getLog().info("Created the tables of the repository"); //$NON-NLS-1$
					}
					return null;
				}
			});
			// Maps the repository's own package and creates its item tables; this must come before
			// ensureRepositoryRoot, which saves and fetches the root through those tables.
			getProviderForPackage(RepositoryPackage.eNS_URI);
			RepositoryRoot root = ensureRepositoryRoot();
			getLog().info(NLS.bind("Repository root {0}", root.getItemId())); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			// Wrapping the checked exception as unchecked lets activate fail without a throws
			// clause.
			throw new IllegalStateException("Failed to set up the repository database", e); //$NON-NLS-1$
		}
	}

	@Override
	protected void deactivate() {
		// Clears the current database only if it is still this instance, so a database set by
		// another activation is left in place.
		if (RepositoryDatabase.getCurrentDatabase() == database) {
			RepositoryDatabase.setCurrentDatabase(null);
		}
		mediatorServices.clear();
		providers.clear();
	}

	/**
	 * @return the serialized-document mediator service of a concrete item class of a registered
	 *         model package, or null for another class
	 */
	public IMediatorService getMediatorService(EClass itemClass) {
		// Fast path with no lock: a class seen before gets the same service object every time.
		IMediatorService service = mediatorServices.get(itemClass);
		if (service != null) {
			return service;
		}
		// Abstract classes, classes with no item type and classes outside any package get null
		// rather than an exception.
		if (itemClass.isAbstract() || ItemUtil.itemTypeFor(itemClass) == null || itemClass.getEPackage() == null) {
			return null;
		}
		ItemTableMap tableMap;
		try {
			// The first lookup for a class of a package not yet mapped also maps that package and
			// creates its tables.
			tableMap = getProviderForPackage(itemClass.getEPackage().getNsURI()).getSchemaMap().getTableMap(itemClass);
		} catch (MappingException e) {
			getLog().error(NLS.bind("No tables for the item class {0}", itemClass.getName()), e); //$NON-NLS-1$
			return null;
		}
		// Only the contributor record class gets ContributorRecordMediatorService, which also
		// takes an ItemContextMediatorService over the same database provider; every other item
		// class gets the plain serialized-document service.
		if (itemClass == RepositoryPackage.eINSTANCE.getContributorRecord()) {
			service = new ContributorRecordMediatorService(dependencies, itemClass, tableMap, genericService, new ItemContextMediatorService(getDbProvider()));
		} else {
			service = new SerializedDocumentMediatorService(dependencies, itemClass, tableMap, genericService);
		}
		// Two threads may build a service for the same class at once; putIfAbsent keeps the first
		// one stored, and both callers return it. For example, thread A stores S1, thread B's S2
		// is dropped, and B also gets S1.
		IMediatorService known = ((ConcurrentHashMap<EClass, IMediatorService>) mediatorServices).putIfAbsent(itemClass, service);
		return known != null ? known : service;
	}

	public IDbProvider getDbProvider() {
		return connectionPool.getProvider();
	}

	public MediatorDependencies getMediatorDependencies() {
		return dependencies;
	}

	/**
	 * Maps the model package the first time, creating the tables of its items that do not exist.
	 */
	public GenerationContext getGenerationContext(String logicalSchemaName, String packageUri) throws MappingException {
		return new GenerationContext(logicalSchemaName, getProviderForPackage(packageUri));
	}

	public IComponentMetadataProvider getProviderForPackage(String componentId) throws MappingException {
		// Double-checked lookup: most calls return here without the lock, and the second get
		// inside the lock covers a thread that mapped the package while this one waited.
		IComponentMetadataProvider provider = providers.get(componentId);
		if (provider != null) {
			return provider;
		}
		synchronized (providers) {
			provider = providers.get(componentId);
			if (provider != null) {
				return provider;
			}
			// reading the repository's package registers it before any lookup
			EPackage ePackage = RepositoryPackage.eINSTANCE.getNsURI().equals(componentId) ? RepositoryPackage.eINSTANCE : EPackage.Registry.INSTANCE.getEPackage(componentId);
			if (ePackage == null) {
				throw new MappingException(NLS.bind("No model package has the namespace {0}", componentId)); //$NON-NLS-1$
			}
			// The map is built, its schema name registered and its tables created under the lock
			// before the provider is published, so no caller sees a provider whose tables were not
			// attempted. If any step throws, nothing is stored and the next call tries again.
			final SchemaMap schemaMap = SchemaMap.build(ePackage, getDbProvider());
			dependencies.getQueryRewriter().addSchemaName(schemaMap.getSchema().getName());
			createTables(schemaMap);
			provider = new IComponentMetadataProvider() {
				public SchemaMap getSchemaMap() {
					return schemaMap;
				}
			};
			providers.put(componentId, provider);
			return provider;
		}
	}

	public void updateConditionalIndexes(TableMap tableMap, FeatureMap featureMap, String packageNsUri) throws MappingException {
		getProviderForPackage(packageNsUri).getSchemaMap().addConditionalIndex(tableMap, featureMap);
	}

	private void createTables(final SchemaMap schemaMap) throws MappingException {
		try {
			connectionPool.withNewConnection(new IConnectionRunnable<Object>() {
				public Object run(Connection connection) throws TeamRepositoryException {
					try {
						new PluggableJdbcDbBuilder(new JdbcDB(connection), schemaMap.getSchema(), getDbProvider()).createOnlyNewTables();
					} catch (SQLException e) {
						// The runnable may only throw TeamRepositoryException, so the SQL failure
						// is wrapped with the schema name.
						throw new TeamRepositoryException(NLS.bind("Failed to create the tables of the schema {0}", schemaMap.getSchema().getName()), e); //$NON-NLS-1$
					}
					return null;
				}
			});
		} catch (TeamRepositoryException e) {
			// MappingException is built from the message and given the original exception as cause
			// through initCause, keeping the database failure's stack.
			MappingException failure = new MappingException(e.getMessage());
			failure.initCause(e);
			throw failure;
		}
	}

	/**
	 * Finds the repository root, creating it on the first start, in a transaction of its own.
	 */
	private RepositoryRoot ensureRepositoryRoot() throws TeamRepositoryException {
		// These caches and the mediator exist only for this bootstrap transaction; passing this
		// service lets the mediator find the mediator service of the root's class.
		final TransactionalStateCache stateCache = new TransactionalStateCache(this);
		final TransactionalConfigurationAwareCurrentStateCache currentCache = new TransactionalConfigurationAwareCurrentStateCache(this, null, null, stateCache);
		final IComponentMetadataProviderManagerService cmpms = this;
		return connectionPool.withNewConnection(new IConnectionRunnable<RepositoryRoot>() {
			public RepositoryRoot run(Connection connection) throws TeamRepositoryException {
				// Runs with a service context made from nulls; the caller's context is put back in
				// the finally block whatever happens.
				TeamServiceContext previousContext = TeamServiceContext.setCurrent(new TeamServiceContext(null, null));
				RdbRepositoryDataMediator mediator = new RdbRepositoryDataMediator(cmpms, currentCache, stateCache);
				// Becomes true only after the commit succeeds; the finally block reads it to
				// choose between rollback with rolledBack and postCommitNotify.
				boolean committed = false;
				try {
					connection.setAutoCommit(false);
					database.beginTransaction();
					mediator.setTxConnection(connection);
					RepositoryRoot root = mediator.getRepositoryRoot(cmpms, null);
					// On the first start there is no root, so one is created, saved and read back
					// complete, and the returned root carries its stored state. On later starts
					// the existing root is returned and nothing is written.
					if (root == null) {
						IItem newRoot = ItemUtil.itemTypeFor(RepositoryPackage.eINSTANCE.getRepositoryRoot()).createItem();
						mediator.saveItemInTxn(newRoot, null, null);
						root = (RepositoryRoot) mediator.fetchItem((ItemHandle) newRoot.getItemHandle(), IRepositoryDataMediator.COMPLETE);
						getLog().info("Created the repository root"); //$NON-NLS-1$
					}
					// preCommitNotify runs before the commit, so anything it writes on this
					// connection is part of the same commit.
					mediator.preCommitNotify();
					connection.commit();
					committed = true;
					return root;
				} catch (SQLException e) {
					// SQL failures in this block become an InternalRepositoryException, while a
					// TeamRepositoryException from the mediator passes through unchanged.
					throw new InternalRepositoryException("Failed to commit the repository root", e); //$NON-NLS-1$
				} finally {
					// On failure the steps run in this order: roll back the connection, end the
					// database transaction as not committed, tell the mediator it rolled back,
					// then restore auto-commit and the service context.
					if (!committed) {
						rollback(connection);
					}
					database.endTransaction(committed);
					if (committed) {
						mediator.postCommitNotify();
					} else {
						mediator.rolledBack();
					}
					restoreAutoCommit(connection);
					TeamServiceContext.setCurrent(previousContext);
				}
			}
		});
	}

	/**
	 * A failed rollback is logged and swallowed so the finally block can still end the transaction
	 * and restore the connection.
	 */
	private void rollback(Connection connection) {
		try {
			connection.rollback();
		} catch (SQLException e) {
			getLog().warn("Failed to roll back", e); //$NON-NLS-1$
		}
	}

	/**
	 * Puts the connection back to auto-commit; a failure here is only logged, so the exception
	 * from the transaction, if there is one, is the one that propagates.
	 */
	private void restoreAutoCommit(Connection connection) {
		try {
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			getLog().warn("Failed to restore auto-commit", e); //$NON-NLS-1$
		}
	}
}
