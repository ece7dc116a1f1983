package com.ibm.team.repository.service.internal.license;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.LongValueSerializer;
import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.friendsconfig.internal.IFriendEx;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.ILicenseAssignmentResult;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.IServerLicenseType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.cache.AbstractCacheEntry;
import com.ibm.team.repository.common.internal.cache.ExpiringValueCache;
import com.ibm.team.repository.common.internal.cache.ICacheEntry;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorLicenseTypeDTO;
import com.ibm.team.repository.common.model.FloatingSetupStatusDTO;
import com.ibm.team.repository.common.model.ILicensesInfo;
import com.ibm.team.repository.common.model.ILicensesInfo2;
import com.ibm.team.repository.common.model.LicenseAssignment;
import com.ibm.team.repository.common.model.LicenseAssignmentHandle;
import com.ibm.team.repository.common.model.LicenseAssignmentResultDTO;
import com.ibm.team.repository.common.model.LicenseKey;
import com.ibm.team.repository.common.model.LicenseKeyHandle;
import com.ibm.team.repository.common.model.LicenseLeaseDTO;
import com.ibm.team.repository.common.model.LicenseOperationCheckDTO;
import com.ibm.team.repository.common.model.LicensePurchase;
import com.ibm.team.repository.common.model.LicenseType;
import com.ibm.team.repository.common.model.LicenseTypeHandle;
import com.ibm.team.repository.common.model.LicensesInfo2DTO;
import com.ibm.team.repository.common.model.LicensesInfoDTO;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.ServerLicenseTypeDTO;
import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;
import com.ibm.team.repository.common.model.query.BaseContributorRecordQueryModel;
import com.ibm.team.repository.common.model.query.BaseLicenseAssignmentQueryModel;
import com.ibm.team.repository.common.model.query.BaseLicenseKeyQueryModel;
import com.ibm.team.repository.common.model.query.BaseLicenseTypeQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IString;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.ILicenseChecker;
import com.ibm.team.repository.service.IPrimitiveTransactionService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.license.behavior.CompatibleLicenseBehavior;
import com.ibm.team.repository.service.internal.license.behavior.JtsCompatibleLicenseBehavior;
import com.ibm.team.repository.service.internal.license.behavior.SCRBasedCompatibleLicenseBehavior;
import com.ibm.team.repository.service.internal.license.contents.ILicenseContents;
import com.ibm.team.repository.service.internal.license.contents.StoredContentBasedLicenseContents;
import com.ibm.team.repository.service.internal.license.contents.UnsavedLicenseContents;
import com.ibm.team.repository.service.internal.license.jts.IInternalLicenseService;
import com.ibm.team.repository.service.internal.license.nls.Messages;
import com.ibm.team.repository.service.internal.license.shared.LicenseCheckOverride;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollection;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollectionCache;
import com.ibm.team.repository.service.internal.rdb.UUIDKeySerializer;
import com.ibm.team.repository.service.internal.util.HttpClientUtil;
import com.ibm.team.repository.service.internal.util.ThreadHelper;
import com.ibm.team.repository.service.internal.util.UUIDValueSerializer;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Holds the cached license state, the floating license client and the assignment cache as instance
 * fields; activate registers this object as the license admin service with the assignment service,
 * so both the checking and the administrative interfaces are served by the same state.
 */
public class LicenseService extends AbstractLicenseService implements IInternalLicenseService, IInternalLicenseAdminService {
    
    /**
     * Fallback name returned by getRequestingApplicationName when neither an application name nor
     * a consumer name can be found; logCAL skips calls with this name unless the show-internal
     * property is on.
     */
    private static final String APPLICATION_TITLE_UNKNOWN = "UNKNOWN";
    /**
     * Configuration key for the CAL usage logging period; it is also exposed as
     * PROPERTY_CAL_LICENSE_LOGGING_FREQUENCY and read as an Integer when the logger is started or
     * restarted.
     */
    private static final String LICENSE_SERVICE_CAL_LOG_PERIOD = "licenseService.calLogPeriod";
    /**
     * NLS key int{0} int{1}
     */
    private static final String LICENSE_SERVICE_MAXIMUM_LICENSES_NOT_IN_RAGE = "LicenseService.MaximumLicensesNotInRage";

    /**
     * Per-contributor cache of assigned license ids. Values are computed on a miss by querying
     * LicenseAssignment rows through getAssignmentsFromDB, and every change is written with
     * replaceInTxn against the current transaction status, so cached edits follow the transaction
     * that changed the database rows.
     */
    static class LicenseAssignmentCache {
        private ITransactionalCache<IContributorHandle, TransactionalCollection<String>, Object> cache;
        
        /**
         * Cache policy whose only real work is computing a contributor's assignment set and
         * mapping handles to UUID keys; all notification callbacks are empty and no extra info is
         * kept (always null).
         */
        static class LicenseAssignmentCachePolicy implements TransactionalCache.Policy<IContributorHandle, UUID, TransactionalCollection<String>, Object, Object> {
            private LicenseService licenseService;
            
            LicenseAssignmentCachePolicy(LicenseService licenseService) {
                this.licenseService = licenseService;
            }
            
            public void cacheAdded(IContributorHandle key) {}

            public void cacheAutoUpdated(IContributorHandle key) {}

            public void cacheHit(IContributorHandle key) {}

            public void cacheInvalidated(IContributorHandle key) {}

            public void cacheMiss(IContributorHandle key) {}

            public Object computeExtraInfo(IContributorHandle key, TransactionalCollection<String> value) {
                return null;
            }

            /**
             * Runs one database query for the contributor's assigned license ids and wraps the
             * resulting set; the context argument is ignored.
             */
            public TransactionalCollection<String> computeValue(IContributorHandle contrib, Object context) throws TeamRepositoryException {
                Set<String> assignments = licenseService.getAssignmentsFromDB(contrib);
                return TransactionalCollection.newCollection(assignments);
            }

            /**
             * Computes each key separately, one database query per contributor, and hands each
             * result to the callback; there is no batching across keys.
             */
            public void computeValues(
                    Collection<IContributorHandle> keys,
                    Object context, 
                    TransactionalCache.ComputeCallback<IContributorHandle, TransactionalCollection<String>> callback)
                    throws TeamRepositoryException {
                for (IContributorHandle key : keys) {
                    TransactionalCollection<String> value = computeValue(key, context);
                    callback.put(key, value);
                }
            }

            public void extraInfoChanged(IContributorHandle key, Object oldExtraInfo, Object newExtraInfo) {}

            /**
             * Keys the cache by item UUID, so different handle objects for the same contributor
             * item share one cache entry.
             */
            public UUID toInternalKey(IContributorHandle key) {
                return key.getItemId();
            }
       }
        
        /**
         * Builds the distributed cache under this class's name, with UUID keys and values
         * serialized as collections of strings; the distributed operation service supplied by
         * activate backs it.
         */
        public LicenseAssignmentCache(LicenseService licenseService, IDistributedOperationService distributedOperationService) throws TeamRepositoryException {
            LicenseAssignmentCachePolicy policy = new LicenseAssignmentCachePolicy(licenseService);
            String cacheName = LicenseAssignmentCache.class.getName();
            UUIDKeySerializer keySerializer = new UUIDKeySerializer();
            IDistributedMap.Serializer<TransactionalCollection<String>, byte[]> valueSeralizer = 
                new TransactionalCollection.TransactionalCollectionSerializer<String>(new StringValueSerializer());
            cache = new TransactionalCollectionCache<IContributorHandle, UUID, String, Object>(policy, distributedOperationService, cacheName, keySerializer, valueSeralizer);
        }

        /**
         * Reads the complete collection (loading it from the database on a miss), takes the
         * collection returned by add and stores that in the current transaction; with no
         * transaction the status passed is null.
         */
        public void addAssignment(IContributorHandle contributor, String id) throws TeamRepositoryException {
            ITransactionStatus transactionStatus = getCurrentTransactionStatus();
            
            TransactionalCollection<String> assignments = cache.getComplete(contributor, null, transactionStatus);
            TransactionalCollection<String> newAssignments = assignments.add(id);
            cache.replaceInTxn(contributor, newAssignments, transactionStatus);
        }

        /**
         * Mirror of addAssignment: the collection returned by remove replaces the cached one
         * within the current transaction, so an id that was not present leaves the set as it was.
         */
        public void removeAssignment(IContributorHandle contributor, String id) throws TeamRepositoryException {
            ITransactionStatus transactionStatus = getCurrentTransactionStatus();
            
            TransactionalCollection<String> assignments = cache.getComplete(contributor, null, transactionStatus);
            TransactionalCollection<String> newAssignments = assignments.remove(id);
            cache.replaceInTxn(contributor, newAssignments, transactionStatus);
        }

        /**
         * Returns a fresh HashSet copy of the cached elements; callers such as
         * internalAssertLicense remove ids from the returned set while retrying, which must not
         * touch the cached collection.
         */
        public Set<String> getAssignments(IContributorHandle contributor) throws TeamRepositoryException {
            ITransactionStatus transactionStatus= getCurrentTransactionStatus();
            
            TransactionalCollection<String> assignments = cache.getComplete(contributor, null, transactionStatus);
            return new HashSet<String>(assignments.elements());
        }

        /**
         * The database reports the absence of a transaction by throwing IllegalStateException;
         * that case is turned into a null status, which every cache call in this class passes on.
         */
        private ITransactionStatus getCurrentTransactionStatus() {
            ITransactionStatus transactionStatus;
            try {
                transactionStatus = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
            } catch (IllegalStateException e) {
                // There isn't a transaction.
                transactionStatus = null;
            }
            return transactionStatus;
        }
    }

    
	static final Log LOG = LogFactory.getLog(LicenseService.class);
	/**
	 * One hour in milliseconds (60 * 60 * 1000 = 3,600,000); used as the expiry of cached license
	 * compatibility behaviors.
	 */
	private long HOUR = 60 * 60 * 1000; 

	/**
	 * Read as a Long and passed to startRemoteLicenseThread as the sleep time in milliseconds
	 * between remote floating license fetches.
	 */
	static final String PROPERTY_FLOATING_LICENSE_REFRESH_RATE = "licenseService.floatingLicenseRefreshRate"; //$NON-NLS-1$
	/**
	 * When this is null, empty or only whitespace no floating license client is created and remote
	 * floating licenses are not fetched.
	 */
	static final String PROPERTY_FLOATING_LICENSE_SERVER_URI = "licenseService.floatingLicenseServerURI"; //$NON-NLS-1$
	/**
	 * Read in assertLicenseForContributor; auto-assignment is attempted only when this property is
	 * true and the caller asked for it.
	 */
	static final String PROPERTY_ALLOW_AUTO_ASSIGN_LICENSE= "licenseService.autoAssignLicense"; //$NON-NLS-1$
	/**
	 * Holds per-application checkout orders in the form app=id1,id2;app2=id3, parsed lazily by
	 * getLicenseCheckoutOrderList.
	 */
	static final String PROPERTY_FLOATING_LICENSE_CHECKOUT_ORDER = "licenseService.floatingLicenseCheckoutOrder"; //$NON-NLS-1$
	
    /**
     * Read as a Long and passed to the floating license client; when unset the client gets
     * MIN_DENIAL_TIMEOUT instead.
     */
    static final String PROPERTY_FLOATING_LICENSE_DENIAL_TIMEOUT = "licenseService.floatingLicenseDenialTimeout"; //$NON-NLS-1$
	
	
	/**
	 * The denial timeout used when none is configured.
	 */
	static final long MIN_DENIAL_TIMEOUT = 30 * 1000;

	/**
	 * Name handed to CALLogFile when the CAL usage logger is created.
	 */
	public static final String CAL_USAGE_LOG_FILE = "calLogFile"; //$NON-NLS-1$
	/**
	 * Boolean property read lazily by isCALUsageLoggingEnabled and cached in calLoggingEnabled
	 * until configuration changes or deactivation.
	 */
	public static final String PROPERTY_CAL_LICENSE_ENABLE_LOGGING = "licenseService.calEnableLogging"; //$NON-NLS-1$
	/**
	 * Same key as LICENSE_SERVICE_CAL_LOG_PERIOD; read as an Integer and passed to the logger's
	 * start or constructor.
	 */
	public static final String PROPERTY_CAL_LICENSE_LOGGING_FREQUENCY = LICENSE_SERVICE_CAL_LOG_PERIOD;
	/**
	 * When true, logCAL also records calls whose requesting application name resolves to
	 * APPLICATION_TITLE_UNKNOWN.
	 */
	private static final String PROPERTY_CAL_LICENSE_SHOW_INTERNAL = "licenseService.calLogShowInternal";

	// Distributed key identifying the serverKey 
	private static final String SERVER_KEY_ID = "com.ibm.team.repository.service.internal.license.LicenseService.serverKey"; //$NON-NLS-1$
	// Value of the type field identifying the server key content
	private static final String SERVER_KEY_TYPE = "com.ibm.team.repository.service.internal.license.LicenseService.serverKey"; //$NON-NLS-1$
	// Value of the type field identifying a contributor key content
	private static final String CONTRIBUTOR_KEY_TYPE = "com.ibm.team.repository.service.internal.license.LicenseService.contributorKey"; //$NON-NLS-1$
	
	/**
	 * Operation ids that are denied to every contributor regardless of licenses; guarded by
	 * synchronizing on the set itself, filled by revokeLicense, emptied by restoreLicense per id
	 * and cleared wholesale by activate and deactivate.
	 */
	private final Set<String> revokedOperations = new HashSet<String>();

	/**
	 * Cluster-wide holder of the UUID of the current license state; each server compares it with
	 * the id of its cached state to decide whether its local copy is stale, and publishes new
	 * states by compare-and-set.
	 */
	private IDistributedOperationService.IDistributedValue<UUID> distributedLicenseState;
    /**
     * One-element array used both as a monitor and as a flag so that at most one thread per server
     * rebuilds the local state at a time; waiters poll it with a one second wait.
     */
    private boolean[] refreshingLicenseState = new boolean[1];
	/**
	 * The locally cached state; null means not loaded yet. Updates use compareAndSet on the
	 * CachedLicenseState instance, which AtomicReference compares by reference, so each published
	 * state must be a new object.
	 */
	private final AtomicReference<CachedLicenseState> licenseStateRef = new AtomicReference<CachedLicenseState>(null);

	/**
	 * Fair lock, condition and flag that serialize updatePolicy so only one reload runs at a time
	 * and waiting callers are woken by signalAll when it ends.
	 */
	private final Lock updatingPolicyLock = new ReentrantLock(true);
	private final Condition updatingPolicyCondition = updatingPolicyLock.newCondition();
	private boolean isUpdatingPolicy = false;
	/**
	 * Completion time and result of the last updatePolicy run; callers that arrive within
	 * UPDATE_POLICY_STALENESS_TIMEOUT of it can reuse a clone instead of reloading again.
	 */
	private volatile long timeLastUpdatedPolicy = -1l;
    private volatile LicenseState lastLicenseState;
	
	private static final long SECOND_IN_MS = 1000;
	/**
	 * Three seconds (3 * 1000 ms); how long a finished updatePolicy result may be handed to other
	 * callers.
	 */
	private static final long UPDATE_POLICY_STALENESS_TIMEOUT = 3*SECOND_IN_MS;
    
    
	/**
	 * Timestamp bumped whenever a key is saved or removed in the database; the database key
	 * contributor reports it as its state, so a new value makes loadLicenseState rebuild the
	 * license state.
	 */
	private long lastDBModification;
	/**
	 * Key contributor for keys stored in the repository: its id is this class name plus ".db", its
	 * keys come from loadLicensesFromDB, its state string is lastDBModification and it accepts
	 * every trial key.
	 */
	private final LicenseKeyContributorWithId dbLicenseKeyContributor = 
	        new LicenseKeyContributorWithId(this.getClass().getName() + ".db", new ILicenseKeyContributor() {
				
				public ContributedKey[] getContributedKeys() {
				    return loadLicensesFromDB();
				}

				public String getState() {
					return Long.toString(lastDBModification);
				}

                public String getState(boolean fast) {
                    return getState();
                }

				public boolean isValidTrialKey(AbstractTrialLicense license, TrialLicenseManager manager) {
					return true;
				}
				
	});
	
    /**
     * Created in activate and set to null in deactivate; every assignment, unassignment and
     * assertion for a contributor reads or updates it.
     */
    private LicenseAssignmentCache licenseAssignments;

	/**
	 * The write lock guards replacing or shutting down floatingLicenseClient; every use of the
	 * client in this class, apart from getFloatingLicenseAdvisor, takes the read lock.
	 */
	private ReadWriteLock floatingLicenseClientLock = new ReentrantReadWriteLock();
	private ManagedFloatingLicenseClient floatingLicenseClient;

	/**
	 * The updater thread loops only while it is the thread stored here, so clearing or replacing
	 * this field is how a running updater is told to stop.
	 */
	private volatile Thread remoteLicenseThread;


	/**
	 * Maps a contributor item UUID to a weakly held primary handle so convertToPrimaryHandle can
	 * skip the record query; entries may vanish at any time and are then queried again.
	 */
	private WeakHashMap<UUID, WeakReference<IContributorHandle>> identityToPrimary;
	/**
	 * License type id to softly held LicenseTypeHandle, used by loadLicenseType to avoid a query
	 * per type each time used counts are gathered.
	 */
	private HashMap<String, SoftReference<LicenseTypeHandle>> licenseTypeHandleCache;
	/**
	 * Trial license manager built in activate and passed to the four-argument loadLicenseState
	 * when the state is rebuilt; removeLicenseById also deletes trial licenses through it.
	 */
	private TrialLicenseManager licenseManager;

	/**
	 * Orders candidate licenses so the first entry is the one to use: licenses the requester has
	 * already checked out come first, then the advisor's order, then cheaper token cost among
	 * floating licenses, with non-floating licenses ahead of floating ones.
	 */
	static class LicensePolicyComparator implements Comparator<IClientAccessLicenseType>
	{
	    private IFloatingLicenseAdvisor advisor = null;
	    
	    public LicensePolicyComparator(IFloatingLicenseAdvisor advisor)
	    {
	        this.advisor = advisor;
	    }
	    
	    /**
	     * A checkout only decides the order when exactly one of the two policies has it; otherwise
	     * the advisor's comparison of ids decides, and only a tie falls through to token cost and
	     * floating status.
	     */
	    public int compare(IClientAccessLicenseType policy1,
	            IClientAccessLicenseType policy2)
	    {
	        // Mended: with both policies checked out, each came before the other (-1 both ways);
	        // a checkout now decides the order only when one policy alone has it.
	        if (advisor.hasCheckout(policy1) && !advisor.hasCheckout(policy2))
	        {
	            // The requester has already checked out policy1, so it should appear
	            // before policy2 in the sorted list.
	            return -1;
	        }
	        else if (advisor.hasCheckout(policy2) && !advisor.hasCheckout(policy1))
	        {
	            // The requester has already checked out policy2, so it should appear
	            // before policy1 in the sorted list.
	            return 1;
	        }
	        int compValue = advisor.compare(policy1.getId(), policy2.getId());
	        if (compValue != 0)
	            return compValue;
	        // Both floating with the advisor tied: lower token cost sorts first; for costs 3 and 1
	        // the result is 3 - 1 = 2, so the cost-1 license comes first, and equal costs return
	        // 0.
	        if (policy1.isFloating() && policy2.isFloating())
	        {
	        	int tokens1 = policy1.getTokenCost();
	        	int tokens2 = policy2.getTokenCost();	        	
	        	if(tokens1==tokens2){
	        		return compValue;
	        	}else{
	        		return (tokens1-tokens2);
	        	}
	        }
	        // Put floating licenses last in the list
	        if (!policy1.isFloating()
	                && policy2.isFloating())
	            return -1;
	        else if (policy1.isFloating()
	                && !policy2.isFloating())
	            return 1;
	        
	        // Both policies are persistent local, preserve the order
	        return 0;
	    }
	}
    
	/**
	 * Orders license ids by their position in a configured list; ids not in the list sort after
	 * listed ids. With the list [a, b], compare(b, a) is 1 and compare(x, a) is 1, so x goes after
	 * a.
	 */
	static  class OrderedLicenseComparator  implements Comparator<String>
	{
	    private List<String> licenseIdOrderedList = null;
	    
	    public OrderedLicenseComparator(List<String> licenseIds)
	    {
	        licenseIdOrderedList = licenseIds;
	    }
	    
        public int compare(String policy1,
            String policy2)
        {
            int index1 = licenseIdOrderedList.indexOf(policy1);
            int index2 = licenseIdOrderedList.indexOf(policy2);
            // Equal indexes also cover two ids that are both missing (-1 and -1), which therefore
            // compare as equal.
            if (index1 == index2)
                return 0;
            else if (index1 == -1)
                return 1;
            else if (index2 == -1)
                return -1;
            else
            {
                return (index1 < index2) ? -1 : 1;
            }
        }       
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.AbstractService#activate()
	 */
	@Override
	protected void activate() {
		// All setup except the admin-service registration runs only on servers that provide core
		// integration services; on others the caches, maps and distributed holders stay null.
		super.activate();
		if (getServerDescriptionService().providesCoreIntegrationServices()) {
		    identityToPrimary = new WeakHashMap<UUID, WeakReference<IContributorHandle>>();
		    licenseTypeHandleCache = new HashMap<String, SoftReference<LicenseTypeHandle>>();
		    // Clear this on startup for the dev license
			synchronized (revokedOperations) {
				revokedOperations.clear();
			}
			
			// The distributed value holder and lease-termination map are looked up by names built
			// from this class name, so every server in the cluster shares the same entries.
			IDistributedOperationService distributedService = (IDistributedOperationService) getService(IDistributedOperationService.class);
            try {
                distributedLicenseState = distributedService.getValueHolder(LicenseService.class.getName() + ".licenseState", 
                        new UUIDValueSerializer());
                // The assignment cache needs this service to compute values, so it is created only
                // after the distributed service is available.
                licenseAssignments = new LicenseAssignmentCache(this, distributedService);
                lastLeaseTermination = distributedService.getStringKeyedMap(LicenseService.class.getName() + ".lastLeaseTermination",  //$NON-NLS-1$ 
                        new LongValueSerializer());
            } catch (TeamRepositoryException e) {
                // Failure to create the distributed holders is turned into an unchecked exception,
                // which aborts activation.
                throw new RuntimeException(e); //Programming error
            }
			

			IRepositoryItemService repoItemService = getRepositoryItemService();
            IContentService contentService = getContentService();
            licenseManager = new PersistedTrialLicenseManager(repoItemService, contentService);

			// Creates the floating license client from configuration and, when one is configured,
			// also forces the first load of the local license state.
			restartFloatingLicenseUpdater();
		
			// Start the cal logging thread to log the current server configuration for 
			// determining CAL Consumption.
			if(isCALUsageLoggingEnabled()) {
				Integer period = getIntegerConfigProperty(PROPERTY_CAL_LICENSE_LOGGING_FREQUENCY);
				
				if(licenseUsageLogger != null) {
					licenseUsageLogger.start(period);
				} else { 
					licenseUsageLogger = new CALLogFile(CAL_USAGE_LOG_FILE, period);
				}
			}
		}
		((IInternalLicenseAssignmentService) this.getService(IInternalLicenseAssignmentService.class)).setLicenseAdminService(this);
	}
	
	/**
	 * Created only when CAL logging is enabled; configurationChanged and deactivate flush it.
	 */
	private CALLogFile licenseUsageLogger = null;
	/**
	 * Boolean flags cached from configuration; null means the property has not been read since the
	 * last activation or configuration change.
	 */
	private Boolean calLoggingEnabled;
	private Boolean calLoggingShowInternal;

	/**
	 * Returns whether cal usage logging is enabled.  
	 */
	private boolean isCALUsageLoggingEnabled () {
		if (calLoggingEnabled == null) {
			calLoggingEnabled = getBooleanConfigProperty(PROPERTY_CAL_LICENSE_ENABLE_LOGGING);
		}
		return calLoggingEnabled;
	}
	
	/**
	 * Same lazy caching as isCALUsageLoggingEnabled, for the show-internal property.
	 */
	private boolean isCALUsageLoggingShowInternal () {
	    if ( calLoggingShowInternal == null) {
	        calLoggingShowInternal = getBooleanConfigProperty(PROPERTY_CAL_LICENSE_SHOW_INTERNAL);
	    }
	    return calLoggingShowInternal;
	}
	
    /**
     * Most callers need remote floating licenses included, so this form always asks for them.
     */
    private LicenseState getLicenseState() throws TeamRepositoryException
    {
        return getLicenseState(true);
    }

	
	/**
	 * When the cached state has not yet been merged with remote floating licenses and they are
	 * required, they are fetched and merged here. The merged state is offered to licenseStateRef
	 * by compare-and-set, and this caller gets the merged state even when another thread replaced
	 * the reference first.
	 */
	private LicenseState getLicenseState(boolean requireRemoteFloating) throws TeamRepositoryException {
		CachedLicenseState cachedLicenseState = getLocalLicenseState();
		if (requireRemoteFloating && !cachedLicenseState.includesFloating()) {
			LicenseState newLicenseState = loadRemoteFloatingLicenses(cachedLicenseState.getState());
			CachedLicenseState newCachedLicenseState = new CachedLicenseState(cachedLicenseState.getId(), newLicenseState, true);
			licenseStateRef.compareAndSet(cachedLicenseState, newCachedLicenseState);
			cachedLicenseState = newCachedLicenseState;
		}
		return cachedLicenseState.getState();
	}
	
	
	/**
	 * Returns true if one of the license contributors has reported a different set of contributed keys.
	 * Relies on LicenseState.getKeyContributorState() to determine previously stored states.  
	 * @param state
	 * @return
	 * @throws TeamRepositoryException
	 */
	private boolean didContributedKeysStateChange(final LicenseState state) throws TeamRepositoryException{
	    ILicenseExtensionContributionService contribSvc = (ILicenseExtensionContributionService)getService(ILicenseExtensionContributionService.class);
	    
		String contributorId = contribSvc.withLicenseKeyContributors(new ILicenseExtensionContributionService.KeyContributorHandler<String, TeamRepositoryException>() {
			public String runWithKeyContributors(
					LicenseKeyContributorWithId[] contributors)
					throws TeamRepositoryException {
				for (LicenseKeyContributorWithId contributor : contributors){
					String cachedState = state.getKeyContributorState(contributor);
					String newState = contributor.getState(true);
					if(cachedState != null && !cachedState.equals(newState)){
						return contributor.getId();
					}
				}
				return null;
			}
		});

		// The changed contributor's id is only logged; the caller needs just the boolean.
		if(contributorId != null){
			LOG.debug(NLS.bind("A license key contributor has changed with id: \"{0}\"",
					contributorId));
		}

		if(contributorId != null){
			return true;
		}else{
			return false;
		}

	}
	
	/**
	 * Returns a cached state whose id matches the distributed UUID, loading or reloading it as
	 * needed. Three cases: no distributed id yet, so one thread builds a state and publishes its
	 * id; a matching local state whose contributors are unchanged, returned at once; or a stale
	 * local state, reloaded by one thread while others get the current cached value.
	 */
	private CachedLicenseState getLocalLicenseState() throws TeamRepositoryException {
		while (true) {
			
			// Read on every pass of the loop, because another server may publish a new id between
			// attempts.
			UUID uuidValue = distributedLicenseState.get();
			if (uuidValue == null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Distributed licensing does not exist, so loading a new state from scratch."); //$NON-NLS-1$
				}
				
				// A distributed state doesn't exist yet.  Create it locally and then attempt to store it in the distributed storage.
				synchronized (refreshingLicenseState) {
				    // Another thread is already building the first state; wait up to one second
				    // for its notifyAll and then start over from the distributed read.
				    if (refreshingLicenseState[0]) {
	                    try {
	                        refreshingLicenseState.wait(1000);
	                    } catch (InterruptedException e) {
	                        // Oh well.  Loop around and try again
	                    }
	                    continue;
				    } else if (refreshingLicenseState[0]) {
				        continue;
				    } else {
				        // This thread claims the rebuild; the finally block below always releases
				        // the flag, whether the load succeeds, loses a race or throws.
				        refreshingLicenseState[0] = true;
				    }
				}
				try {
                    // No old state is passed, so every key contributor is treated as changed and
                    // the state is built from scratch.
                    LicenseState newState = loadLicenseState(null);
					// Publishing only succeeds if no server has stored an id yet; on failure the
					// loop goes round, finds the other server's id and takes the stale-state path.
					if (distributedLicenseState.compareAndSet(null, newState.getId())) {
						CachedLicenseState localState = new CachedLicenseState(newState.getId(), newState, false);
						// Only a null local reference is replaced here; if another thread already
						// set one the loop starts over and compares it with the distributed id.
						boolean updated = licenseStateRef.compareAndSet(null, localState);
						if (updated) {
							return localState;
						} else {
						    // I couldn't update the local state right now, so loop around and try again
							continue;
						}
					} else {
						continue;
					}
				} finally {
				    // Clears the flag and wakes threads waiting in the branch above so they retry
				    // at once.
				    synchronized (refreshingLicenseState) {
	                    refreshingLicenseState[0] = false;
	                    refreshingLicenseState.notifyAll();
				    }
				}
			}
			
			CachedLicenseState localState = licenseStateRef.get();
			// The local copy is current only when its id equals the distributed id and no
			// extension contributor reports a different key state since the copy was built.
			if (localState != null && localState.getId().equals(uuidValue) && !didContributedKeysStateChange(localState.getState())) {
			    // The cached state for this server matches the distributed state,
			    // so this server is running with the most recent license state.
				return localState;
			} else {
                // Avoid a server-wide deadlock by only having one thread attempting to
                // reload from the database.  
                synchronized (refreshingLicenseState) {
                    // Another thread is already reloading, so this caller gets the current local
                    // state instead of blocking.
                    if (refreshingLicenseState[0]) {
                        return localState;
                    }
                    refreshingLicenseState[0] = true;
                }
				// This server has a stale local state.  So, we need to reload it in this case
				// because we need at least the distributed state
				
				if (LOG.isDebugEnabled()) {
					LOG.debug("The local license state is stale compared to the distributed state, so the local state will be reloaded."); //$NON-NLS-1$
				}
				try {
    				// A full rebuild from scratch, not an incremental one, since the local copy
    				// cannot be trusted.
    				LicenseState newState = loadLicenseState(null);
    				// The new local state takes the distributed UUID as its id so the next
    				// comparison matches; includesFloating is false, so the next
    				// getLicenseState(true) merges remote floating licenses again.
    				CachedLicenseState newLocalState = new CachedLicenseState(uuidValue, newState, false);
    				// Succeeds only if no other thread replaced the stale state meanwhile;
    				// otherwise the loop reevaluates against whatever is now cached.
    				if (licenseStateRef.compareAndSet(localState, newLocalState)) {
    					return newLocalState;
    				} else {
    					// A different server or thread beat this one to updating the local state, so try again
    					continue;
    				}
				} finally {
	                // Only the flag is cleared here; threads waiting in the first branch wake on
	                // their one second timeout.
	                synchronized (refreshingLicenseState) {
	                    refreshingLicenseState[0] = false;
	                }				    
       			}
			}
		}
	}

	
	/**
	 * Returns a license contributor instance representing the contributions from the database.
	 * 
	 * @return A license contributor representing the contributions from the data base.
	 */
	private LicenseKeyContributorWithId getDbLicenseContributor(){
		return dbLicenseKeyContributor;
	}

    /**
     * Builds a new {@link LicenseState} object by querying the system for known stored licenses and extension contributed licenses.
     * 
     * @param oldLicenseState An optional old state to check for.
     * @return the new {@link LicenseState}, or oldLicenseState if nothing relevant has changed. 
     * @throws TeamRepositoryException
     */
    protected LicenseState loadLicenseState(final LicenseState oldLicenseState) throws TeamRepositoryException {
        IConnectionPoolService poolService = (IConnectionPoolService) getService(IConnectionPoolService.class);
        final IDbProvider dbProvider = poolService.getProvider();
        ILicenseExtensionContributionService contribSvc = (ILicenseExtensionContributionService)getService(ILicenseExtensionContributionService.class);
        
        final LicenseState newLicenseState = contribSvc.withLicenseKeyContributors(new ILicenseExtensionContributionService.KeyContributorHandler<LicenseState, TeamRepositoryException>(){
        	public LicenseState runWithKeyContributors(
        			LicenseKeyContributorWithId[] contributors)
        	throws TeamRepositoryException {
        		LicenseKeyContributorWithId dbLicenseContributor = getDbLicenseContributor();
        		
        		// The database contributor is always appended last, after the contributors from
        		// the extension service.
        		LicenseKeyContributorWithId[] allContributors = new LicenseKeyContributorWithId[contributors.length+1];
        		System.arraycopy(contributors, 0, allContributors, 0, contributors.length);
        		allContributors[contributors.length] = dbLicenseContributor;
        		
        		boolean needsUpdate = false;
        		Map<String, String> keyContributorStates = new HashMap<String, String>();
        		
        		for (LicenseKeyContributorWithId keyContributor : allContributors){
        			String oldState = null;
        			String newState = null;

        			// With no old state every contributor forces a rebuild, and the debug message
        			// is logged once per contributor.
        			if(oldLicenseState == null){
        				needsUpdate = true;
        				LOG.debug("The license state will be completely reloaded because no previous state was provided."); //$NON-NLS-1$
        			}else{
        				oldState = oldLicenseState.getKeyContributorState(keyContributor);
        			}
        			newState = keyContributor.getState();
        			keyContributorStates.put(keyContributor.getId(), newState);
        			// A contributor whose state differs, including any contributor when there is
        			// no old state (oldState null), forces a rebuild.
        			if(!newState.equals(oldState)){
        				if (LOG.isDebugEnabled()) {
        					LOG.debug(NLS.bind("The license state will be rebuilt because the license contributor state for {0} changed from {1} to {2}", //$NON-NLS-1$
        							keyContributor.getId(), oldState, newState));
        				}
        				needsUpdate = true;
        			}
        		}

        		if(needsUpdate){
        			// Create the state here since we already have the old and new state handy.
        			LicenseState rebuiltState = loadLicenseState(licenseManager, dbProvider, LOG, allContributors);
        			rebuiltState.setContributorStates(keyContributorStates);
        			return rebuiltState;
        		}else{
        			// No need to rebuild the state, return the existing one.
        			return oldLicenseState;
        		}
        	}
        });
 
        // Log the expiration date whenever it changes
        Date newExpirationDate = newLicenseState.getExpirationDate();
        // The expiration warning is logged only when the date is new or has changed, so repeated
        // reloads of the same keys stay quiet.
        if (newExpirationDate != null)
		{
        	Date oldExpirationDate = oldLicenseState == null ? null : oldLicenseState.getExpirationDate();
			if (oldExpirationDate == null ||
					!oldExpirationDate.equals(newExpirationDate))
			{
				DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
				String formattedDate = format.format(newExpirationDate);
				
				// Development licenses get their own warning.
				if (newLicenseState.getServerPolicy().getId().equals("com.ibm.team.repository.test.DevelopmentLicense")) //$NON-NLS-1$
				{
				    LOG.warn(NLS.bind("A development time server license is being used, so the license will expire either 16 hours after server startup or on {0}, whichever is later.", formattedDate)); //$NON-NLS-1$
				}
				else if (newExpirationDate.before(new Date()))
					LOG.warn(NLS.bind(Messages.getServerString("LicenseService.ServerLicensesExpired"), formattedDate)); //$NON-NLS-1$
				else
                    LOG.warn(NLS.bind(Messages.getServerString("LicenseService.InfoLicenseExpirationDate"), formattedDate)); //$NON-NLS-1$
			}
		}	


		LicenseState assignmentsChangedState;
		
		// When nothing was rebuilt the old instance may be shared by other threads, so the
		// too-many-assigned flags are refreshed on a clone instead of mutating it.
		if(newLicenseState == oldLicenseState){
			assignmentsChangedState = newLicenseState.clone();
		}else{
			assignmentsChangedState = newLicenseState;
		}

		// Refresh the "too many assigned" flags from the database.
        boolean updated = updateTooManyAssignmentSet(assignmentsChangedState);

        // The clone is returned only if the flags changed; otherwise the original instance is
        // returned, so a caller's reference comparison still reports no change.
        if(updated){
        	return assignmentsChangedState;
        }else{
        	return newLicenseState;
        }
    }
    
	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.AbstractService#configurationChanged()
	 */
	@Override
	protected void configurationChanged(){
		// A null local state means activate has not completed, and activate itself sets up logging
		// and the floating updater.
		if (licenseStateRef.get() == null) {
			// The service is just starting up, so just return.  The activate method will finish the job.
			return;
		}
		
		// Clear the cached values 
		calLoggingEnabled = null;
		// Resetting both cached flags makes the checks below reread the new configuration.
		calLoggingShowInternal = null;

		// Restart / Stop the CAL logging as needed based on the new configuration
		if(isCALUsageLoggingEnabled()) {
			Integer period = getIntegerConfigProperty(PROPERTY_CAL_LICENSE_LOGGING_FREQUENCY);
			if(licenseUsageLogger != null) {
				licenseUsageLogger.flushPendingLogEntries(true);
				licenseUsageLogger.start(period);
			} else {
				licenseUsageLogger = new CALLogFile(CAL_USAGE_LOG_FILE, period);
			}
		} else {
			if(licenseUsageLogger != null) {
				licenseUsageLogger.flushPendingLogEntries(true);
			}			
		}

		// The floating license server URI, denial timeout or refresh rate may have changed, so the
		// client and thread are rebuilt.
		restartFloatingLicenseUpdater();
		
		super.configurationChanged();
	}

	/**
	 * Replaces the floating license client and updater thread according to current configuration.
	 * The old thread is stopped first, the new client is swapped in under the write lock and the
	 * old one shut down, remote floating licenses are stripped from the published state, and the
	 * updater is started only if the license state allows floating licenses.
	 */
	private void restartFloatingLicenseUpdater() {
        
		stopRemoteLicenseThread();
		
		ManagedFloatingLicenseClient newClient = null;
		
		String licenseServerURI = getStringConfigProperty(PROPERTY_FLOATING_LICENSE_SERVER_URI);
		
		// Only a URI with non-whitespace characters creates a client; otherwise newClient stays
		// null and the method returns after shutting down any old client.
		if (licenseServerURI != null && licenseServerURI.trim().length() != 0) {
			try {
				IDistributedOperationService distributedService = (IDistributedOperationService) getService(IDistributedOperationService.class);
				// A missing timeout falls back to MIN_DENIAL_TIMEOUT, 30,000 ms.
				Long timeout = getLongConfigProperty(PROPERTY_FLOATING_LICENSE_DENIAL_TIMEOUT);
				newClient = new ManagedFloatingLicenseClient(
				        licenseServerURI, 
				        distributedService, 
				        this.getServerDescriptionService(), 
				        (IAuthenticatingClientService) getService(IAuthenticatingClientService.class),
				        timeout == null ? MIN_DENIAL_TIMEOUT : timeout.longValue());
			} catch (TeamRepositoryException e) {
				// A failed client creation is only logged; newClient stays null and floating
				// licenses are then disabled.
				LOG.warn(Messages.getServerString("LicenseService.FloatingLicenseClientFailedToBeCreated0"), e); //$NON-NLS-1$
			}
		}
		
        ReadWriteLock lock = floatingLicenseClientLock;
        boolean floatingLicensesEnabled = false;
		Lock writeLock = lock.writeLock();
        writeLock.lock();
		try {
			// The previous client is shut down while the write lock keeps readers from using it
			// mid-swap.
			if (floatingLicenseClient != null) {
				floatingLicenseClient.shutdown();
			}
			floatingLicenseClient = newClient;
			
			if (floatingLicenseClient == null) {
				return;
			}
		} finally {
			writeLock.unlock();
		}

		// We want to remove any floating licenses from the local state immediately
		// since they can't be trusted until we successfully fetch a new set from the
		// server.
		try {
			// Remote floating licenses from the old client are removed from the published state,
			// and the loop repeats whenever updateLicenseState reports that another server
			// published first.
			while (true) {
				CachedLicenseState oldCachedLicenseState = getLocalLicenseState();
				LicenseState newLicenseState = oldCachedLicenseState.getState().clone();
				newLicenseState.removeRemoteFloatingLicenses();
				// Whether floating licenses are permitted is read from the state with remote
				// floating licenses removed.
				floatingLicensesEnabled = newLicenseState.isOperationAllowed("com.ibm.team.repository.support.floatingLicenses"); //$NON-NLS-1$
				CachedLicenseState newCachedLicenseState = new CachedLicenseState(newLicenseState.getId(), newLicenseState, false);
				CachedLicenseState existingState = updateLicenseState(oldCachedLicenseState, newCachedLicenseState, "the floating licenses have been removed during restartFloatingLicenseUpdater."); //$NON-NLS-1$
				if (existingState == null) {
					break;
				}
			}
		} catch (TeamRepositoryException e) {
			// If the state could not be loaded the local cache is cleared so the next access
			// reloads it, and the floating permission is asked of the license checker service
			// instead.
			licenseStateRef.set(null);
			ILicenseChecker checkSvc = (ILicenseChecker) getService(ILicenseChecker.class);
			floatingLicensesEnabled = checkSvc.isOperationAllowed("com.ibm.team.repository.support.floatingLicenses"); //$NON-NLS-1$
		}
		if (floatingLicensesEnabled) {
			Long rate = getLongConfigProperty(PROPERTY_FLOATING_LICENSE_REFRESH_RATE);
			// The refresh rate property is read as a Long and used as the updater's sleep time in
			// milliseconds.
			startRemoteLicenseThread(newClient, rate);
		} else {
			String message = NLS.bind(Messages.getServerString("LicenseService.FloatingLicenseConfigurationPropertyIgnored"), PROPERTY_FLOATING_LICENSE_SERVER_URI); //$NON-NLS-1$
			LOG.warn(message);
		}
	}

	/**
	 * Starts a daemon thread that repeatedly fetches remote floating licenses as the admin user
	 * and then sleeps waitTime milliseconds. The loop condition compares the running thread with
	 * remoteLicenseThread, so it ends once that field is cleared or replaced.
	 */
	private void startRemoteLicenseThread(final ManagedFloatingLicenseClient client, final long waitTime) {
		if (remoteLicenseThread != null) {
			// Two updater threads must never run at once, so fail fast if one is already running.
			throw new IllegalStateException("The remote license fetching thread has already been started"); //$NON-NLS-1$
		}
		
		Thread newThread = ThreadHelper.createThread(new Runnable() {
			public void run() {
				while (Thread.currentThread().equals(remoteLicenseThread)) {
					
					try {
                        TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
							public Object run() throws TeamRepositoryException {
								// Each fetch runs inside runAsAdmin so database and service calls
								// made while merging the licenses execute as the administrator.
								updateRemoteFloatingLicenses(client);
								return null;
							}
						});
					} catch (TeamRepositoryException e1) {
						// This shouldn't happen, so log it here
						LOG.warn("An exception was thown where one was not expected.", e1); //$NON-NLS-1$
					}
                    try {
						// An interrupt from stopRemoteLicenseThread cuts the sleep short; the loop
						// check then sees the field no longer names this thread and exits.
						Thread.sleep(waitTime);
					} catch (InterruptedException e) {
						// Ignore this because this thread will exit really soon now.
					}
                }
			}
		}, "Remote license updater", this.getServerDescriptionService()); //$NON-NLS-1$
		
		// The field is set before start so the new thread's first loop check succeeds.
		remoteLicenseThread = newThread;
		newThread.setDaemon(true);
		newThread.start();
	}

	/**
	 * Clears the field before interrupting, so the thread sees it is no longer current both in its
	 * loop check and in updateRemoteFloatingLicenses, which refuses to publish from a thread that
	 * is not current.
	 */
	private void stopRemoteLicenseThread() {
		if (remoteLicenseThread == null) {
			return;
		}
        Thread savedThread = remoteLicenseThread;
		remoteLicenseThread = null;
		savedThread.interrupt();
	}
	
	/**
	 * Loads all stored license keys of the contributor or server key type, plus keys with no type.
	 * Each key that cannot be processed is logged and skipped, and a failing query is logged and
	 * yields whatever was collected, possibly an empty array, so key loading never throws.
	 */
	private ILicenseKeyContributor.ContributedKey[] loadLicensesFromDB() {
		List<ILicenseKeyContributor.ContributedKey> licenses = new ArrayList<ILicenseKeyContributor.ContributedKey>();
		BaseLicenseKeyQueryModel.LicenseKeyQueryModel r = BaseLicenseKeyQueryModel.LicenseKeyQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(r);
		// Keys whose type field is null are included as well as the two known key types.
		query.filter(r.type()._in(CONTRIBUTOR_KEY_TYPE, SERVER_KEY_TYPE)._or(r.type()._isNull()));
		
		try {
			IItemQueryResult queryResult = getQueryService().queryItems(query);
			ILicenseKeyService keySvc = getKeyService();
			try {
				while (queryResult.hasNext()) {
					LicenseKeyHandle handle = (LicenseKeyHandle) queryResult.nextHandle();
					LicenseKey storedKey = keySvc.fetchLicenseKey(handle);
					try {
						ILicenseKeyContributor.ContributedKey license = processPersistedKey(storedKey);
						licenses.add(license);
					} catch (TeamRepositoryException exp) {
						LOG.warn(NLS.bind(Messages.getServerString("LicenseService.StoredKeyFailedToLoadFromDB"), storedKey.getId()), exp); //$NON-NLS-1$
					}
				}
			} finally {
				// The query result is closed whether or not reading the keys fails.
				queryResult.close();
			}
		} catch (TeamRepositoryException e) {
			LOG.warn(Messages.getServerString("LicenseService.CouldNotLoadStoredKeys"), e); //$NON-NLS-1$
		}

		return licenses.toArray(new ILicenseKeyContributor.ContributedKey[licenses.size()]);
	}

	/**
	 * Reads the key's stored content into a buffer sized from its raw length and wraps the bytes
	 * as a contributed key whose URI and id are built from the content UUID.
	 */
	private ILicenseKeyContributor.ContributedKey processPersistedKey(LicenseKey storedKey) throws TeamRepositoryException {
        IContent keyContent = storedKey.getContent();
        ByteArrayOutputStream output = new ByteArrayOutputStream((int) keyContent.getRawLength());
        ((IInternalContentService) this.getService(IInternalContentService.class)).retrieveApplicationManagedContent(keyContent, output);
        byte[] licenseBytes = output.toByteArray();
        String keyId = keyContent.getContentId().getUuidValue();
        ILicenseKeyContributor.ContributedKey license = new ILicenseKeyContributor.ContributedKey("jazz-content://" + keyId, licenseBytes, keyId); //$NON-NLS-1$
		return license;
	}

    /**
     * Reloads the license state.  Callers that waited on a concurrent update may get a copy of
     * the recently updated state instead.
     * @throws TeamRepositoryException
     */
    private LicenseState updatePolicy() throws TeamRepositoryException {
    	boolean hasWaited = false;
        updatingPolicyLock.lock();
        try {
            while (isUpdatingPolicy) {
                long timeSinceLastUpdate = System.currentTimeMillis() - timeLastUpdatedPolicy;
                // timeLastUpdatedPolicy refers to the last finished reload, so a caller arriving
                // while a new reload runs gets that earlier result if it is less than three
                // seconds old.
                if(timeSinceLastUpdate < UPDATE_POLICY_STALENESS_TIMEOUT && lastLicenseState != null) {
                    return lastLicenseState.clone();
                }
                try {
                    hasWaited = true;
                    updatingPolicyCondition.await(SECOND_IN_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // An interrupt while waiting is logged and turned into a
                    // TeamRepositoryException.
                    LOG.error(e);
                    throw new TeamRepositoryException(e);
                }
            }
            long timeSinceLastUpdate = System.currentTimeMillis() - timeLastUpdatedPolicy;
            if(hasWaited && timeSinceLastUpdate < UPDATE_POLICY_STALENESS_TIMEOUT && lastLicenseState != null) {
                return lastLicenseState.clone();
            }
            isUpdatingPolicy = true;
        } finally {
            updatingPolicyLock.unlock();
        }
        try {
            // The reload runs without holding the lock so waiters can still time out and reuse the
            // previous result.
            LicenseState ls = doUpdatePolicy();
            lastLicenseState = ls;
            timeLastUpdatedPolicy = System.currentTimeMillis();
            return ls;
        } catch (TeamRepositoryException e) {
        	LOG.error(e);
        	throw e;
        } finally {
            updatingPolicyLock.lock();
            try {
                // Cleared in finally so a failed reload does not leave later callers waiting
                // forever.
                isUpdatingPolicy = false;
                updatingPolicyCondition.signalAll();
            } finally {
                updatingPolicyLock.unlock();
            }
        }
    }

    /**
     * Reloads non-floating keys and then remote floating licenses, using reference comparison on
     * the returned states to detect each kind of change. With no change the old state is returned;
     * with only new floating data on a state that lacked it, the local reference is swapped
     * without publishing a new distributed id; otherwise the new state is published and the loop
     * retries if another server won.
     */
    private LicenseState doUpdatePolicy() throws TeamRepositoryException {
    	while (true) {
    		CachedLicenseState oldCachedLicenseState = getLocalLicenseState();
        	LicenseState oldLicenseState = oldCachedLicenseState.getState();
			LicenseState newStateWithoutFloating = loadLicenseState(oldLicenseState);
			boolean nonFloatingChange = oldLicenseState != newStateWithoutFloating;
			if(nonFloatingChange){
				LOG.debug("updatePolicy detected a change in non-floating licenses");
			}
			LicenseState newLicenseState = loadRemoteFloatingLicenses(newStateWithoutFloating);
			boolean floatingChange = newStateWithoutFloating != newLicenseState;
			if(floatingChange){
				LOG.debug("updatePolicy detected a change in floating licenses");
			}
			if(!nonFloatingChange && !floatingChange) {
				return oldLicenseState;
			}
			// The cached state lacked floating information and the non-floating keys are
			// unchanged, so the merged state replaces it locally under the same id and the
			// distributed id stays as it is.
			if (!oldCachedLicenseState.includesFloating() && nonFloatingChange == false) {
				// We just fetched information about floating licenses, so advertise it
				licenseStateRef.compareAndSet(oldCachedLicenseState, new CachedLicenseState(oldCachedLicenseState.getId(), newLicenseState, true)); 
				return newLicenseState;
			} else {
				CachedLicenseState newCachedLicenseState = new CachedLicenseState(newLicenseState.getId(), newLicenseState, true);
				// A non-null result means another server published a different state, so the loop
				// reloads from that state.
				CachedLicenseState existingState = updateLicenseState(oldCachedLicenseState, newCachedLicenseState, "the need for an update was detected by updatePolicy"); //$NON-NLS-1$
				if (existingState == null) {
					return newCachedLicenseState.getState();
				}
			}
		}
    }

	/**
	 * Fetches the current floating policies from the client under the read lock and merges them;
	 * with no client, or on any failure (which is logged), the given state instance is returned
	 * unchanged.
	 */
	private LicenseState loadRemoteFloatingLicenses(LicenseState oldLicenseState) {
		Lock readLock = floatingLicenseClientLock.readLock();
		readLock.lock();
		try {
			if (floatingLicenseClient == null) {
				return oldLicenseState;
			}
			Iterable<ContributorLicenseKey> floatingPolicies = floatingLicenseClient.getFloatingPolicies();
			return loadRemoteFloatingLicenses(floatingPolicies, oldLicenseState);
		} catch (Throwable t) {
			LOG.warn(Messages.getServerString("LicenseService.FloatingLicesesFetchFailed"), t); //$NON-NLS-1$
		} finally {
			readLock.unlock();
		}
		return oldLicenseState;
	}

	/**
	 * Works on a clone: removes the old remote floating licenses, adds every fetched policy, and
	 * compares the set removed before with the set a second clone would remove now. An unchanged
	 * set returns the original instance so callers can detect no change by reference; a changed
	 * set refreshes the too-many-assigned flags and returns the clone.
	 */
	private LicenseState loadRemoteFloatingLicenses(Iterable<ContributorLicenseKey> floatingPolicies, LicenseState oldLicenseState) throws IOException, TeamRepositoryException {
		LicenseState newLicenseState = oldLicenseState.clone();
		
		Set<IContributorLicenseKey> oldFloatingLicenses = newLicenseState.removeRemoteFloatingLicenses();
		for (ContributorLicenseKey policy : floatingPolicies) {
			newLicenseState.addLicense(policy);
		}
		// A second clone is used so that collecting the new floating set does not strip the
		// licenses that were just added to newLicenseState.
		Set<IContributorLicenseKey> newFloatingLicenses = newLicenseState.clone().removeRemoteFloatingLicenses();
		boolean needsUpdate = !oldFloatingLicenses.equals(newFloatingLicenses);
		
		if(needsUpdate)
		{
			if (LOG.isDebugEnabled())
			{
				StringBuilder changes = new StringBuilder();
				for (IContributorLicenseKey key : oldFloatingLicenses)
				{
					if (!newFloatingLicenses.contains(key) )
						changes.append(NLS.bind("In loadRemoteFloatingLicenses, the key with id {0} was removed but not added to the collection of floating licenses", key.getId()));						
				}
				for (IContributorLicenseKey key : newFloatingLicenses)
				{
					if (!oldFloatingLicenses.contains(key) )
						changes.append(NLS.bind("In loadRemoteFloatingLicenses, the key with id {0} was newly added to the collection of floating licenses", key.getId()));						
				}
			}
			updateTooManyAssignmentSet(newLicenseState);
			return newLicenseState;
		}else{
			return oldLicenseState;
		}
	}

	/**
	 * Fetches floating policies once and merges them into the latest local state, retrying against
	 * newer states when another server publishes first. It stops without publishing when nothing
	 * changed or when the calling thread is no longer the registered updater, and any exception is
	 * logged.
	 */
	private void updateRemoteFloatingLicenses(final ManagedFloatingLicenseClient client) {
        try {
            Iterable<ContributorLicenseKey> floatingPolicies = client.getFloatingPolicies();
			while (true) {
				CachedLicenseState oldCachedLicenseState = getLocalLicenseState();
				LicenseState oldLicenseState = oldCachedLicenseState.getState();
				LicenseState newLicenseState = loadRemoteFloatingLicenses(floatingPolicies, oldLicenseState);
				if(oldLicenseState == newLicenseState) {
					return; // No need to update the state since nothing has changed, and being here would have no impact anyway.						
				}
				CachedLicenseState newCachedLicenseState = new CachedLicenseState(newLicenseState.getId(), newLicenseState, true);
				// A thread that has been stopped or replaced must not publish a state built from
				// its client.
				if (!Thread.currentThread().equals(remoteLicenseThread)) {
					return;
				}
				CachedLicenseState existingState = updateLicenseState(oldCachedLicenseState, newCachedLicenseState, "the need for an update was detected by updateRemoteFloatingLicenses()"); //$NON-NLS-1$
				if (existingState == null) {
					return;
				} 
			}
		} catch (Exception e) {
	        LOG.warn(Messages.getServerString("LicenseService.FloatingLicesesFetchFailed"), e); //$NON-NLS-1$
		}
    }
	
    /**
     * Recomputes the too-many-assigned flags on a clone of the current state and publishes it only
     * when a flag changed, keeping the includesFloating marker; the loop repeats if another server
     * published first.
     */
    private void updateTooManyAssignmentSet() throws TeamRepositoryException {
    	while (true) {
    		CachedLicenseState oldCachedLicenseState = getLocalLicenseState();
    		LicenseState oldLicenseState = oldCachedLicenseState.getState();
    		LicenseState newState = oldLicenseState.clone();
    		boolean needsUpdate = updateTooManyAssignmentSet(newState);
            if (!needsUpdate) {
                return;
            }
            CachedLicenseState newCachedLicenseState = new CachedLicenseState(newState.getId(), newState, oldCachedLicenseState.includesFloating);
            CachedLicenseState existingState = updateLicenseState(oldCachedLicenseState, newCachedLicenseState, "the need for an update was detected by updateTooManyAssignmentSet()"); //$NON-NLS-1$
            if (existingState == null) {
                return;
            }
    	}
    }
	
	/**
	 * For each CAL type in the state, records whether its used count from the database exceeds its
	 * total assignable count, and returns whether applying these flags changed the state.
	 */
	private boolean updateTooManyAssignmentSet(LicenseState licenseState) throws TeamRepositoryException
	{
		final Map<String, Boolean> toomanyAssigned = new HashMap<String, Boolean>();
		foreachAssignmentUsedCount(licenseState, new AssignmentUsedCountHandler() {
                @Override
				public void handleAssignmentUsedCount(
						IClientAccessLicenseType policy,
						int used,
						int total,
						LicenseType dbType)
				{
					// A total of -1 means unlimited, so such a type is never flagged.
					boolean tooMany = areTooManyUsed(used, total);

					toomanyAssigned.put(policy.getId(), tooMany);
				}
			});

        return licenseState.updateTooManyAssigned(toomanyAssigned);
	}

	/**
	 * @see com.ibm.team.repository.service.AbstractService#deactivate()
	 */
	@Override
	protected void deactivate() {
        // The updater thread is stopped before the client it uses is shut down further below.
        stopRemoteLicenseThread();
		
		// Logging flags are reset only on this path, so the next activation rereads them from
		// configuration.
		if(licenseUsageLogger != null && isCALUsageLoggingEnabled()) {
			licenseUsageLogger.flushPendingLogEntries(true);
			// These values may have changed while this service was inactive.  
		    calLoggingEnabled = null;
		    calLoggingShowInternal = null;
		} 
		 

		synchronized (revokedOperations) {
			revokedOperations.clear();
		}
		
        // From here on, calls that use these fields fail until the next activate.
        licenseAssignments = null;
		
		Lock writeLock = floatingLicenseClientLock.writeLock();
		writeLock.lock();
		try {
			if (floatingLicenseClient != null) {
				// Renewals are stopped before shutdown so the client does not renew leases while
				// shutting down.
				floatingLicenseClient.stopRenewals();
				floatingLicenseClient.shutdown();
				floatingLicenseClient = null;
			}
		} finally {
			writeLock.unlock();
		}
		
		licenseCheckoutOrderMap = null;
		// Clearing the local state makes the next activation reload it from the distributed id and
		// the key contributors.
		licenseStateRef.set(null);
		identityToPrimary = null;
		licenseTypeHandleCache = null;

		super.deactivate();
	}
	
	/**
	 * Makes sure every non-default CAL type has a LicenseType row before assignments or purchase
	 * changes touch it; the rows are created either in a new transaction or in the caller's one.
	 */
	private void ensureLicenseCounts(boolean runInNewTransaction, final LicenseState licenseState) throws TeamRepositoryException{
		ITransactionRunnable<Object> runnableBlock = new ITransactionRunnable<Object>() {
			public Object run() throws TeamRepositoryException {

				Map<String, IClientAccessLicenseType> calTypes = licenseState.getCALTypes();
				for (IContributorLicensePolicy calType : calTypes.values()) {
					if (!calType.isDefault()) 
						ensureLicenseCountInitialized(calType);
				}
				return null;
			}
		};
		
		if(runInNewTransaction){
			IInternalPrimitiveTransactionService service = (IInternalPrimitiveTransactionService)getService(IInternalPrimitiveTransactionService.class);
			service.runInNewTransaction(false, runnableBlock);
		}else{
			getTransactionService().runInTransaction(false, runnableBlock);
		}
				
	}
	
    /**
     * Returns the first LicenseType handle whose id equals the given id, or null when none exists;
     * the result is closed in all cases.
     */
    private LicenseTypeHandle getLicenseTypeHandle(String id) throws TeamRepositoryException {
        IServerQueryService queryService = getQueryService();
        BaseLicenseTypeQueryModel.LicenseTypeQueryModel root = BaseLicenseTypeQueryModel.LicenseTypeQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(root);
        IStringInputArg arg = query.newStringArg();
        query.filter(root.id()._eq(arg));
        query.setResultLimit(1);
        
        IItemQueryResult results = queryService.queryItems(query, id);
        try {
            if (! results.hasNext()) {
                return null;
            }
            return (LicenseTypeHandle) results.nextHandle();
        } finally {
            results.close();
        }
        
        
    }

	/**
	 * Creates a LicenseType row with a used count of 0 in the public context when none exists for
	 * the trimmed policy id; an existing row is left untouched.
	 */
	private void ensureLicenseCountInitialized(IContributorLicensePolicy contribPolicy) throws TeamRepositoryException {
	    String licenseId = contribPolicy.getId();
	    
        licenseId = checkLicenseId(licenseId);
	    LicenseTypeHandle licenseTypeHandle = getLicenseTypeHandle(licenseId);
		if(licenseTypeHandle == null){
	    	LicenseType item = (LicenseType) LicenseType.ITEM_TYPE.createItem();
	    	item.setId(licenseId);
	    	item.setUsed(0);
	    	item.setContextId(IContext.PUBLIC);
	    	
	    	IRepositoryItemService repoItemService = getRepositoryItemService();
            repoItemService.saveItem(item);

		}
	}

	
	/**
	 * Validates and stores a new purchase count for a CAL key. The key must exist, allow count
	 * changes and not be remote floating; the count must fit under the effective maximum and stay
	 * at or above the key's used count; and the sum with the free users and the other keys of the
	 * same type must not exceed the maximum. Only then is admin permission checked and the
	 * purchase created or updated.
	 */
	public void setLicensePurchaseCount(String licenseId, Integer newPurchased) throws TeamRepositoryException {
	    licenseId = checkLicenseId(licenseId);
	    
	    LicenseState ls = getLicenseState();
	    IContributorLicenseKey calKey = ls.getCALKey(licenseId);
	    if (calKey == null)
	    	throw new IllegalArgumentException(NLS.bind("The key id ''{0}'' does not match any known CAL keys", licenseId)); //$NON-NLS-1$
	    if (calKey.isPurchaseCountLocked())
	        throw new IllegalArgumentException(NLS.bind("The key with id \"{0}\" does not allow updating the purchase count.", licenseId)); //$NON-NLS-1$
	    if (calKey.isFloating() && !calKey.isLocal())
            throw new IllegalArgumentException(NLS.bind("The key with id \"{0}\" is a remote floating key, so the purchase count must only be set on the floating license server.",  //$NON-NLS-1$
                    licenseId));
	    
        // The server maximum -1 means no server limit, so the key's own maximum applies; otherwise
        // the smaller one does. Server 50 and key 100 give 50, so asking for 60 purchases fails.
        int max = ls.getServerLicenseDTO().getMaxContributors();
        if (max == -1) {
           max = ls.getMaxLicenseCount(calKey);
        } else {
            max = Math.min(ls.getMaxLicenseCount(calKey), max);
        }
	    if (max != -1 && newPurchased.intValue() > max) {
	    	throw new TeamRepositoryException(NLS.bind(Messages.getClientString(LICENSE_SERVICE_MAXIMUM_LICENSES_NOT_IN_RAGE), max, newPurchased)); 
	    }
	    
	    // Starting total is the requested purchases plus the free users counted by
	    // LicenseState.getCALCount against the maximum.
	    int newTotal = newPurchased.intValue() + LicenseState.getCALCount(calKey.getFreeUsers(), max);
	    IContributorLicenseType[] types = getLicenseTypes();
	    
	    // getLicenseTypes runs updatePolicy first, so the used counts and totals compared here are
	    // current.
	    loop: for (int i=0; types != null && i < types.length; i++)
	    {
	        List<IContributorLicenseType> keys = types[i].getKeys();
	        for (IContributorLicenseType key : keys) {
	            if (key.getId().equals(licenseId))
	            {
	                if (key.getUsed() > newPurchased.intValue())
	                {
	                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString(LICENSE_SERVICE_MAXIMUM_LICENSES_NOT_IN_RAGE), key.getUsed(), newPurchased)); 
	                }
	                // The other keys of the same type add their totals minus their free users.
	                // With 10 purchased plus 5 free and one other key totalling 20 with 5 free,
	                // newTotal is 15 + 15 = 30, which fails against a maximum of 25.
	                for(IContributorLicenseType key2 : keys) {
	                    if (key2 != key) {
	                        newTotal += key2.getTotal();
	                        newTotal -= key2.getFree();
	                    }
	                }
	                // Clearing types and breaking the labelled loop stop the scan after the
	                // matching key is handled.
	                types = null;
	                break loop;
	            }
	        }
	    }

	    if (max != -1 && newTotal > max) {
	        throw new TeamRepositoryException(NLS.bind(Messages.getClientString(LICENSE_SERVICE_MAXIMUM_LICENSES_NOT_IN_RAGE), max, newTotal)); 
	    }
	
	    // Permission is checked only after the argument checks, so an invalid request fails with
	    // an argument or range error even for non-administrators.
	    getPermissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$
		
	    ensureLicenseCounts(false, ls);
		
		// The LicenseType row is looked up by the key's assignment id, not by the license id
		// passed in.
		LicenseTypeHandle licenseTypeHandle = getLicenseTypeHandle(calKey.getAssignmentId());
		if(licenseTypeHandle == null)
		    throw new IllegalArgumentException(NLS.bind("The licenseId ''{0}'' is not known", licenseId)); //$NON-NLS-1$
		        
		IRepositoryItemService repoItemService = getRepositoryItemService();
        LicenseType item = (LicenseType) repoItemService.fetchItem(licenseTypeHandle, IRepositoryItemService.COMPLETE);
        int usedCount = item.getUsed();
		// A new total of -1 means unlimited, so only a concrete total lower than the used count is
		// rejected.
		if(usedCount > newTotal && newTotal != -1)
		    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("LicenseService.CannotLowerTotalLicensesWhenSomeAreUsed"), newTotal, usedCount)); //$NON-NLS-1$
		
		item = (LicenseType)item.getWorkingCopy();
		LicensePurchase purchase = findPurchases(calKey, item);
		boolean needsSave = true;
		// An unchanged purchase count skips the save and the flag refresh.
		if(purchase != null) {
		    if (purchase.getPurchased() != newPurchased.intValue()) {
		        purchase.setPurchased(newPurchased);
		    } else {
		        needsSave = false;
		    }
		} else {
		    // If the purchase doesn't exist, create a new one
		    List<LicensePurchase> purchases = item.getPurchases();
			LicensePurchase newPurchase = RepositoryFactory.eINSTANCE.createLicensePurchase();
			newPurchase.setId(calKey.getPurchaseId());
			newPurchase.setPurchased(newPurchased);
			purchases.add(newPurchase);	
		}
		if (needsSave) {
		    repoItemService.saveItem(item);
			// A new purchase count can change whether the type is over-assigned, so the flags are
			// recomputed and published.
			updateTooManyAssignmentSet();
		}
	}
    
    /**
     * Publishes a new state across the cluster. Equal ids mean there is nothing to publish and
     * null is returned as success. Otherwise the distributed id is swapped by compare-and-set and,
     * on success, the local reference as well; on failure another server published first and the
     * freshly loaded local state is returned. Callers loop until they get null.
     */
    private CachedLicenseState updateLicenseState(CachedLicenseState oldLicenseState, CachedLicenseState newLicenseState, String reason) throws TeamRepositoryException {
        if (oldLicenseState.getId().equals(newLicenseState.getId())) {
            // The states have the same Id's, so just return null
            return null;
        }
        if (LOG.isDebugEnabled()) {
        	String changes = newLicenseState.getState().describeDifferences(oldLicenseState.getState());
            LOG.debug(NLS.bind("Updating distributed licensing state to UUID {0} because {1}.  The changes in the new state, relative to the old state are:\n{2}", newLicenseState.id, reason, changes)); //$NON-NLS-1$
        }
        if (distributedLicenseState.compareAndSet(oldLicenseState.getId(), newLicenseState.getId())) {
            // A failed local swap is ignored; the next getLocalLicenseState compares ids and
            // reloads if needed.
            licenseStateRef.compareAndSet(oldLicenseState, newLicenseState);
            return null;
        } else {
            // A different server must have registered a newer license state
            return getLocalLicenseState();
        }
    }

	private IPrimitiveTransactionService getTransactionService() {
    	IPrimitiveTransactionService service = (IPrimitiveTransactionService)getService(IPrimitiveTransactionService.class);
		return service;
	}
	
	/**
	 * Returns one entry per operation: null when it is granted, or the denial message when
	 * LicenseNotGrantedException is thrown. A null array or null element is rejected with
	 * IllegalArgumentException, and any other exception propagates.
	 */
	public String[] checkLicensesForContributor(String[] operationIds, IContributorHandle contributor) {
        if (operationIds == null) {
            throw new IllegalArgumentException("The operationIds array must not be null"); //$NON-NLS-1$
        }
        
        String[] results = new String[operationIds.length];
    
        for (int i = 0; i < operationIds.length; i++)
        {
            String operationId = operationIds[i];
            if (operationId == null)
            {
                throw new IllegalArgumentException(NLS.bind("Each operationId must be non-null, but element {0} was null", i)); //$NON-NLS-1$
            }

            try 
            {
                assertLicenseForContributor(operationId, contributor);
                results[i] = null;
            }
            catch (LicenseNotGrantedException e) 
            {
                results[i] = e.getMessage();
            }
        }
        
        return results;
    }

    /**
     * Uses the current contributor, which is the original user when the request is impersonating
     * someone.
     */
    public String[] checkLicenses(String[] operationIds) {
    	return checkLicensesForContributor(operationIds, getCurrentContributor());
    }

    public void assertLicenseForContributor(String operationId, IContributorHandle contributor) throws LicenseNotGrantedException
    {
        // Assignments are stored against primary handles, so an alternate identity is converted
        // before the check; lookup failures surface as IllegalArgumentException.
        contributor = convertToPrimaryHandleHideException(contributor);
        assertLicenseForContributor(operationId, contributor, false);
    }
    
    private IContributor fetchContributorComplete(IContributorHandle handle) throws TeamRepositoryException {
        IRepositoryItemService repoService = getRepositoryItemService();
        return (IContributor) repoService.fetchItem(handle, IRepositoryItemService.COMPLETE);
    }
    
    /**
     * Supplies the user id to license assertions only when asked, fetching the contributor item at
     * that point; a missing handle or a fetch failure yields null.
     */
    class ItemServiceUserIdProvider implements IInternalLicenseService.UserIdProvider {
        private IContributorHandle contributor;
        
        ItemServiceUserIdProvider (IContributorHandle contributor) {
            this.setContributorHandle(contributor);
        }
        
        public String getUserId() {
            if (contributor != null) {
                try {
                    return fetchContributorComplete(contributor).getUserId();
                } catch (TeamRepositoryException e) {
                    return null;
                }
            }
            return null;
        }
        public void setContributorHandle(IContributorHandle contributor) {
            this.contributor = contributor; 
        }
    }
    
    /**
     * Tries to auto-assign a license that grants the operation. Candidates are assignable types
     * the contributor does not already hold and for which the assertion succeeds with that type
     * alone; they are sorted by the state's best-assignment comparator and tried in turn. A
     * candidate that assigns and then asserts wins: licenses returned by findSubsetPolicies are
     * unassigned and true is returned. If the assertion fails the assignment is undone, and an
     * assignment failure just moves on to the next candidate.
     */
    private boolean autoAssignAndAssert(LicenseState licenseState, IContributorHandle contributor, Set<String> grantedLicenses, String operationId) {
    	// Try to auto assign a license and assert it again...
    	List<IContributorLicensePolicy> assertedPolicies = new ArrayList<IContributorLicensePolicy>();
        Map<String, IClientAccessLicenseType> types = licenseState.getAssignableCALTypes();
        ItemServiceUserIdProvider userIdProvider = new ItemServiceUserIdProvider(contributor);
        for (Map.Entry<String, IClientAccessLicenseType> entry : types.entrySet())
	    {
            String typesId = entry.getKey();
	        if (!grantedLicenses.contains(typesId))
	        {
	            try 
	            {
                    // The assertion is tried with only this type as granted, so success means this
                    // one license would grant the operation.
                    licenseState.assertLicense(operationId, Collections.singleton(typesId),
                        getLicenseCompatibilityBehavior(), userIdProvider);
	                // We did not already have a license that granted the operation and we do 
	                // have a compatible license type, so this one is a candidate for auto assignment 
	                assertedPolicies.add(entry.getValue());
	            }
	            catch (Exception e) 
	            {
	                // Not grantable either, so don't try to assign one of these
	            }
	        }
	    }
	    if (assertedPolicies.size() > 0)
	    {
	        // We have one or more policies, it is just a matter of finding the right one to assign to
	        // this contributor so that both the operation and license assignment work
	        Collections.sort(assertedPolicies, licenseState.getBestAssignmentComparator(grantedLicenses));
	        
	        for (IContributorLicensePolicy policy : assertedPolicies)
	        {
	            final String policyId = policy.getId();
	            String policyName = policy.getName();
	            // we are going to unassign any licenses that this new licensing specifically deprecates, so find 
	            // the assigned policies that will be unassigned if as a result of this assignment
	            Set<String> superPolicies = licenseState.findSubsetPolicies(grantedLicenses, policy);
	            try 
	            {
	                // Assigned without a permission check and in a new transaction, so it works
	                // for non-administrators within an assertion call.
	                internalAssignLicense(contributor, policyId);
	                try 
	                {
	                    // The assignment worked, so test the assertion
                        Set<String> licensesToTry = new HashSet<String>(1);
                        licensesToTry.add(policy.getId());
                        internalAssertLicense(licenseState, operationId, contributor, licensesToTry);
	                    
	                    // If there are policies to unassign, this is the time to do it
                        if (superPolicies != null && superPolicies.size() > 0)
                        {
                            for (String superPolicyId : superPolicies)
                            {
                                try 
                                {
                                    // Failures to unassign superseded licenses are only logged;
                                    // the new assignment still stands and true is returned.
                                    internalUnassignLicense(contributor, superPolicyId);
                                }
                                catch (TeamRepositoryException ex)
                                {
                                    LOG.warn(NLS.bind(Messages.getClientString("LicenseService.AutoAssignUpgradeFailure"), superPolicyId, policyName), ex); //$NON-NLS-1$
                                }
                            }
                        }
                        return true;
	                }
	                catch (Throwable ex) 
	                {
	                    try
	                    {
                            LOG.debug(NLS.bind(Messages.getClientString("LicenseService.AutoAssignAssertionFailure"), policyName), ex); //$NON-NLS-1$
                            // Assignment worked, but assertion failed even though it shouldn't have been 
                            // been possible that it could fail...give up, but cleanup on the way out
                            internalUnassignLicense(contributor, policyId);
                        }
                        catch (Throwable ex2)
                        {
                            LOG.warn(NLS.bind(Messages.getClientString("LicenseService.AutoAssignUnassignmentFailureAfterAssertion"), policyName), ex2);	                    //$NON-NLS-1$
                        }
	                }
	            } 
	            catch (Throwable ex)
	            {
	                LOG.warn(NLS.bind(Messages.getClientString("LicenseService.AutoAssignAssignmentFailure"), policyName), ex);                    //$NON-NLS-1$
	            }
	        }
	    }
	    return false;
    }
    
    /**
     * Looks up each id's CAL type, drops ids without one, and sorts by LicensePolicyComparator so
     * the preferred license is first.
     */
    private List<IClientAccessLicenseType> sortLicenses(Set<String> licenseIds, LicenseState licenseState, IFloatingLicenseAdvisor advisor)
    {
        List<IClientAccessLicenseType> sorted = new ArrayList<IClientAccessLicenseType>();
        for (String licenseId : licenseIds)
        {
            IClientAccessLicenseType type = licenseState.getCALType(licenseId);
            if (type != null)
                sorted.add(type);
        }
        Collections.sort(sorted, new LicensePolicyComparator(advisor));
        return sorted;
    }
    
    /**
     * Asserts the operation and, if the best granting license is floating, checks it out. The
     * contributor is fetched (failure means denial), the granting licenses are sorted and the
     * first one is used for CAL logging. Non-floating licenses and background admin tasks end
     * there. For floating ones, the license is dropped from grantedLicenses and the assertion
     * retried when there is no client or the checkout fails; if the retry also fails, the original
     * checkout error is thrown.
     */
    private void internalAssertLicense(LicenseState licenseState, 
            String operationId, IContributorHandle contributor, 
            Set<String> grantedLicenses)
            throws LicenseNotGrantedException
    {
        IFloatingLicenseAdvisor floatAdvisor = null;
    	IContributor fullContributor = null;
		try 
        {
            fullContributor = fetchContributorComplete(contributor);                                    
        }
        catch (TeamRepositoryException ex)
        {
           throw new LicenseNotGrantedException(Messages.getClientString("LicenseService.ContributorNotFound.error"), ex); //$NON-NLS-1$
        }
    	floatAdvisor = getFloatingLicenseAdvisor(fullContributor, licenseState);
        IClientAccessLicenseType type = null;
        Set<String> assertedPolicies = internalAssertLicense2(licenseState, operationId, grantedLicenses,
                contributor);
        List<IClientAccessLicenseType> sorted = sortLicenses(assertedPolicies, licenseState, floatAdvisor);
        if (!sorted.isEmpty())
        {
            type = sorted.get(0);
        }
        // No granting license with a CAL type means the assertion succeeded without a license to
        // log or check out, so the method returns normally.
        if (type == null)
            return;
    	
    	logCAL(type, operationId, fullContributor);
    
        if (!type.isFloating()  || isBackgroundAdminTask(contributor))
            return; // Not a floating license, so don't attempt to process the floating license logic from this point
        
        // At this point we have found a floating license that grants the operation.  Now, we have to
        // try to checkout the license and make sure that we can actually perform the operation.
        String requiredLicense = type.getId();
        Lock readLock = floatingLicenseClientLock.readLock();
		readLock.lock();
        try {
        	if (floatingLicenseClient == null) {
        		// The required license needs a floating license server, but no client exists,
        		// so remove it from the set of grantable licenses and try again without it.
        		grantedLicenses.remove(requiredLicense);
        		internalAssertLicense(licenseState, operationId, contributor, grantedLicenses);
        		return;
        	}
        	List <IClientAccessLicenseType> licensesToExchange = new ArrayList<IClientAccessLicenseType>();
        	// Licenses the advisor proposes to exchange for the new one are returned by
        	// tryToAcquireFloatingAndExchange after a successful checkout; ids without a CAL type
        	// are skipped.
        	for (String id : floatAdvisor.findLicenseExchangeCandidates(type.getId()))
        	{
        	    IClientAccessLicenseType exchangeType = licenseState.getCALType(id);
        	    if (exchangeType != null) // This must be true, but to be safe...
        	        licensesToExchange.add(exchangeType);
        	}
            try {
            	tryToAcquireFloatingAndExchange(floatingLicenseClient, operationId, contributor, 
                        type, floatAdvisor, licensesToExchange);
            } catch (LicenseNotGrantedException original) {
                // We failed to get the float license so try again without this in consideration
                // but we need to keep the original exception if the second fails too
                grantedLicenses.remove(requiredLicense);
                try {
                    internalAssertLicense(licenseState, operationId, contributor, grantedLicenses);
                } catch (LicenseNotGrantedException e) {
                    // The retry's own error is discarded so the caller sees why the floating
                    // checkout failed.
                    throw original;
                }
            }
        } finally {
        	readLock.unlock();
        }
    }

	/**
	 * Records CAL consumption only for non-floating, non-functional licenses used by someone other
	 * than a background admin task, and only when logging is enabled; calls whose application name
	 * is unknown are logged only with the show-internal property on.
	 */
	private void logCAL(IClientAccessLicenseType type, String operationId, IContributor fullContributor) {
		if(!isCALUsageLoggingEnabled())
			return;
		
        boolean skipLog = type.isFloating() || type.isFunctional() || isBackgroundAdminTask(fullContributor);
        
        if (skipLog)
            return;
        
        // Passing true lets the consumer name stand in when no application name is available.
        String appName = getRequestingApplicationName(true);
        if (appName.equals(  APPLICATION_TITLE_UNKNOWN ) && !isCALUsageLoggingShowInternal()) {
        	// Calls without a known application are only logged when internal logging is enabled.
        	return;
        }
        licenseUsageLogger.log(type, operationId, fullContributor.getUserId(), appName);
	}
	
    /**
     * Asserts against the given state and returns the set of granting license ids. Only when the
     * denial reports missing assignments as TRUE is the state reloaded with updatePolicy and the
     * assertion retried once, and any failure of that retry rethrows the original denial.
     */
    private Set<String> internalAssertLicense2(LicenseState licenseState, 
            String operationId, Set<String> grantedLicenses, IContributorHandle contributor)
            throws LicenseNotGrantedException
    {
        Set<String> validPolicies;
        ItemServiceUserIdProvider userIdProvider = new ItemServiceUserIdProvider(contributor);
        LicenseState.ICompatibleApplicationLicenseBehavior behavior = this.getLicenseCompatibilityBehavior();
        try 
        {
            validPolicies = licenseState.assertLicense(operationId, grantedLicenses, 
                    behavior, userIdProvider);
        }
        catch (LicenseNotGrantedException exp)
        {
            if (exp.hadMissingAssignments() != LicenseNotGrantedException.TriBoolean.TRUE)
                throw exp;
            
            try 
            {
                // The in-memory state may be stale, so update the policy and try again
                licenseState = updatePolicy();
                validPolicies = licenseState.assertLicense(operationId, grantedLicenses, 
                        behavior, userIdProvider);
            }
            catch (Throwable t) 
            {
                throw exp;
            }
        }
        return validPolicies;
    }
    
    /**
     * Checks out the floating license for the contributor. Only for a new checkout of a license
     * counted in the server limit does it then compare used contributors with the server maximum
     * (-1 means unlimited): over the limit, the new lease is returned and access denied; within
     * it, each exchanged license is returned. With a maximum of 25 and 26 used after checkout, the
     * license goes back and the call fails.
     */
    private void tryToAcquireFloatingAndExchange(ManagedFloatingLicenseClient managedFloatingLicenseClient,
			String operationId, IContributorHandle contributor, IClientAccessLicenseType license,
			IFloatingLicenseAdvisor advisor, List<IClientAccessLicenseType> licensesToReturn)
			    throws LicenseNotGrantedException {
		IRepositoryItemService repoService = getRepositoryItemService();
        IRepositoryRoot root;
        IContributor fullContrib;
        try {
            fullContrib = (IContributor)repoService.fetchItem(
                    contributor, IRepositoryItemService.COMPLETE);
            root = repoService.getRepositoryRoot();
        }
        catch (TeamRepositoryException e) {
            throw new LicenseNotGrantedException(
                    NLS.bind(Messages.getClientString("LicenseService.ContributorNotFoundInRepository"), license.getName()), e);
        }
        // The repository root and public URL identify this server to the floating license server.
        FloatingLicenseClient.IRepoInfoProvider provider =
            new FloatingLicenseClient.StaticRepoInfoProvider(root, getPublicRepositoryURL());
        boolean newCheckout =
            managedFloatingLicenseClient.checkoutLicense(new FloatingLicenseCheckoutRequest(fullContrib, license,
                operationId, provider, advisor, getRequestingApplicationName(false)));
        
		// Check the case that the license might be exceeding the server type limit
    	if (newCheckout && license.isCountedInServerLimit())
    	{
        	IServerLicenseType serverLicenseType;
    		try {
    			serverLicenseType = getServerLicenseType();
    		} catch (TeamRepositoryException e) {
    			throw new LicenseNotGrantedException(Messages.getClientString(
    			    "LicenseService.FloatingLicenseUserLimitLookupFailure"), e); //$NON-NLS-1$
    		}

    		boolean debugEnabled = LOG.isDebugEnabled();        
    		int maximumServerUsers = serverLicenseType.getMaxContributors();
    		if (maximumServerUsers != -1 && serverLicenseType.getUsedContributors() > maximumServerUsers)
    		{
       			            if (debugEnabled)
                            {
                                String message = String.format("Returning license because used contributors(%d) is greater than maximum server users(%d)", serverLicenseType.getUsedContributors(), maximumServerUsers);
                                LOG.debug(message);
                            }
       			            
       			            try {
       			                // Failures to return the lease are only logged at debug level; the
       			                // denial is thrown either way.
       			                managedFloatingLicenseClient.returnLicense(contributor, license);
       			            } catch (TeamRepositoryException e) {
       			                LOG.debug(Messages.getServerString("LicenseService.FloatingLicenseFailedToBeReturned"), e);                       //$NON-NLS-1$
       			            }
       			            throw new LicenseNotGrantedException(
       			                Messages.getClientString("LicenseService.FloatingLicenseExceedsServerLimit")); //$NON-NLS-1$
       			        }
       			        
    		// It didn't exceed the limit, so return the replaced licenses
    		for (IClientAccessLicenseType typeToReturn : licensesToReturn)
    		{
    		    if (debugEnabled)
    		    {
    		        String message = String.format("Returning license '%s' because it is not a subset of '%s'", typeToReturn.getId(), license.getId());
    		        LOG.debug(message);
    		    }
    			try {
    				// Each exchanged license is returned separately, so one failure does not stop
    				// the others.
    				managedFloatingLicenseClient.returnLicense(contributor, typeToReturn);
    			} catch (TeamRepositoryException e) {
    				LOG.debug(Messages.getServerString("LicenseService.FloatingLicenseFailedToBeReturned"), e); //$NON-NLS-1$
    			}
    		}
    	}
    }
    
    public void assertLicense(String operationId) throws LicenseNotGrantedException
    {
        assertLicense(operationId, false);
    }
    
    /**
     * Returns the trimmed value, so " op " becomes "op"; null, or text that is blank after
     * trimming, is rejected with IllegalArgumentException naming the parameter.
     */
    private String checkNotNullOrBlank(String value, String valueName) {
        if (value == null)
        {
            throw new IllegalArgumentException(NLS.bind("The {0} must not be null", valueName)); //$NON-NLS-1$
        }
        value = value.trim();
        if (value.length() == 0)
        {
            throw new IllegalArgumentException(NLS.bind("The {0} must not be blank", valueName)); //$NON-NLS-1$
        }
        
        return value;
    }
    
    private String checkOperationId (String operationId) {
    	return checkNotNullOrBlank(operationId, "operationId");
    }
    
	/**
	 * The id is trimmed the same way assertLicenseForContributor trims it, so restore, revoke and
	 * the check all agree.
	 */
	public void restoreLicense(String operationId) {
		operationId = checkOperationId(operationId);
		synchronized (revokedOperations) {
			revokedOperations.remove(operationId);
		}
	}

	public void revokeLicense(String operationId) {
		operationId = checkOperationId(operationId);
		synchronized (revokedOperations) {
			revokedOperations.add(operationId);
		}
	}

	private IPermissionService getPermissionService() {
    	return (IPermissionService)getService(IPermissionService.class);
	}
	
	/**
	 * Looks up the LicenseType row by the policy id and returns the purchases matching the
	 * policy's keys; without a row the result is an empty immutable list.
	 */
	private List<LicensePurchase> findPurchases(IClientAccessLicenseType policy) throws TeamRepositoryException{
        BaseLicenseTypeQueryModel.LicenseTypeQueryModel r = BaseLicenseTypeQueryModel.LicenseTypeQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(r);
        query.filter(r.id()._eq(query.newStringArg()));
        query.setResultLimit(1);
        
        IServerQueryService queryService = getQueryService();
        IItemQueryResult queryItems = queryService.queryItems(query, policy.getId());
        try { 
	        if(queryItems.hasNext()){
	        	IItemHandle nextHandle = queryItems.nextHandle();
	        	LicenseType type = (LicenseType) getRepositoryItemService().fetchItem(nextHandle, IRepositoryItemService.COMPLETE);
	        	return findPurchases(policy, type);
	        }else{
	            return Collections.emptyList();
	        }
        } finally {
            queryItems.close();
        }   	
	}
	
	/**
	 * Keys without a stored purchase are skipped, so the list may be shorter than the key
	 * collection.
	 */
	private List<LicensePurchase> findPurchases(IClientAccessLicenseType calType, LicenseType type){
		List<LicensePurchase> purchases = new ArrayList<LicensePurchase>();
		Collection<IContributorLicenseKey> keys = calType.getKeys();
		for (IContributorLicenseKey key : keys) {
			LicensePurchase purchase = findPurchases(key, type);
			if(purchase != null)
				purchases.add(purchase);
		}
		return purchases;
	}

	
	/**
	 * Linear scan returning the first purchase whose id equals the key's purchase id, or null.
	 */
	private LicensePurchase findPurchases(IContributorLicenseKey key, LicenseType type){
		String purchaseId = key.getPurchaseId();
        List<LicensePurchase> purcheses = type.getPurchases();
        for (Iterator iterator = purcheses.iterator(); iterator.hasNext();) {
			LicensePurchase purchase = (LicensePurchase) iterator.next();
			if(purchase.getId().equals(purchaseId))
				return purchase;
		}

        return null;
	}
    
	/**
	 * Reloads the state through updatePolicy first so the returned types and their counts reflect
	 * newly added keys; the WithDefaults form also includes default types.
	 */
	public IContributorLicenseType[] getLicenseTypes() throws TeamRepositoryException
    {
        return getLicenseTypes(updatePolicy(), false, false, false);
    }

    public IContributorLicenseType[] getLicenseTypesWithDefaults() throws TeamRepositoryException
    {
        return getLicenseTypes(updatePolicy(), false, false, true);
    }

    /**
     * Same lookup as getLicenseTypeHandle; used by loadLicenseType to fill the handle cache.
     */
    private LicenseTypeHandle queryForLicenseTypeHandle(String id) throws TeamRepositoryException {
        IServerQueryService queryService = getQueryService();
        BaseLicenseTypeQueryModel.LicenseTypeQueryModel root = BaseLicenseTypeQueryModel.LicenseTypeQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(root);
        query.filter(root.id()._eq(query.newStringArg()));
        query.setResultLimit(1);
        
        IItemQueryResult results = queryService.queryItems(query, id);
        try {
            if (! results.hasNext()) {
                return null;
            }
            return (LicenseTypeHandle) results.nextHandle();
        } finally {
            results.close();
        }
    }
    
    /**
     * Fetches the LicenseType row for an id, caching its handle softly. Cleared references are
     * dropped, a queried handle is stored only if no entry appeared meanwhile, and null is
     * returned when no row exists. If the cached handle's item is gone, its entry is removed and
     * the lookup runs again with a fresh query.
     */
    private LicenseType loadLicenseType(String id) throws TeamRepositoryException {
        LicenseTypeHandle handle = null;
        synchronized (licenseTypeHandleCache) {
            SoftReference<LicenseTypeHandle> reference = licenseTypeHandleCache.get(id);
            if (reference != null) {
                handle = reference.get();
                if (handle == null) {
                    licenseTypeHandleCache.remove(id);
                }
            }
        }
        if (handle == null) {
            handle = queryForLicenseTypeHandle(id);
            if (handle != null) {
                synchronized (licenseTypeHandleCache) {
                    if (!licenseTypeHandleCache.containsKey(id)) {
                        licenseTypeHandleCache.put(id, new SoftReference<LicenseTypeHandle>(handle));
                    }
                }
            }
        }
        if (handle == null) {
            return null;
        }
        try {
            return (LicenseType) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
        } catch (ItemNotFoundException e) {
            synchronized (licenseTypeHandleCache) {
                licenseTypeHandleCache.remove(id);
            }
            return loadLicenseType(id);
        }
    }
    
    interface AssignmentUsedCountHandler {
        public void handleAssignmentUsedCount(IClientAccessLicenseType policy, int used, int total, LicenseType dbType);
    }
    
    /**
     * Calls the handler once per CAL type in the state with its used count (0 when there is no
     * database row), its total assignable count and the row itself, which may be null.
     */
    private void foreachAssignmentUsedCount(LicenseState licenseState, AssignmentUsedCountHandler handler)
        throws TeamRepositoryException
    {
        Map<String, IClientAccessLicenseType> calTypes = licenseState.getCALTypes();
        for (IClientAccessLicenseType type : calTypes.values()) {
            LicenseType licenseType = loadLicenseType(type.getId());
            int used = licenseType == null ? 0 : licenseType.getUsed();
            int total = getTotalAssignableCALs(licenseState, type, licenseType);
            handler.handleAssignmentUsedCount(type, used, total, licenseType);
        }    
    }
    
	/**
	 * Reads the state without forcing a remote floating fetch and returns the CAL type for the id
	 * whatever its kind, or null.
	 */
	public IClientAccessLicenseType getLocalFloatingLicenseType(
			String licenseTypeId) throws TeamRepositoryException {
		LicenseState state = getLicenseState(false);
		IClientAccessLicenseType type = state.getCALType(licenseTypeId);
		return type;
	}

    public int getTotalUserCountForLocalFloatingLicense(IClientAccessLicenseType licenseType) throws TeamRepositoryException {
		return getTotalUserCount(getLicenseState(false), licenseType);

    }
    
    
    /**
     * Totals are computed from the purchases found by querying the LicenseType row for the type's
     * id.
     */
    private int getTotalUserCount(LicenseState ls, IClientAccessLicenseType licenseType) throws TeamRepositoryException
    {
		List<LicensePurchase> purchases = findPurchases(licenseType);
		return getTotalAssignableCALs(ls, licenseType, purchases);
    }
    
    public int getTotalUserCount(String licenseId) throws TeamRepositoryException
    {
        LicenseState ls = getLicenseState();
        // Local floating types are included; an unknown id throws UnknownLicenseId.
        IClientAccessLicenseType type = getCALType(ls, licenseId, true);
        return getTotalUserCount(ls, type);
    }
    
    private IContributorLicenseType[] getLicenseTypes(final LicenseState ls, boolean floating) throws TeamRepositoryException
    {
        return getLicenseTypes(ls, floating, false, false);
    }
    
	/**
	 * Builds DTOs from the state and, unless skipped, fills in database-derived counts for each
	 * requested type: per-key totals and the type total for zero-token-cost licenses, the used
	 * count, a disabled reason when over-assigned and none is set, and countedInServerLimit false
	 * for remote floating types.
	 */
	private IContributorLicenseType[] getLicenseTypes(final LicenseState ls, boolean floating, boolean skipUsedCountUpdates, boolean includeDefaults) throws TeamRepositoryException
    {
		final Map<String, ContributorLicenseTypeDTO> idToType = ls.getContributorTypeDTOs(floating, includeDefaults);
		if (skipUsedCountUpdates)
		    return idToType.values().toArray(new IContributorLicenseType[idToType.size()]);
		
		foreachAssignmentUsedCount(ls, new AssignmentUsedCountHandler() {
            public void handleAssignmentUsedCount(IClientAccessLicenseType type, int used, int total, LicenseType dbType)
            {
                ContributorLicenseTypeDTO typeDTO = idToType.get(type.getId());
                if (typeDTO == null)
                    return; // Not one of the requested license types.
                
                updateKeyTotals(ls, type, dbType, typeDTO);                

                typeDTO.setUsed(used);
                // Token-priced types keep the total already in the DTO; only zero-cost types get
                // the purchase-based total.
                if (type.getTokenCost() == 0) 
                    typeDTO.setTotal(total);
                
                // An existing disabled reason is kept rather than replaced by the over-assignment
                // reason.
                if (areTooManyUsed(used, total) && typeDTO.getDisabledReason() == null)
                {
                    typeDTO.setDisabledReason(LicenseState.getTooManyAssignmentsReason(type));
                }
                
                if (!type.isLocal() && type.isFloating())
                {
                	typeDTO.setCountedInServerLimit(false);
                }
            }

            /**
             * Updates the total of each key from the purchases stored in the data base.
             */
            private void updateKeyTotals(final LicenseState licenseState,
					IClientAccessLicenseType type, LicenseType dbType,
					ContributorLicenseTypeDTO typeDTO) {
				Collection<IContributorLicenseKey> keys = type.getKeys();
				for (IContributorLicenseKey key : keys) {
					if (key.getTokenCost() == 0) {
						List<LicensePurchase> purchases = getPurchasesForKey(dbType, key);
						int keyTotal = getTotalAssignableCALs(licenseState, key, purchases);
						ContributorLicenseTypeDTO keyDTO = typeDTO.findKey(key.getId());
						keyDTO.setTotal(keyTotal);
					}
				}
			}

			// Returns a list holding the key's purchase, or an empty list when there is no
			// database row or no matching purchase.
			private List<LicensePurchase> getPurchasesForKey(LicenseType dbType,
					IContributorLicenseKey key) {
				List<LicensePurchase> purchases = Collections.emptyList();
				if (dbType != null) {
					LicensePurchase purchase = findPurchases(key, dbType);
					if (purchase != null) {
						purchases = Collections.singletonList(purchase);
					}
				}
				return purchases;
			}
                
        });
		final Collection<ContributorLicenseTypeDTO> values = idToType.values();
		return values.toArray(new IContributorLicenseType[values.size()]);
    }
    
    private String checkLicenseId(String licenseId) {
        return checkNotNullOrBlank(licenseId, "licenseId");
    }
    
    private void checkContributorHandle(IContributorHandle contrib) {
    	if (contrib == null)
    	{
    		throw new IllegalArgumentException("The contributor handle cannot be null");
    	}    	
    }

    
    /**
     * Returns the first LicenseAssignment linking the contributor and license type, or null;
     * assignment and unassignment use it to decide whether there is anything to do.
     */
    private IItemHandle findAssignment(IContributorHandle contributor, LicenseTypeHandle licenseTypeHandle) throws TeamRepositoryException {
        BaseLicenseAssignmentQueryModel.LicenseAssignmentQueryModel root = BaseLicenseAssignmentQueryModel.LicenseAssignmentQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(root);
        
        IItemHandleInputArg contribArg = query.newItemHandleArg();
        IItemHandleInputArg licenseArg = query.newItemHandleArg();
        query.filter(root.contributor()._eq(contribArg)._and(root.license()._eq(licenseArg)));

        query.setResultLimit(1);
        
        IItemQueryResult results = getQueryService().queryItems(query, contributor, licenseTypeHandle);
        try {
            if (!results.hasNext()) {
                return null;
            }
            IItemHandle itemHandle = results.nextHandle();
            return itemHandle;
        } finally {
            results.close();
        }
    }
    
    /**
     * Evaluation policies get their maximum outright. Otherwise the free-user count from
     * LicenseState.getCALCount is taken and, when it is not negative, each purchase is added, then
     * the sum is capped at the maximum unless that is -1. Free 5 with purchases 10 and 20 and a
     * maximum of 30 gives 35, capped to 30; a negative count such as -1 skips the purchases and is
     * returned unless the cap applies.
     */
    private int getTotalAssignableCALs(LicenseState state, IContributorLicensePolicy policy, 
    		List<LicensePurchase> purchases) {
        int maxCALs = state.getMaxLicenseCount(policy);
        int total;
        if (state.isEvaluation(policy))
        {
            total = maxCALs;
        }
        else
        {
            total = LicenseState.getCALCount(policy.getFreeUsers(), maxCALs);
            if(total >= 0) {
				for (LicensePurchase purchase : purchases) {
                    total += purchase.getPurchased();
                }
            } 
            if (maxCALs != -1 && total > maxCALs){
            	total = maxCALs;
            }
        }
        return total;
    }

    private int getTotalAssignableCALs(LicenseState state, IClientAccessLicenseType calType, LicenseType licenseType) {
    	List<LicensePurchase> purchases;
    	// Without a LicenseType row there are no purchases, so only free users count.
    	if (licenseType == null)
    	{
    		// No fetching purchases from the DB possible, so just handle this like a zero count of total
    		purchases = Collections.emptyList();
    	}
    	else
    	{
    		purchases = findPurchases(calType, licenseType);
    	}
    	return getTotalAssignableCALs(state, calType, purchases);
    }
    
    /**
     * A total of -1 means unlimited. Used 11 with total 10 is too many; used 10 with total 10 is
     * not.
     */
    private boolean areTooManyUsed(int used, int total) {
        if (total != -1 && used > total) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the CAL type for the id, treating local floating types as unknown unless asked to
     * include them, and throws UnknownLicenseId instead of returning null.
     */
    private IClientAccessLicenseType getCALType(LicenseState licenseState, String licenseId, boolean includeLocalFloating)
    {
        IClientAccessLicenseType type = licenseState.getCALType(licenseId);
        if (type != null &&
                !includeLocalFloating &&
                type.isFloating() &&
                type.isLocal())
            type = null;
        if (type == null)
        {
            throw new UnknownLicenseId(NLS.bind("The licenseId ''{0}'' does not correspond to a known license type", licenseId)); //$NON-NLS-1$
        }
        return type;
    }
    
    public boolean isValidLicense(String licenseId) throws TeamRepositoryException {
        if (licenseId == null) {
            throw new IllegalArgumentException("License id must not be null"); //$NON-NLS-1$
        }
        
        // Uses the state with remote floating licenses merged, so remote floating ids count as
        // valid.
        IClientAccessLicenseType clientLicense = getLicenseState().getCALType(licenseId);    
        if (clientLicense != null) {
            return true;
        }
        return false;
    }

    /**
     * Assigns with permission checks in the caller's transaction; an unknown id may only mean the
     * state is stale, so it is reloaded once and the assignment retried, and a second failure
     * propagates.
     */
    public ILicenseAssignmentResult assignLicenseWithResult(IContributorHandle contributor, String licenseId) throws TeamRepositoryException {
        contributor = convertToPrimaryHandle(contributor);
        try {
            return assignLicense(contributor, licenseId, true, false);
        } catch (UnknownLicenseId id) {
            updatePolicy();
            return assignLicense(contributor, licenseId, true, false);
        }
    }
    
    /**
     * Used by auto-assignment: no admin permission is needed and the database work runs in its own
     * transaction.
     */
    private ILicenseAssignmentResult internalAssignLicense(IContributorHandle contributor, String licenseId)
	    throws TeamRepositoryException {
        return assignLicense(contributor, licenseId, false, true);
    }

    public void assignLicense(IContributorHandle contributor, String licenseId) throws TeamRepositoryException {
        assignLicenseWithResult(contributor, licenseId);       
    }

    /**
     * Assigns the license using the current license state.  When newTransaction is set,
     * the database work runs in a new transaction.
     */
    private ILicenseAssignmentResult assignLicense(IContributorHandle contributor,
            String licenseId, boolean checkPermissions, boolean newTransaction) throws TeamRepositoryException {
        // Uses the current state with remote floating licenses merged.
        return assignLicense(contributor, licenseId, checkPermissions, newTransaction, getLicenseState());
    }
    
    /**
     * Assigns the license using the given license state.  When newTransaction is set,
     * the database work runs in a new transaction.
     */
    private ILicenseAssignmentResult assignLicense(final IContributorHandle contributor,
            String licenseId, boolean checkPermissions, boolean newTransaction, final LicenseState licenseState) throws TeamRepositoryException {
        licenseId = checkLicenseId(licenseId);
        checkContributorHandle(contributor);
		
		if (checkPermissions) {
			getPermissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$
		}
		
		ensureLicenseCounts(newTransaction, licenseState);
		
		final IClientAccessLicenseType calType = getCALType(licenseState, licenseId, false);   
		
		// compute the current set of licenses that count towards the server type limit
        // so that we can verify that the assignment being attempted does not exceed the limit
    	
        final String[] countedCALs = getCALsCountedInServerLimit(licenseState);
        if (calType == null) {
            throw new UnknownLicenseId(NLS.bind("There is no CAL policy that has the ''{0}'' id", licenseId)); //$NON-NLS-1$
        }
        final LicenseTypeHandle licenseTypeHandle = getLicenseTypeHandle(licenseId);
        if(licenseTypeHandle == null) {
            throw new UnknownLicenseId(NLS.bind("The licenseId ''{0}'' is not known", licenseId)); //$NON-NLS-1$
        }

		final LicenseAssignmentResultDTO result = RepositoryFactory.eINSTANCE.createLicenseAssignmentResultDTO();
		String subsetAssignMessage = testAssigningASubsetOrSupersetCAL(contributor, licenseId, licenseState);
        if (subsetAssignMessage != null) {
			result.setMessage(subsetAssignMessage);
			result.setStatus(2);        	
        }
        
        ITransactionRunnable<Object> assignmentBlock = new ITransactionRunnable<Object>() {
            public Object run() throws TeamRepositoryException {
                IItemHandle assignment = findAssignment(contributor, licenseTypeHandle);
                if (assignment == null) {
                    IRepositoryItemService repoItemService = getRepositoryItemService();
                    LicenseType licenseType = (LicenseType) repoItemService.fetchItem(licenseTypeHandle, IRepositoryItemService.COMPLETE);
                    licenseType = (LicenseType)licenseType.getWorkingCopy();
                    // The used count is incremented before the limit check: used 9 with total 10
                    // becomes 10 and passes, used 10 becomes 11 and throws.
                    licenseType.setUsed(licenseType.getUsed() + 1);
                    int total = getTotalAssignableCALs(licenseState, calType, licenseType);
                    if (areTooManyUsed(licenseType.getUsed(), total)) {
                        throw new TeamRepositoryException(
                        	NLS.bind(Messages.getClientString("_NoId.LicenseService.NoMoreLicensesAvailable"), //$NON-NLS-1$
                                new String[] {calType.getName()}));
                    }
                	repoItemService.saveItem(licenseType);
                	
                	LicenseAssignment newAssignment = (LicenseAssignment) LicenseAssignment.ITEM_TYPE.createItem();
                	newAssignment.setContributor(contributor);
                	newAssignment.setLicense(licenseType);
                	newAssignment.setContextId(IContext.PUBLIC);
                	repoItemService.saveItem(newAssignment);
                	
                	// Counted after saving the new assignment, so it includes this contributor if
                	// it was not already counted through another license.
                	int usedContributors = getUsedContributors(countedCALs);
                	int maxContributors = licenseState.getMaxServerContributors();
                	if (maxContributors != -1 && usedContributors > maxContributors) 
                	{
                		throw new TeamRepositoryException(NLS.bind(Messages.getClientString("LicenseService.AssignmentExceedsMaximum"), 
                			maxContributors));
                	}
                	// The cache is updated inside the same transaction, after both items are saved
                	// and both limits pass.
                	licenseAssignments.addAssignment(contributor, licenseType.getId());
                }
                return null;
            }
        };
        
        // An interrupted thread skips the database work entirely and still returns the result,
        // which then carries only the overlap warning if any.
        if (!Thread.currentThread().isInterrupted()) {
            try {
                if(newTransaction){
                    IInternalPrimitiveTransactionService service = (IInternalPrimitiveTransactionService)getService(IInternalPrimitiveTransactionService.class);
                    service.runInNewTransaction(false, assignmentBlock);
                } else {
                    getTransactionService().runInTransaction(false, assignmentBlock);
                }
            } catch (StaleDataException e) {
                // If a previous attempt failed against a missing row and then we don't know
                // right now if the row exists, so just ignore it
            }
    	}
        
        return result;
	}

    /**
     * Returns a warning message when the requested license overlaps one the contributor already
     * holds, or null when none does.
     */
    private String testAssigningASubsetOrSupersetCAL(IContributorHandle contributor, String licenseId, LicenseState licenseState) 
    	throws TeamRepositoryException {
        
    	IClientAccessLicenseType desiredAsssignType = licenseState.getCALType(licenseId);
    	Set<String> assignedLicenses = getAssignedLicensesSet(contributor);    	
		return testAssigningASubsetOrSupersetCAL(licenseState, desiredAsssignType,
			assignedLicenses);
	}

	/**
	 * Only licenses with the same floating status are compared, and the first SUBSET, SUPERSET or
	 * EQUAL comparison decides the message. The superset case uses the subset message with the two
	 * names swapped, so it always names the smaller license first.
	 */
	private String testAssigningASubsetOrSupersetCAL(LicenseState licenseState,
	        IClientAccessLicenseType desiredAssignType, Set<String> assignedLicenses)
	        throws TeamRepositoryException {
		for (String assignedLicense : assignedLicenses) {
			IClientAccessLicenseType alreadyAssignedType = licenseState.getCALType(assignedLicense);
			if((alreadyAssignedType != null) && 
				(desiredAssignType.isFloating() == alreadyAssignedType.isFloating())) {
		        LicenseState.RulesComparison comparison = licenseState.compareRules(desiredAssignType, alreadyAssignedType);
		        
		        String desiredAssignTypeName = desiredAssignType.getProductName() + " - " + desiredAssignType.getName();
				String alreadyAssignedTypeName = alreadyAssignedType.getProductName() + " - " + alreadyAssignedType.getName();
				
		        if (comparison == LicenseState.RulesComparison.SUBSET) {
					return NLS.bind(Messages.getClientString("LicenseService.AssignSubsetCAL.warning"), desiredAssignTypeName, alreadyAssignedTypeName);
		        }
				if (comparison == LicenseState.RulesComparison.SUPERSET) {
					return NLS.bind(Messages.getClientString("LicenseService.AssignSubsetCAL.warning"), alreadyAssignedTypeName, desiredAssignTypeName);
				}
				if (comparison == LicenseState.RulesComparison.EQUAL) {
					return NLS.bind(Messages.getClientString("LicenseService.AssignEqualCAL.warning"), alreadyAssignedTypeName, desiredAssignTypeName);
				}
			}
		}
		return null;
	}
	
	/**
	 * The internal version of unassignLicense that does not check permissions. 
	 */
    private void internalUnassignLicense(IContributorHandle contributor, String licenseId)
        throws TeamRepositoryException {
        unassignLicense(contributor, licenseId, false);
    }
	
    /**
     * Mirrors assignLicenseWithResult: converts to the primary handle, checks permission, and on
     * an unknown id reloads the state once and retries.
     */
    public void unassignLicense(IContributorHandle contributor, String licenseId) throws TeamRepositoryException {
        contributor = convertToPrimaryHandle(contributor);
        try {
            unassignLicense(contributor, licenseId, true);
        } catch (UnknownLicenseId id) {
            updatePolicy();
            unassignLicense(contributor, licenseId, true);
        }
    }
    
    private void unassignLicense(IContributorHandle contributor, String licenseId, boolean checkPermissions) throws TeamRepositoryException {
        unassignLicense(contributor, licenseId, checkPermissions, getLicenseState());
    }
    
    /**
     * Validates the arguments, checks permission when asked and makes sure rows exist. A floating
     * license is returned to the floating license server before the database change. The
     * assignment is then deleted in a transaction, if present, and the too-many-assigned flags are
     * refreshed.
     */
    private void unassignLicense(final IContributorHandle contributor, String licenseId, boolean checkPermissions, LicenseState licenseState) throws TeamRepositoryException {
        final String checkedLicenseId = checkLicenseId(licenseId);
        checkContributorHandle(contributor);
		if (checkPermissions) {
			getPermissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$
		}
		ensureLicenseCounts(false, licenseState);
		
        final LicenseTypeHandle licenseTypeHandle = getLicenseTypeHandle(checkedLicenseId);
        if(licenseTypeHandle == null)
            throw new UnknownLicenseId(NLS.bind("The licenseId ''{0}'' is not known", checkedLicenseId)); //$NON-NLS-1$

        // The floating lease is only returned when the id names a floating CAL type and a client
        // is configured.
        IClientAccessLicenseType policy  = licenseState.getCALType(licenseId);
        
        Lock readLock = floatingLicenseClientLock.readLock();
		readLock.lock();
		try {
			if (policy != null && policy.isFloating() && floatingLicenseClient != null) {
				floatingLicenseClient.returnLicense(contributor, policy);
			}
		} finally {
			readLock.unlock();
		}
        
        ITransactionRunnable<Object> updateDBBlock =  new ITransactionRunnable<Object>() {
            public Object run() throws TeamRepositoryException {
                LicenseAssignmentHandle assignment = (LicenseAssignmentHandle) findAssignment(contributor, licenseTypeHandle);
                // A missing assignment makes the transaction a no-op, so unassigning twice is
                // harmless.
                if (assignment != null) {
                    deleteAssignment(assignment);
                    licenseAssignments.removeAssignment(contributor, checkedLicenseId);
                }
                return null;
            }
        };
        // As in assignLicense, an interrupted thread skips the database work; the flags are still
        // refreshed afterwards.
        if (!Thread.currentThread().isInterrupted()) {
            try {
                getTransactionService().runInTransaction(false, updateDBBlock);
            } catch (StaleDataException e) {
                // If a previous attempt failed against a missing row and then we don't know
                // right now if the row exists, so just ignore it
            }
    	}
		updateTooManyAssignmentSet();
    }
    
	/**
	 * Removes every assignment of the contributor's primary identity in one transaction,
	 * decrementing each license's used count and removing each id from the assignment cache as the
	 * rows are read.
	 */
	public void unassignAllLicenses(final IContributorHandle contributor) throws TeamRepositoryException {
		checkContributorHandle(contributor);
		final IContributorHandle primaryContributor = convertToPrimaryHandle(contributor);

        getPermissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Object>() {
			public Object run() throws TeamRepositoryException {
		        IServerQueryService queryService = getQueryService();
		        BaseLicenseAssignmentQueryModel.LicenseAssignmentQueryModel root = BaseLicenseAssignmentQueryModel.LicenseAssignmentQueryModel.ROOT;
		        IDataQuery query = IDataQuery.FACTORY.newInstance(root);
		        
		        IItemHandleInputArg contribArg = query.newItemHandleArg();
		        query.filter(root.contributor()._eq(contribArg));
		        // Selects the assignment id for deletion and the license id for the cache update.
		        query.select(root.itemId(), root.license().id());
		        
		        IDataQueryResult results = queryService.queryData(query, primaryContributor);
		        try {
		        	while (results.hasNext()) {
		        		IDataRow dataRow = results.nextDataRow();
		        		LicenseAssignmentHandle assignmentHandle = (LicenseAssignmentHandle)
		        			LicenseAssignment.ITEM_TYPE.createItemHandle(dataRow.getUUID(0), null);
		        		deleteAssignment(assignmentHandle);
		        		
		        		String licenseId = dataRow.getString(1);
		        		licenseAssignments.removeAssignment(primaryContributor, licenseId);
		        	}
		            return null;
		        } finally {
		            results.close();
		        }
		        
			}
		});
	}
    
	
	/**
	 * Deletes the assignment and decrements its license's used count in the current transaction;
	 * an assignment that no longer exists is skipped without changing the count.
	 */
	private void deleteAssignment(LicenseAssignmentHandle assignmentHandle) throws TeamRepositoryException {

		IRepositoryItemService repoItemService = getRepositoryItemService();
		
		LicenseAssignment assignment;
		try {
			assignment = (LicenseAssignment) repoItemService.fetchItem(assignmentHandle, IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			// The assignment has already been deleted.
			return;
		}
		repoItemService.deleteItemInTxn(assignment);
		LicenseType licenseType = (LicenseType) repoItemService.fetchItem(assignment.getLicense(), IRepositoryItemService.COMPLETE);
        licenseType = (LicenseType)licenseType.getWorkingCopy();
	    int used = licenseType.getUsed();
	    licenseType.setUsed(used - 1);
		repoItemService.saveItemInTxn(licenseType);
	}


	/**
	 * Returns the license ids assigned to the contributor's primary identity as read through the
	 * assignment cache, or every non-floating type id for a background admin task.
	 */
	public String[] getAssignedLicenses(IContributorHandle contributor)
            throws TeamRepositoryException
    {
        contributor = convertToPrimaryHandle(contributor);
        Set<String> assignments = getAssignedLicensesSet(contributor);
        return assignments.toArray(new String[assignments.size()]);
    }
    
    /**
     * Lets callers that declare only LicenseNotGrantedException report a failed lookup: any
     * failure becomes an IllegalArgumentException naming the item id, with the cause kept.
     */
    private IContributorHandle convertToPrimaryHandleHideException(IContributorHandle contributor) {
        try {
            return convertToPrimaryHandle(contributor);
        } catch (Exception e) {
            LOG.debug("Exception looking up contributor", e); //$NON-NLS-1$
            throw new IllegalArgumentException(NLS.bind("The primary ContributorHandle for the ContributorHandle with the \"{0}\" item ID could not be looked up.", //$NON-NLS-1$
                    contributor.getItemId()), e);
        }

    }
    /**
     * Convert the passed in contributor to the primary handle for its account.  
     * @param contributor
     * @return
     * @throws TeamRepositoryException
     */
    private IContributorHandle convertToPrimaryHandle(IContributorHandle contributor) throws TeamRepositoryException {
        if (contributor == null) {
            throw new IllegalArgumentException("The contributor argument cannot be null"); //$NON-NLS-1$
        }
        IContributorHandle primary;
        synchronized (identityToPrimary) {
            WeakReference<IContributorHandle> ref = identityToPrimary.get(contributor.getItemId());
            if (ref != null) {
                primary = ref.get();
            } else {
                primary = null;
            }
        }
        if (primary == null) {
            primary = queryPrimaryIdentity(contributor);
            synchronized (identityToPrimary) {
                WeakReference<IContributorHandle> ref = new WeakReference<IContributorHandle>(primary);
                identityToPrimary.put(contributor.getItemId(), ref);
            }
        }
        return primary;
    }
    
    /**
     * Finds the contributor record that lists this id among its identities and returns a handle
     * for the record's first identity; for identities [A, B], passing B yields A. No matching
     * record throws IllegalArgumentException.
     */
    private IContributorHandle queryPrimaryIdentity(IContributorHandle contributor) throws TeamRepositoryException {
        BaseContributorRecordQueryModel.ContributorRecordQueryModel root = BaseContributorRecordQueryModel.ContributorRecordQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(root);
        
        IUUIDInputArg uuidArg = query.newUUIDArg();
        query.filter(root.identities().id()._eq(uuidArg));
        IServerQueryService queryService = getQueryService();
        IItemQueryResult results = queryService.queryItems(query, contributor.getItemId());
        try {
            if (!results.hasNext()) {
                throw new IllegalArgumentException(NLS.bind("The ContributorHandle with the \"{0}\" item ID doesn't match any existing ContributorRecords.", //$NON-NLS-1$
                        contributor.getItemId()));
            }
            IContributorRecord record = (IContributorRecord) getRepositoryItemService().fetchItem(results.nextHandle(), IRepositoryItemService.COMPLETE);
            IContributorIdentity identity = (IContributorIdentity)record.getIdentities().get(0);
            return  (IContributorHandle)Contributor.ITEM_TYPE.createItemHandle(identity.getId(), null);
        } finally {
            results.close();
        }
    }
    
    /**
     * A request counts as a background admin task when it runs as the admin user and either has no
     * HTTP request or has the proxied header set; such tasks are granted every non-floating
     * license and skip CAL logging and floating checkout.
     */
    private static boolean isBackgroundAdminTask(IContributorHandle contributor) {
        if (Contributor.ADMIN_UUID.equals(contributor.getItemId())) {
            TeamServiceContext serviceContext = TeamServiceContext.getCurrent(); 
            if (serviceContext.getHttpServletRequest() == null || verifyHeader(serviceContext.getHttpServletRequest())) {
                return true;
            }
        }
        
        return false;
    }
	
    
    /**
     * Background admin tasks get the ids of all non-floating license types instead of real
     * assignments; everyone else gets the cached assignment set. Both results are new sets that
     * callers may change.
     */
    private Set<String> getAssignedLicensesSet(IContributorHandle contributor) throws TeamRepositoryException {
        checkContributorHandle(contributor);

        if (isBackgroundAdminTask(contributor)) {
            IContributorLicenseType[] licenseTypes = getLicenseTypes(getLicenseState(), false);
            // Sizing this to ensure optimal performance for sets that are less than twice as large as this
            Set<String> grantedLicenses = new HashSet<String>(licenseTypes.length*2);
            for (IContributorLicenseType licenseType : licenseTypes) {
                grantedLicenses.add(licenseType.getId());
            }
            return grantedLicenses;
        }
        
        return licenseAssignments.getAssignments(contributor);
    }

    /**
     * Returns true if the request carries the proxied header with the value "true".
     */
	private static boolean verifyHeader(HttpServletRequest request) {
        String headerValue = request.getHeader("X-com-ibm-team-proxied"); //$NON-NLS-1$
        if (headerValue != null && headerValue.equals(Boolean.TRUE.toString())) {
            return true;
        } else {
            return false;
        }
	}
	
	

    /**
     * Source of the assignment cache: one data query for the ids of all license types assigned to
     * the contributor; duplicates collapse into the set.
     */
    private Set<String> getAssignmentsFromDB(IContributorHandle contributor)
	        throws TeamRepositoryException {
	    IServerQueryService queryService = getQueryService();
	    BaseLicenseAssignmentQueryModel.LicenseAssignmentQueryModel root = BaseLicenseAssignmentQueryModel.LicenseAssignmentQueryModel.ROOT;
	    IDataQuery query = IDataQuery.FACTORY.newInstance(root);
	    
	    IItemHandleInputArg contribArg = query.newItemHandleArg();
	    query.filter(root.contributor()._eq(contribArg));
	    query.select(root.license().id());
	    
	    IDataQueryResult results = queryService.queryData(query, contributor);
	    Set<String> assignments = new HashSet<String>(10);
	    try {
	        while (results.hasNext()) {
	            IDataRow dataRow = results.nextDataRow();
	            String id = dataRow.getString(0);
	            assignments.add(id);
	        }
	        return assignments;
	    } finally {
	        results.close();
	    }
	}
	
	
    
    /**
     * Delegates to addLicenses2 without operation checks and copies only the server license and
     * the non-floating types into the older result type.
     */
    public ILicensesInfo addLicenses(String[] localFileNames, boolean submit) throws TeamRepositoryException
    {
        final ILicensesInfo2 licenseInfo2 = addLicenses2(localFileNames, submit, null);
        final LicensesInfoDTO licenseInfo = RepositoryFactory.eINSTANCE.createLicensesInfoDTO();
        licenseInfo.setServerLicense(licenseInfo2.getServerLicense());
        for (IContributorLicenseType calType : licenseInfo2.getTypes())
        {
            licenseInfo.getTypes().add(calType);
        }
        return licenseInfo;
    }
        
	/**
	 * Adds each listed license, either as a preview or for real. With submit false, a policy
	 * handler built on an in-memory copy of the state is used, and the returned counts and types
	 * come from that copy. With submit true, keys are persisted, the live state is reloaded, and
	 * the results come from it. Contents already claimed by a stored key are skipped with a debug
	 * message, and every optional operation id is checked against the same state that is returned.
	 */
	public ILicensesInfo2 addLicenses2(final String[] localFileNames, boolean submit, final String[] operationIdsToCheck) throws TeamRepositoryException {
		LicenseState stateToReturn = null;
		final NewPolicyHandler policyHandler;
		if(!submit){
			LicenseState newState;
			try {
				newState = getLicenseState().createInMemoryCopy();
			} catch (IOException exp) {
				throw new TeamRepositoryException(Messages.getClientString("LicenseService.LicenseStateCopyFailed"), exp); //$NON-NLS-1$
			}
			// The preview handler updates only the copied state, so the live state and the
			// database are not changed by this key loop.
			policyHandler = getAddPolicyHandler(newState);
			stateToReturn = newState;
		}else{
			policyHandler = new PersistingPolicyHandler();
		}

		getTransactionService().runInTransaction(false, new ITransactionRunnable<Object>() {
			@Override
			public Object run() throws TeamRepositoryException {
				for (String localFileName : localFileNames) {
					try {
						ILicenseContents contents = determineContents(localFileName);
						addLicense(contents, policyHandler, null);
					} catch (LicenseContentsAlreadyClaimedException ex) {
						LOG.debug(ex.getMessage());
					}
				}
				return null;
			}
		});
		LicensesInfo2DTO newInfo = RepositoryFactory.eINSTANCE.createLicensesInfo2DTO();
		
		IServerLicenseType serverLicenseType;
		IContributorLicenseType[] licenseTypes;
		IContributorLicenseType[] floatingLicenseTypes;
		if (!submit) {
			serverLicenseType = stateToReturn.getServerLicenseDTO();
			String[] countedCALs = getCALsCountedInServerLimit(stateToReturn);
			((ServerLicenseTypeDTO)serverLicenseType).setUsedContributors(getUsedContributors(countedCALs));
			licenseTypes = getLicenseTypes(stateToReturn, false);
			floatingLicenseTypes = getLicenseTypes(stateToReturn, true);
		} else {
			// Reloading after persisting makes the returned types include the new keys.
			updatePolicy();
			serverLicenseType = getServerLicenseType();
			licenseTypes = getLicenseTypes();
			floatingLicenseTypes = getFloatingLicenseTypes();			
		}
		
		if (operationIdsToCheck != null)
		{
			LicenseState stateToCheck = submit ? getLicenseState() : stateToReturn;
		    for (String operationId : operationIdsToCheck)
		    {
		        LicenseOperationCheckDTO operationCheckDTO = RepositoryFactory.eINSTANCE.createLicenseOperationCheckDTO();
		        operationCheckDTO.setOperationId(operationId);
		        operationCheckDTO.setAllowed(stateToCheck.isOperationAllowed(operationId));
		        newInfo.getOperationCheckResults().add(operationCheckDTO);
		    }
		}
		
		newInfo.setServerLicense(serverLicenseType);
		for (int i = 0; i < licenseTypes.length; i++) {
			newInfo.getTypes().add(licenseTypes[i]);
		}		
		for (IContributorLicenseType floatingType : floatingLicenseTypes) {
			newInfo.getFloatingLicenseTypes().add(floatingType);
		}
		return newInfo;
	}

    /**
     * A name containing a dot is read as a local file path and its bytes wrapped as unsaved
     * contents; any other name is parsed as the UUID of stored content. For stored content a
     * failure to find it is checked against its owner: content already owned by a license key
     * raises LicenseContentsAlreadyClaimedException, which addLicenses2 treats as a skip, and
     * other failures are rethrown.
     */
    ILicenseContents determineContents(String fileName) throws TeamRepositoryException {
        ILicenseContents contents = null;
        if (fileName.contains(".")) { //$NON-NLS-1$
            try {
                contents = new UnsavedLicenseContents(getContentService(), getLicenseBytes(fileName));
            } catch (IOException ex) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("LicenseService.FileFailedToBeRead"), fileName), ex); //$NON-NLS-1$
            }
        } else {
        	UUID contentId = UUID.valueOf(fileName);
        	try {
				IContent unclaimedContent = getInternalContentService().fetchContentDescriptor(contentId);
				if(unclaimedContent == null){
					String msg = NLS.bind(Messages.getClientString("LicenseService.ContentNotFound"), fileName); //$NON-NLS-1$
					throw new TeamRepositoryException(msg);
				}
				contents = new StoredContentBasedLicenseContents(getContentService(), unclaimedContent);
			} catch (TeamRepositoryException ex) {
				IItemHandle handle = getInternalContentService().getContentOwner(contentId);
				if (handle instanceof LicenseKeyHandle) {
					throw new LicenseContentsAlreadyClaimedException(contentId, handle);
				} else {
					throw ex;
				}
			}
        }
    	
        return contents;
    	
	}

	/**
	 * The file stream is closed in all cases after the inherited stream overload reads it.
	 */
	private byte[] getLicenseBytes(String localFileName) throws IOException {
        InputStream licenseStream = new FileInputStream(localFileName);
        try {
            return getLicenseBytes(licenseStream);
        } finally {
            licenseStream.close();
        }
    }

    /**
     * Persists the key through PersistingPolicyHandler, which bumps lastDBModification, and then
     * reloads the state so the database contributor's changed state triggers a rebuild.
     */
    public void addLicense(byte[] licenseFileContents) throws TeamRepositoryException
    {
        getPermissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$
	        addLicense(new UnsavedLicenseContents(getContentService(), licenseFileContents), new PersistingPolicyHandler(), LOG);
	
	    	updatePolicy();
    }
    
    public void removeLicense(byte[] licenseFileContents) throws TeamRepositoryException
    {
        getPermissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$
        	ILicenseKeyService keySvc = getKeyService();
        	keySvc.removeLicenseUsingBytes(licenseFileContents);
        	// Bumping the timestamp changes the database contributor's state, so updatePolicy
        	// rebuilds from the stored keys.
        	lastDBModification = System.currentTimeMillis();
        	updatePolicy();
    }

    /**
     * Removes a stored key by id, or deletes a trial license through the trial manager. A
     * non-trial id with no stored key is refused when it comes from an extension or is otherwise a
     * valid license, both with the same installation message; an unknown id is ignored. The state
     * is reloaded only when something was removed.
     */
    public void removeLicenseById(String id) throws TeamRepositoryException {
        getPermissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$
        LicenseState licenseState = getLicenseState();
        IContributorLicenseKey key = licenseState.getCALKey(id);
        AbstractTrialLicense trial = key != null ? key.getLicense() : null;
        boolean isTrial = trial != null;
		ILicenseKeyService keySvc = getKeyService();
		boolean updateState = false;
		if(keySvc.licenseExists(id)){
    		keySvc.removeLicense(id);
    		updateState = true;
    	}else if(!isTrial){
			if (isLicenseInstalledByExtension(id))
			{
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("LicenseService.CalIncludedInServerInstallation"), new String[]{id})); //$NON-NLS-1$
			}
			else if (isValidLicense(id))
			{
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("LicenseService.CalIncludedInServerInstallation"), new String[]{id})); //$NON-NLS-1$
			}
    	}

    	if(isTrial){
    		// A trial license whose backing file cannot be deleted is left as it is and no reload
    		// follows from it.
    		try {
				licenseManager.deleteLicense(trial);
				updateState = true;
			} catch (IOException e) {
				// Ok, couldn't find the file to delete it.
			}
    	}
    	
    	if(updateState){
    		lastDBModification = System.currentTimeMillis();
    	}

    	if(updateState){
    		updatePolicy();
    	}
    }
    
    	
    /**
     * Reads the key from every registered extension descriptor and reports whether one has this
     * id. Descriptors that fail to read are reported on standard error and skipped, and the
     * registry is stopped in all cases.
     */
    private boolean isLicenseInstalledByExtension(String licenseId){
    	boolean installedFromExtension = false;
		LicenseKeyExtensionRegistry reg = new LicenseKeyExtensionRegistry();
		try {
			reg.start();

			for (LicenseKeyElementDescriptor desc : reg.getDescriptors()){
				PolicyJarReader<ContributorLicenseKey> reader = PolicyJarReader.getContributorJarReader(false);
				try {
		        	ContributorLicenseKey policy = (ContributorLicenseKey) reader.readPolicy(desc.getKeyURL().openStream());
		        	if(policy.getId().equals(licenseId)){
		        		installedFromExtension = true;
		        		break;
		        	}
				} catch (Exception ex){
		        	System.err.println(" Error processing " + licenseId +": " + ex.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}			
		} finally {
			reg.stop();
		}
    	return installedFromExtension;
    }

    /**
     * Returns the IContributorLicenseType that uses the given purchaseId or null if 
     * none.  Only floating license types are considered.
     */
    public IContributorLicenseType getContributorLicenseType(
            String purchaseId) throws TeamRepositoryException {
        // getLicenseTypes reloads the state through updatePolicy before the type DTOs are
        // searched.
        String floatingId = getFloatingLicenseId(purchaseId);
        if (floatingId != null)
        {
            for (IContributorLicenseType type : getLicenseTypes())
            {
                if (floatingId.equals(type.getId()))
                    return type;
            }
        }
        return null;
    }

    /**
     * Returns the id of the first assignable floating type that has a key with this purchase id,
     * or null.
     */
    private String getFloatingLicenseId(String id) throws TeamRepositoryException {
    	LicenseState state = getLicenseState();
    	for (IClientAccessLicenseType type : state.getAssignableCALTypes().values()) {
			if(type.isFloating()){
    			for (IContributorLicenseKey key : type.getKeys()) {
					if(key.getPurchaseId().equals(id)){
    					return type.getId();
    				}
				}
    		}
		}
    	return null;
	}

	/**
	 * Counts distinct contributors holding any non-floating license that counts toward the server
	 * limit.
	 */
	private int getUsedLicenseAssignments() throws TeamRepositoryException
	{
	    String[] countedCALs = getCALsCountedInServerLimit(getLicenseState());

	    return getUsedContributors(countedCALs);
	}
	
	/**
	 * Reports the server license with used contributors equal to database assignments of counted
	 * non-floating licenses plus the contributors the floating license client reports as active
	 * for the assignable types.
	 */
	public IServerLicenseType getServerLicenseType() throws TeamRepositoryException {
	    LicenseState state;
	    int usedFloatingLicenses = 0;
        ServerLicenseTypeDTO serverLicenseDTO = getLicenseState().getServerLicenseDTO();

    	state = getLicenseState();
        Collection<IClientAccessLicenseType> contributorPolicies = state.getAssignableCALTypes().values();
        Lock readLock = floatingLicenseClientLock.readLock();
        readLock.lock();
    	try {
    		if (floatingLicenseClient != null) {
    		    usedFloatingLicenses = floatingLicenseClient.getActiveContributorCount(contributorPolicies);
    		}
    	} finally {
    		readLock.unlock();
    	}
    	
    	
    	int usedContributors = getUsedLicenseAssignments();
    	serverLicenseDTO.setUsedContributors(usedContributors+usedFloatingLicenses);
    	return serverLicenseDTO;
    }
    

    /**
     * Floating licenses are left out because their usage is counted from the floating license
     * client instead of from assignments.
     */
    private String[] getCALsCountedInServerLimit(LicenseState state){
    	List<String> countedCALs = new ArrayList<String>();
    	
    	Map<String, IClientAccessLicenseType> CALs = state.getCALTypes();
    	for (IClientAccessLicenseType CAL : CALs.values())
        {
            if (!CAL.isCountedInServerLimit())
                continue;
           
            if (CAL.isFloating()) 
                continue;

            countedCALs.add(CAL.getId());
        }

    	return countedCALs.toArray(new String[countedCALs.size()]);
    }
    
    /**
     * Returns an array of LicenseTypeHandle instances corresponding to the passed in
     * license ids.  The array has no defined ordering and the array length may vary
     * from the provided array.  Usages of this method must handle both these cases properly.
     * @param licenseIds An array of restrictions to filter by (i.e. the query result objects
     *   will match any of the query ids.
     * @return An array of query result handles.  
     * @throws TeamRepositoryException  A generic exception if anything went wrong communicating with the
     *   server
     */
    private IItemHandle[] getLicenseTypeHandles(String[] licenseIds)
        throws TeamRepositoryException
    {
        BaseLicenseTypeQueryModel.LicenseTypeQueryModel r = BaseLicenseTypeQueryModel.LicenseTypeQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(r);
        
        IString[] inParams = new IString[licenseIds.length];
        for (int i = 0; i < inParams.length; i++) {
            inParams[i] = query.newStringArg();
        }
        query.filter(r.id()._in(inParams));
        
        IItemQueryResult queryResult = getQueryService().queryItems(query, licenseIds);
        try {
            return queryResult.toHandleArray();
        } finally {
            queryResult.close();
        }
    }
    
    /**
     * Counts distinct contributors across the assignments of the given license ids. If alice holds
     * A and B and bob holds A, the result is 2. No ids, or no matching LicenseType rows, gives 0
     * without running the assignment query.
     */
    private int getUsedContributors(String[] licenseIds) throws TeamRepositoryException
    {
        if (licenseIds.length == 0){
            return 0;
        }

        IItemHandle[] typeHandles = getLicenseTypeHandles(licenseIds);
        if (typeHandles.length == 0)
            return 0; // No licenses were requested (or found), so just return 0 contributors
        
        BaseLicenseAssignmentQueryModel.LicenseAssignmentQueryModel queryRoot = BaseLicenseAssignmentQueryModel.LicenseAssignmentQueryModel.ROOT;
        
        IDataQuery query = IDataQuery.FACTORY.newInstance(queryRoot);
        IItemHandleInputArg[] inParams = new IItemHandleInputArg[typeHandles.length];
        for (int i = 0; i < inParams.length; i++)
        {
            inParams[i] = query.newItemHandleArg();
        }
	        query.filter(queryRoot.license()._in(inParams));
	        query.select(query.countDistinct(queryRoot.contributor().itemId()));
	        
	        IDataQueryResult queryResults = getQueryService().queryData(query, (Object[])typeHandles);
	        try {
	        	IDataRow dataRow = queryResults.nextDataRow();
	        	int usedContributors =  dataRow.getInt(0);
	        	return usedContributors;
	        } finally {
	        	queryResults.close();
	        }
    }
    
    /**
     * Returns the contributors assigned to the license, ordered by name using the locale; an
     * unknown license gives an empty array.
     */
    public IContributorHandle[] getLicensedContributors(String licenseId) throws TeamRepositoryException
    {
        LicenseTypeHandle licenseTypeHandle = getLicenseTypeHandle(licenseId);
        if(licenseTypeHandle == null)
        {
            return new IContributorHandle[0];
        }
        
        BaseLicenseAssignmentQueryModel.LicenseAssignmentQueryModel root = BaseLicenseAssignmentQueryModel.LicenseAssignmentQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(root.contributor());
        IItemHandleInputArg licenseArg = query.newItemHandleArg();
        query.filter(root.license()._eq(licenseArg));
        query.orderByAscUsingLocale(root.contributor().name());
        
        IServerQueryService queryService = getQueryService();
        IItemQueryResult results = queryService.queryItems(query, licenseTypeHandle);
        try {
            IItemHandle[] handles = results.toHandleArray();
            IContributorHandle[] returnValue = new IContributorHandle[handles.length];
            System.arraycopy(handles, 0, returnValue, 0, handles.length);
            return returnValue;
        } finally {
            results.close();
        }
    }
    
	/**
	 * Reads the state without forcing a remote fetch and keeps only types that are both local and
	 * floating, that is, the ones this server offers as a floating license server.
	 */
	public IClientAccessLicenseType[] getLocalFloatingLicenseTypes()
            throws TeamRepositoryException
    {
        LicenseState state = getLicenseState(false);
        Map<String, IClientAccessLicenseType> calTypes = state.getCALTypes();
        List<IClientAccessLicenseType> floatingTypes = new ArrayList<IClientAccessLicenseType>(calTypes.size());
        for (IClientAccessLicenseType type : calTypes.values())
        {
            if (type.isLocal() && type.isFloating())
            {
                floatingTypes.add(type);
            }
        }
        return floatingTypes.toArray(new IClientAccessLicenseType[floatingTypes.size()]);
    }

	public IContributorLicenseType[] getFloatingLicenseTypes() throws TeamRepositoryException {
	    // Passing false avoids a remote fetch, so the floating types come from whatever the cached
	    // state holds.
	    return getLicenseTypes(getLicenseState(false), true);
	}
	
	
	/**
	 * Lists active leases from the client (none without a client) and reports as total used the
	 * counted non-floating assignments plus only those leases marked as counted.
	 */
	public UsedLicenseInfoDTO getUsedLicenseInfo() throws TeamRepositoryException {
		UsedLicenseInfoDTO info = RepositoryFactory.eINSTANCE.createUsedLicenseInfoDTO();
    	
        final LicenseState state = getLicenseState();
        Collection<IClientAccessLicenseType> contributorPolicies = state.getAssignableCALTypes().values();
        Lock readLock = floatingLicenseClientLock.readLock();
        List<LicenseLeaseDTO> leases;
        readLock.lock();
    	try {
    		if (floatingLicenseClient != null) {
    		    leases = floatingLicenseClient.getActiveLeases(contributorPolicies);
    		} else {
    		    leases = new ArrayList<LicenseLeaseDTO>();
    		}
    	} finally {
    		readLock.unlock();
    	}
        int countedLeases = 0;
        for (LicenseLeaseDTO lease : leases)
        {
            if (lease.isCounted())
            {
        	countedLeases++;
            }
        }    
    	int assignedCount = getUsedLicenseAssignments();
        info.setTotalUsedCount(assignedCount + countedLeases);
        info.getActiveLeases().addAll(leases);
        info.setCountedActiveLeases(countedLeases);

		return info;
	}

	/**
	 * Any server license id that starts with the test prefix counts as a development license.
	 */
	public boolean isServerDevelopmentLicense() throws TeamRepositoryException {
		String serverLicenseId = getLicenseState(false).getServerPolicy().getId();
		return serverLicenseId.startsWith("com.ibm.team.repository.test"); //$NON-NLS-1$
	}
	
	/**
	 * Terminates a floating lease, requiring admin permission. Outside development licenses at
	 * most one termination per hour is allowed across the cluster, using the distributed map. For
	 * example, with the last termination at 10:00, a call at 10:30 fails and names 11:00, while
	 * one at 11:05 first removes the old entry and then records its own time. A client is required
	 * in every case.
	 */
	public void terminateLease(String leaseId) throws TeamRepositoryException
	{
	    getPermissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$
        if (!isServerDevelopmentLicense()) {
            while (true) {
                Long lastTerminationLong = lastLeaseTermination.get("terminationDate"); //$NON-NLS-1$
                Date lastTermination = lastTerminationLong == null ? null : new Date(lastTerminationLong);
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.HOUR, -1);
                Date oneHourAgo = cal.getTime();
                if (lastTermination != null && lastTermination.before(oneHourAgo)) {
                    // Remove and replace are compare-and-set on the old value, so losing to
                    // another server makes the loop read the entry again.
                    if (lastLeaseTermination.remove("terminationDate", lastTerminationLong)) { //$NON-NLS-1$
                        lastTermination = null;
                    } else {
                        // Retry because of a failed contention error
                        continue;
                    }
                }
                if (lastTermination != null){
                    cal = Calendar.getInstance();
                    cal.setTime(lastTermination);
                    cal.add(Calendar.HOUR, 1);
                    Date nextTermination = cal.getTime();
                    // The time shown is formatted in the first client locale in short style.
                    Locale clientLocale = (Locale) ClientMessages.getLocales().nextElement();
                    DateFormat format = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, clientLocale);
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("LicenseService.NoMoreTerminationsAllowed"), format.format(nextTermination)));                     //$NON-NLS-1$
                }
                // Mended: with no termination recorded, replace found no entry and the loop never ended.
                if (lastTerminationLong == null ? lastLeaseTermination.putIfAbsent("terminationDate", new Date().getTime()) == null //$NON-NLS-1$
                        : lastLeaseTermination.replace("terminationDate", lastTerminationLong, new Date().getTime())) { //$NON-NLS-1$
        	        // After the old entry was removed, lastTerminationLong still holds the old
        	        // value, so replace finds no entry and the loop goes round again and records
        	        // the time through putIfAbsent.
        	        break;//Set the new last termination time
                }
        	}
        }
    	Lock readLock = floatingLicenseClientLock.readLock();
        readLock.lock();
    	try {
    		if (floatingLicenseClient == null) {
    			throw new IllegalStateException("Terminating leases only makes sense when leases can be acquired from a license server but this server is not configured to point at a floating license server."); //$NON-NLS-1$
    		}
    		floatingLicenseClient.terminateLease(leaseId);
    	} finally {
    		readLock.unlock();
    	}    	
	}
	
	/**
	 * Reports whether this server offers local floating licenses and whether it uses a floating
	 * license server, with that server's URL and the message of the client's last exception.
	 */
	public FloatingSetupStatusDTO getFloatingSetupStatus()
            throws TeamRepositoryException {
        FloatingSetupStatusDTO status = RepositoryFactory.eINSTANCE.createFloatingSetupStatusDTO();

        status.setServer(getLicenseState(false).hasLocalFloatingLicenses());
        Lock readLock = floatingLicenseClientLock.readLock();
        readLock.lock();
        try {
            status.setClient(floatingLicenseClient != null);
            if (status.isClient()) {
                status.setServerURL(floatingLicenseClient.getServerURL());
                Exception e = floatingLicenseClient.getLastException();
                if (e != null) {
                    status.setConnectionError(e.getMessage());
                } else {
                    status.setConnectionError(null);
                }
            }
        } finally {
            readLock.unlock();
        }
        
        return status;
    }
	
		
	/**
	 * Callback used while adding licenses, once per server or contributor policy found in the
	 * contents; the preview handler changes only an in-memory state, while PersistingPolicyHandler
	 * stores the key.
	 */
	interface NewPolicyHandler {
    	public void handleNewServerPolicy(ServerLicensePolicy serverPolicy, ILicenseContents licenseContents) throws TeamRepositoryException;
    	public void handleNewContributorPolicy(ContributorLicenseKey contribPolicy, ILicenseContents licenseContents) throws TeamRepositoryException;	
    }
           
    /**
     * Saves each new key with its contents and bumps lastDBModification so the next state load
     * rebuilds from the database. Server keys are always stored under the fixed server key id.
     */
    class PersistingPolicyHandler implements NewPolicyHandler {
        private void persist(String licenseId, String type, ILicenseContents licenseContents) throws TeamRepositoryException {
        	ILicenseKeyService keySvc = getKeyService();
        	keySvc.saveLicenseKeyWithContent(licenseId, type, licenseContents);
			lastDBModification = System.currentTimeMillis();
        }
		
		public void handleNewContributorPolicy(ContributorLicenseKey contribPolicy, ILicenseContents licenseContents) throws TeamRepositoryException {
			persist(contribPolicy.getId(), CONTRIBUTOR_KEY_TYPE, licenseContents);
			// Keys whose trials activate automatically also contact their activation notification
			// URL; failures there are only logged.
			if(LicensePolicy.TrialActivationBehavior.AUTOMATIC.equals(contribPolicy.getTrialActivationBehavior())){
				contactNotificationURL(contribPolicy);
			}
		}
		
		public void handleNewServerPolicy(ServerLicensePolicy serverPolicy, ILicenseContents licenseContents) throws TeamRepositoryException {
			persist(SERVER_KEY_ID, SERVER_KEY_TYPE, licenseContents);
		}
	}

	
	/**
	 * Allows auto-assignment, which still needs the auto-assign property to be true.
	 */
	public void assertLicenseAndAssign(String operationId)
			throws LicenseNotGrantedException {
		assertLicense(operationId, true);
	}

    /**
     * Converts to the primary handle first; lookup failures surface as IllegalArgumentException.
     */
    public void assertLicenseAndAssignForContributor(String operationId,
            IContributorHandle contributor) throws LicenseNotGrantedException
    {
        contributor = convertToPrimaryHandleHideException(contributor);
        assertLicenseForContributor(operationId, contributor, true);
    }

    /**
     * An impersonating request is checked against the original user's handle rather than the
     * impersonated one.
     */
    private IContributorHandle getCurrentContributor() {
        TeamServiceContext context = TeamServiceContext.getCurrent();
        IContributorHandle currentContributor;
        if (context.isImpersonatingUser())
        {
            currentContributor = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(context.getOriginalContributorUUID(), null);
        }
        else
        {
            currentContributor = getAuthenticatedContributor();
        }
        return currentContributor;
    }

	private void assertLicense(String operationId, boolean autoAssign)
			throws LicenseNotGrantedException {
		
	    IContributorHandle contributor = getCurrentContributor();
	    
	    assertLicenseForContributor(operationId, contributor, autoAssign);
	}

    /**
     * Steps in order: argument checks; the admin user skips checks when the override is set;
     * checks are skipped during migration of the requesting application; revoked operations are
     * refused; assigned licenses and the state are loaded, each failure with its own message; then
     * the assertion. On denial, auto-assignment is tried if allowed, and the original denial is
     * thrown if it does not succeed.
     */
    private void assertLicenseForContributor(String operationId,
            IContributorHandle contributor, boolean autoAssign) throws LicenseNotGrantedException
    {
        checkContributorHandle(contributor);
        operationId = checkOperationId(operationId);
        
    	if (Contributor.ADMIN_UUID.equals(contributor.getItemId()))
    	{
    		Boolean skipAdminLicenseChecks = LicenseCheckOverride.getSkipAdminLicenseChecks();
    		if (Boolean.TRUE.equals(skipAdminLicenseChecks))
    		{
    			return;
    		}
    	}
    	
        // If migration is being applied then suppress license checks in the application being migrated
        if (isMigrationInProgress()) {
            String msg = Messages.getServerString("LicenseService.MigrationSuppressLicenseCheck"); //$NON-NLS-1$
            LOG.debug(NLS.bind(msg, operationId));
            return;
        }

		synchronized (revokedOperations) {
			if (revokedOperations.contains(operationId)) {
				String message = NLS.bind(
                        Messages.getClientString("LicenseService.OperationRevoked"), //$NON-NLS-1$
						operationId);
				throw new LicenseNotGrantedException(message);
			}
		}
        
        Set<String> grantedLicenses;
        LicenseNotGrantedException noLicEx = null; 
       
        try {
            grantedLicenses = getAssignedLicensesSet(contributor);
        }
        catch (TeamRepositoryException e) {
            // Couldn't get the assigned licenses somehow, which is pretty bad
            throw new LicenseNotGrantedException(Messages.getClientString("LicenseService.LicensesNotRetrieved"), e); //$NON-NLS-1$
        }
        
        // Load the state here so that a failure gets its own error message
        LicenseState licenseState;
        try {
            licenseState = getLicenseState();
        } catch (TeamRepositoryException e) {
            String message = NLS.bind(
                    Messages.getClientString("LicenseService.AssertionFailed_LicenseStateNotLoaded"), //$NON-NLS-1$
                    operationId);
            throw new LicenseNotGrantedException(message, e);
        }

        try 
        {
            internalAssertLicense(licenseState, operationId, contributor, grantedLicenses);
        }
        catch (LicenseNotGrantedException ex)
        {
            // We'll let the rest of this method decide on which exception to thrown
            noLicEx = ex;
        }
        
        
        if (noLicEx != null)
        {
        	// Both the configuration property and the caller's autoAssign flag must be true.
        	boolean canAutoAssign = getBooleanConfigProperty(PROPERTY_ALLOW_AUTO_ASSIGN_LICENSE) && autoAssign;
            boolean licenseAssignedAndAsserted = canAutoAssign ? autoAssignAndAssert(licenseState, 
            		contributor, grantedLicenses, operationId) : false;
            
            if (!licenseAssignedAndAsserted)
                throw noLicEx;
        }
    }



	/**
	 * A null license type costs 0 tokens.
	 */
	public int getTokenCost(IClientAccessLicenseType licenseType) throws TeamRepositoryException {
		int tokenCost = 0;
		if (licenseType != null)
		{
			tokenCost = licenseType.getTokenCost();
		}
		return tokenCost;
	}
	
	public int getTokenCost(String policyId) throws TeamRepositoryException {
		// Unknown ids map to a null type and therefore cost 0.
		IClientAccessLicenseType clp = getLicenseState().getCALType(policyId);
		return getTokenCost(clp);
	}

    /**
     * Each getter looks the service up on every call instead of caching it.
     */
    protected IContentService getContentService() {
        return (IContentService) getService(IContentService.class);
    }
    
    protected IInternalContentService getInternalContentService() {
        return (IInternalContentService) getService(IInternalContentService.class);
    }

    protected IRepositoryItemService getRepositoryItemService() {
        IRepositoryItemService repoItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        return repoItemService;
    }
    

    protected IServerQueryService getQueryService() {
        return (IServerQueryService) getService(IServerQueryService.class);
    }
    
    protected ILicenseKeyService getKeyService() {
    	return (ILicenseKeyService) getService(ILicenseKeyService.class);
	}

	/**
	 * Activates a trial key: unknown ids are refused, the key's notification URL is contacted
	 * (failures only logged), and the state is cloned, activated, given fresh too-many-assigned
	 * flags and published, retrying against newer states when another server wins.
	 */
	public void activateTrial(final String keyId) throws TeamRepositoryException
    {
	    LicenseState state = getLicenseState();
	    IContributorLicenseKey key = state.getCALKey(keyId);
	    if (key == null)
	    {
	        throw new IllegalArgumentException(NLS.bind("The keyId \"{0}\" does not match any currently installed key.", keyId)); //$NON-NLS-1$
	    }
	    contactNotificationURL(key);
        while (true)
        {
	        CachedLicenseState oldCachedLicenseState = getLocalLicenseState();
	        LicenseState oldLicenseState = oldCachedLicenseState.getState();
	        LicenseState newState = oldLicenseState.clone();
	        newState.activateTrial(keyId);
	        updateTooManyAssignmentSet(newState);
	        CachedLicenseState newCachedLicenseState = new CachedLicenseState(newState.getId(), newState, oldCachedLicenseState.includesFloating);
	        CachedLicenseState existingState = updateLicenseState(oldCachedLicenseState, newCachedLicenseState, "activateTrial() was called"); //$NON-NLS-1$
	        if (existingState == null) {
	            return;
	        }
        }
    }
	
    /**
     * Does nothing when the key has no notification URL; I/O failures are logged at debug level
     * and not rethrown.
     */
    private void contactNotificationURL(IContributorLicenseKey key) {
        String notificationURL = key.getActivationNotificationURL();
        if (notificationURL != null) {
            try {
                contactNotificationURL(notificationURL);
            } catch (IOException e) {
                String message = NLS.bind(Messages.getServerString("LicenseService.KeyActivationNotificationError"),  //$NON-NLS-1$
                        key.getId(), notificationURL);
                LOG.debug(message, e);
            }
        }
    }
	
    /**
     * Sends a single GET with a one second connection timeout and discards the response; the
     * client's connection manager is shut down whether or not the request succeeds.
     */
    private void contactNotificationURL(String url) throws IOException {
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet getRequest = new HttpGet(url);
            HttpConnectionParams.setConnectionTimeout(getRequest.getParams(), 1000);
            HttpResponse httpResponse = httpClient.execute(getRequest);
            HttpClientUtil.cleanupResponse(httpResponse);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        
    }

	/**
	 * Returns every assignable license's lease for a contributor through the floating license
	 * client. A null handle means the current user, who must be authenticated; other handles are
	 * converted to primary, and acting on someone else's leases needs admin permission. Without a
	 * client nothing is returned.
	 */
	public void terminateLeases(IContributorHandle handle)
			throws TeamRepositoryException
	{
	    IContributorHandle currentUser = getAuthenticatedContributor();
	    if (handle == null)
	    {
	        handle = currentUser;
	        if (handle == null)
	        {
	            throw new IllegalStateException("If the handle argument is null, then there must be a currently authenticated user when this method is called."); //$NON-NLS-1$
	        }
	    }
	    else
	    {
	        handle = convertToPrimaryHandle(handle);
	        if (!handle.sameItemId(currentUser))
	        {
	            getPermissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$
	        }
	    }

	    LicenseState state = getLicenseState();
	    Map<String, IClientAccessLicenseType> assignableCALTypes = state.getAssignableCALTypes();
        Lock readLock = floatingLicenseClientLock.readLock();
	    readLock.lock();
	    try {
    		if (floatingLicenseClient != null) {
    		    for (IClientAccessLicenseType calType : assignableCALTypes.values()) {
    		        floatingLicenseClient.returnLicense(handle, calType);
    		    }
    		    return;
    		}
	    } finally {
	        readLock.unlock();
	    }    
	    
	}

	/**
	 * Checks that every id names a known CAL type, reloading the state and checking again for each
	 * one missing from the current state; an id still unknown after that raises
	 * IllegalArgumentException. The call returns normally when all ids are known.
	 */
	public void testLicenseAssignments(String[] licenseIds)
			throws TeamRepositoryException
	{
	    if (licenseIds == null)
	    {
	        throw new IllegalArgumentException("The 'licenseIds' argument must not be null"); //$NON-NLS-1$
	    }
	    LicenseState state = getLicenseState();
	    Set<String> assignedLicenses = new HashSet<String>(licenseIds.length * 2);
	    for (String possibleAssignment : licenseIds)
        {
	        IClientAccessLicenseType desiredAsssignType = state.getCALType(possibleAssignment);
	        if (desiredAsssignType == null)
	        {
	            // The current policy may be stale since new licenses may have been added
	            // since the last policy update.  This updates the policy and checks again
	            updatePolicy();
	            state = getLicenseState();
	            desiredAsssignType = state.getCALType(possibleAssignment);
	            if (desiredAsssignType == null)
	            { // This is an invalid license id, which is an error
	                throw new IllegalArgumentException(NLS.bind("The licenseTypeId, \"{0}\", does not map to a known license type.", possibleAssignment)); //$NON-NLS-1$
	            }
	        }
	        
	        assignedLicenses.add(possibleAssignment);
        }
	}
	
	/**
	 * Searches every CAL type for a key with this id and returns its license text. A matching key
	 * without text only ends the search within its own type, so other types may still supply text;
	 * null is returned if none does.
	 */
	public String getLicenseAgreement(String licenseId)
			throws TeamRepositoryException {
		Map<String, IClientAccessLicenseType> typeMap = getLicenseState().getCALTypes();
		
		for (Iterator<IClientAccessLicenseType> typeIter = typeMap.values().iterator(); typeIter.hasNext();){
			IClientAccessLicenseType type = (IClientAccessLicenseType) typeIter.next();
			for (Iterator iterator = type.getKeys().iterator(); iterator.hasNext();) {
				IContributorLicenseKey key = (IContributorLicenseKey) iterator.next();
				if(key.getId().equals(licenseId)){
					if(key.hasLicenseText()){
						return key.getLicenseText();
					}
					break;
				}
			}

		}
		return null;
	}
	
	/**
	 * Moves each contributor from the source to the target license in a separate transaction,
	 * using the state read once at the start. Permission is checked in both steps, and a failure
	 * for one contributor is recorded in the batch result while the others continue.
	 */
	public ILicenseAdminService.BatchResult reassignLicense(final String sourceLicenseId, final String targetLicenseId, final IContributorHandle... contributors) throws TeamRepositoryException {
        ILicenseAdminService.BatchResult result = new ILicenseAdminService.BatchResult();
        
        final LicenseState licenseState = getLicenseState();
        
        for (final IContributorHandle contributor : contributors) {
            try {
                getTransactionService().runInTransaction(false, new ITransactionRunnable<TeamRepositoryException>() {
                    @Override
                    public TeamRepositoryException run() throws TeamRepositoryException {
                        unassignLicense(contributor, sourceLicenseId, true, licenseState);
                        assignLicense(contributor, targetLicenseId, true, false, licenseState);
                        return null;
                    }
                });
            } catch (TeamRepositoryException ex) {
                result.failure(contributor, ex.getMessage());
            }
        }
        return result;
	}

    /**
     * Immutable pairing of a license state with the distributed id it was published under and
     * whether remote floating licenses were merged into it; updates always create a new instance
     * because licenseStateRef swaps by reference.
     */
    private class CachedLicenseState {
    	private final UUID id;
        private final LicenseState state;
    	private final boolean includesFloating;

        private CachedLicenseState(UUID id, LicenseState state, boolean includesFloating) {
            this.id = id;
            this.state = state;
            this.includesFloating = includesFloating;
        }

        private LicenseState getState() {
            return state;
        }

		private boolean includesFloating() {
			return includesFloating;
		}

        private UUID getId() {
            return id;
        }

        
		/**
		 * Includes the outer service instance, the id, the floating flag (1231 or 1237, the values
		 * Boolean.hashCode uses) and the state.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			result = prime * result + (includesFloating ? 1231 : 1237);
			result = prime * result + ((state == null) ? 0 : state.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CachedLicenseState other = (CachedLicenseState)obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (id == null)
			{
				if (other.id != null)
					return false;
			}
			else if (!id.equals(other.id))
				return false;
			if (includesFloating != other.includesFloating)
				return false;
			if (state == null)
			{
				if (other.state != null)
					return false;
			}
			else if (!state.equals(other.state))
				return false;
			return true;
		}

		private LicenseService getOuterType()
		{
			return LicenseService.this;
		}
    }

	/**
	 * Without an application id no migration applies; a failure to read the migration status is
	 * logged and treated as not in progress, so license checks still run.
	 */
	private boolean isMigrationInProgress() {
		String appId = getApplicationId();
		if (appId == null) {
			return false;
		}
		IMigrationProgressService mps = (IMigrationProgressService) getService(IMigrationProgressService.class);
		try {
			return mps.isApplicationMigrationInProgress(appId);
		} catch (TeamRepositoryException e) {
			String msg = Messages.getServerString("LicenseService.CouldNotDetermineMigrationStatus"); //$NON-NLS-1$
			LOG.warn(NLS.bind(msg, appId), e);
			return false;
		}
	}

    /**
     * Returns null when the application id cannot be determined; callers treat that as no specific
     * application.
     */
    private String getApplicationId() {
        String appId = null;
        try {
            appId = appContextService().getApplicationId();
        } catch (TeamRepositoryException ex) {
            LOG.warn(Messages.getServerString("LicenseService.CouldNotDetermineAppId.error"), ex);   //$NON-NLS-1$
        }
        return appId;
    }

    /**
     * Gets the license compatibility behavior for the requesting application.
     */
    protected LicenseState.ICompatibleApplicationLicenseBehavior getLicenseCompatibilityBehavior() {
        String behaviorId = null;
        
        String appId = getApplicationId();
        if (appId == null) {
            return JTS_COMP_BEHAVIOR;
        }
        Object cachedBehavior = behaviorCache.getCachedBehavior(appId);
	    if (cachedBehavior == null)
	    {
	        String discoveryUrl = null;
			try {
			    if (appContextService().isRegisteredApplication(appId)) {
                    IFriend friend = friendsService().getFriendsConfig().getFriendById(appId);
                    if (friend instanceof IFriendEx) {
                        discoveryUrl = ((IFriendEx) friend).getScrLocation().toString();
                    }
			    }
	            if (discoveryUrl == null) {
	                discoveryUrl =  HttpUtil.trimTrailingSlash(getPublicRepositoryURL()) + "/scr"; //$NON-NLS-1$
	            }
			    cachedBehavior = new SCRBasedCompatibleLicenseBehavior(discoveryUrl, appId);
			} catch (Exception ex) {
				LOG.warn(NLS.bind(Messages.getServerString("LicenseService.ApplicationCompatBehaviorFetch.warn"),   //$NON-NLS-1$
                    appId), ex);
			}
			if (cachedBehavior == null)
			{
			    cachedBehavior = new CompatibleLicenseBehavior(appId, behaviorId);
			}
			behaviorCache.cache((LicenseState.ICompatibleApplicationLicenseBehavior)cachedBehavior);
	    }
	    return ((LicenseState.ICompatibleApplicationLicenseBehavior)cachedBehavior);
    }

    private IApplicationContextService appContextService() {
        return (IApplicationContextService) getService(IApplicationContextService.class);
    }
    
    private IInternalFriendsService friendsService() {
        return (IInternalFriendsService) getService(IInternalFriendsService.class);
    }

	/**
	 * Cache key comparing application ids by value, so separate lookups for the same application
	 * find the same entry.
	 */
	class CompatibleLicenseBehaviorCacheKey
	{
		private String applicationId = null;
		public CompatibleLicenseBehaviorCacheKey(String applicationId) {
			this.applicationId = applicationId;
		}
		
		public boolean equals(Object other)
		{
			boolean equals = super.equals(other);
			if (!equals && other instanceof CompatibleLicenseBehaviorCacheKey)
			{
	   			CompatibleLicenseBehaviorCacheKey otherKey = (CompatibleLicenseBehaviorCacheKey)other;
	   			equals = otherKey.applicationId.equals(this.applicationId);
			}
			return equals;
		}
		public int hashCode()
		{
			return applicationId.hashCode();
		}
	}
	
	
    protected IServerDescriptionService getServerDescriptionService() {
        return (IServerDescriptionService) getService(IServerDescriptionService.class);
    }
    
    /**
     * Asks the application context for the full application name and, when that is null and
     * tryConsumer is set, for the consumer name; lookup errors are logged and the result falls
     * back to APPLICATION_TITLE_UNKNOWN.
     */
    private String getRequestingApplicationName(boolean tryConsumer) {  	
    	String requestingApplicationName = null;
    	
    	LOG.debug("getRequestingApplicationName(): About to call appContextService().getFullApplicationName()");
		try {
			requestingApplicationName = appContextService().getFullApplicationName();
		} 
		catch (TeamRepositoryException ex) {	 
			LOG.error(Messages.getServerString("LicenseService.ApplicationNameFetchError"), ex);  //$NON-NLS-1$
		}
    	if (requestingApplicationName == null  &&  tryConsumer) {
			requestingApplicationName = getConsumerName();
		}
    	if (requestingApplicationName == null) {
    		requestingApplicationName = LicenseService.APPLICATION_TITLE_UNKNOWN;
    	} 
    	LOG.debug("getRequestingApplicationName(): Exiting. App Name is " + requestingApplicationName);   //$NON-NLS-1$
    	return requestingApplicationName;
    }
    
    private String getConsumerName() {
		try {
			return appContextService().getConsumerName();
		} catch (TeamRepositoryException e) {
			LOG.error("Error getting consumer name", e); //$NON-NLS-1$
		}
		return null;
	}
    
    /**
     * Without a floating client the default advisor is used. Otherwise an advisor is built over
     * the client and state, with an OrderedLicenseComparator when the checkout-order property
     * lists the requesting application's title; an unknown title or a lookup error leaves the
     * comparator null.
     */
    private IFloatingLicenseAdvisor getFloatingLicenseAdvisor(IContributor contributor, LicenseState licenseState)
    {
    	IFloatingLicenseAdvisor advisor = null;
    	if (floatingLicenseClient == null)
    	{
    		// Detect the case where the floating licenses are not configured, so no advice is required
    		advisor = IFloatingLicenseAdvisor.DEFAULT;
    	}
    	else
    	{
    	    Comparator<String> licenseComparator = null;
    		try {
    			String appTitle = appContextService().getApplicationTitle();
    			if (appTitle != null)
    			{
	    			List<String> licenseList = getLicenseCheckoutOrderList(appTitle);
	    			if (licenseList != null)
	    			    licenseComparator = new OrderedLicenseComparator(licenseList);
    			}
    			else
    			    LOG.debug("The app title for the requesting application could not be determined.  This may be because the application is not properly registered or not registered at all.");
    		}
    		catch (TeamRepositoryException ex) {
    			LOG.warn(Messages.getServerString("LicenseService.CouldNotDetermineAppTitle.error"), ex); //$NON-NLS-1$
    		}    		
    		advisor = new FloatingLicenseAdvisor(contributor, floatingLicenseClient, licenseState, licenseComparator);
    	}
    	return advisor;
    }
    
    /**
     * Parsed from configuration on first use and set back to null by deactivate.
     */
    private Map<String, List<String> > licenseCheckoutOrderMap; 
    
    /**
     * Splits the property on ";" into entries and each entry on "=". Entries without exactly one
     * "=", with an empty application name or with no non-empty ids are ignored. For "appA=id1,
     * id2;appB=", appA maps to [id1, id2] and appB is dropped, because splitting "appB=" yields
     * one part.
     */
    private List<String> getLicenseCheckoutOrderList(String app)
    {
        if (licenseCheckoutOrderMap == null)
        {
            licenseCheckoutOrderMap = new HashMap<String, List<String>>();
            String licenseCheckoutOrderValue = getStringConfigProperty(PROPERTY_FLOATING_LICENSE_CHECKOUT_ORDER);
            if (licenseCheckoutOrderValue != null)
            {
                String[] appToOrderMappings = licenseCheckoutOrderValue.split(";"); //$NON-NLS-1$
                for (String appMap : appToOrderMappings)
                {
                    String[] appNameAndOrderList = appMap.split("="); //$NON-NLS-1$
                    if (appNameAndOrderList.length == 2)
                    {
                    	String appName = appNameAndOrderList[0].trim();
	                    if (appName.length() > 0)
	                    {
		                    String[] values = appNameAndOrderList[1].split(","); //$NON-NLS-1$
		                    List<String> orderList = new ArrayList<String>();
		                    for (String value : values)
		                    {
		                        String trimmed = value.trim();
		                        if (trimmed.length() > 0)
		                            orderList.add(trimmed);
		                    }
		                    if (!orderList.isEmpty())
		                        licenseCheckoutOrderMap.put(appName, orderList);
	                    }
                    }
                }
            }
        }
        return licenseCheckoutOrderMap.get(app);
    }
    
	/**
	 * Behavior returned by getLicenseCompatibilityBehavior whenever no application id is
	 * available.
	 */
	private static final LicenseState.ICompatibleApplicationLicenseBehavior JTS_COMP_BEHAVIOR = new JtsCompatibleLicenseBehavior();
    
	/**
	 * Cache entry holding a behavior until its expiration date; newEntry copies both.
	 */
	class CompatibleLicenseBehaviorCacheEntry extends AbstractCacheEntry
    {
        public final LicenseState.ICompatibleApplicationLicenseBehavior behavior;
        
        public CompatibleLicenseBehaviorCacheEntry(LicenseState.ICompatibleApplicationLicenseBehavior behavior, Date expiration)
        {
            super(expiration);
            this.behavior = behavior;
        }

        public ICacheEntry newEntry()
        {
            return new CompatibleLicenseBehaviorCacheEntry(behavior, this.getExpiration());
        }
    }
    
    /**
     * Expiring cache of behaviors keyed by application id; every entry expires a fixed number of
     * milliseconds after it is cached.
     */
    class CompatibleLicenseBehaviorCache extends ExpiringValueCache<
            CompatibleLicenseBehaviorCacheKey, CompatibleLicenseBehaviorCacheEntry>
    {
        private long expirationInMs = 0;

        public CompatibleLicenseBehaviorCache(long entryExpirationInMs)
        {
            this.expirationInMs = entryExpirationInMs;
        }
    	
        public LicenseState.ICompatibleApplicationLicenseBehavior getCachedBehavior(String applicationId)
        {
        	CompatibleLicenseBehaviorCacheKey lookup = new CompatibleLicenseBehaviorCacheKey(applicationId);
        	LicenseState.ICompatibleApplicationLicenseBehavior behavior = null;
        	CompatibleLicenseBehaviorCacheEntry entry = getCacheEntry(lookup);
        	if (entry != null)
        	{
        		behavior = entry.behavior;
        	}
        	return behavior;
        }
        
        public void cache(LicenseState.ICompatibleApplicationLicenseBehavior behavior)
        {
        	CompatibleLicenseBehaviorCacheKey key = new CompatibleLicenseBehaviorCacheKey(behavior.getApplicationId());
        	CompatibleLicenseBehaviorCacheEntry entry = new CompatibleLicenseBehaviorCacheEntry(behavior, new Date(System.currentTimeMillis() + expirationInMs));
        	cache(key, entry);
        }
    }
    /**
     * Entries live for HOUR, 3,600,000 ms.
     */
    private CompatibleLicenseBehaviorCache behaviorCache = new CompatibleLicenseBehaviorCache(HOUR);
    /**
     * Thrown by determineContents when stored content already belongs to a license key;
     * addLicenses2 catches it and skips that input.
     */
    static class LicenseContentsAlreadyClaimedException extends TeamRepositoryException {

    	private static final long serialVersionUID = 1L;

		public LicenseContentsAlreadyClaimedException(UUID contentId, IItemHandle handle) {
			super(NLS.bind("The licene content: \"{0}\" has already been claimed by item: \"{1}\"", contentId.getUuidValue(), handle.getItemId().getUuidValue()));
		}
    	
    }
    
    /**
     * Distributed map created in activate; its "terminationDate" entry holds the last lease
     * termination time in milliseconds shared by all servers.
     */
    private IDistributedOperationService.IDistributedMap<String, Long> lastLeaseTermination;
    private static final String KEY_DISTRIBUTED_TERMINATION_DATE = "terminationDate";//$NON-NLS-1$
}
