/*
 * Persists repository items in a relational store and serves reads of them within one transaction.
 * It hands the per-type SQL work to mediator services looked up by EClass or item type. Writes
 * take one of two paths: immediate methods such as createAuditable write through the service at
 * once, while saveItemInTxn and deleteItemInTxn only record PendingRepositoryChange entries that
 * preCommitNotify writes later, per configuration, before it checks optimistic locks. Both paths
 * keep the transactional current-state and state caches in step, and the deferred path records
 * each item's last change kind in pendingChangeTypes. The other methods pass content storage,
 * migration blackboard, context membership and URL-mapping table work to their services on the
 * same transaction connection. rolledBack and postCommitNotify clear the per-transaction state and
 * notify listeners.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.util.renameurlprovider.URLInfo;
import com.ibm.team.repository.common.ContentStorageException;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.internal.validation.GenericItemValidator;
import com.ibm.team.repository.common.internal.validation.IInternalItemValidator;
import com.ibm.team.repository.common.internal.validation.StringSizeConstraintErrorStatus;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ContributorRecordHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.model.RepositoryRootHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.common.model.UnmanagedItem;
import com.ibm.team.repository.common.model.UnmanagedItemHandle;
import com.ibm.team.repository.common.model.query.BaseRepositoryRootQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.repository.migration.blackboard.IArbitraryProperties;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItem;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.UnknownProperties;
import com.ibm.team.repository.migration.internal.blackboard.dataaccess.BlackboardMigrationMediatorService;
import com.ibm.team.repository.migration.internal.dataaccess.IMigrationMediator;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.internal.dataaccess.FlushingMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IBlackboardMigrationMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IGenericMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IMigrationMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.MediatorUtils;
import com.ibm.team.repository.service.internal.dataaccess.QueryFetchRows;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.dataaccess.delete.UnclaimedContentCleanup;
import com.ibm.team.repository.service.internal.db.filestorage.CompressionMethod;
import com.ibm.team.repository.service.internal.db.filestorage.ContentStorage;
import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;
import com.ibm.team.repository.service.internal.db.util.JdbcDB;
import com.ibm.team.repository.service.internal.db.util.JdbcDBBuilder;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.permission.read.ContextMember;
import com.ibm.team.repository.service.internal.permission.read.content.IContentReadPermissionChecker;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.IItemContextMediator;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.IItemContextMediatorService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdb.AbstractTransactionalCurrentStateCache;
import com.ibm.team.repository.service.internal.rdb.ConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IConnectionProvider;
import com.ibm.team.repository.service.internal.rdb.PluggableJdbcDbBuilder;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdb.TransactionalStateCache;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.repository.service.internal.util.ItemURLRewriter;
import com.ibm.team.repository.service.internal.util.PreSaveCopier;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelFactory;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.internal.util.AbstractQueryableJPIMappingHelper;
import com.ibm.team.repository.service.mapping.internal.util.PotentialMappingURLCollector;
import com.ibm.team.repository.service.mapping.internal.util.QueryableItemURLUpdateHelper;
import com.ibm.team.repository.service.mapping.internal.util.QueryableJPIMappingInsertHelper;
import com.ibm.team.repository.service.mapping.internal.util.QueryableJPIMappingRemover;
import com.ibm.team.repository.service.mapping.internal.util.QueryableJPIMappingUpdateHelper;
import com.ibm.team.repository.service.mapping.internal.util.QueryableJPIURLToURLMappingRemover;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/*
 * Coordinates the per-type mediator services, the current-state and state caches,
 * and the changes deferred to the end of a transaction.
 */
public class RdbRepositoryDataMediator implements IRdbRepositoryDataMediator, IMigrationMediator, IItemContextMediator, IURLMappingMediator
{
	/**
	 * Message of the wrapping exception that preCommitNotify throws when writing deferred changes
	 * or checking an optimistic lock fails; the original failure sits in its cause chain.
	 */
	private static final String DEFERRED_OPERATION_FAILED = "Deferred operation failed"; //$NON-NLS-1$

	/**
	 * Kind of the last change recorded for an item in pendingChangeTypes: queuePendingState
	 * records SAVE, queuePendingDelete records DELETE when the current state goes away, and
	 * invalidateCachedItemAfterTxn records INCOMPLETE_SAVE, whose cache entries preCommitNotify
	 * invalidates after the writes succeed.
	 */
	private enum ChangeType { SAVE, INCOMPLETE_SAVE, DELETE }

	protected static final Log logger = LogFactory
			.getLog(RdbRepositoryDataMediator.class);
	
	/**
	 * Flag passed to StoredContent by rememberFutureContent, which stores content before any item
	 * refers to it.
	 */
	private static final boolean UNCLAIMED_CONTENT = false;

	/**
	 * Compared by identity in removeHistoricalContent, against the target class of each
	 * containment reference, to pick out references that hold Content.
	 */
	private static final EClass CONTENT = RepositoryPackage.eINSTANCE
			.getContent();
	
	/**
	 * Returned by the history queries when nothing matches; it has no elements, so one instance
	 * can serve every call.
	 */
	private static final Item[] EMPTY_HISTORIED_ITEMS = new Item[0];


	/**
	 * Source of the database provider, the mediator dependencies, the mediator service for each
	 * EClass and the schema map of each component.
	 */
	private final IComponentMetadataProviderManagerService cmpms;

    /**
     * Cache of the current state of managed items, scoped by transaction status: saves replace
     * entries, deletes remove them and updates or stale failures invalidate them.
     */
    private final AbstractTransactionalCurrentStateCache currentCache2;
    /**
     * Cache of individual item states, read by fetchState and fetchStates; saves add to it and
     * deletes or invalidations drop entries.
     */
    private final TransactionalStateCache stateCache2;
	
	/**
	 * Connection of the current transaction, set directly or fetched lazily from connProvider;
	 * rolledBack discards row-receiver changes queued on it.
	 */
	private Connection txConnection;
	
	/**
	 * Handed to every cache read so that a cache miss can load from storage; getConnectionProvider
	 * builds one around txConnection when only a connection was set.
	 */
	private IConnectionProvider connProvider;

	/**
	 * Deferred saves and deletes, grouped by configuration and item id; preCommitNotify writes and
	 * clears them, rolledBack clears them, and each ContentStorage receives their item ids.
	 */
	private PendingRepositoryChanges pendingRepositoryChanges = new PendingRepositoryChanges();
	
	/**
	 * One lock per item id, so a later abortTxnIfModified on the same item replaces the earlier
	 * lock; any save or delete of the item removes it.
	 */
	private Map<UUID, OptimisticItemLock> optimisticLocks = new HashMap<UUID, OptimisticItemLock>();

	/**
	 * Last change kind per item; hasBeenDeletedFromRepoInTxn and invalidateCachedItemAfterTxn read
	 * it, and it is cleared after commit or rollback.
	 */
	private Map<IItemHandle, ChangeType> pendingChangeTypes = ItemUtil.createItemIdKeyMap();

	// per-transaction lookup of mediator services by EClass
	private Map<EClass, IMediatorService> services = new HashMap<EClass, IMediatorService>();

	/**
	 * Builds the state to persist from the predecessor and the working copy in saveItemInTxn and
	 * updateState, and gathers the content the new state refers to.
	 */
	private final PreSaveCopier preSaveCopier = new PreSaveCopier();
	
	/**
	 * Lookup by item type used by serviceFor(IItemHandle); kept apart from services, which is
	 * keyed by EClass.
	 */
	private Map<IItemType, IMediatorService> mediators = new HashMap<IItemType, IMediatorService>(128);
	
	/**
	 * Created once in the constructor; every blackboard method uses it together with the
	 * transaction connection.
	 */
	private BlackboardMigrationMediatorService blackboardMediator;
	
	/* Normally on a fetch we do a deep-copy so that the cached copy does not ever escape.
	 */
	private final boolean makeCopiesOfCachedItems = 
		RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.performance.copyItemOnCacheFetch", true); //$NON-NLS-1$

	/**
	 * Decides read-access control for queries whose caller passed a null override flag.
	 */
	private ReadAccessHelper readAccessHelper = new ReadAccessHelper();

    /**
     * Told before commit, after pending changes are written, and on commit or rollback; the list
     * is cleared after the commit or rollback notices, so a registration lasts one transaction.
     */
    private ArrayList<IRepositoryDataMediatorListener> listeners = new ArrayList<IRepositoryDataMediatorListener>();
    
	public RdbRepositoryDataMediator(IComponentMetadataProviderManagerService cmpms, AbstractTransactionalCurrentStateCache currentCache2, TransactionalStateCache stateCache2) throws InternalRepositoryException
	{
		this.cmpms = cmpms;
		this.currentCache2 = currentCache2;
		this.stateCache2 = stateCache2;

		blackboardMediator = new BlackboardMigrationMediatorService(cmpms);
	}

	/**
	 * Returns the connection set by setTxConnection, or on the first call fetches one from the
	 * provider and keeps it; returns null when neither was set.
	 */
	public Connection getTxConnection() throws InternalRepositoryException 
	{
		if (txConnection == null && connProvider != null)
			txConnection = connProvider.getConnection();
		return txConnection;
	}

	/**
	 * Setting a new connection leaves connProvider as it is, so a provider built earlier around
	 * the old connection stays in use for cache loads.
	 */
	public void setTxConnection(Connection txConnection) 
	{
		this.txConnection = txConnection;
	}
	
 	/**
 	 * When only a raw connection was set, wraps it once in a StandardConnectionProvider and keeps
 	 * it, so cache misses load over the transaction's own connection; returns null when neither
 	 * was set.
 	 */
 	public IConnectionProvider getConnectionProvider()
	{
 		if (connProvider == null && txConnection != null) {
 			connProvider = new ConnectionPoolService.StandardConnectionProvider(txConnection);
 		}
		return connProvider;
	}

	/**
	 * getTxConnection asks this provider only while no connection is held, so setting it after a
	 * connection exists changes only cache loading.
	 */
	public void setConnectionProvider(IConnectionProvider connProvider)
	{
		this.connProvider = connProvider;
	}
	
	public RepositoryQueryRewriter getQueryRewriter() throws InternalRepositoryException
	{
		return getDependencies().getQueryRewriter();
	}
	
	public IDbProvider getProvider() 
	{
		return cmpms.getDbProvider();
	}

	public MediatorDependencies getDependencies() throws InternalRepositoryException
	{
		return cmpms.getMediatorDependencies();
	}
	
	/**
	 * Memoizes services per EClass for the life of this mediator. A null from cmpms raises an
	 * exception and is not stored, so the next call for that type looks it up again.
	 */
	public IMediatorService serviceFor(EClass aType) throws InternalRepositoryException
	{
		if (services.containsKey(aType)) {
			return services.get(aType);
		}
		
		IMediatorService service = cmpms.getMediatorService(aType);
		if (service == null)
		{
			String aMsg = Msg.create("no service found for ", aType); //$NON-NLS-1$
			logger.error(aMsg);
			throw new InternalRepositoryException(aMsg);
		}
		
		services.put(aType, service);
		return service;
	}
	
	/**
	 * Resolves item type, then EClass through the type's adapter, then the service; each missing
	 * link raises its own exception naming the handle. Found services are memoized by item type.
	 */
	private IMediatorService serviceFor(IItemHandle handle) throws InternalRepositoryException
	{
		IItemType type = handle.getItemType();
		if (type == null) {
			String s = handle.toString();
			String msg = NLS.bind("Unable to find Item Type for handle: {0}", s); //$NON-NLS-1$
			throw new InternalRepositoryException(msg);
		}

		IMediatorService svc = mediators.get(type);
		if (svc != null) {
			return svc;
		}
		
		EClass cls = (EClass)type.getAdapter(EClass.class);
		if (cls == null) {
			String s = handle.toString();
			String msg = NLS.bind("Unable to find EClass for handle: {0}", s); //$NON-NLS-1$
			throw new InternalRepositoryException(msg);
		}

		svc = cmpms.getMediatorService(cls);
		if (svc == null) {
			String s = handle.toString();
			String msg = NLS.bind("Unable to find IMediatorService for handle: {0}", s); //$NON-NLS-1$
			throw new InternalRepositoryException(msg);
		}
		
		mediators.put(type, svc);
		return svc;
	}	
	
	/**
	 * The cast fails with ClassCastException when the service for the type does not implement the
	 * migration interface.
	 */
	public IMigrationMediatorService migrationServiceFor(EClass aType) throws InternalRepositoryException
	{
		return (IMigrationMediatorService) serviceFor(aType);
	}
	
	public IBlackboardMigrationMediatorService blackboardMigrationService() 
	{
		return this.blackboardMediator;	
	}
	
	/**
	 * Every context-membership method below goes through the service registered for the
	 * ContributorRecord EClass.
	 */
	public IItemContextMediatorService itemContextService() throws InternalRepositoryException 
	{
		return (IItemContextMediatorService) serviceFor(RepositoryPackage.eINSTANCE.getContributorRecord());
	}

    /**
     * Queries the item id and state id of the repository root rows, takes the first row, builds a
     * handle and fetches the full root through the cache; returns null when the query finds no
     * row.
     */
    public RepositoryRoot getRepositoryRoot(IComponentMetadataProviderManagerService cmpmService, IMappingService mappingService) 
    								   throws TeamRepositoryException 
    {
    	if (logger.isDebugEnabled())
	 		logger.debug("-- start getRepositoryRoot");  //$NON-NLS-1$
    	
    	BaseRepositoryRootQueryModel.RepositoryRootQueryModel r = BaseRepositoryRootQueryModel.RepositoryRootQueryModel.ROOT;
    	AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(r);
    	q.select(r.itemId(), r.stateId());
    	// A null override lets the read-access helper decide access control, and no context ids
    	// narrow the query.
    	Object[] result = queryData(cmpmService, mappingService,  q, new Object[0], null, null).toArray();
    	if (result == null || result.length == 0)
    	{
	        if (logger.isDebugEnabled()) 
	    		logger.debug("-- end getRepositoryRoot"); //$NON-NLS-1$
		
	    	return null;
    	}

    	// Each result row is an Object[] of the selected columns in select order, so index 0 is
    	// the item id and index 1 the state id, both as strings.
    	String rootItemId = (String)((Object[])result[0])[0];
    	String rootStateId = (String)((Object[])result[0])[1];
    	
    	RepositoryRootHandle rootHandle = RepositoryFactory.eINSTANCE.createRepositoryRootHandle();
    	rootHandle.setItemId(UUID.valueOf(rootItemId));
    	rootHandle.setStateId(UUID.valueOf(rootStateId));
    	RepositoryRoot root = (RepositoryRoot)fetchItem(rootHandle, COMPLETE);
    	if (logger.isDebugEnabled()) 
    		logger.debug("-- end getRepositoryRoot"); //$NON-NLS-1$
    	return root;
    }
    
    /**
     * A deferred change wins over storage: a pending delete answers false and any other pending
     * change answers true without a database read. Unmanaged items are checked by their service
     * directly; managed ones by looking up their current state through the cache.
     */
    public boolean itemExists(IItemHandle handle) throws TeamRepositoryException
	{
    	PendingRepositoryChange prc = pendingRepositoryChanges.getPendingChange(handle);
    	if (prc != null) {
    		if (prc.isDelete())
    			return false;
    		else
    			return true;
    	}
    	
		if (handle.isUnmanaged())
		{
			Connection conn = getTxConnection();
			EClass clazz = getEClassForHandle(handle);
			IMediatorService svc = serviceFor(clazz);
			if (svc.itemExists(conn, (ItemHandle) handle)) {
				return true;
			} else {
				return false;
			}
		}
		
		ManagedItem curState = internalFetchCurrentState((IManagedItemHandle) handle, false, COMPLETE);

		if (curState == null) {
			return false;
		}

		return true;
	}


	/**
	 * Bypasses both caches and the deferred changes and asks the migration service whether the
	 * stored state exists.
	 */
	public boolean itemStateExists(IItemHandle itemHandle) throws InternalRepositoryException
	{
		Connection conn = getTxConnection();
		EClass clazz = getEClassForHandle(itemHandle);
		IMigrationMediatorService migrationService = migrationServiceFor(clazz);
		return migrationService.itemStateExists(conn, (ItemHandle) itemHandle);
	}

	/**
	 * Validation failures go through failIfNecessary, which with ignoreSizeConstraint set lets
	 * pure string-size violations pass.
	 */
	private void validateItem(IItem item, boolean ignoreSizeConstraint) throws PropertyConstraintException {
		IStatus status = IInternalItemValidator.INSTANCE.validateConstraints(item);
		if (!status.isOK()) {
			failIfNecessary(status, item, ignoreSizeConstraint);
		}
	}
	
	/**
	 * Leaves one feature out of validation; the installed validator must be a GenericItemValidator
	 * or the cast fails.
	 */
	private void validateItem(IItem item, EStructuralFeature featureToIgnore, boolean ignoreSizeConstraint) throws PropertyConstraintException {
		GenericItemValidator itemValidator = (GenericItemValidator)IInternalItemValidator.INSTANCE;
		IStatus status = itemValidator.validateConstraints(item, featureToIgnore);
		if (!status.isOK()) {
			failIfNecessary(status, item, ignoreSizeConstraint);
		}
	}
	
	/**
	 * When the rewritten copy fails but the copy before rewriting passes, the failure came from
	 * the rewrite and is reported as an InternalRepositoryException carrying the first failure;
	 * when both fail, the earlier item's own constraint exception is thrown.
	 */
	private void validateItemWithPossibleRewrites(IItem itemToValidate, IItem itemBeforeRewrite, boolean isRewrite)
		throws TeamRepositoryException {
		
		try {
			validateItem(itemToValidate, false);
		} catch (PropertyConstraintException e1) {
			if (isRewrite) {
				// If the item fails validation after rewriting, check to see if the failure is
				// due to strings overflowing when rewritten, and if so, rethrow a server exception
				try {
					validateItem(itemBeforeRewrite, false);
					String message = Messages.getServerString("RdbRepositoryDataMediator.URLRewriterFailedStringOverflow"); //$NON-NLS-1$
					throw new InternalRepositoryException(message, e1);
				} catch (PropertyConstraintException e2) {
					throw e2;
				}
			}
			throw e1;
		}
	}
	
	/**
	 * With ignoreSizeConstraint, a MultiStatus whose children are all
	 * StringSizeConstraintErrorStatus is accepted. For example, two size children return quietly,
	 * but one size child plus one other child throws. No exception is thrown when statusToString
	 * finds no children.
	 */
	private void failIfNecessary(IStatus status, IItem anItem, boolean ignoreSizeConstraint) throws PropertyConstraintException {
		if (status.isOK()) {
			return;
		}
		if (ignoreSizeConstraint && status instanceof MultiStatus) {
			// Check if the only issue was that a String exceeds its the maximum size
			boolean sizeIssue = true;
			for (IStatus child : ((MultiStatus)status).getChildren()) {
				if (!(child instanceof StringSizeConstraintErrorStatus)) {
					sizeIssue = false;
					break;
				}
			}
			if (sizeIssue) {
				return;
			}
		}
		// The thrown exception carries the item's handle as data, so callers can tell which item
		// broke a constraint.
		String msg = statusToString(status);
		if (msg != null) {
			PropertyConstraintException ex = new PropertyConstraintException(msg);
			ex.setData(anItem.getItemHandle());
			throw ex;
		}
	}
	
	/**
	 * Joins the status message with each child message on its own tab-indented line, for example
	 * "Invalid", "a", "b" gives "Invalid\n\ta\n\tb"; returns null when there are no children.
	 */
	private String statusToString(IStatus status) {
		StringBuffer sb = new StringBuffer();
		sb.append(status.getMessage());
		boolean shouldReport = false;
		for (IStatus child: ((MultiStatus)status).getChildren()) {
			shouldReport = true;
			sb.append("\n\t").append(child.getMessage()); //$NON-NLS-1$
		}
		if (shouldReport) {
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * False when no JPI mapping service is registered; otherwise the service decides. The result
	 * chooses whether saved items have their URLs rewritten.
	 */
	private boolean hasMappings() throws TeamRepositoryException {
		IJPIMappingService mappingService = getDependencies().getJPIMappingService();
		if (mappingService == null) {
			return false;
		}
		return mappingService.hasMappings();
	}
	
    /**
     * Deferred save: finds the predecessor, checks it is not stale, builds the new state, stores
     * its content and records the change for preCommitNotify, while the caches show the new state
     * at once. Returns the state id of the state that will be written.
     */
    public UUID saveItemInTxn(IItem workingCopy, IContributorHandle contrib, IInternalContentService contentSvc) throws TeamRepositoryException {
    	
		PendingRepositoryChange prc = pendingRepositoryChanges.getPendingChange(workingCopy);
		Item predecessorState = null;
		// For an item already changed in this transaction, the predecessor of a managed item is
		// its latest pending state; unmanaged items take none.
		if (prc != null) {
			if (prc.isDelete())
				throw new ItemNotFoundException(workingCopy);
			if (!workingCopy.isUnmanaged())
				predecessorState = prc.getLatestChange();
		} else {
			// An immediate delete earlier in the transaction left DELETE in pendingChangeTypes, so
			// the item counts as gone.
			if (hasBeenDeletedFromRepoInTxn(workingCopy)) {
				throw new ItemNotFoundException(workingCopy);
			}
			if (!workingCopy.isUnmanaged()) {
				if (!((ManagedItem) workingCopy).isNewItem()) {
					IManagedItemHandle handle = (IManagedItemHandle) workingCopy.getItemHandle();
					predecessorState = internalFetchCurrentState(handle, false, COMPLETE);
					if (predecessorState == null) {
						throw new ItemNotFoundException(workingCopy);
					}
					
				}
			}
		}
		// The working copy must name the predecessor as its base: auditables through their
		// working-copy predecessor, simple items through their predecessor.
		if (predecessorState != null)
		{
			UUID wcPredStateId;
			if (workingCopy.isAuditable())
			{
				Auditable auditable = (Auditable)workingCopy;
				wcPredStateId = auditable.getWorkingCopyPredecessor();
			}
			else
			{
				SimpleItem s = (SimpleItem) workingCopy;
				wcPredStateId = s.getPredecessor();
			}
			
			if (!predecessorState.getStateId().equals(wcPredStateId))
			{
				// With deferredItemInsertsMode on, an auditable does not fail here: the
				// predecessor becomes a working copy of itself whose state id is the item's own
				// predecessor, and the save continues against that id.
				boolean deferredItemInsertsMode = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.deferredItemInsertsMode", false); //$NON-NLS-1$
				if(!deferredItemInsertsMode ||!workingCopy.isAuditable())
				{
					throw new StaleDataException(workingCopy, predecessorState);
				}
				else
				{
					Auditable auditable = (Auditable) workingCopy;
					predecessorState = (Auditable)predecessorState.getWorkingCopy();
					predecessorState.setStateId(auditable.getPredecessor());
				}
			}
		}
		
		// Uses the transaction time held by the row receiver, falling back to the current time
		// from the time service when it has none.
		Timestamp modified = IRowReceiver.Locator.getRowReceiver(getTxConnection(), cmpms.getMediatorDependencies()).transactionTime();
		if (modified == null) {
			modified = cmpms.getMediatorDependencies().getTimeService().getCurrentTimestamp();
		}
		
		Collection<IContent> foundContent = new ArrayList<IContent>();
		Item itemToCache = preSaveCopier.copy(predecessorState, workingCopy, foundContent, modified, contrib, false, getTxConnection(), getDependencies().getJPIMappingService(), cmpms);
		// The rewritten immutable copy is saved only when URL mappings exist; otherwise the same
		// object is both saved and cached.
		Item readyToSave = hasMappings() ? createImmutablePersistentCopyForSave(getTxConnection(), itemToCache, true): itemToCache;
		// Content is stored only when the copier found content the new state refers to.
		if (!foundContent.isEmpty()) {
			contentSvc.saveAllContent(readyToSave, this);
		}

		// The first deferred change for the item registers a PendingRepositoryChange under the
		// current configuration; later changes add to it.
		if (prc == null) {
			prc = new PendingRepositoryChange(readyToSave, (ContributorHandle)contrib);
			pendingRepositoryChanges.addPendingChange(readyToSave, prc);
		}
		
		// Created now so its stack trace records this request; preCommitNotify attaches it as
		// context if writing this change fails later.
		TeamRepositoryException origin = new TeamRepositoryException("deferred save failed"); //$NON-NLS-1$
		// A new managed item is recorded as a create, which fails if the item already has pending
		// states or a pending delete; anything else is recorded as a save against the predecessor.
		if (!workingCopy.isUnmanaged() && ((ManagedItem) workingCopy).isNewItem()) {
			prc.addCreate(readyToSave, origin);
		} else {
			prc.addSave(readyToSave, predecessorState, origin);
		}
		
		// the pending save supersedes any optimistic lock on the item
		removeOptimisticLock(workingCopy);
		// The caches get itemToCache, which is not rewritten, and managed items also become the
		// current state.
		queuePendingState(itemToCache, predecessorState, !itemToCache.isUnmanaged(), true);

		return readyToSave.getStateId();
	}

	/**
	 * Lists a handle with item id and state id for each pending state of every change that is not
	 * a delete; auditables can contribute several, simple items only their latest.
	 */
	public List<IItemHandle> statesSavedInTxn() {
		List<IItemHandle> result = new ArrayList<IItemHandle>();
		for (Iterator<PendingRepositoryChange> it = pendingRepositoryChanges.iterator(); it.hasNext();) {
			PendingRepositoryChange prc = it.next();
			if (prc.isDelete())
				continue;
			prc.statesSavedInTxn(result);
		}
		return result;
	}

    /**
     * Deferred delete: cache entries are removed now and the database delete waits for
     * preCommitNotify. addDelete fails when the item is already deleted or when the contributor
     * differs from the one that opened the pending change.
     */
    public void deleteItemInTxn(IItemHandle handle, IContributorHandle contrib) throws TeamRepositoryException {

		PendingRepositoryChange prc = pendingRepositoryChanges.getPendingChange(handle);

		if (prc == null) {
			if (hasBeenDeletedFromRepoInTxn(handle)) {
				throw new ItemNotFoundException(handle);
			}
			prc = new PendingRepositoryChange((ItemHandle) handle, (ContributorHandle) contrib);
			pendingRepositoryChanges.addPendingChange(handle, prc);
		}

		prc.addDelete(contrib, new TeamRepositoryException("deferred delete failed")); //$NON-NLS-1$
		
		removeOptimisticLock(handle);
		// Uses the handle stored in the pending change, which getItemHandle has already reduced to
		// a plain handle.
		queuePendingDelete(prc.handle, true);
    }

    /**
     * Each deleted item is listed through a fresh handle with a null state id, built from its item
     * type.
     */
    public List<IItemHandle> itemsDeletedInTxn() {
		List<IItemHandle> result = new ArrayList<IItemHandle>();
		for (Iterator<PendingRepositoryChange> it = pendingRepositoryChanges.iterator(); it.hasNext();) {
 			PendingRepositoryChange prc = it.next();
 			if (prc.isDelete()) {
 				ItemHandle handle = prc.handle;
 				IItemType type = handle.getItemType();
 				result.add(type.createItemHandle(handle.getItemId(), null));
 			}
		}
		return result;
    }

	/**
	 * Fails now if the current state differs from the required one, then records a lock that
	 * preCommitNotify checks again after the deferred writes.
	 */
	public void abortTxnIfModified(IManagedItemHandle requiredItemState) throws TeamRepositoryException {
		ManagedItem curState = internalFetchCurrentState(requiredItemState, false, COMPLETE);
		if (curState == null) {
			throw new ItemNotFoundException(requiredItemState);
		}

		UUID requiredStateId = requiredItemState.getStateId();		
		UUID curStateId = curState.getStateId();
		if (!requiredStateId.equals(curStateId)) {
			throw new StaleDataException(requiredItemState, curState);
		}

		// Its empty message is never shown; it carries the required handle as data so
		// findRequestOrigin can match a later failure to this request.
		TeamRepositoryException ex = new TeamRepositoryException(""); //$NON-NLS-1$
		ex.setData(requiredItemState);
		OptimisticItemLock lockData = new OptimisticItemLock(requiredItemState, ex);
		UUID itemId = requiredItemState.getItemId();
		optimisticLocks.put(itemId, lockData);
	}

	private void removeOptimisticLock(IItemHandle handle) {
		optimisticLocks.remove(handle.getItemId());
	}

    /**
     * Each pending delete is reported as one acceptDelete; each other change reports its states in
     * order, with true only for the last.
     */
    public void visitPendingChanges(IRepositoryDataMediator.PendingChangesVisitor visitor) {
		for (Iterator<PendingRepositoryChange> it = pendingRepositoryChanges.iterator(); it.hasNext();) {
			PendingRepositoryChange prc = it.next();
			prc.visitPendingChanges(visitor);
		}
    }

	/**
	 * Immediate-write and import methods refuse an item that already has deferred changes in the
	 * current configuration.
	 */
	private void assertHasNoPendingRepositoryChange(IItemHandle handle) throws InternalRepositoryException {
		if (pendingRepositoryChanges.hasPendingChange(handle)) {
			String message = NLS.bind("Item {0} already has deferred changes, use new API methods.", handle.toString()); //$NON-NLS-1$
			throw new InternalRepositoryException(message);
		}
	}

    /**
     * Looks only at deferred changes; hasBeenDeletedFromRepoInTxn looks at pendingChangeTypes
     * instead.
     */
    private boolean willBeDeletedFromRepoInTxn(IItemHandle handle) {
		PendingRepositoryChange prc = pendingRepositoryChanges.getPendingChange(handle);
		if (prc == null)
			return false;
		return prc.isDelete();
	}


	/**
	 * Immediate create: the cache copy is neither rewritten nor validated, the save copy is
	 * rewritten and validated, so a constraint failure stops the method before anything is written
	 * or cached.
	 */
	public void createSimpleItem(SimpleItem anItem) throws TeamRepositoryException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("start createSeimpleItem"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", anItem)); //$NON-NLS-1$
		}
		
		assertHasNoPendingRepositoryChange(anItem);
		
		IMediatorService svc = getMediatorServiceFor(anItem);
		Item itemToCache = createImmutablePersistentCopyForCache(anItem, false);
		
		Connection conn = getTxConnection();
		Item itemToSave = createImmutablePersistentCopyForSave(conn, anItem, true);
		anItem = (SimpleItem) itemToSave;
		svc.saveNew(conn, anItem);
		
		queuePendingState(itemToCache, null, true, true);
	
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("-- end createSeimpleItem ==> ", anItem)); //$NON-NLS-1$
		}
	}

	/**
	 * Finds the service from the EClass of the item's EObject adapter.
	 */
	private IMediatorService getMediatorServiceFor(IItem item)
			throws TeamRepositoryException {
		EObject object = (EObject) item.getAdapter(EObject.class);
		EClass clazz = object.eClass();
		return serviceFor(clazz);
	}



	public void createAuditable(Auditable anItem) throws TeamRepositoryException {
	
		createAuditable(anItem, false);
	}

	public void createAuditableStateOnly(Auditable anItem) throws TeamRepositoryException
	{
		createAuditable(anItem, true);
	}

	/**
	 * itemStateTableOnly picks saveItemStateOnly instead of saveNew; both variants cache the new
	 * state as current.
	 */
	private void createAuditable(Auditable anItem, boolean itemStateTableOnly)
			throws TeamRepositoryException {
		
		if (logger.isDebugEnabled()) {
			logger.debug("start createAuditable"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", anItem)); //$NON-NLS-1$
		}
		
		assertHasNoPendingRepositoryChange(anItem);
	
		IMediatorService svc = getMediatorServiceFor(anItem);
		Item itemToCache = createImmutablePersistentCopyForCache(anItem, false);
		
		Connection conn = getTxConnection();
		Item itemToSave = createImmutablePersistentCopyForSave(conn, anItem, true);
		anItem = (Auditable) itemToSave;
		if (itemStateTableOnly)
			svc.saveItemStateOnly(conn, anItem);
		else
			svc.saveNew(conn, anItem);
			
		queuePendingState(itemToCache, null, true, true);
	
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("-- end createAuditable ==> ", anItem)); //$NON-NLS-1$
		}
	}


	/**
	 * Immediate update: the predecessor is read through the cache by the item's handle and must
	 * carry the state id the item names as its predecessor. A stale result from the check or from
	 * the service invalidates the cached current state before rethrowing.
	 */
	public void saveAuditable(Auditable anItem) throws TeamRepositoryException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("start saveAuditable"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", anItem)); //$NON-NLS-1$
		}
		long start = now();
		assertHasNoPendingRepositoryChange(anItem);

		IMediatorService svc = getMediatorServiceFor(anItem);
		Item itemToCache = createImmutablePersistentCopyForCache(anItem, false);
		
		Connection conn = getTxConnection();
		Item itemToSave = createImmutablePersistentCopyForSave(conn, anItem, true);
		anItem = (Auditable) itemToSave;
		Auditable predecessorState = (Auditable)fetchItem(anItem, COMPLETE);
		// In deferredItemInsertsMode the fetched predecessor is swapped for a working copy whose
		// state id is the item's predecessor, so the following stale check passes.
		boolean deferredItemInsertsMode = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.deferredItemInsertsMode", false); //$NON-NLS-1$
		if(deferredItemInsertsMode && predecessorState != null && anItem.getPredecessor()!=null)
		{
			predecessorState = (Auditable)predecessorState.getWorkingCopy();
			predecessorState.setStateId(UUID.valueOf(anItem.getPredecessor().getUuidValue()));
		}
		if (predecessorState == null) {
			throw new ItemNotFoundException(anItem);
		}
		try {
			if (!predecessorState.getStateId().equals(anItem.getPredecessor())) {
				throw new StaleDataException(anItem, predecessorState);
			}
			svc.update(conn, predecessorState, new Item[] { anItem });
		} catch (StaleDataException e) {
			this.currentCache2.invalidateGlobal(anItem.getItemHandle());
			if (logger.isDebugEnabled())
				logger.debug("Flushed an entry from the cache because of a StaleDataException: item handle=" + anItem.getItemHandle() + //$NON-NLS-1$
					", id=" + anItem.getItemId()); //$NON-NLS-1$
			throw e;
		}
		long elapsed = now() - start;
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("--> save Auditable write took: ", Long.valueOf(elapsed))); //$NON-NLS-1$
		}

		// The caches change only after the service write succeeded, and the pending save
		// supersedes any optimistic lock.
		queuePendingState(itemToCache, predecessorState, true, true);
		removeOptimisticLock(anItem);
		if (logger.isDebugEnabled()) {
			logger.debug("-- end saveAuditable"); //$NON-NLS-1$
		}
	}

	/**
	 * Immediate delete of a simple item: cache entries go and DELETE is recorded before the
	 * service call, so they are already changed if the delete then throws.
	 */
	public void delete(SimpleItemHandle itemHandle, ContributorHandle contributor)
			throws TeamRepositoryException {
		
			assertHasNoPendingRepositoryChange(itemHandle);		
	
		if (logger.isDebugEnabled()) {
			logger.debug("-- start delete"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", itemHandle)); //$NON-NLS-1$
		}
	
		EClass eClass = getEClassForHandle(itemHandle);
		try {
			queuePendingDelete(itemHandle, true);
			serviceFor(eClass).delete(getTxConnection(), itemHandle, contributor);
		} catch (ItemNotFoundException e) {
			logger.debug(e);
			throw e;
		}
		removeOptimisticLock(itemHandle);
		if (logger.isDebugEnabled()) {
			logger.debug("-- end delete"); //$NON-NLS-1$
		}
	}

    /**
     * Same order of steps as the simple-item delete, for auditables.
     */
    public void delete(AuditableHandle auditableHandle, ContributorHandle contributor)
			throws TeamRepositoryException {

		assertHasNoPendingRepositoryChange(auditableHandle);
		
		if (logger.isDebugEnabled()) {
			logger.debug("start delete"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", auditableHandle)); //$NON-NLS-1$
		}
		EClass clazz = getEClassForHandle(auditableHandle);
		try {
			queuePendingDelete(auditableHandle, true);
			serviceFor(clazz).delete(getTxConnection(), auditableHandle, contributor);
		} catch (ItemNotFoundException e) {
			logger.debug(e);
			throw e;
		}

		removeOptimisticLock(auditableHandle);
		if (logger.isDebugEnabled()) {
			logger.debug("-- end delete"); //$NON-NLS-1$
		}
	}

	/**
	 * Deletes the history of the current state. A handle naming an older state raises
	 * IllegalArgumentException, a missing item returns quietly, and only state-cache entries are
	 * dropped, so the current state stays cached and no DELETE is recorded.
	 */
	public void deleteHistory(AuditableHandle auditableHandle, ContributorHandle contributor) throws TeamRepositoryException
	{
		IAuditable auditable = (IAuditable) internalFetchCurrentState(auditableHandle, false, IRepositoryItemService.COMPLETE);
		if (auditable != null && !isAuditableCurrent(auditableHandle, auditable))
		{
			String errorMessage = Messages.getServerString("RdbRepositoryDataMediator.DeleteHistoryItemNotCurrent"); //$NON-NLS-1$
			throw new IllegalArgumentException(errorMessage);
		}
		
		if (auditable == null)
			return;

		if (logger.isDebugEnabled()) 
		{
			logger.debug("start deleteHistory"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", auditableHandle)); //$NON-NLS-1$
		}
		EClass clazz = getEClassForHandle(auditableHandle);
		try
		{
			queuePendingDelete(auditableHandle, false);
			serviceFor(clazz).deleteHistory(getTxConnection(), auditableHandle, auditable.getStateId());
			removeHistoricalContent(auditable);
		}
		catch (ItemNotFoundException e)
		{
			logger.debug(e);
			throw e;
		}
		removeOptimisticLock(auditableHandle);
		if (logger.isDebugEnabled()) 
			logger.debug("-- end deleteHistory"); //$NON-NLS-1$
	}

	/**
	 * A handle without a state id counts as current; otherwise its state id must equal that of the
	 * fetched state.
	 */
	private boolean isAuditableCurrent(AuditableHandle auditableHandle, IAuditable auditable) 
	{
		UUID auditableStateId = auditableHandle.getStateId();
		if (auditableStateId == null)
			return true;
		else if (!auditable.getStateId().equals(auditableStateId))
			return false;
		else
			return true;
	}
	
	/**
	 * Gathers the Content objects held in the containment references of the current state, single
	 * or many valued, and passes them with the item to removeUnreferencedContent.
	 */
	private void removeHistoricalContent(IAuditable auditable) throws TeamRepositoryException
	{
		if (auditable == null)
			return;

		ContentStorage contentStorage = newContentStorage();
		EObject eitem = (EObject) auditable;
		List<EReference> features = eitem.eClass().getEAllReferences();
		List<Content> contentToSave = new ArrayList<Content>();
		for (int i = 0; i < features.size(); ++i) {
			EReference reference = features.get(i);
			if (reference.isContainment() && eitem.eIsSet(reference)) {
				Object value = eitem.eGet(reference);

				// Decided once per reference from its target class, so a many-valued reference
				// either contributes all its values or none.
				boolean isContent = ItemUtil.getTargetClassIfFacade(reference) == CONTENT;
				List<?> values = null;
				if (reference.isMany()) {
					values = (List<?>) value;
					for (int j = 0; j < values.size(); ++j) {
						if (isContent) {
							contentToSave.add((Content) values.get(j));
						}
					}
				} else {
					if (value != null && isContent) {
						contentToSave.add((Content) value);
					}
				}
			}
		}

		contentStorage.removeUnreferencedContent(auditable, contentToSave);	
	}

	private boolean isReadAccessControlled(AstQuery query) {
		return readAccessHelper.isReadAccessControlled(query);
	}

    /**
     * Runs the query through a new ExecuteDataQuery on the transaction connection; a null override
     * is replaced by the read-access helper's decision.
     */
    public List<Object[]> queryData(IComponentMetadataProviderManagerService cmpmService, IMappingService mappingService, AstQuery query, Object[] parms, Boolean overrideReadAccessControl, UUID[] contextIds)
			throws InternalRepositoryException, TeamRepositoryException {
		ExecuteDataQuery anExec = new ExecuteDataQuery(cmpmService, mappingService, getTxConnection());
		if (overrideReadAccessControl == null) {
			overrideReadAccessControl = isReadAccessControlled(query);
		}

		return anExec.doQueryData(query, parms, overrideReadAccessControl, contextIds);
	}

	
	/**
	 * Same as queryData, but returns the rows to fetch instead of a materialized list.
	 */
	public QueryFetchRows serverQueryData(IComponentMetadataProviderManagerService cmpmService, IMappingService mappingService, AstQuery query, Object[] parms, Boolean overrideReadAccessControl, UUID[] contextIds)
			throws InternalRepositoryException, TeamRepositoryException {
		ExecuteDataQuery anExec = new ExecuteDataQuery(cmpmService, mappingService, getTxConnection());
		if (overrideReadAccessControl == null) {
			overrideReadAccessControl = isReadAccessControlled(query);
		}
		
		return anExec.doServerQueryData(query, parms, overrideReadAccessControl, contextIds);
	}

	/**
	 * Unmanaged items are cached only as states, never as current, since isCurrent is false.
	 */
	public void createUnmanagedItem(UnmanagedItem anItem) throws TeamRepositoryException 
	{
		if (logger.isDebugEnabled()) {
			logger.debug("-- start createVersionable"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", anItem)); //$NON-NLS-1$
		}
		assertHasNoPendingRepositoryChange(anItem);

		IMediatorService svc = getMediatorServiceFor(anItem);
		Item itemToCache = createImmutablePersistentCopyForCache(anItem, false);
		
		Connection conn = getTxConnection();
		Item itemToSave = createImmutablePersistentCopyForSave(conn, anItem, true);
		anItem = (UnmanagedItem) itemToSave;
		svc.saveNew(conn, anItem);
		queuePendingState(itemToCache, null, false, true);

		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("-- end createVersionable ==> ", anItem)); //$NON-NLS-1$
		}
	}

	/**
	 * No predecessor or stale check is made; the service saves the rewritten copy and only the
	 * state cache receives the new state.
	 */
	public void saveUnmanagedItem(UnmanagedItem anItem) throws TeamRepositoryException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("-- start saveVersionable"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", anItem)); //$NON-NLS-1$
		}
		assertHasNoPendingRepositoryChange(anItem);

		IMediatorService svc = getMediatorServiceFor(anItem);
		Item itemToCache = createImmutablePersistentCopyForCache(anItem, false);
		
		Connection conn = getTxConnection();
		Item itemToSave = createImmutablePersistentCopyForSave(conn, anItem, true);
		anItem = (UnmanagedItem) itemToSave;
		svc.save(conn, anItem);

		queuePendingState(itemToCache, null, false, true);

		if (logger.isDebugEnabled()) {
			logger.debug("-- end saveVersionable"); //$NON-NLS-1$
		}
	}

	/**
	 * Maps each handle to its item id string, keeping the order of the array.
	 */
	public static String[] toItemIdValues(UnmanagedItemHandle[] handles) 
	{
		String[] values = new String[handles.length];
	    
		for (int i = 0; i < handles.length; ++i) {
			UnmanagedItemHandle handle = handles[i];
			values[i] = handle.getItemId().getUuidValue(); 
		}

		return values;
	}

	/**
	 * Built fresh for each call on the transaction connection, with the item ids of all deferred
	 * changes.
	 */
	private ContentStorage newContentStorage() throws InternalRepositoryException {
		return new ContentStorage(getTxConnection(), cmpms.getMediatorDependencies(), pendingRepositoryChanges.allItemIds());
	}
	
	/**
	 * Storage failures are logged and rethrown as InternalRepositoryException with the content id
	 * in the message.
	 */
	public boolean contentExists(UUID contentID) throws InternalRepositoryException
	{
		boolean result = false;
		if (logger.isDebugEnabled())
			logger.debug(Msg.create("-- start contentExists ==> ", contentID)); //$NON-NLS-1$
		
		try {
			final ContentStorage fs = newContentStorage();
			result = fs.contentExists(contentID);
		} catch (ContentStorageException e) {
			String msg = NLS.bind(Messages.getServerString(
					"RdbRepositoryDataMediator.FailedToCheckContentExists"), //$NON-NLS-1$
					contentID);
			logger.error(msg, e);
			throw new InternalRepositoryException(msg, e);
		}
		
		if (logger.isDebugEnabled())
			logger.debug("-- end contentExists, returning =>" + result); //$NON-NLS-1$
		
		return result;
	}

/**
 * Returns the UUID that content storage reports for the updated content.
 */
public UUID updateContent(StoredContent aContent) throws InternalRepositoryException
	{
		UUID updatedUUID = null;
		
		if (logger.isDebugEnabled())
			logger.debug(Msg.create("-- start updateFileContents ==> ", aContent)); //$NON-NLS-1$
		
		ContentStorage fs = newContentStorage();
		try {
			updatedUUID = fs.updateContent(aContent);
		} catch (ContentStorageException e) {
			
			String msg = NLS.bind(
					Messages.getServerString("RdbRepositoryDataMediator.FailedToUpdate"), //$NON-NLS-1$
					aContent);
			logger.error(msg, e);
			throw new InternalRepositoryException(msg, e);
		}
		
		if (logger.isDebugEnabled())
			logger.debug("--end updateFileContents"); //$NON-NLS-1$
		
		return updatedUUID;
	}

	/**
	 * Rewrites an existing state in place: simple items are always current, other items only when
	 * the current state carries the working copy's state id. The copy keeps the original's
	 * modified time, modifier and state id, and both caches drop the old entries afterwards.
	 */
	public void updateState(Item originalState, Item workingCopy) throws TeamRepositoryException {
		
		if (logger.isDebugEnabled())
			logger.debug(Msg.create("-- start updateState ==> ", workingCopy)); //$NON-NLS-1$
		
		IManagedItemHandle handle = (IManagedItemHandle) workingCopy.getItemHandle();
		
		Item currentState = internalFetchCurrentState(handle, false, IRepositoryItemService.COMPLETE);
		if (currentState == null) {
			throw new ItemNotFoundException(workingCopy);
		}
		
		boolean isCurrent;
		if (originalState.isSimple()) {
			isCurrent = true;
		} else {
			isCurrent = currentState.sameStateId(workingCopy);
		}

        IItemHandle predecessor = null;
		if (originalState.isAuditable()) {
		    predecessor = ((IAuditable)originalState).getPredecessorState();
		}

		boolean isRewrite = hasMappings();
		Collection<IContent> foundContent = new ArrayList<IContent>();

		Item readyToSave = preSaveCopier.copyForUpdate(predecessor, workingCopy, foundContent, originalState.getModified(), 
				originalState.getModifiedBy(), originalState.getStateId(), isRewrite, 
				getTxConnection(), getDependencies().getJPIMappingService(), cmpms);
		
		// When URL rewriting happened, a failure is checked against the original state so an
		// overflow caused by rewriting is reported as such.
		validateItemWithPossibleRewrites(readyToSave, originalState, isRewrite);
		
		IMediatorService mediatorService = getMediatorServiceFor(readyToSave);
		
		Connection conn = getTxConnection();
		mediatorService.updateState(conn, originalState, readyToSave, isCurrent);

		ITransactionStatus curTxnStatus = getCurrentTransactionStatus(); 
		
		this.stateCache2.invalidateState(originalState, curTxnStatus);
		if (isCurrent) {
			this.currentCache2.invalidate((IManagedItemHandle) originalState, curTxnStatus);
		}
		
		if (logger.isDebugEnabled())
			logger.debug(Msg.create("-- end update state ==> ", workingCopy)); //$NON-NLS-1$
	}
	
	/**
	 * Storage must report exactly one saved row; any other count is logged and raised as an
	 * InternalRepositoryException.
	 */
	public void saveContent(StoredContent aContent) throws InternalRepositoryException 
	{
		if (logger.isDebugEnabled())
			logger.debug(Msg.create("-- start saveFileContents ==> ", aContent)); //$NON-NLS-1$
		
		ContentStorage fs = newContentStorage();
		try {
			int i = fs.saveContent(aContent);
			if (i != 1) {
				String msg = NLS.bind(
						Messages.getServerString("RdbRepositoryDataMediator.UnableToSave"), //$NON-NLS-1$
						aContent);
				logger.error(msg);
				throw new InternalRepositoryException(msg);
			}
		} catch (ContentStorageException e) {
			String msg = NLS.bind(
					Messages.getServerString("RdbRepositoryDataMediator.FailedToSave"), //$NON-NLS-1$
					aContent);
			logger.error(msg, e);
			throw new InternalRepositoryException(msg, e);
		}
		
		if (logger.isDebugEnabled())
			logger.debug("--end saveFileContents"); //$NON-NLS-1$
	}

	/**
	 * The extractor receives the stored bytes; any TeamRepositoryException from storage is logged
	 * and wrapped with the content id.
	 */
	public void readContent(UUID uuid, IStoredContentExtractor ex) throws InternalRepositoryException 
	{
		if (logger.isDebugEnabled())
			logger.debug(Msg.create("-- start readFileContents ==> ", uuid.getUuidValue())); //$NON-NLS-1$
		
		try {
			ContentStorage fs = newContentStorage();
			fs.readContent(uuid, ex);
			
			if (logger.isDebugEnabled())
				logger.debug("--end saveFileContents"); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			String msg = NLS.bind(
					Messages.getServerString("RdbRepositoryDataMediator.FailedToRead"), //$NON-NLS-1$
					uuid.getUuidValue());
			logger.error(msg, e);
			throw new InternalRepositoryException(msg, e);
		}

	}
	
	/**
	 * Returns what content storage reports as the delta predecessor of the given content.
	 */
	public UUID getContentDeltaPredecessor(UUID uuid) throws InternalRepositoryException
	{
		if (logger.isDebugEnabled())
			logger.debug(Msg.create("-- start getContentDeltaPredecessor ==> ", uuid.getUuidValue())); //$NON-NLS-1$
		
		try {
			ContentStorage fs = newContentStorage();
			UUID predID = fs.getDeltaPredecessor(uuid);
			if (logger.isDebugEnabled())
				logger.debug("--end getContentDeltaPredecessor"); //$NON-NLS-1$
			return predID;
		} catch (ContentStorageException e) {
			String msg = NLS.bind(
					Messages.getServerString("RdbRepositoryDataMediator.FailedToGetDeltaPredecessor"), //$NON-NLS-1$
					uuid.getUuidValue());
			logger.error(msg, e);
			throw new InternalRepositoryException(msg, e);
		}
	}

	/**
	 * Saves content that is not yet claimed by any item, owned by the current contributor.
	 */
	public void rememberFutureContent(String contentType, LineDelimiter lineDelimiter, 
			UUID contentId, UUID parentId, InputStream in, long length, long storedLength, 
			CompressionMethod compressionMethod, HashCode contentHashCode, String encoding) 
			throws TeamRepositoryException {
		
		UUID contributorId = TeamServiceContext.getCurrent().getContributorRecordUUID();
		int contributorTypeDBId = ItemTypesToDBIDs.INSTANCE.getDBID(IContributorRecord.ITEM_TYPE);
		// The owner is the current contributor record, paired with the database id of the
		// contributor record item type.
		StoredContent storedContent = new StoredContent(contentId, UNCLAIMED_CONTENT, contributorId, 
				contributorTypeDBId, in, length, storedLength, contentType, lineDelimiter, 
				null, parentId, compressionMethod, contentHashCode, encoding);
				
		saveContent(storedContent);
	}
	
	/**
	 * Claims the content for the given item, or confirms an existing claim.
	 * Fails if the referenced content does not exist.
	 */
	public void claimOrConfirmContent(Item item, Content content, boolean isImport) throws TeamRepositoryException
	{
		// The owning item type is recorded by its database id; a false result from storage means
		// the content was never stored.
		ContentStorage fs = newContentStorage();
		int owningItemTypeDBId = ItemTypesToDBIDs.INSTANCE.getDBID(item.getItemType());
		boolean contentExists = fs.claimOrConfirmContent(content, item.getItemId(), owningItemTypeDBId, isImport);
		if (!contentExists)
		{
			String message = NLS.bind("Referenced content does not exist\n  item = {0}\n  content = {1}", item.toString(), new Object[] { content.toString() }); //$NON-NLS-1$
			throw new TeamRepositoryException(message);
		}
	}
	
	/**
	 * Delegates to a fresh ContentStorage built with the pending item ids.
	 */
	public List<StoredContent> getContentMetadata(List<?> contents) throws TeamRepositoryException {
		ContentStorage fs = newContentStorage();
		return fs.getContentMetadata(contents);
	}

    /**
     * The permission checker is given this mediator before the visit so it can read items while
     * checking. Failures are logged at debug level and wrapped with the content id.
     */
    public void fetchContent(UUID contentId, IRepositoryDataMediator.IContentReceiver callback, IContentReadPermissionChecker contentReadPermissionChecker) throws TeamRepositoryException {
        if (logger.isDebugEnabled())
            logger.debug(Msg.create("-- start fetchContent ==> ", contentId)); //$NON-NLS-1$
        try {
            ContentStorage fs = newContentStorage();
            List contentIdList = Collections.singletonList(contentId);
            contentReadPermissionChecker.setRepositoryDataMediator(this);
            fs.visitContentById(contentIdList, true, callback, contentReadPermissionChecker);
            if (logger.isDebugEnabled())
                logger.debug("--end fetchContent"); //$NON-NLS-1$
        } catch (TeamRepositoryException e) {
            String msg = NLS.bind(
                    Messages.getServerString("RdbRepositoryDataMediator.FailedToFetch"), //$NON-NLS-1$
                    contentId.getUuidValue());
            logger.debug(msg, e);
            throw new InternalRepositoryException(msg, e);
        }

    }

	/**
	 * Runs the cleanup on the transaction connection and wraps any SQLException.
	 */
	public void cleanupUnclaimedContent(long maxUnclaimedAgeMs) throws InternalRepositoryException
	{
		UnclaimedContentCleanup ucc = new UnclaimedContentCleanup(maxUnclaimedAgeMs);
		try
		{
			ucc.run(getTxConnection(), getQueryRewriter());
		}
		catch (SQLException e)
		{
			throw new InternalRepositoryException(e);
		}
	}
	
	/**
	 * A pending DELETE is left untouched; otherwise INCOMPLETE_SAVE replaces any SAVE.
	 */
	public void invalidateCachedItemAfterTxn(IManagedItemHandle itemHandle) 
	{
		ItemHandle handle = getItemHandle(itemHandle);
		ChangeType type = pendingChangeTypes.get(handle);
		if (type == ChangeType.DELETE)
			return;
		
		// cache entries of this item are invalidated once the pending changes have been written
		pendingChangeTypes.put(handle, ChangeType.INCOMPLETE_SAVE);
	}
	
	/**
	 * For a contributor record, the contributor handle of each identity is also invalidated in
	 * both caches; the record is read from the cache without a copy for this. Unmanaged items only
	 * touch the state cache.
	 */
	public void invalidateCachedItem(IItemHandle itemHandle) throws TeamRepositoryException
	{
		ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
		if (!itemHandle.isUnmanaged()) {
			
			if (itemHandle instanceof ContributorRecordHandle) {
				ContributorRecord cr = (ContributorRecord) currentCache2.get(itemHandle, getConnectionProvider(), curTxnStatus, false);
				if (cr != null) {
					Iterator<?> itr = cr.getIdentities().iterator();			
					while (itr.hasNext()) {
						ContributorIdentity id = (ContributorIdentity)itr.next();
						ContributorHandle ch = (ContributorHandle)IContributor.ITEM_TYPE.createItemHandle(id.getId(), null);
						currentCache2.invalidate(ch, curTxnStatus);
						stateCache2.invalidate(ch, curTxnStatus);
					}
				}
			}
			currentCache2.invalidate((IManagedItemHandle)itemHandle, curTxnStatus);
		}
		stateCache2.invalidate(itemHandle, curTxnStatus);
	}
	
	/**
	 * Only unmanaged handles are accepted; a managed handle raises IllegalArgumentException.
	 */
	public void invalidateCachedState(IItemHandle itemHandle) throws TeamRepositoryException {
		if (!itemHandle.isUnmanaged()) {
			throw new IllegalArgumentException();
		}
		this.stateCache2.invalidateState(itemHandle, getCurrentTransactionStatus());
	}
	

	private long now() {
		return System.currentTimeMillis();
	}

    /**
     * Discards queued row changes on the connection if one exists, then clears change kinds,
     * deferred changes and locks. Listeners are told in the finally block even if that fails, each
     * failure is logged so one listener cannot stop the others, and the list is emptied.
     */
    public void rolledBack() {
    	try {
			if (this.txConnection != null) { // may not have been set yet
		    	IRowReceiver.Locator.discardPendingChanges(this.txConnection);
			}
			postTxnCacheCleanup();
			this.pendingRepositoryChanges.clear();
			this.optimisticLocks.clear();
    	}
    	finally {
    	    for (IRepositoryDataMediatorListener l: this.listeners) {
    	        try {
                    l.transactionRolledBack();
                } catch (Throwable t) {
                    logger.error(t.getMessage(), t);
                }
    	    }
    	    this.listeners.clear();
    	}
	}

	/**
	 * Immediate update of a complete simple item. The predecessor is read through the cache and
	 * must carry the state id the item names as predecessor. Returns the rewritten copy that was
	 * saved.
	 */
	public SimpleItem updateSimpleItem(SimpleItem anItem) throws TeamRepositoryException {
		
		if (logger.isDebugEnabled()) {
			logger.debug("start saveSimpleItem"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", anItem)); //$NON-NLS-1$
		}
		if (!anItem.isComplete()) {
			throw new InternalRepositoryException("Expected item to be complete, not partial"); //$NON-NLS-1$
		}
		
		long start = now();

		assertHasNoPendingRepositoryChange(anItem);

		EClass clazz = ((EObject)anItem).eClass();
		IMediatorService svc = serviceFor(clazz);
		
		Connection conn = getTxConnection();
		// Taken from the caller's item before anItem is replaced by the save copy.
		UUID predecessorStateId = anItem.getPredecessor();
		Item itemToCache = createImmutablePersistentCopyForCache(anItem, false);

		Item itemToSave = createImmutablePersistentCopyForSave(conn, anItem, true);
		anItem = (SimpleItem) itemToSave;
		SimpleItem predecessorState = (SimpleItem)fetchItem(anItem, COMPLETE);
		
		if (predecessorState == null) {
			throw new ItemNotFoundException(anItem);
		}

		if (!predecessorState.getStateId().equals(predecessorStateId)) {
			throw new StaleDataException(anItem, predecessorState);
		}
		
		try {

		
			svc.update(conn, predecessorState, new Item[] { anItem });
		} catch (StaleDataException e) {
			this.currentCache2.invalidateGlobal(anItem.getItemHandle());
			if (logger.isDebugEnabled())
				logger.debug("Flushed an entry from the cache because of a StaleDataException: item handle=" + anItem.getItemHandle() + //$NON-NLS-1$
					", id=" + anItem.getItemId()); //$NON-NLS-1$
			throw e;
		}

		// isImmutable is false here, so updateCachesWithPendingState makes another immutable copy
		// of itemToCache before caching.
		queuePendingState(itemToCache, predecessorState, true, false);

		removeOptimisticLock(anItem);

		long elapsed = now() - start;
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("--> save SimpleItem write took: ", Long.valueOf(elapsed))); //$NON-NLS-1$
		}
		if (logger.isDebugEnabled()) {
			logger.debug("-- end saveSimpleItem"); //$NON-NLS-1$
		}
		return anItem;
	}

	
	/**
	 * Serves the item only from the cache.
	 * 
	 * Precondition: must be in a transaction, otherwise throws {@link IllegalStateException}.
	 * 
	 * @param handle the item to fetch if present
	 * @return null if not present in the cache, otherwise the cached item (a copy if {@link #makeCopiesOfCachedItems} is set)
	 * @throws TeamRepositoryException
	 */
	public ManagedItem fetchItemIfCached(IManagedItemHandle handle) throws TeamRepositoryException 
	{
		ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
		ManagedItem cachedItem = (ManagedItem) this.currentCache2.getIfPresent(handle, curTxnStatus, this.makeCopiesOfCachedItems);
		return cachedItem;
	}


	/**
	 * Reads all handles through the current-state cache in one call; null entries for missing
	 * items stay in the list and are skipped when protecting.
	 */
	public List<Item> fetchItems(List<IItemHandle> handles) throws TeamRepositoryException {
		@SuppressWarnings("unchecked")
		List<IManagedItemHandle> correctHandles = (List<IManagedItemHandle>)(List<?>)handles;
		ITransactionStatus curTxnStatus = getCurrentTransactionStatus(); 
		List<ManagedItem> managedItems = this.currentCache2.get(correctHandles, getConnectionProvider(), curTxnStatus, this.makeCopiesOfCachedItems);
		List<Item> items = new ArrayList<Item>(managedItems);
		makeImmutableAndProtect(items);
		return items;
	}

	/**
	 * Simple handles are rejected before anything is fetched. A copy is forced whenever properties
	 * is not the COMPLETE array itself, since reduction changes the item; the test compares
	 * references, so a different array with the same names still counts as partial.
	 */
	public List<Item> fetchStates(List<? extends IItemHandle> stateHandles, String[] properties) throws TeamRepositoryException {		
		
		ITransactionStatus curTxnStatus = getCurrentTransactionStatus(); 
		for (IItemHandle stateHandle: stateHandles) {
			if (stateHandle.isSimple()) {
				throw new TeamRepositoryException("Handle must be for Auditable or UnmanagedItem"); //$NON-NLS-1$
			} 
		}
		
		Collection<IItemHandle> stateHandles2 = (Collection<IItemHandle>) stateHandles;
		ArrayList<Item> itemStates = this.stateCache2.get(stateHandles2, getConnectionProvider(), curTxnStatus, 
				this.makeCopiesOfCachedItems || properties != COMPLETE);
		reduceAndProtect(itemStates, properties);
		return itemStates;
	}
    
    /**
     * Serves the current state of the item through the cache, fetching it from storage on a cache miss,
     * and returns it immutable and protected.
     * 
     * Precondition: must be in a transaction, otherwise throws {@link IllegalStateException}.
     * 
     * @param itemHandle the handle to query on
     * @param properties the properties that should be loaded
     * @return the immutable item, a copy when {@link #makeCopiesOfCachedItems} is set or when not all properties are requested
     */
    public Item fetchItem(ItemHandle itemHandle, String[] properties) throws TeamRepositoryException {

    	// The handle is cast to IManagedItemHandle, so an unmanaged handle fails with
    	// ClassCastException.
    	Item item = internalFetchCurrentState((IManagedItemHandle)itemHandle, this.makeCopiesOfCachedItems || properties != COMPLETE, properties);	
    	item = makeImmutableAndProtect(item);
		return item;
    }

	/**
	 * Reads the current state by item id straight from the service, passing the rewrite flag
	 * through, and logs the elapsed time at debug level.
	 */
	private Item doFetchItemBypassCache(IItemHandle itemHandle, String[] properties, boolean rewrite) throws InternalRepositoryException {
		long start = now();
		EClass clazz = getEClassForHandle(itemHandle);
		IMediatorService mediatorService = serviceFor(clazz);
		Connection conn = getTxConnection();
		UUID itemId = itemHandle.getItemId();
		Item item = mediatorService.fetchCurrent(conn, itemId, properties, rewrite);
		long elapsed = now() - start;
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("--> fetchItem read took: ").append(elapsed).toString()); //$NON-NLS-1$
		}
		return item;
	}

    public List<ManagedItem> fetchItems(ItemType itemType, List<UUID> itemIds, String[] properties) throws TeamRepositoryException {
    	if (logger.isDebugEnabled()) {
    		logger.debug("-- start fetchItems"); //$NON-NLS-1$
    		logger.debug(Msg.create("class => ", itemType.getName())); //$NON-NLS-1$
    		logger.debug(Msg.create("parms => ", itemIds)); //$NON-NLS-1$
    	}

		List<ManagedItem> items = doFetchItems(itemType, itemIds, properties);

		if (logger.isDebugEnabled())
    		logger.debug("-- end fetchItems"); //$NON-NLS-1$
		
		return items;
    }
    
	/**
	 * Unmanaged types are rejected; each id becomes a handle with no state id, and all are read
	 * through the current-state cache in one call.
	 */
	private List<ManagedItem> doFetchItems(ItemType itemType, List<UUID> itemIds, String[] properties) throws TeamRepositoryException {
		if (itemType.isUnmanaged()) {
			throw new InternalRepositoryException("Must be a ManagedItem type: " + itemType); //$NON-NLS-1$
		}

		List<IManagedItemHandle> handles = new ArrayList<IManagedItemHandle>(itemIds.size());
		for (UUID uuid: itemIds) {
			IManagedItemHandle handle = (IManagedItemHandle)itemType.createItemHandle(uuid, null);
			handles.add(handle);
		}
		
		ITransactionStatus curTxnStatus = getCurrentTransactionStatus(); 
		List<ManagedItem> items = this.currentCache2.get(handles, getConnectionProvider(), curTxnStatus, 
				this.makeCopiesOfCachedItems || properties != COMPLETE);

		//protect uses identity, so we assert request identity to avoid
		//double handling
		IdentityHashMap<ManagedItem, Boolean> fixed = new IdentityHashMap<ManagedItem, Boolean>();

		for (ManagedItem managedItem: items) {
			if (managedItem == null || fixed.containsKey(managedItem))
				continue;
			fixed.put(managedItem, Boolean.TRUE);
			if (properties != COMPLETE) {
				managedItem = (ManagedItem)MediatorUtils.reduceItemToRequestedProperties(managedItem, properties);
			}
			managedItem.makeImmutable();
			managedItem.protect();
		}
		return items;
	}
    
    /**
     * Null and simple handles are rejected; returns only what the state cache already holds for
     * this transaction, possibly null.
     */
    public Item fetchStateIfCached(IItemHandle historiedItemHandle) throws TeamRepositoryException
	{
    	if (historiedItemHandle == null)
		{
			String aMsg = "Historied Item Handle must not be null!"; //$NON-NLS-1$
			logger.error(aMsg);
			throw new InternalRepositoryException(aMsg);
		}
    	
    	if (historiedItemHandle.isSimple()) {
			throw new TeamRepositoryException("Handle must be for Auditable or UnmanagedItem"); //$NON-NLS-1$
		} 
    	
    	ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
		Item itemState = this.stateCache2.getIfPresent(historiedItemHandle, curTxnStatus, this.makeCopiesOfCachedItems);
		return itemState;
    }
    
	/**
	 * Loads through the state cache on a miss; a null result is returned as is, otherwise the
	 * state is reduced when partial, then made immutable and protected.
	 */
	public IItem fetchState(ItemHandle historiedItemHandle, String[] properties) throws TeamRepositoryException 
	{
		if (logger.isDebugEnabled()) {
			logger.debug("start fetchState"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", historiedItemHandle)); //$NON-NLS-1$
		}
		
		if (historiedItemHandle == null)
		{
			String aMsg = "Historied Item Handle must not be null!"; //$NON-NLS-1$
			logger.error(aMsg);
			throw new InternalRepositoryException(aMsg);
		}
		
		if (historiedItemHandle.isSimple()) {
			throw new TeamRepositoryException("Handle must be for Auditable or UnmanagedItem"); //$NON-NLS-1$
		} 
		
		ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
		Item itemState = this.stateCache2.get(historiedItemHandle, getConnectionProvider(), curTxnStatus, 
				this.makeCopiesOfCachedItems || properties != COMPLETE);
		
		if (itemState != null) {
			if (properties != COMPLETE) {
				itemState = MediatorUtils.reduceItemToRequestedProperties(itemState, properties);
			}
			itemState.makeImmutable();
			itemState.protect();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("end fetchState"); //$NON-NLS-1$
		}
		return itemState;
	}

	/**
	 * A pending deferred delete answers with no states; otherwise the service lists every stored
	 * state and the result keeps only handles of the item's handle class.
	 */
	public IItemHandle[] fetchAllStates(ItemHandle historiedItemHandle) throws InternalRepositoryException 
	{
		if (logger.isDebugEnabled()) {
			logger.debug("start fetchAllStates"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", historiedItemHandle)); //$NON-NLS-1$
		}
		
		if (willBeDeletedFromRepoInTxn(historiedItemHandle)) {
			if (logger.isDebugEnabled()) {
				logger.debug("-- end fetchAllStates"); //$NON-NLS-1$
			}
			return EMPTY_HISTORIED_ITEMS;
		}
		
		EClass aClass = getEClassForHandle(historiedItemHandle);
		EClass handleClass = getHandleEClassForClass(aClass);

		IMediatorService mediatorService = serviceFor(aClass);		
		ItemHandle[] items = mediatorService.fetchAllStates(getTxConnection(), historiedItemHandle.getItemId());

		if (logger.isDebugEnabled()) {
			logger.debug("-- end fetchAllStates"); //$NON-NLS-1$
		}
		IItemHandle[] result = filterHistoriedItemsByType(handleClass, items);
		return result;
	}

	/**
	 * Handles queued for delete are set to null in the caller's array. The EClass and service are
	 * taken from the first handle not queued for delete, so every handle must be of the same type.
	 * Duplicate item ids are queried only once.
	 */
	public IItemHandle[] fetchAllStates(ItemHandle[] handles) throws InternalRepositoryException 
	{
		if (logger.isDebugEnabled()) {
			logger.debug("start fetchAllStates"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", handles)); //$NON-NLS-1$
		}

		if (handles.length == 0) {
			return new IItemHandle[0];
		}

		for (int i = 0; i < handles.length; i++) {
			if (willBeDeletedFromRepoInTxn(handles[i])) {
				handles[i] = null;
			}
		}

		ItemHandle firstHandle = null;
		for (ItemHandle h: handles) {
			if (h != null) {
				firstHandle = h;
				break;
			}
		}
		if (firstHandle == null) {
			return EMPTY_HISTORIED_ITEMS;
		}
		EClass aClass = getEClassForHandle(firstHandle);
		EClass handleClass = getHandleEClassForClass(aClass);

		IMediatorService mediatorService = serviceFor(aClass);

		Set<UUID> itemIds = new HashSet<UUID>();
		for (ItemHandle h: handles) {
			if (h == null)
				continue;
			if (!willBeDeletedFromRepoInTxn(h)) {
				itemIds.add(h.getItemId());
			}
		}
		
		// All distinct ids go to the service in one call.
		ItemHandle[] items = mediatorService.fetchAllStates(getTxConnection(), itemIds.toArray(new UUID[itemIds.size()]));

		if (logger.isDebugEnabled()) {
			logger.debug("-- end fetchAllStates"); //$NON-NLS-1$
		}

		IItemHandle[] result  = filterHistoriedItemsByType(handleClass, items);
		return result;
	}
	
	
	/**
	 * Same flow as fetchAllStates, limited to states modified since the given time.
	 */
	public IItemHandle[] fetchStatesModifiedSince(ItemHandle historiedItemHandle, Timestamp modifiedSince) throws InternalRepositoryException 
	{
		if (logger.isDebugEnabled()) {
			logger.debug("start fetchStatesModifiedSince"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", historiedItemHandle)); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", modifiedSince)); //$NON-NLS-1$
		}
		
		if (willBeDeletedFromRepoInTxn(historiedItemHandle)) {
			if (logger.isDebugEnabled()) {
				logger.debug("-- end fetchStatesModifiedSince"); //$NON-NLS-1$
			}
			return EMPTY_HISTORIED_ITEMS;
		}
		
		EClass aClass = getEClassForHandle(historiedItemHandle);
		EClass handleClass = getHandleEClassForClass(aClass);

		IMediatorService mediatorService = serviceFor(aClass);		
		ItemHandle[] items = mediatorService.fetchStatesModifiedSince(getTxConnection(), historiedItemHandle.getItemId(), modifiedSince);

		if (logger.isDebugEnabled()) {
			logger.debug("-- end fetchStatesModifiedSince"); //$NON-NLS-1$
		}
		IItemHandle[] result = filterHistoriedItemsByType(handleClass, items);
		return result;
	}

    /**
     * Keeps the handles that EcoreUtil.getObjectsByType accepts as instances of clazz; an empty
     * input or an empty result returns the shared empty array.
     */
    private IItemHandle[] filterHistoriedItemsByType(final EClass clazz, ItemHandle[] items) 
	{
    	if (items.length == 0)
    		return EMPTY_HISTORIED_ITEMS;
    		
		Collection list = new ArrayList(items.length);
		for (int i = 0; i < items.length; ++i)
			list.add(items[i]);
		
		Collection historiedItems = EcoreUtil.getObjectsByType(list, clazz);
		if (historiedItems.isEmpty())
			return EMPTY_HISTORIED_ITEMS;
		else
			return (IItemHandle[]) historiedItems.toArray(new IItemHandle[historiedItems.size()]);	
	}

	/**
	 * Maps a handle class to its item class by cutting the six-letter "Handle" suffix and looking
	 * the rest up in the same package, for example ContributorHandle to Contributor; a class
	 * without the suffix is returned as it is.
	 */
	private EClass getEClassForHandle(IItemHandle handle) {
		EClass clazz = ((EObject)handle).eClass();
		String name = clazz.getName();
		if (name.endsWith("Handle")) { //$NON-NLS-1$
			clazz = (EClass) clazz.getEPackage().getEClassifier(name.substring(0, name.length() - 6));
		}
		return clazz;
	}
	
	/**
	 * Returns the first direct supertype whose name ends in "Handle", or null when there is none.
	 */
	private EClass getHandleEClassForClass(EClass clazz) {
		List<EClass> superTypes = clazz.getESuperTypes();
		for (int i = 0; i < superTypes.size(); i++) {
			EClass superType = (EClass) superTypes.get(i);
			if (superType.getName().endsWith("Handle")) { //$NON-NLS-1$
				return superType;
			}
		}
		return null;
	}

	/**
	 * Fetches every property and rewrites the state.
	 */
	public Item fetchStateBypassCache(IItemHandle itemOrStateHandle) throws InternalRepositoryException {
		return fetchStateBypassCache(itemOrStateHandle, COMPLETE);
	}

	public Item fetchStateBypassCache(IItemHandle itemOrStateHandle, boolean rewrite) throws InternalRepositoryException 
	{
		return fetchStateBypassCache(itemOrStateHandle, COMPLETE, rewrite);
	}
	
	public Item fetchStateBypassCache(IItemHandle itemOrStateHandle, String[] properties) throws InternalRepositoryException 
	{
		return fetchStateBypassCache(itemOrStateHandle, properties, true);
	}

	/**
	 * Returns null for an item with a pending deferred delete; otherwise reads either the current
	 * state or the named state from storage, skipping both caches.
	 */
	public Item fetchStateBypassCache(IItemHandle itemOrStateHandle, String[] properties, boolean rewrite) throws InternalRepositoryException {
		if (willBeDeletedFromRepoInTxn(itemOrStateHandle))
			return null;
		
		Item item;
		if (shouldUseFetchItemToFetchState(itemOrStateHandle)) {
			item = doFetchItemBypassCache(itemOrStateHandle, properties, rewrite);
		} else {
			EClass clazz = getEClassForHandle(itemOrStateHandle);
			IMediatorService service = serviceFor(clazz);		
			Connection conn = getTxConnection();
			item = service.fetchState(conn, itemOrStateHandle, properties, rewrite);
		}		
		if (item != null) {
			item = makeImmutableAndProtect(item);
		}
		return item;
	}

	/**
	 * Config-aware handles without a context configuration are read by state. Simple handles and
	 * handles with no state id are read as the current state; all other handles are read by their
	 * state id.
	 */
	private boolean shouldUseFetchItemToFetchState(IItemHandle itemOrStateHandle) 
	{
		if (itemOrStateHandle.isConfigurationAware() && TeamServiceContext.getCurrent().getConfiguration() == null) {
			return false;
		}
		
		if (itemOrStateHandle.isSimple()) {
			return true;
		}
		
		if (itemOrStateHandle.getStateId() == null) {
			return true;
		}

		return false;
	}

	/**
	 * Groups handles by the generic service when the type's service offers one, otherwise by the
	 * service itself, and fetches each group in one call. Results come group by group in map
	 * order, not in input order, and null states from the non-generic path are dropped.
	 */
	public List<IItem> fetchStatesForExport(List<IItemHandle> handles) throws TeamRepositoryException {
		Map<IGenericMediatorService, List<IItemHandle>> generic = new HashMap<IGenericMediatorService, List<IItemHandle>>();
		Map<IMediatorService, List<IItemHandle>> nonGeneric = new HashMap<IMediatorService, List<IItemHandle>>();

		for (IItemHandle handle: handles) {
			IMediatorService svc = serviceFor(handle);
			IGenericMediatorService gSvc = svc.getGenericMediatorService();
			if (gSvc == null) {
				List<IItemHandle> list = nonGeneric.get(svc);
				if (list == null) {
					list = new ArrayList<IItemHandle>();
					nonGeneric.put(svc, list);
				}
				list.add(handle);
			} else {
				List<IItemHandle> list = generic.get(gSvc);
				if (list == null) {
					list = new ArrayList<IItemHandle>();
					generic.put(gSvc, list);
				}
				list.add(handle);
			}
		}
		Connection conn = getTxConnection();
		List<IItem> results = new ArrayList<IItem>(handles.size());

		for (Iterator<Map.Entry<IGenericMediatorService, List<IItemHandle>>> it = generic.entrySet().iterator(); it.hasNext();) {
			Map.Entry<IGenericMediatorService, List<IItemHandle>> entry = it.next();
			IGenericMediatorService gSvc = entry.getKey();
			List<IItemHandle> list = entry.getValue();
			List<Item> itemStates = gSvc.fetchStates(conn, list);
			results.addAll(itemStates);
		}
		
		for (Iterator<Map.Entry<IMediatorService, List<IItemHandle>>> it = nonGeneric.entrySet().iterator(); it.hasNext();) {
			Map.Entry<IMediatorService, List<IItemHandle>> entry = it.next();
			IMediatorService svc = entry.getKey();
			List<IItemHandle> list = entry.getValue();
			IItemHandle[] stateHandles = list.toArray(new IItemHandle[list.size()]);
			Item[] itemStates = svc.fetchMultipleStates(conn, stateHandles, IMediatorService.COMPLETE);
			if (itemStates != null && itemStates.length != 0) {
				for (int i = 0; i < itemStates.length; i++) {
					Item item = itemStates[i];
					if (item != null) {
						results.add(item);
					}
				}
			}
		}

		return results;
	}

    /**
     * Counts through the migration service of the EClass found by the type's name and namespace.
     */
    public long getNumberOfUniqueItemsForType(ItemType itemType) throws InternalRepositoryException 
    {
        EClass eClass = ItemUtil.getEClass(itemType.getName(), itemType.getNamespaceURI());
        IMigrationMediatorService mediatorService = migrationServiceFor(eClass);
        Connection conn = getTxConnection();
        return mediatorService.getNumberOfUniqueItems(conn);
    }

	public long getNumberOfItemStatesForType(ItemType itemType) throws InternalRepositoryException 
	{
		EClass eClass = ItemUtil.getEClass(itemType.getName(), itemType.getNamespaceURI());
		IMigrationMediatorService mediatorService = migrationServiceFor(eClass);
		Connection conn = getTxConnection();
		return mediatorService.getNumberOfItemStates(conn);
	}

	/**
	 * Validates while ignoring string-size violations, then imports through the migration service;
	 * no cache is touched.
	 */
	public void importAuditableCurrent(Auditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("-- start import auditable current"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", auditable)); //$NON-NLS-1$
		}
		assertHasNoPendingRepositoryChange(auditable);
		validateItem(auditable, true);
		EObject object = (EObject) auditable.getAdapter(EObject.class);
		EClass clazz = object.eClass();
		IMigrationMediatorService migrationMediatorService = migrationServiceFor(clazz);
		Connection conn = getTxConnection();
		migrationMediatorService.importAuditableCurrent(conn, auditable, itemStatus);
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("-- end import auditable current ==> ", auditable)); //$NON-NLS-1$
		}
	}

	/**
	 * Same as importAuditableCurrent, but invalidates the cached item afterwards so the next read
	 * sees the imported state.
	 */
	public void importNewAuditableCurrent(Auditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("-- start new auditable item current"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", auditable)); //$NON-NLS-1$
		}
		assertHasNoPendingRepositoryChange(auditable);
		validateItem(auditable, true);
		EObject object = (EObject) auditable.getAdapter(EObject.class);
		EClass clazz = object.eClass();
		IMigrationMediatorService migrationMediatorService = migrationServiceFor(clazz);
		Connection conn = getTxConnection();
		migrationMediatorService.importNewAuditableCurrent(conn, auditable, itemStatus);
		invalidateCachedItem(auditable);
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("-- end import new auditable current ==> ", auditable)); //$NON-NLS-1$
		}
	}

	/**
	 * Validates without the item's context id feature before importing.
	 */
	public void importPreviousCurrent(Auditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException
	{
		importItemDontValidateContextFeature(auditable, itemStatus);
	}

	public void importSimpleItem(SimpleItem simpleItem, ItemImportStatus itemStatus) throws TeamRepositoryException
	{
		importItem(simpleItem, itemStatus);
	}

	public void importVersionable(UnmanagedItem versionable, ItemImportStatus itemStatus) throws TeamRepositoryException
	{
		importItem(versionable, itemStatus);
	}

	private void importItemDontValidateContextFeature(Item item, ItemImportStatus itemStatus) throws TeamRepositoryException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("-- start save item"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", item)); //$NON-NLS-1$
		}
		assertHasNoPendingRepositoryChange(item);
		validateItem(item, RepositoryPackage.eINSTANCE.getItem_ContextId(), true);
		doImportItem(item, itemStatus);
	}

	private void importItem(Item item, ItemImportStatus itemStatus) throws TeamRepositoryException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("-- start save item"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", item)); //$NON-NLS-1$
		}
		assertHasNoPendingRepositoryChange(item);
		validateItem(item, true);
		doImportItem(item, itemStatus);
	}

	/**
	 * Imports through the migration service of the item's EClass on the transaction connection.
	 */
	private void doImportItem(Item item, ItemImportStatus itemStatus) throws TeamRepositoryException
	{
		EObject object = (EObject) item.getAdapter(EObject.class);
		EClass clazz = object.eClass();
		IMigrationMediatorService migrationMediatorService = migrationServiceFor(clazz);
		Connection conn = getTxConnection();
		migrationMediatorService.importItem(conn, item, itemStatus);
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("-- end import item ==> ", item)); //$NON-NLS-1$
		}
	}

	/**
	 * Writes the new state over the old one without a stale check and without updating the caches.
	 */
	public void importSimpleItemUpdate(SimpleItem oldState, SimpleItem newState) throws TeamRepositoryException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("start saveSimpleItem"); //$NON-NLS-1$
			logger.debug(Msg.create("parms => ", new Object[] { oldState, newState })); //$NON-NLS-1$
		}
		assertHasNoPendingRepositoryChange(newState);
		validateItem(newState, true);
		EClass clazz = ((EObject)newState).eClass();
		long start = now();
		IMediatorService mediator = serviceFor(clazz);
		mediator.update(getTxConnection(), oldState, new Item[] { newState });
		long elapsed = now() - start;
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("--> save SimpleItem write took: ", Long.valueOf(elapsed))); //$NON-NLS-1$
		}
		if (logger.isDebugEnabled()) {
			logger.debug("-- end saveSimpleItem"); //$NON-NLS-1$
		}
	}

	public Item exportSimpleItem(SimpleItemHandle simpleItemHandle, String[] properties) throws InternalRepositoryException
	{
		return exportSimpleItem(simpleItemHandle, properties, true);
	}

	/**
	 * Reads the current state straight from storage, bypassing the caches and the deferred
	 * changes.
	 */
	public Item exportSimpleItem(SimpleItemHandle simpleItemHandle, String[] properties, boolean rewrite) throws InternalRepositoryException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("start export simple item"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", simpleItemHandle)); //$NON-NLS-1$
		}
		Item item = doFetchItemBypassCache(simpleItemHandle, properties, rewrite);
		if (logger.isDebugEnabled()) {
			logger.debug("-- end export simple item"); //$NON-NLS-1$
		}
		return item;
	}

	/**
	 * This and each following blackboard method passes its arguments and the transaction
	 * connection to the blackboard service created in the constructor.
	 */
	public DynamicItem fetchUnknownItem(DynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		UUID itemId = dynamicItemHandle.getItemId();
		return mediatorService.fetchUnknownItem(conn, itemId);
	}

	public void storeUnknownItem(DynamicItem dynamicItem) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		mediatorService.storeUnknownItem(conn, dynamicItem);
	}

	public void storeDeferredItem(Item item, boolean isCurrent, UnknownProperties unknownProperties) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		mediatorService.storeDeferredItem(conn, item, isCurrent, unknownProperties);
	}

	public void storeDeletedItem(IDynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		mediatorService.storeDeletedItem(conn, dynamicItemHandle);
	}

	/**
	 * A null list from the service becomes an empty array.
	 */
	public IItemHandle[] fetchDeferredItemsForType(ItemType itemType) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		List<IItemHandle> itemHandles = mediatorService.fetchDeferredItemsForType(conn, itemType);
		if (itemHandles == null) {
			return new IItemHandle[0];
		}
		return itemHandles.toArray(new IItemHandle[itemHandles.size()]);
	}

	public IItemHandle[] fetchDeferredItemStates(ItemHandle itemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		List<IItemHandle> deferredItemHandles = mediatorService.fetchDeferredItemStates(conn, itemHandle);
		if (deferredItemHandles == null) {
			return new IItemHandle[0];
		}
		return deferredItemHandles.toArray(new IItemHandle[deferredItemHandles.size()]);
	}

	public ExportedItem fetchDeferredItemState(ItemHandle itemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.fetchDeferredItemState(conn, itemHandle);
	}

	public UnknownProperties fetchDeferredUnknownProperties(ItemHandle itemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.fetchDeferredUnknownProperties(conn, itemHandle);
	}

	public boolean deferredItemExists(ItemHandle itemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.deferredItemExists(conn, itemHandle);
	}

	public boolean deferredItemStateExists(ItemHandle itemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.deferredItemStateExists(conn, itemHandle);
	}

	public void storeReplacement(DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		mediatorService.storeReplacement(conn, dynamicItemHandle, itemHandle);
	}

	public boolean isReplacementItemPresent(DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.isReplacementItemPresent(conn, dynamicItemHandle, itemHandle);
	}

	public ItemHandle fetchReplacement(DynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.fetchReplacement(conn, dynamicItemHandle);
	}

	public void removeAllReplacementItems() throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		mediatorService.removeAllReplacementItems(conn);
	}

	public void storeUnknownProperties(ItemHandle itemHandle, UnknownProperties unknownProperties) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		mediatorService.storeUnknownProperties(conn, itemHandle, unknownProperties);
	}

	/**
	 * Unknown properties are looked up by the handle's state id, not its item id.
	 */
	public UnknownProperties fetchUnknownProperties(ItemHandle itemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.fetchUnknownProperties(conn, itemHandle.getStateId());
	}

	public void storeArbitraryProperties(String key, ArbitraryProperties arbitraryProperties) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		mediatorService.storeArbitraryProperties(conn, key, arbitraryProperties);
	}

	public IArbitraryProperties fetchArbitraryProperties(String key) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.fetchArbitraryProperties(conn, key);
	}

	public boolean isItemDeleted(String itemId) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.isItemDeleted(conn, itemId);
	}

	public void storeNewDeferredItem(Item item, boolean isCurrent, UnknownProperties unknownProperties) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		mediatorService.storeNewDeferredItem(conn, item, isCurrent, unknownProperties);
	}

	public void storeNewReplacement(DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		mediatorService.storeNewReplacement(conn, dynamicItemHandle, itemHandle);
	}

	public void storeNewArbitraryProperties(String key, ArbitraryProperties arbitraryProperties) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		mediatorService.storeNewArbitraryProperties(conn, key, arbitraryProperties);
	}
	
	/**
	 * Copies the service's list of ids into an array of matching size.
	 */
	public UUID[] findAllItemIdsForType(EClass type) throws InternalRepositoryException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("start findAllItemIdsForType"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", type)); //$NON-NLS-1$
		}

		List uuidList = migrationServiceFor(type).findAllItemIds(getTxConnection());
        UUID[] uuidArray = new UUID[uuidList.size()];
        
		if (logger.isDebugEnabled()) 
			logger.debug("-- end findAllItemIdsForType"); //$NON-NLS-1$

		return (UUID[]) uuidList.toArray(uuidArray);	
	}


	public UUID[] findItemIdsModifiedBeforeForType(EClass type, Timestamp modifiedBefore) throws InternalRepositoryException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("start findItemIdsModifiedBefore"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", type)); //$NON-NLS-1$
		}

		List modifiedItems = migrationServiceFor(type).findItemIdsModifiedBefore(getTxConnection(), modifiedBefore);

		if (logger.isDebugEnabled()) 
			logger.debug("-- end findItemIdsModifiedBefore"); //$NON-NLS-1$
		
		UUID[] modifiedItemIds = new UUID[modifiedItems.size()];
		return (UUID[]) modifiedItems.toArray(modifiedItemIds);	
	}
	
	public UUID[] findItemIdsModifiedBetweenForType(EClass type, Timestamp modifiedSince, Timestamp modifiedBefore) throws InternalRepositoryException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("start findModifiedItemIdsForType"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", type)); //$NON-NLS-1$
		}

		List modifiedItems = migrationServiceFor(type).findItemIdsModifiedBetween(getTxConnection(), modifiedSince, modifiedBefore);

		if (logger.isDebugEnabled()) 
			logger.debug("-- end findModifiedItemIdsForType"); //$NON-NLS-1$
		
		UUID[] modifiedItemIds = new UUID[modifiedItems.size()];
		return (UUID[]) modifiedItems.toArray(modifiedItemIds);	
	}
	

	public UUID[] findDeletedItemIdsForType(EClass type, Timestamp modifiedSince, Timestamp modifiedBefore) throws InternalRepositoryException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("start findDeletedItemsForType"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", type)); //$NON-NLS-1$
		}

		List deletedItems = migrationServiceFor(type).findDeletedItemIds(getTxConnection(), modifiedSince, modifiedBefore);

		if (logger.isDebugEnabled()) 
			logger.debug("-- end findDeletedItemsForType"); //$NON-NLS-1$
		
		UUID[] deletedItemIds = new UUID[deletedItems.size()];
		return (UUID[]) deletedItems.toArray(deletedItemIds);	
	}
	
	/**
	 * Finds the service from the EClass adapter of the item type.
	 */
	public IItemQueryResult fetchDeletedItems(IItemType itemType, Timestamp deletedAfter, Timestamp deletedBefore) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("start fetchDeletedItems"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", itemType)); //$NON-NLS-1$
		}

		EClass eClass = (EClass) itemType.getAdapter(EClass.class);
		IItemQueryResult result = serviceFor(eClass).fetchDeletedItems(getTxConnection(), itemType, deletedAfter, deletedBefore);

		if (logger.isDebugEnabled()) 
			logger.debug("-- end fetchDeletedItems"); //$NON-NLS-1$

		return result;
	}

	/**
	 * Lists the states of one item modified before the given time, as handles.
	 */
	public IItemHandle[] fetchModifiedStatesBefore(EClass type, UUID itemId, Timestamp modifiedBefore) throws TeamRepositoryException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("start fetchModifiedStates"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", type)); //$NON-NLS-1$
		}

		List modifiedStates = migrationServiceFor(type).fetchModifiedStatesBefore(getTxConnection(), itemId, modifiedBefore);

		if (logger.isDebugEnabled()) 
			logger.debug("-- end fetchModifiedStatesBefore"); //$NON-NLS-1$
		
		IItemHandle[] modifiedStateHandles = new IItemHandle[modifiedStates.size()];
		return (IItemHandle[]) modifiedStates.toArray(modifiedStateHandles);	
	}

	public IItemHandle[] fetchModifiedStates(EClass type, UUID itemId, Timestamp modifiedSince, Timestamp modifiedBefore) throws TeamRepositoryException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("start fetchModifiedStates"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", type)); //$NON-NLS-1$
		}

		List modifiedStates = migrationServiceFor(type).fetchModifiedStates(getTxConnection(), itemId, modifiedSince, modifiedBefore);

		if (logger.isDebugEnabled()) 
			logger.debug("-- end fetchModifiedStates"); //$NON-NLS-1$
		
		IItemHandle[] modifiedStateHandles = new IItemHandle[modifiedStates.size()];
		return (IItemHandle[]) modifiedStates.toArray(modifiedStateHandles);	
	}

	
	/**
	 * Dis-entangles identical references from to be returned items.
	 * If properties is other than complete,
	 * eobject trees are reduced, and then protected.
	 * If properties is complete, no reduction occurs and the items
	 * are just protected.
	 * 
	 * @param items the items to protect
	 * @param properties the requested properties
	 */
	private <T extends Item>
	void reduceAndProtect(ArrayList<T> items, String[] properties) 
		throws InternalRepositoryException 
	{
		IdentityHashMap<T, Boolean> processed = new IdentityHashMap<T, Boolean>();
		ListIterator<T> itr = items.listIterator();

		while (itr.hasNext()) {

			T item = itr.next();

			if (item == null)
				continue;
			
			if (processed.containsKey(item))
				continue;
			
			processed.put(item, Boolean.TRUE);

			if (properties != COMPLETE) {
				item = (T) MediatorUtils.reduceItemToRequestedProperties(item, properties);
			}
			item.makeImmutable();
			item.protect();

			// Puts the reduced object back at its position in the caller's list.
			itr.set(item);			
		}

		return;
	}
	
	/**
	 * Null entries are skipped; an object listed twice is made immutable and protected twice.
	 */
	private <T extends IItem>
	void makeImmutableAndProtect(Collection<T> items) {
		Iterator<T> itr = items.iterator();
		while (itr.hasNext()) {
			T item = itr.next();
			if (item == null)
				continue;
			item.makeImmutable();
			item.protect();
		}
		return;
	}
	
	
	private <T extends IItem>
	T makeImmutableAndProtect(T item) 
	{
		if (item == null) {
			return null;
		}
		item.makeImmutable();
		item.protect();
		return item;
	}

	/**
	 * Fetches the current state of an item through the current-state cache.
	 * Unless all properties are requested, a copy is fetched and reduced to the requested properties.
	 */
	private ManagedItem internalFetchCurrentState(IManagedItemHandle handle, boolean makeCopy, String[] properties) throws TeamRepositoryException 
	{
		ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
		if (properties != COMPLETE) {
			makeCopy = true; // reduction modifies the item
		}
		ManagedItem item = (ManagedItem) this.currentCache2.get(handle, getConnectionProvider(), curTxnStatus, makeCopy);
		// A null from the cache means the item has no current state.
		if (item == null) {
			return null;
		}
		
		if (properties != COMPLETE) {
			item = (ManagedItem)MediatorUtils.reduceItemToRequestedProperties(item, properties);
		}

		return item;
	}

	/**
	 * True only for items whose current state was deleted by an immediate delete or by a written
	 * deferred delete in this transaction.
	 */
	private boolean hasBeenDeletedFromRepoInTxn(IItemHandle handle) {
		ChangeType type = pendingChangeTypes.get(handle);
		if (type == ChangeType.DELETE)
			return true;
		else
			return false;
	}

	/**
	 * The save copy is rewritten with URL mappings over the given connection.
	 */
	private Item createImmutablePersistentCopyForSave(Connection conn, 
			Item anItem, boolean isValidateItem) throws TeamRepositoryException {
		boolean isRewrite = true;
		return createImmutablePersistentCopy(conn, anItem, isRewrite, isValidateItem);
	}

	/**
	 * The cache copy is never rewritten, so it needs no connection.
	 */
	private Item createImmutablePersistentCopyForCache(Item anItem, boolean isValidateItem) throws TeamRepositoryException {
		boolean isRewrite = false;

		return createImmutablePersistentCopy(null, anItem, isRewrite, isValidateItem);
	}

	/**
	 * Rejects redacted copies, deep-copies the persistent part and carries over a simple item's
	 * predecessor. Rewriting comes before validation, so constraints see the rewritten strings,
	 * and the copy is frozen only after both.
	 */
	private Item createImmutablePersistentCopy(Connection conn, Item anItem, boolean isRewrite, boolean isValidateItem)
			throws TeamRepositoryException {
		if (anItem.isRedactedCopy()) {
			throw new InternalRepositoryException("anItem redacted!"); //$NON-NLS-1$
		}
		
		EObject original = (EObject)anItem.getAdapter(EObject.class);

		EObject immutableCopy = ItemEmfUtils.copyPersistent(original);
		Item itemCopy = (Item)immutableCopy;
		if (anItem.isSimple()) {
			((SimpleItem)itemCopy).setPredecessor(((SimpleItem)anItem).getPredecessor());
		}
		
		if (isRewrite) {
		    // In order to support rewriting, we need to pass in the SQL connection
		    rewriteItemOnSave(itemCopy, conn);
		}
		
		if (isValidateItem) {
			validateItemWithPossibleRewrites(itemCopy, anItem, isRewrite);
		}
		itemCopy.makeImmutable();
		itemCopy.protect();

		return itemCopy;
	}

	/**
	 * Does nothing when no URL mappings exist.
	 */
	private void rewriteItemOnSave(Item item, Connection connection) throws TeamRepositoryException {
		boolean isRewrite = hasMappings();
		if (isRewrite) {
			ItemURLRewriter.rewriteItemAndPopulateQueryableJPIMapping(item, getDependencies().getJPIMappingService(),
					true, cmpms, connection);
		}
	}

	/**
	 * deleteCurrent true records DELETE and removes current-state entries; false, as in
	 * deleteHistory, removes only state-cache entries. For a contributor record the contributor
	 * handle of each identity is treated the same way.
	 */
	private void queuePendingDelete(ItemHandle handle, boolean deleteCurrent) throws TeamRepositoryException {
		handle = getItemHandle(handle);
		if (deleteCurrent) {
			pendingChangeTypes.put(handle, ChangeType.DELETE);
		}
		ITransactionStatus curTxnStatus = getCurrentTransactionStatus();

		if (!handle.isUnmanaged()) {	
			if (handle instanceof ContributorRecordHandle) {
				ContributorRecord cr = (ContributorRecord) currentCache2.get(handle, getConnectionProvider(), curTxnStatus, false);
				if (cr != null) {
					Iterator<?> itr = cr.getIdentities().iterator();			
					while (itr.hasNext()) {
						ContributorIdentity id = (ContributorIdentity)itr.next();
						ContributorHandle ch = (ContributorHandle)IContributor.ITEM_TYPE.createItemHandle(id.getId(), null);
						if (deleteCurrent) {
							currentCache2.delete(ch, curTxnStatus);
						}
						stateCache2.delete(ch, curTxnStatus);
					}
				}
			}
			if (deleteCurrent) {
				currentCache2.delete((IManagedItemHandle)handle, curTxnStatus);
			}
		}
		stateCache2.delete(handle, curTxnStatus);
	}
	
	/**
	 * Recording SAVE replaces any earlier DELETE or INCOMPLETE_SAVE for the item.
	 */
	public void queuePendingState(Item newItem, Item predecessorState, boolean isCurrent, boolean isImmutable) throws TeamRepositoryException {
		updateCachesWithPendingState(newItem, predecessorState, isCurrent, isImmutable);
		pendingChangeTypes.put(newItem.getItemHandle(), ChangeType.SAVE);
	}

	/**
	 * For a contributor record, the contributor handles of both the previous and the new
	 * identities are invalidated. The new state replaces the current entry only when isCurrent,
	 * and is always added to the state cache.
	 */
	public void updateCachesWithPendingState(Item newItem, Item predecessorState, boolean isCurrent, boolean isImmutable)
			throws TeamRepositoryException {
		ITransactionStatus curTxnStatus = getCurrentTransactionStatus(); 
		if (curTxnStatus == null) {
			throw new InternalRepositoryException("Must be in a transaction"); //$NON-NLS-1$
		}
		if (!isImmutable) {
			newItem = createImmutablePersistentCopyForCache(newItem, false);
		}
		
		if (newItem instanceof ContributorRecord) {
			ContributorRecord cr = (ContributorRecord)newItem;
			if (predecessorState != null) {
				ContributorRecord prevCr = (ContributorRecord) predecessorState;
				for (Iterator<?> itr = prevCr.getIdentities().iterator(); itr.hasNext();) {
					ContributorIdentity id = (ContributorIdentity)itr.next();
					ContributorHandle ch = (ContributorHandle)IContributor.ITEM_TYPE.createItemHandle(id.getId(), null);
					this.stateCache2.invalidate(ch, curTxnStatus);
					this.currentCache2.invalidate(ch, curTxnStatus);
				}
			}
			
			for (Iterator<?> itr = cr.getIdentities().iterator(); itr.hasNext();) {
				ContributorIdentity id = (ContributorIdentity)itr.next();
				ContributorHandle ch = (ContributorHandle)IContributor.ITEM_TYPE.createItemHandle(id.getId(), null);
				this.stateCache2.invalidate(ch, curTxnStatus);
				this.currentCache2.invalidate(ch, curTxnStatus);
			}			
		}
		
		if (isCurrent) {
			this.currentCache2.replace((ManagedItem)newItem, curTxnStatus);
		}
		
		stateCache2.add(newItem, curTxnStatus);


	}

	/**
	 * Every cache access is scoped by this status; no transaction, or a finished one, raises
	 * IllegalStateException.
	 */
	private ITransactionStatus getCurrentTransactionStatus()
	{
		final RepositoryDatabase database = RepositoryDatabase.getCurrentDatabase();
		ITransactionStatus curTxnStatus = database.getCurrentTransactionStatus();
		if (curTxnStatus == null || curTxnStatus.isDone()) {
			throw new IllegalStateException("Should be in an active transaction"); //$NON-NLS-1$
		}
		return curTxnStatus;
	}

	

	/**
	 * Two-level map from configuration to item id to change. Handles that are not config-aware go
	 * under the NON_CONFIG_AWARE key; config-aware ones go under the context configuration, and
	 * without one lookups find nothing and adds throw.
	 */
	static class PendingRepositoryChanges implements Iterable<PendingRepositoryChange> {

		private PendingRepositoryChanges() {
		}

		/**
		 * Used only as a map key; visitConfigurations turns it back into a null configuration.
		 */
		private static final IConfiguration	NON_CONFIG_AWARE = VvcmodelFactory.eINSTANCE.createConfiguration();
		
		final Map<IConfiguration, Map<UUID, PendingRepositoryChange>> changes = new HashMap<IConfiguration, Map<UUID,PendingRepositoryChange>>();
		
		public boolean hasPendingChange(IItemHandle handle) {
			Map<UUID, PendingRepositoryChange> perConfigMap = getPerConfigMapForHandle(handle);
			if (perConfigMap == null) {
				return false;
			}
			return perConfigMap.containsKey(handle.getItemId());
		}
		
		public PendingRepositoryChange getPendingChange(IItemHandle handle) {
			Map<UUID, PendingRepositoryChange> perConfigMap = getPerConfigMapForHandle(handle);
			if (perConfigMap == null) {
				return null;
			}
			return perConfigMap.get(handle.getItemId());
		}

		public void addPendingChange(IItemHandle handle, PendingRepositoryChange prc) throws TeamRepositoryException {
			IConfiguration config = getConfigurationForHandle(handle);
			if (config == null) {
				throw new TeamRepositoryException("Attempt to manipulate a config aware item without setting context config"); //$NON-NLS-1$
			}
			Map<UUID, PendingRepositoryChange> perConfigMap = this.changes.get(config);
			if (perConfigMap == null) {
				perConfigMap = new HashMap<UUID, PendingRepositoryChange>(25);
				this.changes.put(config, perConfigMap);
			}
			perConfigMap.put(handle.getItemId(), prc);
		}

		/**
		 * With exactly one configuration, returns that map's live key set rather than a new set;
		 * otherwise merges all key sets into a new set, which is empty when there are no changes.
		 */
		public Set<UUID> allItemIds() {
			if (changes.size() == 1) {
				Iterator<?> iterator = changes.values().iterator();
				if (iterator.hasNext()) {
					@SuppressWarnings("unchecked")
					Map<UUID, PendingRepositoryChange> perConfigMap = (Map<UUID, PendingRepositoryChange>)iterator.next();
					return perConfigMap.keySet();
				}
			}
			Set<UUID> allItemIds = new HashSet<UUID>();
			for (Map<UUID, PendingRepositoryChange> perConfigMap: changes.values()) {
				allItemIds.addAll(perConfigMap.keySet());
			}
			return allItemIds;
		}
		
		public interface PerConfigurationVisitor {
			
			void visitConfiguration(IConfiguration configuration, Collection<PendingRepositoryChange> changes) throws TeamRepositoryException;
			
		}
		
		
		public void visitConfigurations(PerConfigurationVisitor visitor) throws TeamRepositoryException {
			for (Map.Entry<IConfiguration, Map<UUID, PendingRepositoryChange>> perConfigChange: changes.entrySet()) {
				IConfiguration config = perConfigChange.getKey();
				if (config.equals(NON_CONFIG_AWARE)) {
					visitor.visitConfiguration(null, perConfigChange.getValue().values());
				} else {
					visitor.visitConfiguration(config, perConfigChange.getValue().values());
				}
			}
		}
		
		/**
		 * Walks every change of every configuration in turn; hasNext is true while an inner
		 * iterator is positioned on an element.
		 */
		public Iterator<PendingRepositoryChange> iterator() {
			return new Iterator<PendingRepositoryChange>() {

				Iterator<Map.Entry<IConfiguration, Map<UUID, PendingRepositoryChange>>> configs = changes.entrySet().iterator();
				Iterator<PendingRepositoryChange> currentConfig;
				{
					// Moves to the first non-empty configuration so hasNext is right before the
					// first call to next.
					advance();
				}
				
				public void remove()
				{
					currentConfig.remove();
				}
				
				public PendingRepositoryChange next()
				{
					PendingRepositoryChange next = currentConfig.next();
					advance();
					return next;
				}
				
				public boolean hasNext()
				{
					return currentConfig != null;
				}

				// Skips configurations with no changes; leaves currentConfig null when none
				// remain.
				private void advance() {
					if (currentConfig == null || !currentConfig.hasNext()) {
						currentConfig = null;
						while (configs.hasNext()) {
							Iterator<PendingRepositoryChange> next = configs.next().getValue().values().iterator();
							if (next.hasNext()) {
								currentConfig = next;
								return;
							}
						}
					}
				}
				
			};
		}

		public void clear() {
			changes.clear();
		}
		
		
		private Map<UUID, PendingRepositoryChange> getPerConfigMapForHandle(IItemHandle handle) {
			IConfiguration config = getConfigurationForHandle(handle);
			return config == null ? null : this.changes.get(config);
		}

		/**
		 * Non-config-aware handles map to the sentinel; config-aware ones to the context
		 * configuration, or null when none is set.
		 */
		private IConfiguration getConfigurationForHandle(IItemHandle handle) {
			if (!handle.isConfigurationAware()) {
				return NON_CONFIG_AWARE;
			}
			IConfiguration config = TeamServiceContext.getCurrent().getConfiguration();
			if (config == null) {
				return null;
			}
			return config;
		}
		
	}
	/**
	 * One item's deferred changes: successive states with the origin exception of each at the same
	 * index, or a delete marked by a non-null deleteStack. Being an inner class lets execute use
	 * this mediator's services and cache handling.
	 */
	class PendingRepositoryChange {
		private static final String ITEM_WAS_ALREADY_DELETED = "Item {0} was already deleted."; //$NON-NLS-1$
		private final ItemHandle handle;
		private final ContributorHandle contrib;
		/**
		 * Set by addCreate and kept after a later delete, so execute writes nothing for an item
		 * created and deleted in one transaction.
		 */
		private boolean newItem = false;
		private TeamRepositoryException deleteStack = null;
		/**
		 * Predecessor of the first save in the transaction; every update is written against it.
		 */
		private Item firstPredecessor = null;
		private List<Item> states = new ArrayList<Item>(); // ChangeType.SAVE only
		private List<TeamRepositoryException> saveStacks = new ArrayList<TeamRepositoryException>();

		PendingRepositoryChange(ItemHandle handle, ContributorHandle contrib) {
			this.handle = getItemHandle(handle);
			this.contrib = contrib;
		}

		boolean isNew() {
			return newItem;
		}

		boolean isDelete() {
			if (deleteStack != null)
				return true;
			
			return false;
		}

		boolean hasStates() {
			return !states.isEmpty();
		}

		/**
		 * A create is accepted only while there are no pending states and no delete.
		 */
		void addCreate(Item initialState, TeamRepositoryException stack) throws StaleDataException {
			if (isDelete() || hasStates())
				throw new StaleDataException(NLS.bind("Item {0} already exists (or existed)", handle.toString()), handle); //$NON-NLS-1$
			states.add(initialState);
			saveStacks.add(stack);
			newItem = true;
		}

		/**
		 * Only the first save records the predecessor. Simple items keep only their latest state,
		 * while others keep all: three saves of an auditable write three states in one update
		 * call, three saves of a simple item write one.
		 */
		void addSave(Item newState, Item predecessor, TeamRepositoryException stack) throws StaleDataException {
			if (isDelete()) {
				String message = NLS.bind(ITEM_WAS_ALREADY_DELETED, handle.toString());
				throw new StaleDataException(message, handle);
			}
			if (!hasStates())
				firstPredecessor = predecessor;
			else if (handle.isSimple()) {
				states.clear();
				saveStacks.clear();
			}
			states.add(newState);
			saveStacks.add(stack);
		}

		/**
		 * A second delete raises ItemNotFoundException, and the contributor must have the item id
		 * of the one stored when the change was opened. Pending states are dropped.
		 */
		void addDelete(IContributorHandle contribHandle, TeamRepositoryException stack) throws ItemNotFoundException, InternalRepositoryException {
			if (isDelete()) {
				throw new ItemNotFoundException(NLS.bind(ITEM_WAS_ALREADY_DELETED, handle.toString()));
			}
			if (!this.contrib.sameItemId(contribHandle))
				throw new InternalRepositoryException("Wrong contributor"); //$NON-NLS-1$
			deleteStack = stack;
			states.clear();
			saveStacks.clear();
		}

		/**
		 * Writes this change on the given connection and records, in requestOrigins, the origin of
		 * each write for error reporting.
		 */
		void execute(Connection conn, Map<IItemHandle, TeamRepositoryException> requestOrigins) throws TeamRepositoryException {
			EClass eClass = (EClass) handle.getItemType().getAdapter(EClass.class);
			IMediatorService svc = serviceFor(eClass);
			if (isDelete()) {
				if (isNew())
					return; // saved and deleted in the same txn: nothing to write
				// A delete re-runs queuePendingDelete before the service delete, registering its
				// origin under the change's handle.
				requestOrigins.put(handle, deleteStack);
				queuePendingDelete(handle, true);
				svc.delete(conn, handle, contrib);
				return;
			}
			int limit = states.size() - 1;
			for (int ndx = 0; ndx <= limit; ndx++) {
				Item newState = states.get(ndx);
				TeamRepositoryException saveStack = saveStacks.get(ndx);
				// Keyed by the state object itself in an identity map, so findRequestOrigin finds
				// it when a failure carries that object as data.
				requestOrigins.put(newState, saveStack);
			}
			// Unmanaged items write every state in order, the first through saveNew when the item
			// is new.
			if (handle.isUnmanaged()) {
				for (int ndx = 0; ndx <= limit; ndx++) {
					Item newState = states.get(ndx);
					if (isNew() && ndx == 0)
						svc.saveNew(conn, newState);
					else
						svc.save(conn, newState);
				}
				return;
			}
			// A simple item writes only its last state; an auditable writes all its states in one
			// call, against firstPredecessor when not new.
			if (handle.isSimple()) {
				Item newState = states.get(limit);
				if (isNew())
					svc.saveNew(conn, newState);
				else {
					svc.update(conn, firstPredecessor, new Item[] { newState });
				}
			} else if (handle.isAuditable()) {
				if (isNew()) {
					svc.saveNew(conn, this.states);
				} else {
					Auditable[] newStates = (Auditable[])this.states.toArray(new Auditable[0]);
					svc.update(conn, this.firstPredecessor, newStates);
				}
			}
		}

		/**
		 * Null when there are no states, for example after a delete cleared them.
		 */
		public Item getLatestChange() {
			if (!hasStates())
				return null;
			return states.get(states.size() - 1);
		}

		/**
		 * Adds a handle with item id and state id for each pending state, in order.
		 */
		public void statesSavedInTxn(Collection<IItemHandle> output) {
			int limit = states.size();
			for (int ndx = 0; ndx < limit; ndx++) {
				Item item = states.get(ndx);
				IItemHandle theHandle = item.getItemType().createItemHandle(
						item.getItemId(), item.getStateId());
				output.add(theHandle);
			}
		}

		public void visitPendingChanges(IRepositoryDataMediator.PendingChangesVisitor visitor) {
			if (isDelete()) {
				visitor.acceptDelete(handle);
				return;
			}
			int limit = states.size() - 1;
			for (int ndx = 0; ndx <= limit; ndx++) {
				Item state = states.get(ndx);
				visitor.acceptState(state, ndx == limit);
			}
		}
	}
	
 
	/**
	 * When the handle carries a full state, returns that item's own handle; otherwise the handle
	 * itself.
	 */
	private static ItemHandle getItemHandle(IItemHandle handle) 
	{
		ItemHandle result = null;
		if (handle.hasFullState()) {
			IItem item = handle.getFullState();
			result = (ItemHandle) item.getItemHandle();
		} else {
			result = (ItemHandle) handle;
		}
		return result;
	}
	
	/**
	 * An expected state recorded by abortTxnIfModified; when given an item, the item's state
	 * handle is stored instead.
	 */
	private class OptimisticItemLock
	{
		private final IManagedItemHandle stateHandle;
		private final TeamRepositoryException origin;
		
		public OptimisticItemLock(IItemHandle stateHandle, TeamRepositoryException origin)
		{
			if (stateHandle.hasFullState()) {
				IItem item = stateHandle.getFullState();
				stateHandle = item.getStateHandle();
			}
			this.stateHandle = (IManagedItemHandle) stateHandle;
			this.origin = origin;
			origin.setData(stateHandle);
		}
		
		/**
		 * Runs after the deferred writes: registers its origin, then rereads the current state
		 * through the cache, which already reflects this transaction's saves, and compares state
		 * ids.
		 */
		public void applyLock(Map<IItemHandle, TeamRepositoryException> requestOrigins) throws TeamRepositoryException
		{
			requestOrigins.put(stateHandle, origin);
			Item state = internalFetchCurrentState(this.stateHandle, false, COMPLETE);
			if (state == null) {
				throw new ItemNotFoundException(this.stateHandle);
			}

			if (this.stateHandle.sameStateId(state))
				return;
			throw new StaleDataException(this.stateHandle, state);
		}
	}

	/**
	 * This and the following context methods pass the transaction connection and their arguments
	 * to the service registered for contributor records.
	 */
	public void addMembersToContext(ContextMember[] members, UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.addMembersToContext(connection, members, contextId);
	}
	
	public boolean isMemberInContext(ContextMember member, UUID contextId, boolean includeSubContexts) throws TeamRepositoryException
	{
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.isMemberInContext(connection, member, contextId, includeSubContexts);
	}
	
	public void addUsersToContext(IContributorHandle[] contributor, UUID context) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.addUsersToContext(connection, contributor, context);
	}

	public void addUserToContext(IContributorHandle contributor, UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.addUserToContext(connection, contributor.getItemId(), contextId);
	}

	public void addUserToContext(UUID contributorId, UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.addUserToContext(connection, contributorId, contextId);
	}
	
	public void removeUserFromContext(IContributorHandle contributor,
			UUID context) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.removeUserFromContext(connection, contributor, context);
	}
	
	public void removeUsersFromContext(IContributorHandle[] contributors,
			UUID context) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.removeUsersFromContext(connection, contributors, context);
	}
	

	public void setPublic(UUID context, boolean isPublic) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.setPublic(connection, context, isPublic);
	}
	
	public boolean isUserInContext(UUID contributorId, UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.isUserInContext(connection, contributorId, contextId);
	}

	public List<String> fetchMemberContexts(ContextMember member) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.fetchMemberContexts(connection, member);
	}
	
	public List<String> fetchAllContexts() throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.fetchAllContexts(connection);
	}
	
	public List<String> fetchPublicContexts() throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.fetchPublicContexts(connection);
	}
	
	public List<String> fetchPubliclyVisibleContexts() throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.fetchPubliclyVisibleContexts(connection);
	}

	public ContextMember[] getContextMembers(UUID contextId, boolean includeSubContexts) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.getContextMembers(connection, contextId, includeSubContexts);
	}
	
	/**
	 * Turns member ids into contributor handles, leaving out the context's own id and the public
	 * context's id; a null list from the service is returned as null.
	 */
	public List<IContributorHandle> fetchContextMembers(UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		List<String> contributorIds = mediatorService.fetchContextMembers(connection, contextId);
		if (contributorIds == null) {
			return null;
		}
		List<IContributorHandle> contributors = new ArrayList<IContributorHandle>(contributorIds.size());
		for (String contributorId: contributorIds) {
			if (!contributorId.equals(contextId.getUuidValue()) && !isPublicContext(contributorId)) {
				IContributorHandle handle = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(contributorId), null);
				contributors.add(handle);
			}
		}
		return contributors;
	}
	
	private boolean isPublicContext(String memberId) {
		return memberId.equals(IContext.PUBLIC.getUuidValue());
	}
	
	public void removeMembersFromContext(ContextMember[] members, UUID contextId) throws TeamRepositoryException
	{
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.removeMembersFromContext(connection, members, contextId);
	}
	
	public void removeContext(UUID contextId) throws TeamRepositoryException
	{
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.removeContext(connection, contextId);
	}
	
	
	public void acquireLock(UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.acquireLock(connection, contextId);
	}

	public void initializeLock() throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.initializeLock(connection);
	}
	

	public UUID fetchContextId(String contextURL) throws TeamRepositoryException
	{
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.fetchContextId(connection, contextURL);
	}
	
	public List<String> fetchContextURLsForID(UUID contextId) throws TeamRepositoryException
	{
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.fetchContextURLsForID(connection, contextId);
	}

	public void addContextURLMapping(String contextURL, UUID contextId) throws TeamRepositoryException
	{
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.addContextURLMapping(connection, contextURL, contextId);
	}

	public void removeContextURLMapping(String contextURL) throws TeamRepositoryException
	{
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.removeContextURLMapping(connection, contextURL);
	}

	public List<String> removeContextURLMapping(UUID contextId) throws TeamRepositoryException
	{
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return	mediatorService.removeContextURLMapping(connection, contextId);
	}
	
	/**
	 * Invalidates every entry of both caches for the current transaction.
	 */
	public void invalidateCache() throws TeamRepositoryException
	{
		ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
		this.stateCache2.invalidateAllStates(curTxnStatus);
		this.currentCache2.invalidateAll(curTxnStatus);
	}

	/**
	 * Runs only when the database provider needs URL hashes; resolves the JPI mapping table and
	 * its jpi and url columns once, then walks every component's tables with the update helper.
	 */
	public void updateURLsWithHashes(List<String> components) throws TeamRepositoryException  {
        if (cmpms.getDbProvider().needsUrlHashes()) {
            ItemTableMap jpiMappingTable = getJPIItemTableMap();

            String jpiMappingTableDBName = jpiMappingTable.getQualifiedName();
            FeatureMap jpiAttributeMap = jpiMappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Jpi());
            String jpiAttributeDBColumnName = jpiAttributeMap.getFirstAttributeColumn().getDbName();
            FeatureMap urlAttributeMap = jpiMappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Url());
            String urlAttributeDBColumnName = urlAttributeMap.getFirstAttributeColumn().getDbName();
            QueryableItemURLUpdateHelper updateHelper = new QueryableItemURLUpdateHelper(cmpms.getMediatorDependencies(),
                    jpiMappingTableDBName, jpiAttributeDBColumnName, urlAttributeDBColumnName);

            for (String component: components) {
                doLoadMappingForComponent(component, updateHelper);
            }
        }
	}
	
	/**
	 * This method indexes columns which have values that should be 
	 * hashed for use in complex queries
	 * 
	 * @throws TeamRepositoryException
	 */
	public void indexItemURLColumnsWithHashes(List<String> componentIds) throws TeamRepositoryException {
		if (!getProvider().needsUrlHashes()) {
			return;
		}
		for (String componentId : componentIds) {
			ensureURLsAreIndexed(componentId);
		}
	}
	
	/**
	 * Walks each root table of the component, passing the namespace URI of the package of the
	 * table's item class.
	 */
	private void ensureURLsAreIndexed(String componentId) throws TeamRepositoryException {
        IComponentMetadataProvider provider = cmpms.getProviderForPackage(componentId);
        List<ItemTableMap> itemTableMaps = provider.getSchemaMap().getRoots();
        for (ItemTableMap itemTableMap : itemTableMaps) {
        	String packageNsUri = itemTableMap.getItemClass().getEPackage().getNsURI();
        	ensureURLsAreIndexed(itemTableMap, packageNsUri);
        }
	}

	
	private void ensureURLsAreIndexed(TableMap tableMap, String packageNsUri) throws TeamRepositoryException {
    	List<FeatureMap> featureMaps = tableMap.getFeatureMaps();
        for (FeatureMap featureMap : featureMaps) {
            ensureURLsAreIndexed(tableMap, featureMap, packageNsUri);    
        }
	}

	/**
	 * Item references are skipped. A single helper reference is inlined into the same table, so
	 * its features are walked with that table, while a many-valued one walks its child table. Each
	 * hashed URL attribute first updates conditional indexes, then creates only the indices the
	 * table lacks.
	 */
	private void ensureURLsAreIndexed(TableMap tableMap, FeatureMap featureMap, String packageNsUri) throws TeamRepositoryException {
		if (featureMap.isItemRef()) {
            return;
        } else if (featureMap.isHelperRef()) {
            if (!featureMap.isMany()) {
            	for (FeatureMap inlinedHelperFeatureMap : featureMap.getFeatureMaps()) {
            		ensureURLsAreIndexed(tableMap, inlinedHelperFeatureMap, packageNsUri);
            	}
            } else {
                ensureURLsAreIndexed(((MultivaluedFeatureMap) featureMap).getChildTableMap(), packageNsUri);
            }
            return;
        }
        boolean isURLStringToHash = featureMap.isURLStringAttributeToHash();
        if (isURLStringToHash) {
        	// update indexes
        	ISchema schema = tableMap.getTable().getSchema();
        	Connection connection = getTxConnection();
        	// A new JdbcDB over the transaction connection is built for each hashed attribute.
        	JdbcDB db = new JdbcDB(connection);
        	JdbcDBBuilder aBuilder = new PluggableJdbcDbBuilder(db, schema, getProvider());
        	try {
				cmpms.updateConditionalIndexes(tableMap, featureMap, packageNsUri);
				aBuilder.createOnlyNewIndicesForTable(tableMap.getTable());
			} catch (SQLException e) {
				// SQL failures are reported with the table name.
				String message = NLS.bind("Failed to create hash column indices for {0}", tableMap.getTable().getName()); //$NON-NLS-1$
				throw new TeamRepositoryException(message, e);
			}
        }
	}

	/**
	 * Reads a system property that defaults to "true"; only a case-insensitive "true" enables it,
	 * so unset or "TRUE" enables and "yes" disables.
	 */
	protected boolean isDebugEnabled() 
	{
		String isDebugEnabled = System.getProperty("com.ibm.team.serverrename.debug", Boolean.TRUE.toString()); //$NON-NLS-1$
		return isDebugEnabled.equalsIgnoreCase(Boolean.TRUE.toString());
	}


	/**
	 * Builds two insert helpers that differ only in their last flag and walks every component once
	 * with each.
	 */
	public void loadInitialQueryableURLMappingsForComponents(List<String> components) throws TeamRepositoryException
	{
		ItemTableMap jpiMappingTable = getJPIItemTableMap();
		FeatureMap jpiAttributeMap = jpiMappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Jpi());
		FeatureMap urlAttributeMap = jpiMappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Url());
		String jpiMappingTableDBName = jpiMappingTable.getQualifiedName();
		String jpiAttributeDBColumnName = jpiAttributeMap.getFirstAttributeColumn().getDbName();
		String urlAttributeDBColumnName = urlAttributeMap.getFirstAttributeColumn().getDbName();
		QueryableJPIMappingInsertHelper insertHelper = new QueryableJPIMappingInsertHelper(cmpms.getDbProvider(),
				jpiMappingTableDBName, jpiAttributeDBColumnName, urlAttributeDBColumnName,
				false);
		QueryableJPIMappingInsertHelper insertURLToURLMappingHelper = new QueryableJPIMappingInsertHelper(cmpms.getDbProvider(),
				jpiMappingTableDBName, jpiAttributeDBColumnName, urlAttributeDBColumnName, 
				true);

		for (String component: components) {
			doLoadMappingForComponent(component, insertHelper);
			doLoadMappingForComponent(component, insertURLToURLMappingHelper);
		}
	}

	/**
	 * Same walk with one insert helper that is given the new mapping strings.
	 */
	public void addQueryableURLMappingsForComponents(List<String> components, String[] newJPIMappings) throws TeamRepositoryException
	{

		ItemTableMap jpiMappingTable = getJPIItemTableMap();
		FeatureMap jpiAttributeMap = jpiMappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Jpi());
		FeatureMap urlAttributeMap = jpiMappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Url());
		String jpiMappingTableDBName = jpiMappingTable.getQualifiedName();
		String jpiAttributeDBColumnName = jpiAttributeMap.getFirstAttributeColumn().getDbName();
		String urlAttributeDBColumnName = urlAttributeMap.getFirstAttributeColumn().getDbName();
		QueryableJPIMappingInsertHelper insertHelper = new QueryableJPIMappingInsertHelper(cmpms.getDbProvider(),
				jpiMappingTableDBName, jpiAttributeDBColumnName, urlAttributeDBColumnName,
				newJPIMappings);

		for (String component: components) {
			doLoadMappingForComponent(component, insertHelper);
		}
	}
	
	/**
	 * Walks every component with the insert helper whose last flag is true.
	 */
	public void addQueryableURLIdentityMappingsForComponents(List<String> components) throws TeamRepositoryException
	{

		ItemTableMap jpiMappingTable = getJPIItemTableMap();
		FeatureMap jpiAttributeMap = jpiMappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Jpi());
		FeatureMap urlAttributeMap = jpiMappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Url());
		String jpiMappingTableDBName = jpiMappingTable.getQualifiedName();
		String jpiAttributeDBColumnName = jpiAttributeMap.getFirstAttributeColumn().getDbName();
		String urlAttributeDBColumnName = urlAttributeMap.getFirstAttributeColumn().getDbName();
		QueryableJPIMappingInsertHelper insertURLToURLMappingHelper = new QueryableJPIMappingInsertHelper(cmpms.getDbProvider(),
				jpiMappingTableDBName, jpiAttributeDBColumnName, urlAttributeDBColumnName, 
				true);

		for (String component: components) {
			doLoadMappingForComponent(component, insertURLToURLMappingHelper);
		}
	}
	
	/**
	 * Queues one delete row on the row receiver, then runs the pending row changes immediately.
	 */
	public void removeAllQueryableURLIdentityMappings() throws TeamRepositoryException
	{
		IRow row = new QueryableJPIURLToURLMappingRemover();
		IRowReceiver.Locator.getRowReceiver(getTxConnection(), cmpms.getMediatorDependencies()).receiveDelete(row, 1, false);
		IRowReceiver.Locator.executePendingChanges(getTxConnection(), true);
	}
	
	/**
	 * Same as removeAllQueryableURLIdentityMappings, with the mapping remover row.
	 */
	public void removeAllQueryableMappings() throws TeamRepositoryException
	{
		IRow row = new QueryableJPIMappingRemover();
		IRowReceiver.Locator.getRowReceiver(getTxConnection(), cmpms.getMediatorDependencies()).receiveDelete(row, 1, false);
		IRowReceiver.Locator.executePendingChanges(getTxConnection(), true);
	}
    
    /**
     * Resolves the child table of the mapping event's URL changes and its old URL, new URL, parent
     * key and position columns, then runs an updater for the given event id through the row
     * receiver.
     */
    public void updateQueryableURLMappings(UUID mappingEventId) throws TeamRepositoryException
    {

    	IComponentMetadataProvider jpiMappingMetadataProvider = this.cmpms.getProviderForPackage("com.ibm.team.repository"); //$NON-NLS-1$
    	ItemTableMap mappingEventTable = jpiMappingMetadataProvider.getSchemaMap().getTableMap(RepositoryPackage.eINSTANCE.getMappingEvent());
    	ChildTableMap urlChangesChildMap = ((MultivaluedFeatureMap)mappingEventTable.getFeatureMap(RepositoryPackage.eINSTANCE.getMappingEvent_URLChanges())).getChildTableMap();

    	FeatureMap oldURLColumnMap = urlChangesChildMap.getFeatureMap(RepositoryPackage.eINSTANCE.getURLChangeEvent_OldURL());
    	FeatureMap newURLColumnMap = urlChangesChildMap.getFeatureMap(RepositoryPackage.eINSTANCE.getURLChangeEvent_NewURL());

    	String urlChangesTableName = urlChangesChildMap.getQualifiedName();
    	String oldURLColumnName = oldURLColumnMap.getFirstAttributeColumn().getDbName();
    	String newURLColumnName = newURLColumnMap.getFirstAttributeColumn().getDbName();
    	String parentKeyColumnName = urlChangesChildMap.getParentKeyColumn().getDbName();
    	String positionKeyColumnName = urlChangesChildMap.getPositionColumn().getDbName();

    	QueryableJPIMappingUpdateHelper updater = new QueryableJPIMappingUpdateHelper(cmpms.getDbProvider(), cmpms.getMediatorDependencies(), 
    			urlChangesTableName, oldURLColumnName, newURLColumnName, 
    			parentKeyColumnName, positionKeyColumnName, mappingEventId.getUuidValue());
    	IRowReceiver rowReceiver = IRowReceiver.Locator.getRowReceiver(getTxConnection(), cmpms.getMediatorDependencies());
    	updater.execute(rowReceiver, getTxConnection());
    }

	/**
	 * The JPI mapping table belongs to the repository component's schema map.
	 */
	private ItemTableMap getJPIItemTableMap() throws MappingException {
		IComponentMetadataProvider jpiMappingMetadataProvider = this.cmpms.getProviderForPackage("com.ibm.team.repository"); //$NON-NLS-1$
		ItemTableMap jpiMappingTable = jpiMappingMetadataProvider.getSchemaMap().getTableMap(RepositoryPackage.eINSTANCE.getJPIMapping());
		return jpiMappingTable;
	}

	/**
	 * Walks each root table of the component's schema map with the helper.
	 */
	private void doLoadMappingForComponent(String componentId, AbstractQueryableJPIMappingHelper queryableJPIMappingHelper) throws TeamRepositoryException 
	{
		IComponentMetadataProvider provider = cmpms.getProviderForPackage(componentId);
		
		List<ItemTableMap> itemTableMaps = provider.getSchemaMap().getRoots();
		
		for (ItemTableMap itemTableMap : itemTableMaps) 
		{
			doLoadMappingForTable(itemTableMap, queryableJPIMappingHelper);
		}
	}



	private void doLoadMappingForTable(TableMap tableMap, AbstractQueryableJPIMappingHelper queryableJPIMappingHelper) throws TeamRepositoryException {
		List<FeatureMap> featureMaps = tableMap.getFeatureMaps();
		doLoadMappingForFeatureList(tableMap, featureMaps, queryableJPIMappingHelper);
	}

	/**
	 * Item references are skipped. Helper references are walked first, into the child table or
	 * inline, and are then tested themselves. The helper decides which test applies: hashed URL
	 * attributes or plain URL attributes.
	 */
	private void doLoadMappingForFeatureList(TableMap tableMap, List<FeatureMap> featureMaps, AbstractQueryableJPIMappingHelper queryableJPIMappingHelper) throws TeamRepositoryException
	{
		for (FeatureMap featureMap : featureMaps) 
		{
			boolean shouldLoad;
			if (featureMap.isItemRef()) {
			    continue;
			} else if (featureMap.isHelperRef()) {
				if (featureMap.isMany()) {
					ChildTableMap childTableMap = ((MultivaluedFeatureMap) featureMap).getChildTableMap();
					doLoadMappingForTable(childTableMap, queryableJPIMappingHelper);
				} else {
					List<FeatureMap> inlinedHelperFeatures = featureMap.getFeatureMaps();
					doLoadMappingForFeatureList(tableMap, inlinedHelperFeatures, queryableJPIMappingHelper);
				}
			}
			shouldLoad = queryableJPIMappingHelper.isHelperForHashURLs() ? 
					featureMap.isURLStringAttributeToHash() : featureMap.isURLStringAttribute();
			if (shouldLoad) {
			    doLoadMappingForFeature(featureMap, tableMap, queryableJPIMappingHelper);
			}

		}
	}

	/**
	 * The helper runs against the feature's first attribute column in the table's qualified name.
	 */
	private void doLoadMappingForFeature(FeatureMap featureMap, TableMap tableMap, AbstractQueryableJPIMappingHelper queryableJPIMappingHelper) throws TeamRepositoryException {
		ColumnMap columnMap = featureMap.getFirstAttributeColumn();
		String dbNameOfColumn = columnMap.getDbName();
		queryableJPIMappingHelper.execute(getTxConnection(), 
				cmpms.getMediatorDependencies(),
				tableMap.getQualifiedName(), 
				dbNameOfColumn);
	}

	/**
	 * One fixed component id is removed from the caller's collection before the walk, so the
	 * collection must be modifiable. After the tables, the collector also scans auditable links,
	 * then returns everything collected.
	 */
	public List<URLInfo> getAllPotentialMappingURLs(Collection<String> components, Collection<String> ignorePrefixes, String urlDescription)
			throws TeamRepositoryException {
		
		components.remove("com.ibm.team.links");
		PotentialMappingURLCollector collector = new PotentialMappingURLCollector(cmpms.getMediatorDependencies(), ignorePrefixes, urlDescription);

		for (String component: components) {
			doLoadMappingForComponent(component, collector);
		}
		collector.executeForAuditableLinks(getTxConnection(), cmpms.getMediatorDependencies());
		return collector.getCollectedUrls();
	}

	/**
	 * Storage failures are logged and wrapped with the content id; the claim info is returned as
	 * storage reports it.
	 */
	public IContentClaimInfo fetchContentClaimInfo(UUID contentID) throws InternalRepositoryException 
	{
		IContentClaimInfo ci = null;
		if (logger.isDebugEnabled())
			logger.debug(Msg.create("-- start fetchContentClaimInfo ==> ", contentID)); //$NON-NLS-1$
		
		try {			
			final ContentStorage fs = newContentStorage();
			ci = fs.getClaimInfo(contentID);
		} catch (ContentStorageException e) {
			String msg = NLS.bind(Messages.getServerString("RdbRepositoryDataMediator.FailedToFetchContentClaimInfo"), //$NON-NLS-1$
						contentID);
			logger.error(msg, e);
			throw new InternalRepositoryException(msg, e);
		}
		
		if (logger.isDebugEnabled())
			logger.debug("-- end fetchContentClaimInfo, returning =>" + ci); //$NON-NLS-1$
		
		return ci;
	}

	/**
	 * Null listeners are rejected with NullPointerException.
	 */
	public void addListener(IRepositoryDataMediatorListener l) 
    {
        if (l == null) throw new NullPointerException();
        this.listeners.add(l);
    }

	/**
	 * Order matters: listeners hear preTransactionCommit first. Deferred changes are written per
	 * configuration with flushing disabled, then listeners hear writtenPendingChanges, flushing is
	 * re-enabled and queued rows run. Optimistic locks are checked last, against the written
	 * state.
	 */
	public void preCommitNotify() throws TeamRepositoryException {
		
		for (IRepositoryDataMediatorListener l: listeners) {
			l.preTransactionCommit();
		}
		
		// Identity map, so an origin is found only through the very handle or state object
		// recorded during the writes.
		final Map<IItemHandle, TeamRepositoryException> requestOrigins = new IdentityHashMap<IItemHandle, TeamRepositoryException>();
		
		final Connection conn = getTxConnection();
		try {
			try {
				// Re-enabled in the finally block even when a change fails.
				FlushingMediatorService.disableFlush();
				
				PendingRepositoryChanges.PerConfigurationVisitor visitor = new PendingRepositoryChanges.PerConfigurationVisitor() {
					public void visitConfiguration(IConfiguration configuration, Collection<PendingRepositoryChange> changes) throws TeamRepositoryException {
						IConfiguration currentConfig = TeamServiceContext.getCurrent().getConfiguration(); 
						try {
							// The context configuration is switched to the visited one, null for
							// the non-config-aware group, and restored afterwards, so services see
							// the configuration the change was recorded under.
							TeamServiceContext.getCurrent().setConfiguration(configuration);
							for (PendingRepositoryChange change: changes) {
								change.execute(conn, requestOrigins);
							}
						} finally {
							TeamServiceContext.getCurrent().setConfiguration(currentConfig);
						}
					}
				};
				pendingRepositoryChanges.visitConfigurations(visitor);

				pendingRepositoryChanges.clear();

				for (IRepositoryDataMediatorListener l: listeners) {
					l.writtenPendingChanges();
				}
				
			} finally {
				FlushingMediatorService.enableFlush();
			}
			
			IRowReceiver.Locator.executePendingChanges(conn);

			// verify that optimistically locked items are still in the expected state
			for (Iterator<OptimisticItemLock> it = optimisticLocks.values().iterator(); it.hasNext();) {
				OptimisticItemLock lockData = it.next();
				lockData.applyLock(requestOrigins);
			}
			optimisticLocks.clear();

		} catch (StaleDataException ex) {
			TeamRepositoryException wrapped = wrapWithOrigin(ex, requestOrigins);
			throw new StaleDataException(DEFERRED_OPERATION_FAILED, wrapped);
		} catch (ItemNotFoundException ex) {
			TeamRepositoryException wrapped = wrapWithOrigin(ex, requestOrigins);
			throw new ItemNotFoundException(DEFERRED_OPERATION_FAILED, wrapped);
		} catch (InternalRepositoryException ex) {
			TeamRepositoryException wrapped = wrapWithOrigin(ex, requestOrigins);
			throw new InternalRepositoryException(DEFERRED_OPERATION_FAILED, wrapped);
		} catch (TeamRepositoryException ex) {
			TeamRepositoryException wrapped = wrapWithOrigin(ex, requestOrigins);
			throw new TeamRepositoryException(DEFERRED_OPERATION_FAILED, wrapped);
		} catch (UncheckedRepositoryException ex) {
			TeamRepositoryException wrapped = wrapWithOrigin(ex, requestOrigins);
			throw new UncheckedRepositoryException(wrapped);
		}
		
		// invalidate cache entries of items marked for invalidation after the transaction
		for (Iterator<Map.Entry<IItemHandle, ChangeType>> itr = pendingChangeTypes.entrySet().iterator(); itr.hasNext();) {
			Map.Entry<IItemHandle, ChangeType> entry = itr.next();
			IItemHandle handle = entry.getKey();
			ChangeType type = entry.getValue();
			if (type != ChangeType.INCOMPLETE_SAVE)  {
				continue;
			}
			invalidateCachedItem(handle);
		}
		
		pendingChangeTypes.clear();
	}

	/**
	 * The origin exception gets the failure as its cause, so the thrown chain shows both where the
	 * change was requested and why it failed; with no origin found, a generic wrapper is used.
	 */
	private TeamRepositoryException wrapWithOrigin(
			Throwable t, Map<IItemHandle, TeamRepositoryException> requestOrigins) {
		TeamRepositoryException origin = findRequestOrigin(t, requestOrigins);
		if (origin == null) {
			return new TeamRepositoryException("Unknown origin", t); //$NON-NLS-1$
		}
		origin.initCause(t);
		return origin;
	}
	
	/*
	 * Walks the cause chain for an exception whose data is a handle with a recorded origin.
	 * Falls back to the origin recorded for the same item id, if that origin is unique.
	 */
	private static TeamRepositoryException findRequestOrigin(
			Throwable t,
			Map<IItemHandle, TeamRepositoryException> requestOrigins) {
		boolean tooManyApproxOrigins = false;
		TeamRepositoryException approxOrigin = null;
		for (;t != null; t = t.getCause()) {
			if (t instanceof TeamRepositoryException) {
				TeamRepositoryException ex = (TeamRepositoryException)t;
				Object data = ex.getData();
				if (data == null || !(data instanceof ItemHandle)) {
					continue;
				}
				ItemHandle handle = (ItemHandle)data;
				TeamRepositoryException origin = requestOrigins.get(handle);
				if (origin != null) {
					return origin;
				}
				// Falls back to item-id matching: the first entry with the same item id gives the
				// approximate origin, and a later cause matching a different origin makes it
				// ambiguous, so null is returned.
				if (!tooManyApproxOrigins) {
					for (Iterator<Map.Entry<IItemHandle, TeamRepositoryException>> itr = requestOrigins.entrySet().iterator(); itr.hasNext();) {
						Map.Entry<IItemHandle, TeamRepositoryException> entry = itr.next();
						IItemHandle h = entry.getKey();
						TeamRepositoryException val = entry.getValue();
						if (h.sameItemId(handle)) {
							if (approxOrigin == null) {
								approxOrigin = val;
								break;
							}
							if (approxOrigin != val) {
								tooManyApproxOrigins = true;
							}
							break;
						}
					}
				}
			}
		}
		if (approxOrigin == null) {
			return null;
		}
		if (tooManyApproxOrigins) {
			return null;
		}
		return approxOrigin;
	}
	
	/**
	 * Only the change kinds need clearing here; preCommitNotify has already emptied the deferred
	 * changes and locks.
	 */
	private void postTxnCacheCleanup() 
	{
		pendingChangeTypes.clear();
	}
	
	/**
	 * Listeners are told in the finally block even if cleanup fails; each failure is logged, and
	 * the list is emptied.
	 */
	public void postCommitNotify() throws TeamRepositoryException
	{
		try
    	{
			postTxnCacheCleanup();
    	}
    	finally {
    	    for (IRepositoryDataMediatorListener l: this.listeners) {
    	        try {
                    l.transactionCommitted();
                } catch (Throwable t) {
                    logger.error(t.getMessage(), t);
                }
    	    }
    	    this.listeners.clear();
    	}
	}

	/**
	 * Storage reads the items it checks through fetchItem, via the cache, with all properties.
	 */
	public void findAndRemoveOldUnreferencedContent() throws TeamRepositoryException {
	    ContentStorage fs = newContentStorage();
	    ContentStorage.ItemFetcher fetcher = getFetcher();
	    fs.findAndRemoveOldUnreferencedContent(fetcher);
	}

	private ContentStorage.ItemFetcher getFetcher() {
		return new ContentStorage.ItemFetcher() {
		    public Item doFetchItem(ItemHandle itemHandle) throws TeamRepositoryException
		    {
		        return fetchItem(itemHandle, COMPLETE);
		    }
		};
	}
	
	/**
	 * Delegates to a fresh ContentStorage built with the pending item ids.
	 */
	public void unclaimContent(UUID contentId) throws TeamRepositoryException
	{
		ContentStorage fs = newContentStorage();
		fs.unclaimContent(contentId);
	}
}
