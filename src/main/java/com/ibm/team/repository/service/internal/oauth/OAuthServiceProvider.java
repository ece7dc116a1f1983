/*
 * Acts as an OAuth 1.0/1.0a service provider. It hands out request tokens, lets a user approve or
 * deny them, exchanges approved ones for access tokens, and then checks signed requests that carry
 * those access tokens before passing them on to the real handler. Token state is kept in
 * cluster-shared maps keyed by token string (pending request, accepted request, access). Each node
 * also keeps a local queue ordered by age, an optional backup of its own tokens, and a map of
 * access-time updates that are written in the background. A periodic task prunes idle or
 * short-lived tokens. Self-registrations wait for admin approval, and one consumer key is created
 * per component.
 */
package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.jfs.app.distributed.BooleanValueSerializer;
import com.ibm.team.jfs.app.distributed.IntegerValueSerializer;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.jfs.app.distributed.StringKeySerializer;
import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.servlet.util.RequestStringAdapter;
import com.ibm.team.jfs.app.util.LogUtil;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.model.query.BaseOAuthConsumerRegistrationQueryModel;
import com.ibm.team.repository.common.oauth.IOAuthConsumerRegistrationService;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding;
import com.ibm.team.repository.common.transport.HttpUtil.MediaType;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.IComponentProperties;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.ItemWriteAccessController;
import com.ibm.team.repository.provision.ITrustedCallbackService;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IDistributedOperationService.IDistributedMap;
import com.ibm.team.repository.service.IDistributedOperationService.IDistributedValue;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.auth.IAuthRequestHandlerRunnable;
import com.ibm.team.repository.service.internal.AuthContext;
import com.ibm.team.repository.service.internal.IExpireOAuthTokenService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.auth.TeamServletUtil;
import com.ibm.team.repository.service.internal.dto.ConsumerRegistrationStatus;
import com.ibm.team.repository.service.internal.dto.DtoFactory;
import com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO;
import com.ibm.team.repository.service.internal.identity.AdminAccessOverride;
import com.ibm.team.repository.service.internal.identity.UserIdentity;
import com.ibm.team.repository.service.internal.identity.UserIdentityHelper;
import com.ibm.team.repository.service.internal.license.shared.LicenseCheckOverride;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;
import com.ibm.team.repository.service.internal.util.IRequestHandler;
import com.ibm.team.repository.service.internal.util.Template;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.server.OAuthServlet;

public class OAuthServiceProvider extends AbstractOAuthService implements IOAuthProviderService, IOAuthImplicitKeyService, IInternalOAuthServiceProvider, IExpireOAuthTokenService
{
    /**
     * Configuration key for the nonce tracking period; activate and configurationChanged read it
     * as a long and pass it to the validator.
     */
    private static final String PROPERTY_NONCE_TRACKING_PERIOD = "oauth.nonceTrackingPeriod"; //$NON-NLS-1$
    
    /**
     * Configuration key for the lifetime, in seconds, of tokens whose consumer key is listed in
     * shortLivedKAS; isAccessorExpired multiplies it by 1000 before comparing it with a token age
     * in milliseconds.
     */
    private static final String PROPERTY_SHORT_LIVED_KAS_MAX_TIME = "oauth.kasMaxTime"; //$NON-NLS-1$

    /**
     * Configuration key for the accepted OAuth version; OAuthVersion.fromString maps any missing
     * or unrecognised value to ALL.
     */
    private static final String PROPERTY_OAUTH_VERSION = "oauth.provider.version";
    
    /**
     * Gives markTokenApproval and addUserDetails one view of the approving user, whether that user
     * comes from a request's UserIdentity, a passed-in identity or the current TeamServiceContext.
     */
    interface IUserInfoProvider {
        String getUserId();

        boolean isUserInRole(String role);
    }
    
    /**
     * OAuth10 ignores a callback at request-token time and rejects a stored one at authorize time.
     * OAuth10a requires the callback at request-token time and rejects one sent only at authorize
     * time. ALL accepts both styles.
     */
    private enum OAuthVersion {
        OAuth10("OAuth1.0"),
        OAuth10a("OAuth1.0a"),
        ALL("");
        
        private final String _name;
        
        private OAuthVersion(String name) {
            this._name = name;
        }

        @Override
        public String toString() {
            return _name;
        }
        
        /**
         * Matches ignoring case, so "oauth1.0A" gives OAuth10a. Null, "" and any other text, such
         * as "2.0", give ALL, so a bad setting widens what is accepted rather than failing.
         */
        private static OAuthVersion fromString(String name) {
            if (name == null) {
                return ALL;
            }
            for (OAuthVersion version : values()) {
                if (version.toString().equalsIgnoreCase(name)) {
                    return version;
                }
            }
            return ALL;
        }
    }

    private static LogUtil _logger = new LogUtil(OAuthServiceProvider.class);

    /**
     * Property key under which accessors carry the approving UserIdentity. The second getAccessor
     * writes the same literal string directly, so renaming this value means changing that line
     * too.
     */
    private final static String PROPERTY_USER_IDENTITY = "userIdenity"; //$NON-NLS-1$
    /**
     * Property holding the token's last access time in epoch milliseconds; getTokenAgeInMs and the
     * expiry checks depend on it.
     */
    private final static String PROPERTY_ACCESS_TIME = "accessTime"; //$NON-NLS-1$

    /**
     * Parameter names from OAuth 1.0a. The callback name is also used as the accessor property key
     * that carries the callback from the request-token step to the authorize step.
     */
    private static final String OAUTH_CALLBACK = "oauth_callback"; //$NON-NLS-1$
    private static final String OAUTH_CALLBACK_CONFIRMED = "oauth_callback_confirmed"; //$NON-NLS-1$
    private static final String OAUTH_VERIFIER = "oauth_verifier"; //$NON-NLS-1$
    
    // Request header whose value is added, together with the request secret,
    // as a parameter to the callback URL.
    private static final String X_JAZZ_OAUTH_CALLBACK_COMPAT = "X-jazz-oauth-callback-compat"; //$NON-NLS-1$
    
    /**
     * Email address given to contributors that createContributor makes for pre-authorization user
     * ids.
     */
    private static final String DEFAULT_EMAIL_ADDRESS = "unknown"; //$NON-NLS-1$
    
    /**
     * Placeholder value that getKeyAndSecret puts in componentIdToKey while one caller creates a
     * consumer for that component; other callers read it as "creation in progress" and wait.
     */
    private static final String CREATION_SENTINEL_KEY = OAuthServiceProvider.class.getName() + ".creationSentinal"; //$NON-NLS-1$

    /**
     * Validates the incoming <code>HttpServletRequest</code> objects.
     */
    private Validator validator;

    /** Generates tokens and secrets. */
    private SecureTokenGenerator secretGenerator;

    /** the realm name displayed to the user */
    private static final String DUMMY_REALM_NAME = "Jazz Team Server"; //$NON-NLS-1$

    /**
     * Request token to an accessor that has no user yet, filled by handleRequestTokenRequest;
     * markTokenApproval removes the entry whether the token is approved or denied.
     */
    private IDistributedMap<String, ImmutableAccessor> pendingRequestTokens;
    /**
     * Access token to an accessor that carries the user identity and last access time. Entries are
     * added only by createAccessToken and dropped on expiry, pruning or an explicit expire.
     */
    private IDistributedMap<String, ImmutableAccessor> accessorTokens;
    /**
     * Approved request token to an accessor that carries user details and, for 1.0a callbacks, a
     * verifier; handleAccessTokenRequest removes the entry when it exchanges it.
     */
    private IDistributedMap<String, ImmutableAccessor> acceptedRequestTokens;
    /**
     * The whole pending-registration map is held as one shared value and replaced by
     * compare-and-set copies; it stays null until the first registration arrives.
     */
    private IDistributedValue<HashMap<String, ProvisionRegistration>> pendingProvisionalRegistrations;
    /**
     * Lists of decided registrations. activate seeds each with an empty list, and
     * approveProvisionalRegistration appends by compare-and-set.
     */
    private IDistributedValue<ArrayList<ProvisionRegistration>> acceptedRegistrations;
    private IDistributedValue<ArrayList<ProvisionRegistration>> rejectedRegistrations;
    /**
     * Cache from component id to its consumer key, or to CREATION_SENTINEL_KEY while that key is
     * being created; the database stays the source of truth.
     */
    private IDistributedMap<String, String> componentIdToKey;

    /**
     * Created and started by activate only when absent, and stopped and cleared by deactivate.
     */
    private ConsumersAgentRegistry consumersAgentRegistry = null;
    
    /**
     * Local to this node and ordered oldest access first; every use synchronizes on the queue
     * itself, because PriorityQueue is not thread-safe.
     */
    private PriorityQueue<ImmutableAccessor> expiringAccessTokens;

    /**
     * Runs the background writes of access times queued by updateTokenAccessTimeInBackground.
     */
    private ExecutorService executor;
    /**
     * Handle of the 60-second prune task, so deactivate can cancel it.
     */
    private ScheduledFuture<?> pruneTimer;
    /**
     * Token to the latest access time seen on this node that is not yet written into
     * accessorTokens; while an entry is present, a background write for that token is scheduled or
     * running.
     */
    private ConcurrentMap<String, Long> newTokenExpirations;
    
    /**
     * Consumer key of the proxied request this thread is serving; handleProxiedRequest sets and
     * clears it, and getCurrentConsumer reads it when AuthContext has no app token.
     */
    private ThreadLocal<String> currentConsumers = new ThreadLocal<String>();

    /**
     * Per-node set of access tokens this node queued for expiry; the values are unused
     * (updateBackup writes 0). It stays null outside a cluster or when the map cannot list its
     * keys.
     */
    private IDistributedMap<String, Integer> expiringAccessTokensBackup;

    /**
     * Consumer key to a used flag. A key that is present makes every token of that consumer expire
     * once it is older than oauth.kasMaxTime; getKeyAndSecret(componentId, userId) adds keys with
     * FALSE and getAccessToken(consumerKey, userId) flips them to TRUE.
     */
    private IDistributedMap<String, Boolean> shortLivedKAS;
    
    /**
     * A self-registration waiting for an admin: the JSON body the requester sent plus the consumer
     * key it was given. It is Serializable so that it can live in the distributed value holders.
     * Identity is a random UUID, so two registrations built from the same key and body are not
     * equal.
     */
    static class ProvisionRegistration implements Serializable {
        private static final long serialVersionUID = -5825851649380415436L;
        
        
        private static final String ATTR_SECRET_TYPE = "secretType"; //$NON-NLS-1$
        
        private static final String ATTR_SECRET = "secret"; //$NON-NLS-1$
        
        private static final String ATTR_TRUSTED = "trusted"; //$NON-NLS-1$
        
        private static final String ATTR_NAME = "name"; //$NON-NLS-1$
        
        private static final String ATTR_USER_ID = "userId"; //$NON-NLS-1$
        
        
        private final JSONObject request;
        private final String key;
        private final String uuid;
        
        /**
         * Both arguments are required. validate runs last, so a body without a supported
         * secretType or without a secret throws IllegalArgumentException, and the caller never
         * stores the object.
         */
        public ProvisionRegistration(String key, JSONObject request) {
            if (request == null)
                throw new IllegalArgumentException("The request cannot be null"); //$NON-NLS-1$
            if (key == null)
                throw new IllegalArgumentException("The key cannot be null"); //$NON-NLS-1$
            
            this.request = request;
            this.key = key;
            
            // The random UUID is the only input to equals and hashCode.
            this.uuid = UUID.randomUUID().toString();
            
            validate();
        }
        
        /**
         * @return the secretType
         */
        public OAuthSecretType getSecretType() {
            // The attribute is cast to String, so a JSON value of another type throws
            // ClassCastException instead of the IllegalArgumentException below.
            String secretType = (String)this.request.get(ATTR_SECRET_TYPE);
            
            if (secretType == null)
                throw new IllegalArgumentException("The request must contain a \"secretType\" attribute"); //$NON-NLS-1$
            
            // Matching ignores case, so "RSA" and "rsa" both select the RSA public key type; any
            // other text is rejected.
            if (secretType.equalsIgnoreCase("string")) { //$NON-NLS-1$
                return OAuthSecretType.STRING_LITERAL;
            }
            else if (secretType.equalsIgnoreCase("rsa")) { //$NON-NLS-1$
                return OAuthSecretType.RSA_PUBLIC_KEY_LITERAL;
            }
            else {
                throw new IllegalArgumentException(MessageFormat.format("The secret type \"{0}\" is not a supported type", secretType)); //$NON-NLS-1$
            }
        }
        
        
        /**
         * Called only from the constructor, so every ProvisionRegistration that exists holds a
         * valid secret type and secret.
         */
        private void validate() {
            // this method will throw an exception for invalid inputs
            getSecretType();
            getSecret();
        }

        /**
         * @return the secret
         */
        public String getSecret() {
            String secret = (String)this.request.get(ATTR_SECRET);
            
            if (secret == null)
                throw new IllegalArgumentException("The request must contain a \"secret\" attribute"); //$NON-NLS-1$
            
            return secret;
        }
        
        /**
         * An absent flag reads as false. A non-Boolean JSON value would throw ClassCastException
         * at the cast.
         */
        public boolean isTrusted() {
            Boolean trusted = (Boolean) this.request.get(ATTR_TRUSTED);
            if (trusted == null)
                return false; // an absent trusted value is false by default
            
            return trusted;
        }

        /**
         * @return the consumerKey
         */
        public String getConsumerKey() {
            return this.key;
        }
        
        /**
         * handleRegisterConsumerRequest fills "name" from the remote host when the body has none,
         * so registrations made there always carry a name.
         */
        public String getName() {
            return (String)this.request.get(ATTR_NAME);
        }
        
        /**
         * Optional. When present, approval makes this user the consumer's pre-authorized user.
         */
        public String getUserId() {
            return (String)this.request.get(ATTR_USER_ID);
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Hashes only the UUID, which keeps it consistent with equals.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.uuid == null) ? 0 : this.uuid.hashCode());
            return result;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            // Equal only when the UUIDs match, that is, for the same instance or a serialized copy
            // of it, whatever the key or body.
            ProvisionRegistration other = (ProvisionRegistration) obj;
            if (this.uuid == null) {
                if (other.uuid != null)
                    return false;
            } else if (!this.uuid.equals(other.uuid))
                return false;
            return true;
        }
    }

    /**
     * Builds all runtime state: the executor, the agent registry, the shared maps and values, the
     * validator, the local expiry queue and the prune task. A TeamRepositoryException while
     * binding the shared structures is rethrown unchecked, so activation fails instead of running
     * half-built.
     */
    protected void activate() {
        super.activate();
        
        // A cached pool, so each scheduled access-time write gets a thread without waiting behind
        // the others.
        this.executor = Executors.newCachedThreadPool();
            
        if (consumersAgentRegistry == null) {
            consumersAgentRegistry = new ConsumersAgentRegistry();
            consumersAgentRegistry.start();
        }
        
        IDistributedOperationService distributedOperationService = (IDistributedOperationService) getService(IDistributedOperationService.class);

        try {
            ClassLoader classloader = getClass().getClassLoader();
            
            // All nodes derive the same names through getDistributedMapName, so every node sees
            // the same token maps.
            this.pendingRequestTokens = distributedOperationService.getStringKeyedMap(getDistributedMapName("pendingRequestTokens"), new ImmutableAccessor.Serializer()); //$NON-NLS-1$
            this.accessorTokens = distributedOperationService.getStringKeyedMap(getDistributedMapName("accessorTokens"), new ImmutableAccessor.Serializer()); //$NON-NLS-1$
            this.acceptedRequestTokens = distributedOperationService.getStringKeyedMap(getDistributedMapName("acceptedRequestTokens"), new ImmutableAccessor.Serializer()); //$NON-NLS-1$
            // The pending registrations are not seeded here, which is why every reader of this
            // holder checks for null.
            this.pendingProvisionalRegistrations = distributedOperationService.getValueHolder(getDistributedMapName("provisionalRegistrations"), new SerializeableSerializer(classloader)); //$NON-NLS-1$
            this.acceptedRegistrations = distributedOperationService.getValueHolder(getDistributedMapName("acceptedRegistrations"), new SerializeableSerializer(classloader)); //$NON-NLS-1$
            // compareAndSet from null seeds an empty list only when no node has created one, so a
            // restarting node keeps the decisions already recorded. approveProvisionalRegistration
            // copies the list without a null check and depends on this seeding; the same holds for
            // the rejected list below.
            this.acceptedRegistrations.compareAndSet(null, new ArrayList<ProvisionRegistration>());
            this.rejectedRegistrations = distributedOperationService.getValueHolder(getDistributedMapName("rejectedRegistrations"), new SerializeableSerializer(classloader)); //$NON-NLS-1$
            this.rejectedRegistrations.compareAndSet(null, new ArrayList<ProvisionRegistration>());
            this.componentIdToKey = distributedOperationService.getStringKeyedMap(getDistributedMapName("componentIdToKey"), new StringValueSerializer()); //$NON-NLS-1$
            
            IBaseServerDescriptionService descriptionService = getBaseServerDescriptionService();
            this.validator = new Validator(distributedOperationService, descriptionService);
            // The queue must exist before restoreExpiringAccessTokens, which fills it.
            this.expiringAccessTokens = buildExpiringTokensQueue();
            this.newTokenExpirations = new ConcurrentHashMap<String, Long>();
            
            // Bound before the restore, because isAccessorExpired reads it once pruning starts.
            this.shortLivedKAS = distributedOperationService.getStringKeyedMap(getDistributedMapName("shortLivedTokens"), //$NON-NLS-1$
                          new BooleanValueSerializer());
            
            // Runs last in the try block because it reads accessorTokens and writes
            // expiringAccessTokens, both created above.
            restoreExpiringAccessTokens(distributedOperationService);
        } catch (TeamRepositoryException e) {
            throw new RuntimeException(e);
        }

        // Applied after the validator exists; configurationChanged applies later changes to the
        // same setting.
        long nonceTrackingPeriod = getLongConfigProperty(PROPERTY_NONCE_TRACKING_PERIOD);
        this.validator.setNonceCachePeriod(nonceTrackingPeriod);
        
        this.secretGenerator = new SecureTokenGenerator();
        
        // First run after 60 seconds, then every 60 seconds. A stop timeout of 0 means the task is
        // not waited on when it is stopped.
        this.pruneTimer = getService(IAsynchronousTaskManager.class).addPeriodicTask(new IAsynchronousTask() {
            public void run() throws TeamRepositoryException {
                pruneExpiredTokens();
            }

            public long getStopTimeout() {
                return 0;
            }
        }, 60, 60, TimeUnit.SECONDS);
    }

    /**
     * Rebuilds this node's local expiry queue after a restart, using the backup of the tokens it
     * queued before. This matters only in a cluster, where accessorTokens can outlive the node.
     */
    private void restoreExpiringAccessTokens(IDistributedOperationService distributedOperationService) throws TeamRepositoryException
    {
        // Outside a cluster the backup field stays null, which makes every updateBackup call a
        // no-op.
        if (!distributedOperationService.isInCluster()) {
            return;
        }
                
        int count = 0;
        // The node id is prepended to the shared name, so each node keeps and restores only its
        // own tokens. For example, the node name, a dot, then the class name plus
        // ".expiringAccessTokensBackup".
        this.expiringAccessTokensBackup = 
            distributedOperationService.getMap(distributedOperationService.humanReadableNodeId()+'.'+getDistributedMapName("expiringAccessTokensBackup"), //$NON-NLS-1$
                          new StringKeySerializer(), 
                          new IntegerValueSerializer());
        // A restore needs getKeys; without it the backup is turned off entirely and the error is
        // logged once.
        if (!this.expiringAccessTokensBackup.allowsGetKeys()) {
            this.expiringAccessTokensBackup = null;
            _logger.error("expiringAccessTokensBackup misconfigured, no backup will be made", new Object[0]); //$NON-NLS-1$
            return;
        }
        
        // Tokens still listed in the backup but no longer in accessorTokens are skipped, since
        // they were already removed elsewhere; only live accessors are queued again.
        Set<String> backedUpExpiringAccessTokens = this.expiringAccessTokensBackup.getKeys();
        for (String token : backedUpExpiringAccessTokens) {
            ImmutableAccessor ia = this.accessorTokens.get(token);
            if (ia != null) {
                synchronized (this.expiringAccessTokens) {
                    count++;
                    this.expiringAccessTokens.add(ia);
                }
            }
        }
        _logger.debug("Exiting restoreExpiringAccessTokens, tokens restored: %d", new Object[]{count}); //$NON-NLS-1$
    }

    private IBaseServerDescriptionService getBaseServerDescriptionService()
    {
        return (IBaseServerDescriptionService) getService(IBaseServerDescriptionService.class);
    }
    
    /**
     * Get the public URL root for use as the OAuth "realm" name, or a default
     * name when no public URL root is available.
     * 
     * @return The repository root public URL.
     */
    private String getRealm() {
        // Used as the realm in OAuth error responses. The fixed DUMMY_REALM_NAME is used when the
        // server has no public URI root.
        IBaseServerDescriptionService baseService = getBaseServerDescriptionService();
        String publicURL = baseService.getPublicUriRoot();
        if (publicURL == null) {
            return DUMMY_REALM_NAME;
        }
        return publicURL;
    }

    /**
     * Build a <code>PriorityQueue</code> of ImmutableAccessor objects ordered
     * by the age of their tokens.
     * 
     * @return An ordered priority queue holding the ImmutableAccessor
     *         objects with the oldest token at the top of the queue (i.e.
     *         <code>PriorityQueue.peek()</code> will return the oldest token.)
     */
    private static PriorityQueue<ImmutableAccessor> buildExpiringTokensQueue() {
        // The initial capacity of 10 is only a sizing hint. Ordering is recomputed from the
        // current time on each comparison.
        PriorityQueue<ImmutableAccessor> queue = new PriorityQueue<ImmutableAccessor>(10, new Comparator<ImmutableAccessor>() {

            public int compare(ImmutableAccessor o1, ImmutableAccessor o2) {

                // Age is now minus the last access time, so the larger age sorts first. For ages
                // of 5000 ms and 2000 ms, compare returns -1 for the 5000 ms token, which puts it
                // at the head.
                long o1Age = getTokenAgeInMs(o1);
                long o2Age = getTokenAgeInMs(o2);

                if (o1Age == o2Age) {
                    return 0;
                }

                if (o1Age < o2Age) {
                    return 1;
                }

                return -1;
            }
        });

        return queue;
    }

    /**
     * Tears down what activate built and destroys the shared structures. Failures while destroying
     * a value holder are only logged at debug level, so teardown goes on through the rest.
     */
    protected void deactivate() {

        if (this.pendingRequestTokens != null) {
            this.pendingRequestTokens.destroy();
            this.pendingRequestTokens = null;
        }

        if (this.accessorTokens != null) {
            this.accessorTokens.destroy();
            this.accessorTokens = null;
        }

        if (this.acceptedRequestTokens != null) {
            this.acceptedRequestTokens.destroy();
            this.acceptedRequestTokens = null;
        }
        
        // destroy on a value holder declares TeamRepositoryException, unlike the maps above, hence
        // the separate try blocks.
        if (this.pendingProvisionalRegistrations != null) {
            try {
                this.pendingProvisionalRegistrations.destroy();
            } catch (TeamRepositoryException e) {
                _logger.getLog().debug("Failed to destroy provisional registrations.", e); //$NON-NLS-1$
            }
            this.pendingProvisionalRegistrations = null;
        }
        
        if (this.acceptedRegistrations != null) {
            try {
                this.acceptedRegistrations.destroy();
            } catch (TeamRepositoryException e) {
                _logger.getLog().debug("Failed to destroy acknowledged registrations.", e); //$NON-NLS-1$
            }
            this.acceptedRegistrations = null;
        }
        
        if (this.rejectedRegistrations != null) {
            try {
                this.rejectedRegistrations.destroy();
            } catch (TeamRepositoryException e) {
                _logger.getLog().debug("Failed to destroy acknowledged registrations.", e); //$NON-NLS-1$
            }
            this.rejectedRegistrations = null;
        }
        
        if (this.componentIdToKey != null) {
            this.componentIdToKey.destroy();
            this.componentIdToKey = null;
        }

        // cancel(false) lets a prune run that is already in progress finish rather than
        // interrupting it.
        if (this.pruneTimer != null) {
            this.pruneTimer.cancel(false);
            this.pruneTimer = null;
        }

        // These are plain local objects; activate builds new ones.
        this.expiringAccessTokens = null;
        this.validator = null;
        this.secretGenerator = null;
        
        if (consumersAgentRegistry != null) {
            consumersAgentRegistry.stop();
            consumersAgentRegistry = null;
        }
        
        // shutdown accepts no new writes, and the wait of Integer.MAX_VALUE seconds makes
        // deactivate block until the queued access-time writes have finished.
        if (this.executor != null) {
            this.executor.shutdown();
            try {
                this.executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                _logger.getLog().warn("The background task executor failed to be stopped.", e); //$NON-NLS-1$
            }
        }
        this.newTokenExpirations = null;
        this.shortLivedKAS = null;
        
        super.deactivate();
    }

    /**
     * For example, "accessorTokens" becomes the class's full name followed by ".accessorTokens";
     * the name is the same on every node, so the structure is shared.
     */
    private String getDistributedMapName(String simpleName) {
        return OAuthServiceProvider.class.getName() + '.' + simpleName;
    }

    /**
     * The validator is null before activate and after deactivate, so a configuration event in
     * those states changes nothing locally.
     */
    protected void configurationChanged() {
        if (this.validator != null) {
            long nonceTrackingPeriod = getLongConfigProperty(PROPERTY_NONCE_TRACKING_PERIOD);
            this.validator.setNonceCachePeriod(nonceTrackingPeriod);
        }
        super.configurationChanged();
    }

    /**
     * Drops expired access tokens from the head of the local queue until the head is still valid
     * or the queue is empty. Entries behind a valid head are checked only on a later run, once
     * they reach the head.
     */
    public void pruneExpiredTokens() throws TeamRepositoryException {
        _logger.traceEnter("pruneExpiredTokens", new Object[0]); //$NON-NLS-1$

        while (true) {
            ImmutableAccessor accessor;
            // The key-count log line runs under the lock, but only when debug is enabled and the
            // map can list its keys.
            synchronized (this.expiringAccessTokens) {
                if (_logger.getLog().isDebugEnabled() && this.accessorTokens.allowsGetKeys()) {
                    _logger.debug("Number of entries in accessorTokens is %d", new Object[] { this.accessorTokens.getKeys().size() }); //$NON-NLS-1$
                }
                // peek and poll happen in the same synchronized block, so the accessor removed is
                // exactly the one that was just checked for expiry.
                accessor = this.expiringAccessTokens.peek();
                if (accessor == null || !isAccessorExpired(accessor)) {
                    _logger.traceLeave("pruneExpiredTokens", new Object[0]); //$NON-NLS-1$
                    return;
                }
                
                accessor = this.expiringAccessTokens.poll();
            }
            _logger.debug("Attempting removal of accessor: \n\"%s\"", new Object[] { accessor }); //$NON-NLS-1$
            // Conditional removal: if a newer access time has replaced the entry, the map keeps
            // that newer accessor, and only this stale queue element is dropped. The backup is
            // updated only when the removal succeeds.
            if (this.accessorTokens.remove(accessor.accessToken, accessor)) {
                updateBackup(null, accessor.accessToken);
            }
        }
    }

    /**
     * Authenticates now and returns the work to run later. OAuth problems are answered inside
     * handleProxiedRequest and come back as HANDLED. Other failures, except IOException, are
     * written as a serialized error and also return HANDLED, so the caller must not treat HANDLED
     * as success.
     */
    public IAuthRequestHandlerRunnable handleOAuthRequest(HttpServletRequest request, HttpServletResponse response, IRequestHandler handler)
            throws IOException {
        _logger.traceEnter("handleOAuthRequest", new Object[0]); //$NON-NLS-1$

        try {
            return handleProxiedRequest(request, response, handler);
        } catch (IOException exp) {
            throw exp;
        } catch (Exception e) {
            handleException(request, response, "The OAuth request failed to be processed.", e); //$NON-NLS-1$
            return IAuthRequestHandlerRunnable.HANDLED;
        } finally {
            _logger.traceLeave("handleOAuthRequest", new Object[0]); //$NON-NLS-1$
        }
    }
    
    /**
     * Reports the state of each consumer key named in repeated "key" query parameters. Each key is
     * answered as pending, approved or rejected from the three registration stores, and any key
     * found in none of them is answered as unknown.
     */
    public void handleGetProvisionalRegistrationsStatus(HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException, IOException {
        // See if there are specific keys provided
        
        String[] consumerKey = (String[]) UriUtil.parseQueryParameters(request.getQueryString()).get("key"); //$NON-NLS-1$
        if (consumerKey == null) {
            throw new TeamRepositoryException("consumer key is invalid"); //$NON-NLS-1$
        }
        List<String> keys = new ArrayList<String>(consumerKey.length);
        for (int i = 0; i < consumerKey.length; i++) {
            keys.add(consumerKey[i]);
        }
        
        JSONObject consumerInfo = new JSONObject();
        JSONArray array = new JSONArray();
        // Includes pending, approved and rejected registrations; a key is in only one of them,
        // since approval moves it from pending to a decided list.
        List<OAuthConsumerRegistrationDTO> r = getAllProvisionalRegistrations();
        Iterator iter = r.iterator();
        while (iter.hasNext()) {
            OAuthConsumerRegistrationDTO dto = (OAuthConsumerRegistrationDTO) iter.next();
            String key = dto.getKey();
            // Only one copy of a repeated key is used up per match. Asking for "a" twice when "a"
            // is approved gives one entry with the approved status and one with the unknown
            // status.
            if (keys.contains(key)) {
                JSONObject object = new JSONObject();
                object.put("key", key); //$NON-NLS-1$
                object.put("status", dto.getRegistrationStatus().getLiteral()); //$NON-NLS-1$
                array.add(object);
                keys.remove(key);
            }
        }
        
        // Handle the case of still unknown keys
        for (String key : keys) {
            JSONObject object = new JSONObject();
            object.put("key", key); //$NON-NLS-1$
            object.put("status", ConsumerRegistrationStatus.UNKNOWN_LITERAL.getLiteral()); //$NON-NLS-1$
            array.add(object);
        }
        
        consumerInfo.put("statuses", array); //$NON-NLS-1$
        
        // The JSON body is written with the writer in a finally block that closes it, even if
        // serialization fails.
        ServerHttpUtil.setContentType(MediaType.JSON, CharsetEncoding.UTF8, response);
        
        Writer writer = response.getWriter();
        try {
            consumerInfo.serialize(writer);
        }
        finally {
            writer.close();
        }
    }
    
    /**
     * Accepts a JSON self-registration, gives it a fresh consumer key and stores it as pending
     * until an admin decides; the response is a JSON object holding only that key. A body the
     * ProvisionRegistration constructor rejects throws IllegalArgumentException, and nothing is
     * stored.
     */
    public void handleRegisterConsumerRequest(HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException, IOException {
        _logger.traceEnter("handleRegisterConsumerRequest", new Object[0]); //$NON-NLS-1$

        try {
            _logger.debug("Value of incoming request: %s", //$NON-NLS-1$
                          new Object[] { RequestStringAdapter.getInstance(request, TeamServiceContext.getCurrent().getHttpServlet()) });
        
            JSONObject object;
            InputStream input = request.getInputStream();
            try {
                // Falls back to UTF-8 when the request declares no charset.
                String charset = request.getCharacterEncoding();
                Reader reader = new InputStreamReader(input, charset != null ? charset : CharsetEncoding.UTF8.toString());
                try {
                    object = JSONObject.parse(reader);
                }
                finally {
                    reader.close();
                }
            } catch (IOException exp) {
                throw new TeamRepositoryException("The registration request body could not be read.", exp); //$NON-NLS-1$
            }
            finally {
                input.close();
            }
            
            String requestedName = (String)object.get("name"); //$NON-NLS-1$
            // Without a "name", the canonical name of the remote host is stored in the body. If
            // that lookup fails, the raw remote host string is stored instead.
            if (requestedName == null) {
                String incomingHost = request.getRemoteHost();
                try {
                    InetAddress inetAddress = InetAddress.getByName(incomingHost);
                    incomingHost = inetAddress.getCanonicalHostName();
                } catch (Throwable e) {
                    // ignore all errors here
                }
                object.put("name", incomingHost); //$NON-NLS-1$
            }
            
            HashMap<String, ProvisionRegistration> oldRegistrations;
            HashMap<String, ProvisionRegistration> newRegistrations;
            String newConsumerKey;
    
            // Register this.  Loop looking for an unused consumer key.  Since
            // the key space is so large the loop should only run once almost
            // all the time.
            do {
                // Optimistic update: copy the current map, add the new entry, then publish with
                // compareAndSet. If another caller changed the map in between, the publish fails
                // and the loop starts again from the fresh map with a new key.
                oldRegistrations = pendingProvisionalRegistrations.get();
                if (oldRegistrations == null) {
                    newRegistrations = new HashMap<String, ProvisionRegistration>();
                }
                else {
                    newRegistrations = new HashMap<String, ProvisionRegistration>(oldRegistrations);
                }
                
                // Checks for clashes only against pending registrations, not against consumers
                // that are already registered.
                do {
                    newConsumerKey = generateNewConsumerKey();
                } while (newRegistrations.containsKey(newConsumerKey));
                
                // Built inside the loop, so a rejected body throws before anything is published.
                ProvisionRegistration registration = new ProvisionRegistration(newConsumerKey, object);
                
                newRegistrations.put(newConsumerKey, registration);
                
            } while (!pendingProvisionalRegistrations.compareAndSet(oldRegistrations, newRegistrations));
            
            // Send back the consumer key
            JSONObject consumerInfo = new JSONObject();
            // The same key is the one approveProvisionalRegistration later registers, so the
            // requester can poll with it.
            consumerInfo.put("key", newConsumerKey); //$NON-NLS-1$
            
            ServerHttpUtil.setContentType(MediaType.JSON, CharsetEncoding.UTF8, response);
            
            Writer writer = response.getWriter();
            try {
                consumerInfo.serialize(writer);
            }
            finally {
                writer.close();
            }
        }
        finally {
            _logger.traceLeave("handleRegisterConsumerRequest", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * Answers an OAuth problem as OAuthServlet does, but the provider's own problems, which are
     * not in net.oauth's status table, with 401, as the consumers read them.
     */
    private static void handleOAuthException(HttpServletResponse response, Exception e, String realm) throws IOException, ServletException {
        if (e instanceof OAuthProblemException) {
            String problem = ((OAuthProblemException) e).getProblem();
            if ("invalid_consumer_key".equals(problem) || "invalid_expired_token".equals(problem)) { //$NON-NLS-1$ //$NON-NLS-2$
                // The wrapper rewrites only 403 to 401. Other status codes pass through, and other
                // problems use the response unchanged.
                response = new HttpServletResponseWrapper(response) {
                    @Override
                    public void setStatus(int status) {
                        super.setStatus(status == HttpServletResponse.SC_FORBIDDEN ? HttpServletResponse.SC_UNAUTHORIZED : status);
                    }
                };
            }
        }
        // OAuthServlet.handleException sets the status and the OAuth problem headers for the given
        // realm.
        OAuthServlet.handleException(response, e, realm);
    }

    /**
     * The client receives the serialized error; the exception itself is logged only at debug
     * level.
     */
    private void handleException(HttpServletRequest request, HttpServletResponse response, String message, Exception e) throws IOException {
        ServerHttpUtil.serializeError(request, response, e);
        _logger.getLog().debug(message, e);

    }

    /**
     * Get the accessor object that matches the incoming request. The method
     * takes the following steps to retrieve the accessor:
     * <ul>
     * <li>Get the OAuth message from <code>HttpServletRequest</code>.
     * <li>Check for the consumer key parameter from the request.
     * <li>Check for the token parameter from the request.
     * <li>Look up the consumer registered with the consumer key.
     * <li>For a pre-authorized consumer with an empty token, create an
     * accessor for the pre-authorized user; otherwise look up the access
     * token, reject it if expired and create an <code>OAuthAccessor</code>
     * from it.
     * <li>Validate the request message against the accessor.
     * <li>Return the accessor
     * </ul>
     * 
     * @param request
     * @return
     * @throws OAuthException
     * @throws TeamRepositoryException
     * @throws IOException
     */
    private OAuthAccessor getAccessor(HttpServletRequest request) throws OAuthException, TeamRepositoryException, IOException {
        _logger.traceEnter("getAccessor", new Object[0]); //$NON-NLS-1$

        try {
        
            // The message is built from the request as described in getOAuthMessage, including the
            // optional rewrite of the Host header.
            OAuthMessage requestMessage = getOAuthMessage(request);
    
            String consumerKey = requestMessage.getConsumerKey();
            if (consumerKey == null) {
                throw new OAuthProblemException("parameter_absent"); //$NON-NLS-1$;
            }
            _logger.debug("Value of consumerKey: \"%s\"", new Object[] { consumerKey }); //$NON-NLS-1$
    
            String token = requestMessage.getToken();
            if (token == null) {
                throw new OAuthProblemException("parameter_absent"); //$NON-NLS-1$
            }
            _logger.debug("Value of token: \"%s\"", new Object[] { token }); //$NON-NLS-1$
    
            ImmutableConsumer consumer = lookupConsumer(consumerKey);
    
            if (consumer == null) {
                throw new OAuthProblemException("invalid_consumer_key"); //$NON-NLS-1$
            }
            _logger.debug("Value of consumer: \n\"%s\"", new Object[] { consumer }); //$NON-NLS-1$
    
    
            OAuthAccessor accessor;

            // Pre-authorized path: the empty token is never looked up. The identity comes from the
            // consumer's "preAuthorizedUser" property, and the token secret is empty, yet the
            // message signature is still checked at validateMessage below.
            if (isConsumerPreAuthorized(consumer) && token.equals("")) { //$NON-NLS-1$
                _logger.debug("Creating new accessor for pre-authorized consumer with empty token", new Object[0]); //$NON-NLS-1$
                //Create a pre-authorized accessor for an empty token.
                //We allow the secret to also be empty.
                accessor = new OAuthAccessor(consumer.createConsumer());
                accessor.accessToken = token;
                accessor.tokenSecret = ""; //$NON-NLS-1$
                accessor.setProperty(PROPERTY_USER_IDENTITY, consumer.getProperty("preAuthorizedUser")); //$NON-NLS-1$
            }
            else {
                _logger.debug("Retrieving specified token", new Object[0]); //$NON-NLS-1$
                    
                // Throws invalid_expired_token for an unknown or expired token, and otherwise
                // schedules an update of its access time.
                ImmutableAccessor iAccessor = lookupAndTouchAccessToken(token);
                
                // For consumers with the trusted property, enforceMatch is false, so they may
                // present an access token issued to a different consumer key.
                boolean enforceMatch = true;
                if (isConsumerTrusted(consumer)) {
                    enforceMatch = false;
                }
    
                accessor = createOAuthAccessor(iAccessor, consumer, enforceMatch);
            }
    
            // Runs last, since the signature check needs the token secret that the accessor now
            // carries; any failure surfaces as OAuthException or TeamRepositoryException.
            validateMessage(requestMessage, accessor);
    
            return accessor;
            
        } finally {
            _logger.traceLeave("getAccessor", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * Same lookup as the request-based getAccessor, but it has no OAuth message, so it checks
     * neither the signature, the nonce nor the timestamp. expireToken relies on this form.
     */
    private OAuthAccessor getAccessor(String consumerKey, String token) throws OAuthException, TeamRepositoryException {
        _logger.traceEnter("getAccessor(String, String)", new Object[0]); //$NON-NLS-1$
        try {
    
            if (consumerKey == null) {
                throw new OAuthProblemException("parameter_absent"); //$NON-NLS-1$;
            }
            _logger.debug("Value of consumerKey: \"%s\"", new Object[] { consumerKey }); //$NON-NLS-1$
    
            if (token == null) {
                throw new OAuthProblemException("parameter_absent"); //$NON-NLS-1$
            }
            _logger.debug("Value of token: \"%s\"", new Object[] { token }); //$NON-NLS-1$
    
            ImmutableConsumer consumer = lookupConsumer(consumerKey);
    
            if (consumer == null) {
                throw new OAuthProblemException("invalid_consumer_key"); //$NON-NLS-1$
            }
            _logger.debug("Value of consumer: \n\"%s\"", new Object[] { consumer }); //$NON-NLS-1$
    
            OAuthAccessor accessor;
            if (isConsumerPreAuthorized(consumer) && token.equals("")) { //$NON-NLS-1$
                _logger.debug("Creating new accessor for pre-authorized consumer with empty token", new Object[0]); //$NON-NLS-1$
                // Create a pre-authorized accessor for an empty token.
                // We allow the secret to also be empty.
                accessor = new OAuthAccessor(consumer.createConsumer());
                accessor.accessToken = token;
                accessor.tokenSecret = ""; //$NON-NLS-1$
                accessor.setProperty("userIdenity", consumer.getProperty("preAuthorizedUser")); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                _logger.debug("Retrieving specified token", new Object[0]); //$NON-NLS-1$
    
                ImmutableAccessor iAccessor = lookupAndTouchAccessToken(token);
                boolean enforceMatch = true;
                if (isConsumerTrusted(consumer)) {
                    enforceMatch = false;
                }
                accessor = createOAuthAccessor(iAccessor, consumer, enforceMatch);
            }
    
            return accessor;
        } finally {
            _logger.traceLeave("getAccessor(String, String)", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * Returns the live accessor for an access token or throws invalid_expired_token. On success it
     * records the access time through updateTokenAccessTimeInBackground, so the stored access time
     * catches up asynchronously and an expiry check may briefly see the older value.
     */
    private ImmutableAccessor lookupAndTouchAccessToken(String token) throws TeamRepositoryException, OAuthProblemException 
    {
        _logger.traceEnter("lookupAndTouchAccessToken", new Object[0]); //$NON-NLS-1$
        try {
            ImmutableAccessor iAccessor = this.accessorTokens.get(token);
            if (iAccessor == null) {
                throw new OAuthProblemException("invalid_expired_token"); //$NON-NLS-1$
            }
            _logger.debug("Accessor for token: \n\"%s\"", new Object[] { iAccessor }); //$NON-NLS-1$
            
            // An expired token is removed conditionally, so among racing callers only the one
            // whose removal succeeds cleans up the queue and the backup; every caller still gets
            // invalid_expired_token.
            if (isAccessorExpired(iAccessor)) {
                // remove the expired access token
                if (this.accessorTokens.remove(token, iAccessor)) {
                    synchronized (this.expiringAccessTokens) {
                        this.expiringAccessTokens.remove(iAccessor);
                    }
                    updateBackup(null, iAccessor.accessToken);
                }
                // throw the exception to inform the end user that the token is expired.
                _logger.debug("Throwing exception for invalid expired token", new Object[0]); //$NON-NLS-1$
                throw new OAuthProblemException("invalid_expired_token"); //$NON-NLS-1$
            }
            // Update the last access time of the token
            updateTokenAccessTimeInBackground(token);
    
            return iAccessor;
        } finally {
            _logger.traceLeave("lookupAndTouchAccessToken", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * Records this access in newTokenExpirations and makes sure exactly one background write is
     * pending per token on this node. For example: T is absent, so 1000 is put and a write is
     * scheduled; a later access at 1005 sees 1000 and replaces it; an older access at 990 sees
     * 1005 and stops. The write then stores the latest time.
     */
    private void updateTokenAccessTimeInBackground(final String token)
    {
        long newAccessTime = System.currentTimeMillis();
        
        while (true) {
            // The loop retries until the stored time is at least this access time, whether this
            // thread or another one put it there.
            Long oldExpiration = this.newTokenExpirations.get(token);
            // Only the thread whose putIfAbsent succeeds schedules the write; the continue then
            // re-reads the entry either way.
            if (oldExpiration == null) {
                // no newTokenExpiration in this node, try to create it and trigger a save
                if (this.newTokenExpirations.putIfAbsent(token, newAccessTime) == null) {
                    // Trigger an update with a new expiration time
                    this.executor.execute(
                        new Runnable() {
                            public void run() {
                                try {
                                    updateTokenExpirationInDistributedMap(token);
                                } catch (Throwable t) {
                                    // On failure the pending entry is dropped, so a later access
                                    // can schedule a fresh write.
                                    OAuthServiceProvider.this.newTokenExpirations.remove(token);
                                    String pattern = Messages.getServerString("OAuthServiceProvider.ErrorWhileUpdatingTokenExpiration"); //$NON-NLS-1$
                                    String message = NLS.bind(pattern, token);
                                    _logger.getLog().warn(message, t);
                                }
                            }
                        }
                    );
                }
                // check for another thread updating the newTokenExpiration
                // in any case, the newTokenExpiration has been created
                continue;
            }
            // Also covers the pass after this thread's own put: there the old value equals
            // newAccessTime, so the replace that follows swaps in an identical value, succeeds and
            // ends the loop.
            if (oldExpiration > newAccessTime) {
                // new token expiration already later than this thread's access time
                break;
            }
            // replace previous token expiration with this token's access time 
            if (this.newTokenExpirations.replace(token, oldExpiration, newAccessTime)) {
                break;
            }
        }
    }

    /**
     * Copies the latest pending access time into accessorTokens. It finishes only when it can
     * remove the exact value it handled; if a newer time arrived in the meantime, the removal
     * fails and the loop writes the newer one.
     */
    private void updateTokenExpirationInDistributedMap(String token) throws TeamRepositoryException 
    {
        while (true) {
            // A null entry means another write already finished the work for this token.
            Long newAccessTime = this.newTokenExpirations.get(token);
            if (newAccessTime == null) {
                return;
            }
            // The token may have been expired or removed meanwhile; then nothing is written, and
            // only the pending entry is cleared.
            ImmutableAccessor immutableAccessor = this.accessorTokens.get(token);
            if (immutableAccessor != null) {
                // Accessors stored by createAccessToken always carry this property, so unboxing it
                // in the comparison below does not meet null for them.
                Long lastTime = (Long) immutableAccessor.getProperty(PROPERTY_ACCESS_TIME);
                // only update when newTokenExpiration has a later access time than the current accessorToken
                if (lastTime <= newAccessTime) {
                    // setProperty's result is what gets stored; the old accessor is replaced in
                    // the map, not changed in place.
                    ImmutableAccessor newAccessor = immutableAccessor.setProperty(PROPERTY_ACCESS_TIME, newAccessTime);
                    // replace succeeds only if the map still holds the accessor read above. If
                    // another node changed it, the queue and the backup are left alone.
                    if (this.accessorTokens.replace(token, immutableAccessor, newAccessor)) {
                        _logger.debug("Updated the last access time of token %s to be %d", new Object[]{token,newAccessTime}); //$NON-NLS-1$
                        // The queue orders by access time, so the element is removed and re-added
                        // instead of being updated in place.
                        synchronized (this.expiringAccessTokens) {
                            this.expiringAccessTokens.remove(immutableAccessor);
                            this.expiringAccessTokens.add(newAccessor);
                        }
                        // Old and new token strings are the same here, so the backup entry is
                        // removed and put back.
                        updateBackup(newAccessor.accessToken, immutableAccessor.accessToken);
                    }
                }
            }
            // Conditional on the value handled in this pass, so a time stored by a concurrent
            // access survives and is written in the next pass.
            if (this.newTokenExpirations.remove(token, newAccessTime)) {
                return;
            }
        }
    }

    /**
     * True when the token is idle past oauth.accessToken.timeout, or when its consumer key is
     * short-lived and the token is older than oauth.kasMaxTime. A repository error while reading
     * the short-lived map counts as not expired.
     */
    private boolean isAccessorExpired(ImmutableAccessor accessor)
    {
        _logger.traceEnter("isAccessorExpired : "+accessor.consumerKey, new Object[0]); //$NON-NLS-1$
        
        // Both settings are in seconds. With a timeout of 3600, a token last used two hours ago
        // has an age of 7,200,000 ms, which is more than 3,600,000 ms, so it is expired.
        Long timeout = getLongConfigProperty("oauth.accessToken.timeout"); //$NON-NLS-1$
        Long kasTimeout = getLongConfigProperty(PROPERTY_SHORT_LIVED_KAS_MAX_TIME);
        
        /*
         * Time elapsed since the last access of the token.
         */
        long tokenAgeInMs = getTokenAgeInMs(accessor);
        
        try {
            // A timeout of zero or less turns idle expiry off, leaving only the short-lived rule
            // below.
            if (timeout > 0 && tokenAgeInMs > timeout * 1000L) {
                _logger.debug("Returning true for expired token", new Object[0]); //$NON-NLS-1$
                return true;
            }
            
            // Loops only when the conditional removal below loses a race with a change to the used
            // flag.
            while (true) {
                // No entry means the consumer key is not short-lived, so the idle rule alone
                // decides.
                Boolean used = this.shortLivedKAS.get(accessor.consumerKey);
                if (used == null) {
                    _logger.debug("Returning false for expired token", new Object[0]); //$NON-NLS-1$
                    return false;
                }
                
                // The used flag does not change the limit. With kasMaxTime 300, an age of 301,000
                // ms exceeds 300,000 ms whether the key was used or not.
                if (tokenAgeInMs > kasTimeout * 1000L) {
                    if (this.shortLivedKAS.remove(accessor.consumerKey, used)) {
                        // The short-lived entry was removed, so later checks for any token of this
                        // consumer key find no entry and fall back to the idle timeout alone.
                        _logger.debug("Returning true for %s token (>%d seconds age)", new Object[] {(used ? "used" : "unused"), kasTimeout}); //$NON-NLS-1$ //$NON-NLS-2$
                        return true;
                    }
                    // Removal fails when getAccessToken flipped the flag between the read and the
                    // remove; the loop reads the flag again and re-evaluates.
                    _logger.warn("Failed to remove expired short-lived key: %s. Rechecking...", new Object[] {accessor.consumerKey}); //$NON-NLS-1$
                    continue;
                }
                
                _logger.debug("Returning false for expired token (used=%b)", new Object[] {used}); //$NON-NLS-1$
                return false;
            }
        } catch (TeamRepositoryException e) {
            // Any TeamRepositoryException from the short-lived map makes the token count as valid.
            _logger.warn("Failed to test short-lived key: %s, %s. Will return false as if the key is not expired", new Object[] {accessor.consumerKey, e.toString()}); //$NON-NLS-1$
            return false;
        } finally {
            _logger.traceLeave("isAccessorExpired", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * Get the age (in milliseconds) of the ImmutableAccessor token. The token's
     * age is computed by subtracting the token's last access time from the
     * current time.
     * 
     * @param iAccessor The accessor to get the age.
     * 
     * @return The age of the token.
     */
    static private long getTokenAgeInMs(ImmutableAccessor iAccessor) {
        // The accessor must carry PROPERTY_ACCESS_TIME; without it, unboxing throws
        // NullPointerException.
        Long accessTime = (Long) iAccessor.getProperty(PROPERTY_ACCESS_TIME);
        // Uses the current clock, so the same accessor grows older on every call.
        long tokenAgeInMs = System.currentTimeMillis() - accessTime.longValue();
        return tokenAgeInMs;
    }

    /**
     * Wraps the servlet request as an OAuthMessage whose URL is used to check the signature. A
     * null URL lets OAuthServlet build the URL from the request.
     */
    private OAuthMessage getOAuthMessage(HttpServletRequest request) {

        _logger.traceEnter("getOAuthMessage", new Object[0]); //$NON-NLS-1$

        _logger.debug("Value of incoming request: %s", //$NON-NLS-1$
                new Object[] { RequestStringAdapter.getInstance(request, TeamServiceContext.getCurrent().getHttpServlet()) });
        
        // if flag is set, build the URL ourselves to respect Host Header
        String URL = null;
        // The repository service property decides whether the URL is built from the Host header
        // rather than left to OAuthServlet.
        IComponentProperties repoProperties = RepositoryServiceProperties.INSTANCE;
        if (repoProperties.getBooleanProperty("com.ibm.team.repository.service.internal.manuallyProcessHostHeader")) { //$NON-NLS-1$
            String hostHeader = request.getHeader("Host"); //$NON-NLS-1$
            URL = request.getRequestURL().toString();
            // The regex replaces everything between "://" and the next "/" with the Host header,
            // so an internal host and port such as inner:9443 becomes whatever host and port the
            // client addressed. Without a Host header, the request URL is used unchanged.
            if (hostHeader != null) {
                // replace hostname and port in the case of non-80
                URL = URL.replaceFirst("://[^/]*/", "://"+hostHeader+"/"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                _logger.debug("Rebuilt URL with hostheader \"%s\" : \"%s\"", new Object[] {hostHeader, URL}); //$NON-NLS-1$
            }
        }

        // The URL chosen here must match the one the consumer signed, or signature validation
        // fails.
        OAuthMessage requestMessage = OAuthServlet.getMessage(request, URL);
        _logger.debug("Returning OAuthMessage: \"%s\"", new Object[] { requestMessage }); //$NON-NLS-1$
        _logger.traceLeave("getOAuthMessage", new Object[0]); //$NON-NLS-1$
        return requestMessage;
    }

    private boolean isConsumerTrusted(ImmutableConsumer consumer) {

        // Only Boolean.TRUE counts; a missing value, or a value of another type, means the
        // consumer does not have the trusted property.
        return Boolean.TRUE.equals(consumer.getProperty("trusted")); //$NON-NLS-1$
    }

    private boolean isConsumerPreAuthorized(ImmutableConsumer consumer) {
        // Any non-null "preAuthorizedUser" makes the consumer pre-authorized; getAccessor then
        // accepts an empty token for it.
        if (consumer.getProperty("preAuthorizedUser") != null) { //$NON-NLS-1$
            return true;
        }

        return false;
    }

    /**
     * Removes the token's entry and returns it, or throws invalid_expired_token when absent. The
     * removal is conditional on the value just read, so among concurrent callers one wins and the
     * others loop, find the entry gone and get the exception.
     */
    private <E> E lookupAndRemoveToken(String token, IDistributedMap<String, E> lookupTable) throws OAuthProblemException, TeamRepositoryException {

        E e;
        do {
            e = lookupTable.get(token);
                if (e == null) {
                    OAuthProblemException problem = new OAuthProblemException("invalid_expired_token"); //$NON-NLS-1$
                    throw problem;
                }               
        } while (!lookupTable.remove(token, e));

        return e;
    }

    private void validateMessage(OAuthMessage requestMessage, OAuthAccessor accessor) throws OAuthException, TeamRepositoryException {
        _logger.traceEnter("validateMessage", new Object[0]); //$NON-NLS-1$

        _logger.debug("OAuthMessage \n\"%s\"", new Object[] { requestMessage }); //$NON-NLS-1$

        try {
            // The validator checks the message against the accessor's consumer and token secrets.
            validator.validateMessage(requestMessage, accessor);
        } catch (OAuthException e) {
            _logger.debug("OAuthException \"%s\" raised: \"%s\"", new Object[] { e.getClass().getName(), e.getMessage() }); //$NON-NLS-1$
            throw e;
        } catch (Exception e) {
            _logger.debug("Exception \"%s\" raised: \"%s\"", new Object[] { e.getClass().getName(), e.getMessage() }); //$NON-NLS-1$
            // Exceptions that are not OAuthException are wrapped, so callers that answer OAuth
            // problems do not catch them and they travel up as repository errors.
            throw new TeamRepositoryException("The OAuth request failed to be validated.", e); //$NON-NLS-1$
        } finally {
            _logger.traceLeave("validateMessage", new Object[0]); //$NON-NLS-1$
        }
    }
    
    private boolean isConsumerLinkedToComponent(OAuthConsumer consumer) 
    {
        // Any non-null "componentId" property links the consumer to a component.
        String componentId = (String) consumer.getProperty("componentId"); //$NON-NLS-1$
        if (componentId != null) {
            return true;
        }

        return false;
    }

    /**
     * Authenticates the request immediately and defers the servlet call to the returned runnable.
     * Thread-local overrides are applied only inside run, so they cover exactly the delegated
     * service call and are undone afterwards.
     */
    private IAuthRequestHandlerRunnable handleProxiedRequest(HttpServletRequest request, HttpServletResponse response, final IRequestHandler servlet) throws TeamRepositoryException, ServletException, IOException {
        _logger.traceEnter("handleProxiedRequest", new Object[0]); //$NON-NLS-1$

        try {
            OAuthAccessor accessor;
    
            final UserIdentity identity;
            try {
                // The identity is whatever the accessor holds under PROPERTY_USER_IDENTITY: the
                // approver's UserIdentity, or the consumer's "preAuthorizedUser" value on the
                // empty-token path.
                accessor = getAccessor(request);
    
                identity = (UserIdentity) accessor.getProperty(PROPERTY_USER_IDENTITY);
    
            } catch (OAuthException e) {
                _logger.debug("Throwing OAuthException \"%s\": \"%s\"", new Object[] { e.getClass().getName(), e.getMessage() }); //$NON-NLS-1$
                // The OAuth error response is written before the check below logs anything.
                handleOAuthException(response, e, getRealm());
                
                // If the exception is specifically a timestamp_refused, log a
                // warning message. This is likely caused by a clock
                // synchronization problem.
                if (e.getMessage().equals("timestamp_refused")) { //$NON-NLS-1$
                    String message = Messages.getServerString("OAuthServiceProvider.clockSynchProblem"); //$NON-NLS-1$
                    _logger.warn(message);
                }
                
                return IAuthRequestHandlerRunnable.HANDLED;
            }
            // Computed once, before the runnable exists, so run does not look the consumer up
            // again.
            final boolean isComponentKey = isConsumerLinkedToComponent(accessor.consumer);
            return new IAuthRequestHandlerRunnable() {
                public boolean run() throws IOException, ServletException {
                    // The SecurityHelper request flag is cleared for the whole call and its
                    // previous value is restored in the outermost finally.
                    Boolean oldValue = SecurityHelper.setCouldBeSCRFAttack(false);
                    try {
                        // The previous override values are saved so the finally below can restore
                        // them, even when they were null.
                        Boolean oldAdminAccess = AdminAccessOverride.getAdminAccessAllowed();
                        Boolean oldLicenceCheck = LicenseCheckOverride.getSkipAdminLicenseChecks();
                        try {
                            // Consumers linked to a component get admin access and skip admin
                            // license checks for this one call.
                            if (isComponentKey)
                            {
                                AdminAccessOverride.setAdminAccessAllowed(Boolean.TRUE);
                                LicenseCheckOverride.setSkipAdminLicenseChecks(Boolean.TRUE);
                            }
                            
                            // Set before the servlet runs so that getCurrentConsumer can answer
                            // during the call.
                            currentConsumers.set(accessor.consumer.consumerKey);
                            
                            try {
                                // The request is wrapped so that the servlet sees the token's
                                // identity.
                                HttpServletRequest delegatedRequest = new DelegatedOAuthRequest(request, identity);
                                
                                // The servlet sees the token, the token secret, the consumer key
                                // and the consumer secret through AuthContext while it runs.
                                AuthContext authContext = AuthContext.getCurrent();
                                authContext.setAuthType("oauth"); //$NON-NLS-1$
                                authContext.setToken(accessor.accessToken);
                                authContext.setSecret(accessor.tokenSecret);
                                authContext.setAppToken(accessor.consumer.consumerKey);
                                authContext.setAppSecret(accessor.consumer.consumerSecret);
                                
                                servlet.service(delegatedRequest, response);
                            }
                            finally {
                                // AuthContext is cleared rather than restored, and the consumer
                                // thread-local is reset to null.
                                AuthContext.setCurrent(null);
    
                                currentConsumers.set(null);
                            }
                        } finally {
                            // Restored in the reverse order of how they were set, inside the outer
                            // finally that restores the request flag.
                            AdminAccessOverride.setAdminAccessAllowed(oldAdminAccess);
                            LicenseCheckOverride.setSkipAdminLicenseChecks(oldLicenceCheck);
                        }
                    } finally {
                        SecurityHelper.setCouldBeSCRFAttack(oldValue);
                    }
                    
                    return true;
                }
            };
        
        } finally {
            _logger.traceLeave("handleProxiedRequest", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * Expires the access token that a fully signed request carries. Validation failures are
     * answered as OAuth problems and nothing is removed.
     */
    public void handleExpireTokenRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException, ServletException {
        _logger.traceEnter("handleExpireTokenRequest", new Object[0]); //$NON-NLS-1$

        try {
            OAuthAccessor accessor;
            try {
                accessor = getAccessor(request);
            } catch (OAuthException e) {
                handleOAuthException(response, e, getRealm());
                return;
            }

            // The removal is unconditional. The local queue keeps its element until pruning finds
            // that the map no longer holds that accessor.
            this.accessorTokens.remove(accessor.accessToken);
            updateBackup(null, accessor.accessToken);
            response.setStatus(HttpServletResponse.SC_OK);
        } finally {
            _logger.traceLeave("handleExpireTokenRequest", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * Expires a token by consumer key and token string without any signature check, using the
     * message-free getAccessor. An unknown consumer or an unknown or expired token throws an
     * OAuthProblemException.
     */
    public void expireToken(String consumerKey, String token) throws OAuthException, TeamRepositoryException {
        
        _logger.traceEnter("expireToken", new Object[0]); //$NON-NLS-1$
        try {
            
            if (consumerKey == null) {
                throw new OAuthProblemException("parameter_absent"); //$NON-NLS-1$
            }

            if (token == null) {
                throw new OAuthProblemException("parameter_absent"); //$NON-NLS-1$
            }

            ImmutableConsumer consumer = lookupConsumer(consumerKey);

            if (consumer == null) {
                throw new OAuthProblemException("invalid_consumer_key"); //$NON-NLS-1$
            }
            _logger.debug("Value of consumer: \n\"%s\"", new Object[] { consumer }); //$NON-NLS-1$


            // Also schedules an access-time write, which then finds no entry and only clears its
            // pending record.
            OAuthAccessor accessor = getAccessor(consumerKey, token);
            
            this.accessorTokens.remove(accessor.accessToken);
            updateBackup(null, accessor.accessToken);

        } finally {
            _logger.traceLeave("expireToken", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * First step of the OAuth flow: checks the consumer's signature with no token and issues a new
     * request token and secret. The callback rules depend on the configured OAuthVersion, and the
     * response is form-encoded.
     */
    public void handleRequestTokenRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException,
            ServletException {
        _logger.traceEnter("handleRequestTokenRequest", new Object[0]); //$NON-NLS-1$

        try {
            OAuthMessage requestMessage = getOAuthMessage(request);

            ImmutableConsumer consumer;
            try {
                String consumerKey = requestMessage.getConsumerKey();
                if (consumerKey == null) {
                    throw new OAuthProblemException("parameter_absent"); //$NON-NLS-1$
                }
                _logger.debug("Value of consumerKey: \"%s\"", new Object[] { consumerKey }); //$NON-NLS-1$
                consumer = lookupConsumer(consumerKey);
                if (consumer == null) {
                    throw new OAuthProblemException("invalid_consumer_key"); //$NON-NLS-1$
                }
                _logger.debug("Value of consumer: \n\"%s\"", new Object[] { consumer }); //$NON-NLS-1$
                _logger.debug("Creating new accessor from consumer", new Object[0]); //$NON-NLS-1$
                // The accessor carries only the consumer, so validation checks the consumer's
                // signature with an empty token secret.
                OAuthAccessor accessor = new OAuthAccessor(consumer.createConsumer());

                // Merely validate the request - this will throw an exception if
                // the message is bogus.
                validateMessage(requestMessage, accessor);
            } catch (OAuthException exp) {
                handleOAuthException(response, exp, getRealm());
                return;
            }

            ImmutableAccessor accessor = null;

            // Got a clean validation - generate some server distributed tokens
            // and secrets
            String newRequestSecret = this.secretGenerator.getNextToken();
            
            // The request secret is generated before the callback is handled, because the
            // compatibility header below embeds it in the callback.
            String callbackURL = null;
            
            OAuthVersion configuredOAuthVersion = getConfiguredOAuthVersion();

            // Under OAuth10, a callback sent with the request-token request is ignored and never
            // stored.
            if (configuredOAuthVersion != OAuthVersion.OAuth10) {
                callbackURL = requestMessage.getParameter(OAUTH_CALLBACK);
            }

            // Make sure we reject the request early
            if (configuredOAuthVersion == OAuthVersion.OAuth10a) {
                // Under OAuth10a a callback is required; its absence is answered with
                // oauth_parameters_rejected before any token is created.
                if (callbackURL == null) {
                    handleOAuthException(response, new OAuthProblemException("oauth_parameters_rejected"), getRealm()); //$NON-NLS-1$
                    return;
                }
            }

            // "oob" is stored as it is, and handleAuthorizeRequest later turns it into an empty
            // callback.
            if (callbackURL != null && !callbackURL.equals("oob")) { //$NON-NLS-1$
                String compatHeaderVal = request.getHeader(X_JAZZ_OAUTH_CALLBACK_COMPAT);
    
                // If there is a compat header value, transform the incoming
                // callback into a compat callback using the value.
                if (compatHeaderVal != null) {
                    // The header value becomes a parameter name and the request secret its value,
                    // so a callback "cb" with header value H and secret S becomes "cb?H=S".
                    callbackURL = addParamsToCallbackURL(callbackURL, OAuth.newList(new String[] { compatHeaderVal, newRequestSecret }));
                }
            }

            String newRequestToken;
            // Retries with a new token until putIfAbsent finds the slot free; the secret stays the
            // same across attempts.
            do {
                newRequestToken = generateTokenCode();

                accessor = new ImmutableAccessor(consumer.consumerKey, newRequestToken, null, newRequestSecret);

                if (callbackURL != null) {
                    _logger.debug("Setting callbackURL \"%s\" on accessor", new Object[] { callbackURL }); //$NON-NLS-1$
                    accessor = (ImmutableAccessor) accessor.setProperty(OAUTH_CALLBACK, callbackURL);
                }

            } while (this.pendingRequestTokens.putIfAbsent(newRequestToken, accessor) != null);

            response.setContentType("application/x-www-form-urlencoded"); //$NON-NLS-1$
            response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
            OutputStream out = response.getOutputStream();
            try {
                // net.oauth's newList pairs consecutive strings as name and value.
                List<OAuth.Parameter> parmList = OAuth.newList(new String[] { OAuth.OAUTH_TOKEN, accessor.requestToken, OAuth.OAUTH_TOKEN_SECRET, accessor.tokenSecret });

                // oauth_callback_confirmed is sent only when a callback was stored on the
                // accessor.
                if (callbackURL != null) { 
                    parmList.add(new OAuth.Parameter(OAUTH_CALLBACK_CONFIRMED, "true")); //$NON-NLS-1$
                }
                
                OAuth.formEncode(parmList, out);
            } finally {
                out.close();
            }

        } finally {
            _logger.traceLeave("handleRequestTokenRequest", new Object[0]); //$NON-NLS-1$
        }
    }
    
    public boolean isRegisteredConsumer(String consumerKey) throws TeamRepositoryException {
        return getInternalOauthConsumerRegistrationService().isRegisteredConsumer(consumerKey);
    }
    
    public OAuthConsumerRegistrationDTO getConsumer(String consumerKey) throws TeamRepositoryException {
        return getInternalOauthConsumerRegistrationService().getConsumer(consumerKey);
    }

    /**
     * Second step of the flow. A GET normally shows a consent page that posts back to the same
     * URI. Other requests, or consumers with the trusted property and an accepted callback, record
     * the decision through markTokenApproval and then show a result page or redirect to the
     * callback with the token and any verifier.
     */
    public void handleAuthorizeRequest(HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException, ServletException,
            IOException {
        _logger.traceEnter("handleAuthorizeRequest", new Object[0]); //$NON-NLS-1$
    
        try {
            OAuthMessage message = getOAuthMessage(request);
    
            // A request parameter takes precedence over the token parsed from the OAuth message.
            String token = request.getParameter(OAuth.OAUTH_TOKEN);
    
            if (token == null) {
                token = message.getToken();
            }
    
            // Display name used when the token is unknown or the consumer has no "name".
            String consumerName = Messages.getClientString("OAuthServiceProvider.Authorization_UnknownServer"); //$NON-NLS-1$
    
            if (token == null) {
                _logger.debug("Message contains no token - returning error", new Object[0]); //$NON-NLS-1$
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The token paramter is missing"); //$NON-NLS-1$
                return;
            }
    
            // Only a GET shows the dialog by default. Other methods are treated as carrying the
            // user's decision in "authorize".
            boolean presentAuthorizationDialogToUser = false;
            if ("GET".equals(request.getMethod())) { //$NON-NLS-1$
                presentAuthorizationDialogToUser = true;
            }
    
            // An unknown token leaves the accessor null. The flow goes on with the default name
            // and no stored callback, and markTokenApproval decides the outcome.
            ImmutableAccessor accessor = this.pendingRequestTokens.get(token);
            _logger.debug("Value of retrieved ImmutableAccessor: \n%s", new Object[] { accessor }); //$NON-NLS-1$
    
            boolean trustedConsumer = false;
            if (accessor != null) {
                ImmutableConsumer consumer = lookupConsumer(accessor.consumerKey);
                _logger.debug("Value of ImmutableConsumer: \n%s", new Object[] { consumer }); //$NON-NLS-1$
                trustedConsumer = isConsumerTrusted(consumer);
                // Consumers with the trusted property are approved without a dialog. A 1.0-style
                // callback may switch the dialog back on below.
                if (trustedConsumer) {
                    _logger.debug("Consumer is trusted - set authorize to 'true', and presentDialog to 'false'", new Object[0]); //$NON-NLS-1$
                    message.addParameter("authorize", Boolean.TRUE.toString()); //$NON-NLS-1$
                    presentAuthorizationDialogToUser = false;
                }
                String tempName = (String) consumer.getProperty("name"); //$NON-NLS-1$
                if (tempName != null) {
                    _logger.debug("Value of tempName: \"%s\"", new Object[] { tempName }); //$NON-NLS-1$
                    consumerName = tempName;
                }
            }
    
            OAuthVersion configuredOAuthVersion = getConfiguredOAuthVersion();
            
            String callbackURL = null;
            
            boolean handlingOAuth10a = false;
            
            // A callback stored at request-token time marks the 1.0a flow.
            if (accessor != null) {
                // Is there a callback provided per OAuth 1.0a?
                callbackURL = (String) accessor.getProperty(OAUTH_CALLBACK);
            }
    
            // Handle OAuth 1.0a
            if (callbackURL != null) {
    
                // Under OAuth10, handleRequestTokenRequest never stores a callback, so this case
                // arises only when the setting changed between the two steps.
                if (configuredOAuthVersion == OAuthVersion.OAuth10) {
                    handleOAuthException(response, new OAuthProblemException("oauth_parameters_rejected"), getRealm()); //$NON-NLS-1$
                    return;
                }
    
                handlingOAuth10a = true;
    
                _logger.debug("Callback available per 1.0a spec: \"%s\"", new Object[] { callbackURL }); //$NON-NLS-1$
                // "oob" becomes an empty callback, so the user sees the result page instead of a
                // redirect.
                if (callbackURL.trim().equals("oob")) { //$NON-NLS-1$
                    // Consumer can handle the verifier returned in the request
                    // page.
                    callbackURL = ""; //$NON-NLS-1$
                }
            }
            // Check the callback URL in the message as per OAuth 1.0 spec
            else {
                // In the 1.0 flow the callback arrives on the authorize request itself, and
                // OAuth10a refuses that form.
                callbackURL = message.getParameter(OAUTH_CALLBACK);
                
                if (callbackURL != null && configuredOAuthVersion == OAuthVersion.OAuth10a) {
                    handleOAuthException(response, new OAuthProblemException("oauth_parameters_rejected"), getRealm()); //$NON-NLS-1$
                    return;
                }
                // No callback at all is treated like an out-of-band one: the result page is shown.
                if (callbackURL == null) {
                    callbackURL = ""; //$NON-NLS-1$
                }
                
                _logger.debug("Callback available per 1.0 spec: \"%s\"", new Object[] { callbackURL }); //$NON-NLS-1$
                
                // Make sure that calling back is allowed.
                // Only trusted consumer callbacks need to be verified.
                if (trustedConsumer && callbackURL.trim().length() > 0 && !"POST".equalsIgnoreCase(request.getMethod())) { //$NON-NLS-1$
                    // Reached only for consumers with the trusted property, a non-empty callback
                    // and a method other than POST. If ITrustedCallbackService rejects the URL, a
                    // warning is logged and the dialog is shown after all.
                    _logger.debug("Testing specified callback trust", new Object[0]); //$NON-NLS-1$
                    boolean isTrustedCallback = isTrustedCallbackUrl(callbackURL);
                    if (!isTrustedCallback) {
                        String msg = NLS.bind(Messages.getServerString("OAuthServiceProvider.Authorization_UntrustedConsumerWarning"), //$NON-NLS-1$
                                consumerName, //
                                new Object[] { callbackURL, getClass().getSimpleName()});
                        _logger.warn(msg);
                    }
                    // an untrusted callback requires the user's authorization
                    presentAuthorizationDialogToUser = !isTrustedCallback;
                }
            }
            // Trimmed once here, so the length checks below treat a blank callback as empty.
            callbackURL = callbackURL.trim();
            // The dialog form submits the token and callback back to this same URI, which arrives
            // as the decision branch below.
            if (presentAuthorizationDialogToUser) {
                // Display the authorization dialog ...
                
                String repoURL = getRequestRepositoryURL();
                // The remote user appears only in the displayed text; the approving identity is
                // taken later from UserIdentityHelper.
                String userId = request.getRemoteUser(); 
    
                Template authorizationTemplate = readTemplateHtml("authorize.html"); //$NON-NLS-1$
                authorizationTemplate.substitute("oauth-request-token", token); //$NON-NLS-1$
                authorizationTemplate.substitute("oauth-callback", callbackURL); //$NON-NLS-1$
                // The URI will be the step after the authorize request has been
                // processed by the user
                authorizationTemplate.substitute("authorize-url", request.getRequestURI()); //$NON-NLS-1$
                authorizationTemplate.substitute("no-button-text", Messages.getClientString("OAuthServiceProvider.Authorization_NoButton")); //$NON-NLS-1$ //$NON-NLS-2$
                authorizationTemplate.substitute("yes-button-text", Messages.getClientString("OAuthServiceProvider.Authorization_YesButton")); //$NON-NLS-1$ //$NON-NLS-2$
    
                String moreDetailsText = NLS.bind(Messages.getClientString("OAuthServiceProvider.Authorization_MoreDetailsText"), //$NON-NLS-1$ 
                        consumerName, new Object[] { repoURL, userId }); 
                authorizationTemplate.substitute("more-text-details", moreDetailsText); //$NON-NLS-1$
                authorizationTemplate.substitute("more-text-label", Messages.getClientString("OAuthServiceProvider.Authorization_MoreDetailLabel")); //$NON-NLS-1$
                
                authorizationTemplate.substitute("title", Messages.getClientString("OAuthServiceProvider.Authorization_Title")); //$NON-NLS-1$ //$NON-NLS-2$
                authorizationTemplate.substitute("directions-text", Messages.getClientString("OAuthServiceProvider.Authorization_Directions")); //$NON-NLS-1$
                String collaborationText = NLS.bind(Messages.getClientString("OAuthServiceProvider.Authorization_Summary"), //$NON-NLS-1$ 
                        consumerName, new Object[] { repoURL, userId }); 
                authorizationTemplate.substitute("collaboration-text", collaborationText); //$NON-NLS-1$
    
                _logger.debug("Responding by presenting authorization dialog", new Object[0]); //$NON-NLS-1$
                respondWithTemplate(response, authorizationTemplate);
            } else {
                
                try {
                    // For consumers with the trusted property this parameter was added to the
                    // message above, so they never reach parameter_absent.
                    String authorizeString = message.getParameter("authorize"); //$NON-NLS-1$
                    if (authorizeString == null) {
                        throw new OAuthProblemException("parameter_absent"); //$NON-NLS-1$
                    }
                    // Any value other than "true", ignoring case, counts as a denial.
                    boolean authorize = Boolean.parseBoolean(authorizeString);
    
                    final UserIdentity identity = UserIdentityHelper.getUserIdentity(request);
    
                    IUserInfoProvider provider = new IUserInfoProvider() {
                        public boolean isUserInRole(String role) {
                            return identity.isUserInRole(role);
                        }
    
                        public String getUserId() {
                            return identity.getUserId();
                        }
                    };
    
                    // A verifier is generated only for 1.0a with a real callback. In the
                    // out-of-band 1.0a case no verifier is issued, so handleAccessTokenRequest
                    // then rejects any verifier the consumer sends.
                    ImmutableAccessor approvedToken = markTokenApproval(token, provider, authorize, handlingOAuth10a && callbackURL.length() > 0);
                    // An empty callback means out of band: render a page stating whether the
                    // consumer was authorized.
                    if (callbackURL.length() == 0) {
    
                        Template authorizationResultTemplate = readTemplateHtml("authorize-result.html"); //$NON-NLS-1$
    
                        String repoURL = getRequestRepositoryURL();
                        String userId = request.getRemoteUser(); 
                        String text;
                        if (authorize) {
                            text = NLS.bind(Messages.getClientString("OAuthServiceProvider.AuthorizationResult_Authorized"), //$NON-NLS-1$ 
                                    consumerName, new Object[] { repoURL, userId }); 
    
                        } else {
                            text = NLS.bind(Messages.getClientString("OAuthServiceProvider.AuthorizationResult_NotAuthorized"), //$NON-NLS-1$ 
                                    consumerName, new Object[] { repoURL, userId }); 
                        }
                        authorizationResultTemplate.substitute("title", Messages.getClientString("OAuthServiceProvider.Authorization_Title")); //$NON-NLS-1$ //$NON-NLS-2$
                        authorizationResultTemplate.substitute("result-text", text); //$NON-NLS-1$ 
                        respondWithTemplate(response, authorizationResultTemplate);
    
                    } else {
    
                        String oauthVerifierCode = null;
    
                        // If there is no approved token that is accepted for
                        // this request (ie: denied access)
                        // then set the oauthVerifierCode to null
                        if (approvedToken != null) {
                            // An approved token carries the verifier made by markTokenApproval, or
                            // none for the 1.0 flow.
                            oauthVerifierCode = (String) approvedToken.getProperty(OAUTH_VERIFIER);
                        } else {
                            // On denial in 1.0a, a random verifier is still sent; it is stored
                            // nowhere, and the token is not in acceptedRequestTokens, so an
                            // exchange attempt fails with invalid_expired_token.
                            if (handlingOAuth10a) {
                                // Create random verifier
                                oauthVerifierCode = generateTokenCode();
                            }
                        }
    
                        // The callback always receives the request token, plus the verifier when
                        // there is one.
                        List<OAuth.Parameter> params = OAuth.newList(new String[] { OAuth.OAUTH_TOKEN, token });
                        if (oauthVerifierCode != null) {
                            // Add the verifier code
                            params.add(new OAuth.Parameter(OAUTH_VERIFIER, oauthVerifierCode));
                        }
    
                        callbackURL = addParamsToCallbackURL(callbackURL, params);
    
                        // IE8 and later get an HTML page that performs the redirect; other clients
                        // get a plain 302 with a Location header.
                        if (HttpUtil.isIE8OrAbove(request)) {
                            // Display a redirect page that performs the
                            // redirect for IE8 and above.
                            Template redirectTemplate = readTemplateHtml("redirect.html"); //$NON-NLS-1$
                            redirectTemplate.substitute("redirect-url", callbackURL); //$NON-NLS-1$
                            respondWithTemplate(response, redirectTemplate);
                        } else {
                            // simply redirect to callback URL
                            response.setHeader("Location", callbackURL); //$NON-NLS-1$
                            response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
                        }
                    }
                } catch (OAuthException exp) {
                    handleOAuthException(response, exp, getRealm());
                    return;
                }
            }

        } finally {
            _logger.traceLeave("handleAuthorizeRequest", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * Requires a non-blank URL; callers check the length before calling. The decision itself
     * belongs to ITrustedCallbackService.
     */
    private boolean isTrustedCallbackUrl(String url) {
        if (url == null || url.trim().length() == 0) {
            throw new IllegalArgumentException("url must not be null or empty");  //$NON-NLS-1$ 
        }
        
        _logger.traceEnter("isTrustedCallbackUrl: \"%s\"", new Object[] { url }); //$NON-NLS-1$
        try {
            ITrustedCallbackService service = (ITrustedCallbackService)getService(ITrustedCallbackService.class);
            return service.isTrustedCallbackUrl(url);
        }
        finally {
            _logger.traceLeave("isTrustedCallbackUrl", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * Re-read on every call, so a configuration change affects the next request at once.
     */
    private OAuthVersion getConfiguredOAuthVersion() {
        String versionProp = getStringConfigProperty(PROPERTY_OAUTH_VERSION);
        return OAuthVersion.fromString(versionProp);
    }

    /**
     * Always answers 200 with the template rendered as UTF-8 HTML, and closes the stream
     * afterwards.
     */
    private void respondWithTemplate(HttpServletResponse response, Template authorizationTemplate) throws IOException,
            UnsupportedEncodingException {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(MediaType.HTML.toString());
        response.setCharacterEncoding(CharsetEncoding.UTF8.toString());
        ServletOutputStream outputStream = response.getOutputStream();
        try {
            outputStream.write(authorizationTemplate.getBytes(CharsetEncoding.UTF8.toString()));
        } finally {
            outputStream.close();
        }
    }

    private ImmutableConsumer lookupConsumer(String consumerKey) throws TeamRepositoryException  {        
        return getInternalOauthConsumerRegistrationService().lookupConsumer(consumerKey);
    }

    /**
     * Adds form-encoded parameters to the callback's query string while keeping any fragment last.
     * "cb?x=1#f" plus oauth_token=T gives "cb?x=1&oauth_token=T#f"; "cb" gives "cb?oauth_token=T".
     */
    private String addParamsToCallbackURL(String callbackURL, List<OAuth.Parameter> parms) throws IOException {

        // Group 1 is the shortest prefix, group 2 an optional query up to "#", and group 3 an
        // optional fragment; both optional groups are anchored at the end of the string.
        Pattern queryPattern = Pattern.compile("^(.*?)([?][^#]*)?(#.*)?$"); //$NON-NLS-1$
        Matcher matches = queryPattern.matcher(callbackURL);
        // Every group after the lazy prefix is optional, so any string matches. The call is still
        // needed before group() can be read.
        matches.matches();

        String prefix = matches.group(1);
        String query = matches.group(2);
        String fragment = matches.group(3);
        if (fragment == null) {
            fragment = ""; //$NON-NLS-1$
        }

        String newParms = OAuth.formEncode(parms);

        // An existing query is extended with "&", while a missing one starts with "?".
        if (query != null && query.trim().length() > 0) {
            query = query + '&' + newParms;
        } else {
            query = '?' + newParms;
        }

        return prefix + query + fragment;
    }

    /**
     * The template is looked up relative to this class.
     */
    private Template readTemplateHtml(String templateFile) throws IOException {
        return Template.loadTemplate(templateFile, this.getClass());
    }

    /**
     * Records one decision per request token. A pending token is removed; on approval it gets the
     * user details, an optional verifier, and is stored as accepted. A repeated approval of an
     * accepted token returns it; a denial of an accepted token throws oauth_parameters_rejected.
     * An unknown token returns null on denial and throws invalid_expired_token on approval.
     */
    private ImmutableAccessor markTokenApproval(String token, IUserInfoProvider provider, boolean approve, boolean verifier) throws OAuthProblemException, TeamRepositoryException {
        _logger.traceEnter("markTokenApproval", new Object[0]); //$NON-NLS-1$
        try {
        
            _logger.debug("Token: \"%s\", approve: \"%s\"", new Object[] { token, approve }); //$NON-NLS-1$
    
            ImmutableAccessor accessor = null;
    
            try {
                // Removal comes first, so a pending token can be decided only once, even by racing
                // requests.
                accessor = lookupAndRemoveToken(token, this.pendingRequestTokens);
                _logger.debug("Value of ImmutableAccessor: \n%s", new Object[] { accessor }); //$NON-NLS-1$
            } catch (OAuthProblemException e) {
                _logger.debug("OAuthProblemException caught: \"%s\"; \"%s\"", new Object[] { e.getClass().getName(), e.getMessage() }); //$NON-NLS-1$
                // pendingRequestTokens doesn't maintain the token any longer -
                // check the accepted request tokens
                accessor = acceptedRequestTokens.get(token);
    
                // The token was approved earlier; later calls cannot change that decision.
                if (accessor != null) {
                    _logger.debug("Token already accepted", new Object[0]); //$NON-NLS-1$
                    if (!approve) {
                        // different approval value - throw an exception as we
                        // can have only one approval per request
                        _logger.debug("Token not approved - throwing exception", new Object[0]); //$NON-NLS-1$
                        throw new OAuthProblemException("oauth_parameters_rejected"); //$NON-NLS-1$
                    } 
                    
                    // token has already been approved - return it
                    _logger.debug("Token approved", new Object[0]); //$NON-NLS-1$
                    return accessor;
                }
                
                // Nothing in the accepted and nothing in the pending tables. If
                // approve==false we can return null as this request is not
                // important.
                // If approve==true, then the token never existed so throw the
                // exception that was intercepted.
                if (!approve) {
                    // A denial of a token that was never known, or was already denied, is silently
                    // accepted.
                    _logger.debug("Request for approval false, returning", new Object[0]); //$NON-NLS-1$
                    return null;
                }
                _logger.debug("Rethrowing OAuthProblemException", new Object[0]); //$NON-NLS-1$
                throw e;
            }

            // A denial removes the token from pending without storing it anywhere, so a later
            // exchange fails with invalid_expired_token.
            if (!approve) {
                return null;
            }
    
            _logger.debug("Approving with user details", new Object[0]); //$NON-NLS-1$
            // Attach the approving user's details to the accessor
            accessor = addUserDetails(accessor, provider);
    
            // The verifier is the same 32-character hex form as the tokens, and the access-token
            // exchange must send it back.
            if (verifier) {
                String verifierCode = generateTokenCode();
                accessor = (ImmutableAccessor) accessor.setProperty(OAUTH_VERIFIER, verifierCode);
            }
    
            // Idempotent.  If this method is called again with the approval
            // equal to true, then just return the current accessor for the request
            // and don't allow any operation to change it.
            acceptedRequestTokens.putIfAbsent(token, accessor);
            _logger.debug("Value of ImmutableAccessor: \n%s", new Object[] { accessor }); //$NON-NLS-1$
            return accessor;
        } finally {
            _logger.traceLeave("markTokenApproval", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * A random UUID without hyphens, that is 32 lowercase hex characters.
     */
    private String generateTokenCode() {
        UUID randomUUID = UUID.randomUUID();
        String tokenCode = randomUUID.toString().replace("-", ""); //$NON-NLS-1$ //$NON-NLS-2$
        return tokenCode;
    }
    
    /**
     * Takes a snapshot of the user's id and of the roles, from IPermissionService.ALL_GROUPS, that
     * the user holds at approval time; later role changes do not reach this accessor.
     */
    private ImmutableAccessor addUserDetails(ImmutableAccessor accessor, IUserInfoProvider infoProvider) {
    
        // calculate the roles
        Set<String> roles = new HashSet<String>(IPermissionService.ALL_GROUPS.length * 2);
        // Each group name is tested separately, so the set holds exactly the groups the provider
        // reports as true.
        for (String roleName : IPermissionService.ALL_GROUPS) {
            if (infoProvider.isUserInRole(roleName)) {
                roles.add(roleName);
            }
        }
    
        UserIdentity identity = new UserIdentity(infoProvider.getUserId(), roles);
        return accessor.setProperty(PROPERTY_USER_IDENTITY, identity);
    }

    /**
     * Programmatic approval or denial for the user in the current service context. No verifier is
     * created, so the exchange must not send oauth_verifier. OAuth problems are wrapped as
     * TeamRepositoryException.
     */
    public void authorizeRequestToken(String requestToken, boolean approve) throws TeamRepositoryException {
        _logger.traceEnter("authorizeRequestToken", new Object[0]); //$NON-NLS-1$
        _logger.debug("RequestToken \"%s\", approve \"%s\"", new Object[] { requestToken, approve }); //$NON-NLS-1$
    
        try {
            markTokenApproval(requestToken, getInfoProviderFromContext(), approve, false);
    
        } catch (OAuthProblemException e) {
            _logger.debug("Throwing TeamRepositoryException", new Object[0]); //$NON-NLS-1$
            throw new TeamRepositoryException("The OAuth token could not be marked for approval, or denial, because of an OAuth problem", //$NON-NLS-1$
                    e);
        } finally {
            _logger.traceLeave("authorizeRequestToken", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * Like authorizeRequestToken but creates a verifier on approval and returns it. It returns
     * null when the decision was a denial of an unknown or already-denied token.
     */
    public String authorizeRequestTokenWithVerifier(String requestToken, boolean approve) throws TeamRepositoryException {
        _logger.traceEnter("authorizeRequestTokenWithVerifier", new Object[0]); //$NON-NLS-1$
        _logger.debug("RequestToken \"%s\", approve \"%s\"", new Object[] { requestToken, approve }); //$NON-NLS-1$
    
        try {
            ImmutableAccessor approvedToken = markTokenApproval(requestToken, getInfoProviderFromContext(), approve, true);
    
            if (approvedToken == null) {
                return null;
            }
            return (String) approvedToken.getProperty(OAUTH_VERIFIER);
    
        } catch (OAuthProblemException e) {
            _logger.debug("Throwing TeamRepositoryException", new Object[0]); //$NON-NLS-1$
            throw new TeamRepositoryException("The OAuth token could not be marked for approval, or denial, because of an OAuth problem", //$NON-NLS-1$
                    e);
        } finally {
            _logger.traceLeave("authorizeRequestTokenWithVerifier", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * Final step of the flow: exchanges an approved request token for an access token and secret.
     * It checks the consumer, the verifier rules and the signature, then answers form-encoded.
     * OAuth problems are answered through handleOAuthException.
     */
    public void handleAccessTokenRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException,
            TeamRepositoryException {
        _logger.traceEnter("handleAccessTokenRequest", new Object[0]); //$NON-NLS-1$
        try {
            ImmutableAccessor accessor;
            OAuthMessage message = getOAuthMessage(request);
            try {
                String token = message.getToken();
                if (token == null) {
                    throw new OAuthProblemException("parameter_absent"); //$NON-NLS-1$
                }
                _logger.debug("Value of token: %s", new Object[] { token }); //$NON-NLS-1$
    
                String consumerKey = message.getConsumerKey();
                if (consumerKey == null) {
                    throw new OAuthProblemException("parameter_absent"); //$NON-NLS-1$
                }
                _logger.debug("Value of consumerKey: \"%s\"", new Object[] { consumerKey }); //$NON-NLS-1$
    
                ImmutableConsumer consumer = lookupConsumer(consumerKey);
    
                if (consumer == null) {
                    throw new OAuthProblemException("invalid_consumer_key"); //$NON-NLS-1$
                }
                _logger.debug("Value of consumer: \"%s\"", new Object[] { consumer }); //$NON-NLS-1$
    
                // Read without removing first, so a missing or wrong verifier leaves the token in
                // place for a retry.
                accessor = (ImmutableAccessor) acceptedRequestTokens.get(token);
                if (accessor == null) {
                    OAuthProblemException problem = new OAuthProblemException("invalid_expired_token"); //$NON-NLS-1$
                    throw problem;
                }
    
                // A verifier issued at approval must come back exactly, and a token approved
                // without one must not carry any.
                String issuedVerifier = (String) accessor.getProperty(OAUTH_VERIFIER);
                /*
                 * If the oauth_verifier was set during authorization then the
                 * consumer was issued a verifier token during auth, and the
                 * request must carry the matching verifier. Otherwise the
                 * request must not carry a verifier at all.
                 */
                
                boolean handlingVerifier = issuedVerifier != null;
                
                if (handlingVerifier) {
                    String requestedVerifier = message.getParameter(OAUTH_VERIFIER);
                    
                    if (requestedVerifier == null) {
                        _logger.debug("The oauth_verifier parameter is missing on the request", new Object[0]); //$NON-NLS-1$
                        throw new OAuthProblemException("parameter_absent"); //$NON-NLS-1$
                    }
                    
                    // Detect if there was an oauth_verifer in the original
                    // request token authorization. If the verifer did exist and
                    // the response verifer doesn't match, exception out.
                    if (!requestedVerifier.equals(issuedVerifier)) {
                        _logger.debug("The oauth_verifier parameter \"%s\" on the request does not match the issued verifier" //$NON-NLS-1$
                        , new Object[] {requestedVerifier});
                        throw new OAuthProblemException("parameter_rejected"); //$NON-NLS-1$
                    }
                }
                else {
                    String requestedVerifier = message.getParameter(OAUTH_VERIFIER);

                    if (requestedVerifier != null) {
                        _logger.debug("The oauth_verifier parameter \"%s\" on the request was not initially issued by the server" //$NON-NLS-1$
                        , new Object[] {requestedVerifier});
                        throw new OAuthProblemException("parameter_rejected"); //$NON-NLS-1$
                    }
                }
                
                // Removed before the signature check, so a request that fails validation has still
                // used up the approved token. The conditional removal lets only one of several
                // concurrent exchanges succeed.
                accessor = lookupAndRemoveToken(token, acceptedRequestTokens);
                // The access time starts at the exchange, so the token's age counts from now.
                accessor = accessor.setProperty(PROPERTY_ACCESS_TIME, System.currentTimeMillis());
                _logger.debug("Value of ImmutableAccessor: \n%s", new Object[] { accessor.toString() }); //$NON-NLS-1$
    
                // enforceMatch is true here: the signing consumer must be the one the request
                // token was issued to, even for consumers with the trusted property.
                OAuthAccessor oauthAccessor = createOAuthAccessor(accessor, consumer, true);
                validateMessage(message, oauthAccessor);
            } catch (OAuthException exp) {
                _logger.debug("Handling OAuthException \"%s\": \"%s\"", new Object[] { exp.getClass().getName(), exp.getMessage() }); //$NON-NLS-1$
                handleOAuthException(response, exp, getRealm());
                return;
            }
    
            // The access token and secret are new; the request token string is never reused as an
            // access token.
            String newAccessSecret = this.secretGenerator.getNextToken();
            accessor = createAccessToken(accessor, newAccessSecret);
            _logger.debug("Created new ImmutableAccessor w/ secret: %s", new Object[] { accessor }); //$NON-NLS-1$
    
            response.setContentType("application/x-www-form-urlencoded"); //$NON-NLS-1$
            response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
            OutputStream out = response.getOutputStream();
            try {
                _logger.debug("Returning accessToken and secret", new Object[0]); //$NON-NLS-1$
    
                OAuth.formEncode(OAuth.newList(new String[] { OAuth.OAUTH_TOKEN, accessor.accessToken, OAuth.OAUTH_TOKEN_SECRET, accessor.tokenSecret }),
                        out);
            } finally {
                out.close();
            }
        } finally {
            _logger.traceLeave("handleAccessTokenRequest", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * Issues an access token straight away for a given identity and a registered consumer,
     * skipping the request-token steps. It returns a two-element array: the token, then a newly
     * generated secret.
     */
    public String[] createAccessTokenAndSecret(String consumerKey, final UserIdentity identity) throws TeamRepositoryException {
        _logger.traceEnter("createAccessTokenAndSecret", new Object[0]); //$NON-NLS-1$
        try {
    
            _logger.debug("ConsumerKey \"%s\", userIdentity \"%s\"", new Object[] { consumerKey, identity }); //$NON-NLS-1$
            if (consumerKey == null) {
                throw new IllegalArgumentException("The consumer key cannot be null"); //$NON-NLS-1$
            }
    
            if (identity == null) {
                throw new IllegalArgumentException("The user identity cannot be null"); //$NON-NLS-1$
            }
    
            ImmutableConsumer consumer = lookupConsumer(consumerKey);
            if (consumer == null) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("OAuthServiceProvider.0"), consumerKey)); //$NON-NLS-1$
            }
            _logger.debug("Value of ImmutableConsumer: \n%s", new Object[] { consumer }); //$NON-NLS-1$
    
            // No request token, access token or secret yet; createAccessToken fills the token
            // values.
            ImmutableAccessor accessor = new ImmutableAccessor(consumerKey, null, null, null);
    
            IUserInfoProvider provider = new IUserInfoProvider() {
                public boolean isUserInRole(String role) {
                    return identity.isUserInRole(role);
                }
    
                public String getUserId() {
                    return identity.getUserId();
                }
            };
    
            accessor = addUserDetails(accessor, provider);
    
            accessor = createAccessToken(accessor, this.secretGenerator.getNextToken());
            _logger.debug("Value of ImmutableAccessor: \n%s", new Object[] { accessor }); //$NON-NLS-1$
            _logger.debug("Returning accessToken: \"%s\"", new Object[] { accessor.accessToken }); //$NON-NLS-1$
    
            return new String[] { accessor.accessToken, accessor.tokenSecret };
        } finally {
            _logger.traceLeave("createAccessTokenAndSecret", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * Stores the accessor under a new, unique access token with the given secret and the current
     * time. It then queues the accessor for expiry and records the token in the backup.
     */
    private ImmutableAccessor createAccessToken(ImmutableAccessor accessor, String accessTokenSecret) throws TeamRepositoryException {
        // Store the new access token away
        String newAccessToken;
        // The secret stays the same across retries; only the token changes until putIfAbsent finds
        // the slot free.
        do {
            newAccessToken = generateTokenCode();
            accessor = accessor.setTokenValues(null, newAccessToken, accessTokenSecret);
            accessor = accessor.setProperty(PROPERTY_ACCESS_TIME, System.currentTimeMillis());
        } while (this.accessorTokens.putIfAbsent(newAccessToken, accessor) != null);
        synchronized (this.expiringAccessTokens) {
            this.expiringAccessTokens.add(accessor);
        }
        // Only the new token is added; there is no old token to remove.
        updateBackup(accessor.accessToken, null);
        return accessor;
    }

    /**
     * Keeps this node's backup of queued tokens in step with the local queue: an old token is
     * removed first and a new token added after. Null arguments skip their half, and nothing
     * happens without a backup.
     */
    private void updateBackup(String newAccessToken, String oldAccessToken) throws TeamRepositoryException
    {
        if (this.expiringAccessTokensBackup == null) {
            return;
        }
        
        if (oldAccessToken != null) {
            this.expiringAccessTokensBackup.remove(oldAccessToken);
        }

        if (newAccessToken != null) {
            this.expiringAccessTokensBackup.put(newAccessToken, 0);
        }
    }

    /**
     * Turns a stored accessor into a net.oauth accessor for the consumer. With enforceMatch, a
     * different consumer key throws invalid_consumer_key with an "invalid_key_reason" parameter
     * that names both keys.
     */
    private OAuthAccessor createOAuthAccessor(ImmutableAccessor accessor, ImmutableConsumer consumer, boolean enforceMatch) throws OAuthProblemException {
        if (enforceMatch) {
            if (!accessor.consumerKey.equals(consumer.consumerKey)) {
                OAuthProblemException problem = new OAuthProblemException("invalid_consumer_key"); //$NON-NLS-1$
                String details = NLS.bind("The request token was created for consumer key \"{0}\" but consumer key \"{1}\" was used to create the access token." //$NON-NLS-1$ 
                        , accessor.consumerKey, consumer.consumerKey);
                problem.setParameter("invalid_key_reason", details); //$NON-NLS-1$
                throw problem;
            }
        }
        OAuthAccessor oauthAccessor = accessor.createAccessor(consumer.createConsumer());

        return oauthAccessor;
    }

    /**
     * Passes a null consumer key on to the three-argument form.
     */
    public String registerConsumer(OAuthSecretType secretType,  String consumerSecret) throws TeamRepositoryException
    {
        return registerConsumer(null, secretType, consumerSecret);
    }
    
    public String registerConsumer(String consumerKey, OAuthSecretType secretType, String consumerSecret) throws TeamRepositoryException 
    {
        return getOauthConsumerRegistrationService().registerConsumer(consumerKey, secretType, consumerSecret);
    }

    private IOAuthConsumerRegistrationService getOauthConsumerRegistrationService() 
    {
        return (IOAuthConsumerRegistrationService) getService(IOAuthConsumerRegistrationService.class);
    }
    
    private IInternalOAuthConsumerRegistrationService getInternalOauthConsumerRegistrationService() 
    {
        return (IInternalOAuthConsumerRegistrationService) getService(IInternalOAuthConsumerRegistrationService.class);
    }

    private void removePreAuthorizationIdInDb(String consumerKey) throws TeamRepositoryException 
    {
        getInternalOauthConsumerRegistrationService().removePreAuthorizationId(consumerKey);
    }

    /**
     * Only admins may call this. After the registration service stores the pre-authorized user, a
     * contributor is created for that user id if none exists yet.
     */
    public void setConsumerPreAuthorizationId(String consumerKey, String userId) throws TeamRepositoryException
    {
        assertAdminUser();
        
        getInternalOauthConsumerRegistrationService().setConsumerPreAuthorizationId(consumerKey, userId);
        
        // Create a contributor for this userId if necessary
        
        createContributorIfNecessary(userId);
    }

    /**
     * Unset the pre-auth id for this consumer.
     * 
     * @param consumerKey The consumer key.
     */
    public void unsetConsumerPreAuthorizationId(String consumerKey) throws TeamRepositoryException
    {
        // Only admins may call this.
        assertAdminUser();
        
        removePreAuthorizationIdInDb(consumerKey);
    }

    public void setConsumerTrust(String consumerKey, boolean trusted) throws TeamRepositoryException 
    {
        getInternalOauthConsumerRegistrationService().setConsumerTrust(consumerKey, trusted);
    }

    public void setConsumerName(String consumerKey, String consumerName) throws TeamRepositoryException 
    {
        getInternalOauthConsumerRegistrationService().setConsumerName(consumerKey, consumerName);
    }
    
    /**
     * The component id stored here is what isConsumerLinkedToComponent, isConsumerPrivate and the
     * database query in findConsumerKeyForComponentIdInDatabase read.
     */
    private void setComponentId(String consumerKey, String componentId) throws TeamRepositoryException 
    {
        getInternalOauthConsumerRegistrationService().setComponentId(consumerKey, componentId);
    }

    private IContributorService getContributorService()
    {
        return (IContributorService)getService(IContributorService.class);
    }

    /**
     * Creates a request token that is already approved for the user in the current context,
     * skipping the pending state. It has no verifier, and the consumer secret serves as the
     * request secret, so the consumer can exchange it at once without oauth_verifier.
     */
    public String getAuthorizedRequestToken(String consumerKey) throws TeamRepositoryException 
    {
        _logger.traceEnter("getAuthorizedRequestToken", new Object[0]); //$NON-NLS-1$
        try {
            _logger.debug("ConsumerKey \"%s\"", new Object[] { consumerKey }); //$NON-NLS-1$
            if (consumerKey == null) {
                throw new IllegalArgumentException("The consumer key cannot be null"); //$NON-NLS-1$
            }
    
            ImmutableConsumer consumer = lookupConsumer(consumerKey);
            if (consumer == null) {
                throw new IllegalArgumentException("The consumer key does not match a registered consumer"); //$NON-NLS-1$
            }
            _logger.debug("Value of ImmutableConsumer: \n%s", new Object[] { consumer }); //$NON-NLS-1$
    
            // Validates the consumer first: a null key or an unknown consumer throws
            // IllegalArgumentException.
            ImmutableAccessor accessor = new ImmutableAccessor(consumerKey, null, null, null);
    
            IUserInfoProvider provider = getInfoProviderFromContext();
            accessor = addUserDetails(accessor, provider);
            String newRequestToken;
            // Retries with new tokens until putIfAbsent in acceptedRequestTokens finds the slot
            // free.
            do {
                newRequestToken = generateTokenCode();
                // The consumer secret is used instead of a request secret
                accessor = accessor.setTokenValues(newRequestToken, null, consumer.consumerSecret);
            } while (acceptedRequestTokens.putIfAbsent(newRequestToken, accessor) != null);
    
            _logger.debug("Value of ImmutableAccessor: \n%s", new Object[] { accessor }); //$NON-NLS-1$
            _logger.debug("Returning requestToken \"%s\"", new Object[] { accessor.requestToken }); //$NON-NLS-1$
    
            return accessor.requestToken;
        } finally {
            _logger.traceLeave("getAuthorizedRequestToken", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * Issues an access token for consumerKey while impersonating userId. Before that it marks the
     * consumer's short-lived entry as used; a failure to do so is only logged.
     */
    public String getAccessToken(String consumerKey, String userId) throws OAuthException {
        if (userId == null) {
            throw new IllegalArgumentException("The userId cannot be null"); //$NON-NLS-1$
        }
        
        Callable<String> c = new Callable<String>() {
            public String call() throws Exception {
                return getAccessToken(consumerKey);
            }
        };
        
        // mark the short lived key as used.
        try {
            // replace from FALSE to TRUE changes only a short-lived key that is still unused; keys
            // that are absent or already used are left alone.
            this.shortLivedKAS.replace(consumerKey, Boolean.FALSE, Boolean.TRUE);
        } catch(TeamRepositoryException e) {
            _logger.warn("Failed to update short-lived key: %s, %s", new Object[] {consumerKey, e.toString()}); //$NON-NLS-1$
            // ignore failure
        }
        
        return runAsUser(c, userId);        
    }
    
    /**
     * Authenticates a request like handleProxiedRequest but returns its details instead of calling
     * a servlet. OAuth problems propagate to the caller, and an IOException is rethrown as
     * TeamRepositoryException.
     */
    public IOAuthPrincipal getOAuthPrincipal(HttpServletRequest request) throws OAuthException, TeamRepositoryException
    {
        _logger.traceEnter("getOAuthPrincipal", new Object[0]); //$NON-NLS-1$
        try {
    
            _logger.debug("Request \"%s\"", new Object[] { RequestStringAdapter.getInstance(request, TeamServiceContext.getCurrent().getHttpServlet()) }); //$NON-NLS-1$
    
            OAuthAccessor accessor = null;
            try {
                accessor = getAccessor(request);
            } catch (IOException e) {
                _logger.debug("Throwing TeamRepositoryException: \"%s\"", new Object[] { e.getMessage() }); //$NON-NLS-1$
                throw new TeamRepositoryException(e.getMessage(), e);
            }
    
            final UserIdentity identity = (UserIdentity) accessor.getProperty(PROPERTY_USER_IDENTITY);
            final String accessToken = accessor.accessToken;
            final String tokenSecret = accessor.tokenSecret;
            final String consumerKey = accessor.consumer.consumerKey;
    
            return new IOAuthPrincipal() {
                
                public String getAccessToken() {
                    return accessToken;
                }
    
                public UserIdentity getIdentity() {
                    return identity;
                }
    
                public String getTokenSecret() {            
                    return tokenSecret;
                }
                
                // Both values are blank only on the pre-authorized path of getAccessor, where the
                // token and its secret are empty.
                public boolean isApplicationFunctionalUser() {
                    if (accessToken.trim().length() == 0 && tokenSecret.trim().length() == 0) {
                        return true;
                    }
                    return false;
                }

                public String getConsumerKey() {
                    return consumerKey;
                }
            };
        } finally {
            _logger.traceLeave("getOAuthPrincipal", new Object[0]); //$NON-NLS-1$
        }
    }
    
    /**
     * Creates an access token for the user in the current service context. The consumer secret
     * doubles as the token secret, so the caller only needs to keep the returned token.
     */
    private String getAccessToken(String consumerKey) throws TeamRepositoryException
    {
        _logger.traceEnter("getAccessToken", new Object[0]); //$NON-NLS-1$
        try {
    
            _logger.debug("ConsumerKey \"%s\"", new Object[] { consumerKey }); //$NON-NLS-1$
            if (consumerKey == null) {
                throw new IllegalArgumentException("The consumer key cannot be null"); //$NON-NLS-1$
            }
    
            ImmutableConsumer consumer = lookupConsumer(consumerKey);
            if (consumer == null) {
                throw new IllegalArgumentException("The consumer key does not match a registered consumer"); //$NON-NLS-1$
            }
            _logger.debug("Value of ImmutableConsumer: \n%s", new Object[] { consumer }); //$NON-NLS-1$
    
            ImmutableAccessor accessor = new ImmutableAccessor(consumerKey, null, null, null);
    
            IUserInfoProvider provider = getInfoProviderFromContext();
            accessor = addUserDetails(accessor, provider);
            // We will use the consumer secret to also be the access secret
            accessor = createAccessToken(accessor, consumer.consumerSecret);
    
            _logger.debug("Value of ImmutableAccessor: \n%s", new Object[] { accessor }); //$NON-NLS-1$
            _logger.debug("Returning accessToken \"%s\"", new Object[] { accessor.accessToken }); //$NON-NLS-1$
    
            return accessor.accessToken;
        } finally {
            _logger.traceLeave("getAccessToken", new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * The context is captured when the provider is created, so its answers follow that context
     * even if the thread's current context changes later.
     */
    private IUserInfoProvider  getInfoProviderFromContext() 
    {
        final TeamServiceContext currentContext = TeamServiceContext.getCurrent();
        IUserInfoProvider provider = new IUserInfoProvider() {
            public boolean isUserInRole(String role) {
                return currentContext.isUserInRole(role);
            }
    
            public String getUserId() {
                return currentContext.getUserid();
            }
        };
        return provider;
    }

    /**
     * Only admins may call this. Moves a pending self-registration to the accepted or rejected
     * list; on acceptance it registers the consumer under the same key with the stored secret,
     * name, pre-authorized user and the given trust setting. An unknown key throws
     * IllegalArgumentException.
     */
    public void approveProvisionalRegistration(String consumerKey, boolean accept, boolean trusted) throws TeamRepositoryException 
    {
        assertAdminUser();

        if (consumerKey == null) {
            throw new IllegalArgumentException("The consumer key cannot be null"); //$NON-NLS-1$
        }

        ProvisionRegistration provRegistration = null;
        HashMap<String, ProvisionRegistration> oldRegistrations;
        HashMap<String, ProvisionRegistration> newRegistrations;
            
        do {
            provRegistration = null;
            oldRegistrations = pendingProvisionalRegistrations.get();
            // When the key is absent the loop ends with no registration, which becomes the
            // IllegalArgumentException below; otherwise the removal is published by
            // compare-and-set and retried on conflict.
            if (oldRegistrations != null && oldRegistrations.containsKey(consumerKey)) {
                newRegistrations = new HashMap<String, ProvisionRegistration>(oldRegistrations);
                provRegistration = newRegistrations.remove(consumerKey);
            }
            else {
                break;
            }
        } while (!pendingProvisionalRegistrations.compareAndSet(oldRegistrations, newRegistrations));

        if (provRegistration == null) {
            throw new IllegalArgumentException(MessageFormat.format("The consumer key \"{0}\" does not map to a provisional consumer registration", consumerKey)); //$NON-NLS-1$
        }
        
        IDistributedValue<ArrayList<ProvisionRegistration>> acknowledged = null;
        
        if (accept) {
            OAuthSecretType secretType = provRegistration.getSecretType();
            String secret = provRegistration.getSecret();
            
            // Uses the key the requester already holds, so polling with it sees the approved
            // status.
            registerConsumer(consumerKey,  secretType, secret);
            setConsumerName(consumerKey, provRegistration.getName());
            setConsumerTrust(consumerKey, trusted);

            // With a user id, setConsumerPreAuthorizationId also creates a contributor for it if
            // one is missing.
            String userId = provRegistration.getUserId();
            if (userId != null) {
                setConsumerPreAuthorizationId(consumerKey, userId);
            }

            acknowledged = this.acceptedRegistrations;
        } else {
            acknowledged = this.rejectedRegistrations;
        }
        
        // Add the new consumer key to the acked consumer key list
        ArrayList<ProvisionRegistration> prevList;
        ArrayList<ProvisionRegistration> newList;
        
        // Appends by copy and compare-and-set, so concurrent decisions on different keys are all
        // kept.
        do {
            prevList = acknowledged.get();
            newList = new ArrayList<ProvisionRegistration>(prevList);
            newList.add(provRegistration);
        } while (!acknowledged.compareAndSet(prevList, newList));
    }

    /**
     * The check and the create are not atomic; createContributor tolerates the conflict when two
     * callers race.
     */
    private void createContributorIfNecessary(String userId) throws TeamRepositoryException 
    {
        if( getContributorService().fetchContributorByUserId(userId) == null )
        {
            createContributor(userId);            
        }
    }

    /**
     * The new contributor uses the user id as its name and the DEFAULT_EMAIL_ADDRESS value.
     */
    private void createContributor(String userId) throws TeamRepositoryException 
    {
        IContributor contributor = (IContributor) IContributor.ITEM_TYPE.createItem();
        contributor.setUserId(userId);
        contributor.setName(userId);
        contributor.setEmailAddress(DEFAULT_EMAIL_ADDRESS);
        
        // we don't really care if our attempt to fetch the contributor 
        // fails to detect that there is an existing conflicting
        // contributor for userId due to the optimistic nature of the 
        // check ( the check is at creation-commit time.)

        try {
            getContributorService().saveContributor(contributor);
        } 
        catch (StaleDataException e) 
        {
            // ignored: a conflicting contributor already exists
        }
    }

    /**
     * Looks only at pending registrations; a decided key throws IllegalArgumentException just like
     * an unknown one.
     */
    public OAuthConsumerRegistrationDTO getProvisionalRegistration(String consumerKey) throws TeamRepositoryException 
    {
        if (consumerKey == null) {
            throw new IllegalArgumentException("The consumer key cannot be null"); //$NON-NLS-1$
        }
        
        ProvisionRegistration provRegistration = null;
        
        HashMap<String, ProvisionRegistration> registrations = pendingProvisionalRegistrations.get();
        if (registrations != null) {
            provRegistration = registrations.get(consumerKey);
        }
    
        if (provRegistration == null) {
            throw new IllegalArgumentException(MessageFormat.format("The consumer key \"{0}\" does not map to a provisional consumer registration", consumerKey)); //$NON-NLS-1$
        }
    
        return convertToProvisionalDTO(consumerKey, provRegistration, ConsumerRegistrationStatus.PENDING_LITERAL);
    }

    
    /**
     * Converts pending registrations, and unless pending_only is set, also the accepted and
     * rejected lists, into DTOs carrying the matching status. Map iteration order is not defined,
     * so the order of pending entries may vary.
     */
    private List<OAuthConsumerRegistrationDTO> getListOfProvisionalRegistrations(boolean pending_only) throws TeamRepositoryException 
    {
        List<OAuthConsumerRegistrationDTO> result = new ArrayList<OAuthConsumerRegistrationDTO>();
        
        HashMap<String, ProvisionRegistration> registrations = pendingProvisionalRegistrations.get();
        if (registrations != null) {
            for (Map.Entry<String, ProvisionRegistration> entry : registrations.entrySet()) {
                String consumerKey = entry.getKey();
                ProvisionRegistration provisionalRegistration = entry.getValue();

                OAuthConsumerRegistrationDTO dto = convertToProvisionalDTO(consumerKey, provisionalRegistration, ConsumerRegistrationStatus.PENDING_LITERAL);
                result.add(dto);
            }
        }
        
        // Also shows decided registrations, which handleGetProvisionalRegistrationsStatus needs.
        if (!pending_only) {
            ArrayList<ProvisionRegistration> list = acceptedRegistrations.get();
            if (list != null) {
                for (ProvisionRegistration r : list) {
                    String consumerKey = r.getConsumerKey();
                    OAuthConsumerRegistrationDTO dto = convertToProvisionalDTO(consumerKey, r, ConsumerRegistrationStatus.APPROVED_LITERAL);
                    result.add(dto);
                }
            }
    
            list = rejectedRegistrations.get();
            if (list != null) {
                for (ProvisionRegistration r : list) {
                    String consumerKey = r.getConsumerKey();
                    OAuthConsumerRegistrationDTO dto = convertToProvisionalDTO(consumerKey, r, ConsumerRegistrationStatus.REJECTED_LITERAL);
                    result.add(dto);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Wrapper for the variant with decided registrations included.
     */
    private List<OAuthConsumerRegistrationDTO> getAllProvisionalRegistrations() throws TeamRepositoryException
    {
        return getListOfProvisionalRegistrations(false);
    }
    
    /**
     * Only pending registrations, the ones still waiting for an admin.
     */
    public OAuthConsumerRegistrationDTO[] getProvisionalRegistrations() throws TeamRepositoryException 
    {
        List<OAuthConsumerRegistrationDTO> result = getListOfProvisionalRegistrations(true);
        return result.toArray(new OAuthConsumerRegistrationDTO[result.size()]);
    }

    /**
     * Copies the key, the trust flag and the name; the secret is never copied into the DTO.
     */
    private OAuthConsumerRegistrationDTO convertToProvisionalDTO(String consumerKey, 
            ProvisionRegistration provisionalRegistration, ConsumerRegistrationStatus status) {
        OAuthConsumerRegistrationDTO dto = DtoFactory.eINSTANCE.createOAuthConsumerRegistrationDTO();
        dto.setKey(consumerKey);
        dto.setTrusted(provisionalRegistration.isTrusted());
        dto.setName(provisionalRegistration.getName());
        dto.setRegistrationStatus(status);
        return dto;
    }

    public OAuthConsumerRegistrationDTO[] getConsumers() throws TeamRepositoryException {
        return getInternalOauthConsumerRegistrationService().getConsumers();
    }

    public void deleteConsumer(String consumerKey) throws TeamRepositoryException 
    {
        getInternalOauthConsumerRegistrationService().deleteConsumer(consumerKey);
    }

    public void setConsumerSecret(String consumerKey, OAuthSecretType secretType, String consumerSecret) throws TeamRepositoryException 
    {
        getInternalOauthConsumerRegistrationService().setConsumerSecret(consumerKey, secretType, consumerSecret);
    }

    /**
     * Returns the one consumer key and secret for a component, creating them when none exist. The
     * cache's putIfAbsent and replace calls form a per-component lock: the caller that places
     * CREATION_SENTINEL_KEY creates the consumer, while others sleep 500 ms and retry. Each result
     * is checked against the stored consumer before being returned.
     */
    public IOAuthProviderService.KeyAndSecret getKeyAndSecret(String componentId) throws TeamRepositoryException
    {
        if (componentId == null) {
            throw new IllegalArgumentException("componentId must not be null"); //$NON-NLS-1$
        }
        
        while (true) {
            // The cache is checked first, then the database when the cache has nothing.
            String found = this.componentIdToKey.get(componentId);
            if (found == null) {
                // nothing in cache, check database
                found = findConsumerKeyForComponentIdInDatabase(componentId);
                if (found == null) {
                    // nothing in cache; nothing in db; set sentinel to allow other requests to wait for creation
                    found = this.componentIdToKey.putIfAbsent(componentId, CREATION_SENTINEL_KEY);
                    // Another caller placed a sentinel or a key between the database check and
                    // this put, so the loop starts again and reads it.
                    if (found != null) {
                        // somebody else created sentinel, try again 
                        continue;
                    }
                    // we now hold the sentinel slot, lets create the key
                    boolean success = false;
                    try {
                        // If creation throws, the finally block removes only this caller's
                        // sentinel, so waiting callers retry and one of them takes over creation.
                        IOAuthProviderService.KeyAndSecret newKey = createNewConsumerForComponentId(componentId);
                        // The sentinel is swapped for the real key only while it is still there.
                        this.componentIdToKey.replace(componentId, CREATION_SENTINEL_KEY, newKey.key);
                        success = true;
                        return newKey;
                    } catch (TeamRepositoryException tre) {
                        throw tre;
                    } finally {
                        if (!success) {
                            // roll back 
                            this.componentIdToKey.remove(componentId, CREATION_SENTINEL_KEY);
                        }
                    }
                }
                else {
                    // Caches the key found in the database unless another caller cached a value
                    // first, in which case that value is checked instead.
                    String currentValue = this.componentIdToKey.putIfAbsent(componentId, found); 
                    if (currentValue != null) {
                        // somebody else update the cache, lets use what they put.
                        // But we should at least check for the possibility that a fast
                        // sequence happened in which a key was put, then deleted,
                        // then created. We do not give a perfect check here but rather
                        // want o check that this still exists. Any extra creation will
                        // logically just replace each other (asuuming componentId
                        // is correlated)
                        found = currentValue;
                    }
                }
            } else { 
                // if some request is in create, wait for creator to finish
                if (CREATION_SENTINEL_KEY.equals(found)) {
                    // somebody is in the middle of creation, we must wait.
                    try {
                        // Waits while another caller creates the consumer; an interrupt ends the
                        // wait with TeamRepositoryException.
                        Thread.sleep(500);
                        continue;
                    } catch (InterruptedException e) {
                        throw new TeamRepositoryException(e);
                    }
                }
            }
            // Checks that the key still names a consumer of this component. A deleted consumer, or
            // a consumer now tied to another component, drops the stale cache entry and the loop
            // tries again.
            ImmutableConsumer consumer = lookupConsumer(found);
            if (consumer == null) {
                // we might have just deleted a consumer key, lets remove the cache entry
                this.componentIdToKey.remove(componentId, found);
                continue;
            } else if (componentId.equals(consumer.getProperty("componentId"))) { //$NON-NLS-1$
                // Reached only when the stored consumer carries this exact component id.
                return new IOAuthProviderService.KeyAndSecret(consumer.consumerKey, consumer.consumerSecret);
            } else {
                // the cached consumer belongs to another component id
                this.componentIdToKey.remove(componentId, found);
            }
        }
    }

    /**
     * Runs block as userId inside a copy of the current service context, then restores the
     * caller's context even when block throws. The original contributor ids of the caller are kept
     * on the copy, and the first identity of the user's contributor record becomes the acting
     * contributor.
     */
    private <V> V runAsUser(Callable<V> block, String userId) throws OAuthException 
    {
        // A duplicate, so changes made for the impersonation never reach the caller's context.
        TeamServiceContext newCurrent = TeamServiceContext.duplicateContext();
        newCurrent.setUserid(userId);
        // Keeps the caller's contributor ids as the "original" ones before they are replaced
        // below.
        newCurrent.setOrginalContributorUUID(newCurrent.getContributorUUID());
        newCurrent.setOriginalContributorRecordUUID(newCurrent.getContributorRecordUUID());
        newCurrent.setOriginalContributorIdentities(newCurrent.getContributorIdentities());
         
        IContributorRecord contribRecord;
        try {
            // Lookup failures are wrapped as OAuthException, the only checked exception this
            // method throws.
            IContributorRecordHandle rh = getContributorService().fetchContributorRecordByUserId(IContributorUserId.FACTORY.create(userId));
            if (rh == null) {
                contribRecord = null;
            }
            else {
                contribRecord = (IContributorRecord) getRepositoryService().fetchItem(rh, IRepositoryItemService.COMPLETE);
            }
        } catch (TeamRepositoryException e) {
            throw new OAuthException(e);
        }
        
        // A user with no record, or whose record has no identities, cannot be impersonated.
        if (contribRecord == null || contribRecord.getIdentities().isEmpty()) {
            String msg = NLS.bind("The user \"{0}\" does not exist in the database", userId); //$NON-NLS-1$
            throw new OAuthException(msg);
        }
        
        // The record's identity ids are copied into an array; the first one becomes the acting
        // contributor UUID.
        com.ibm.team.repository.common.UUID[] identities = new com.ibm.team.repository.common.UUID[contribRecord.getIdentities().size()];
        int i=0;
        for (Object o : contribRecord.getIdentities()) {
            identities[i++] = ((IContributorIdentity)o).getId();
        }
    
        newCurrent.setContributorUUID(identities[0]);
        newCurrent.setContributorRecordUUID(contribRecord.getItemId());
        newCurrent.setContributorIdentities(identities);
        // Marks the context as impersonating so later code can tell it apart from a real login.
        newCurrent.setImpersonatingUser(true);
        
        // setCurrent returns the previous context, which the finally block puts back.
        TeamServiceContext saved = TeamServiceContext.setCurrent(newCurrent);
        try {
            return block.call();
        } 
        catch (Exception e) {
            throw new OAuthException(e);
        } finally {
            // The impersonation context is cleared before the saved context is put back.
            newCurrent.clear();
            TeamServiceContext.setCurrent(saved);
        }
    }

    /**
     * Gets or creates the component's key as userId, then marks the key short-lived, so every
     * token issued for it expires after oauth.kasMaxTime. A failure to mark it is only logged.
     */
    public IOAuthImplicitKeyService.KeyAndSecret getKeyAndSecret(final String componentId, String userId) throws OAuthException
    {
        if (userId == null) {
            throw new IllegalArgumentException("The userId cannot be null"); //$NON-NLS-1$
        }
        
        Callable<IOAuthImplicitKeyService.KeyAndSecret> c = new Callable<IOAuthImplicitKeyService.KeyAndSecret>() {
            public IOAuthImplicitKeyService.KeyAndSecret call() throws Exception {
                IOAuthProviderService.KeyAndSecret ks2 = getKeyAndSecret(componentId);
                return new IOAuthImplicitKeyService.KeyAndSecret(ks2.key, ks2.secret);
            }
        };
        
        // Creation happens as userId, so the database writes and checks in getKeyAndSecret run as
        // that user.
        IOAuthImplicitKeyService.KeyAndSecret kas = runAsUser(c, userId);
        
        // Mark the key as short-lived so its tokens expire after the
        // configured maximum time.
        try {
            // put resets the used flag to FALSE on every call, even for a key that getAccessToken
            // had already marked as used.
            this.shortLivedKAS.put(kas.key, Boolean.FALSE);
        } catch(TeamRepositoryException e) {
            _logger.warn("Failed to store short-lived key: %s, %s", new Object[] {kas.key, e.toString()}); //$NON-NLS-1$
            // ignore failure
        }
        
        return kas;
        
    }


    /**
     * Impersonating variant of getAuthorizedRequestToken: the approved request token belongs to
     * userId rather than to the caller.
     */
    public String getAuthorizedRequestToken(String consumerKey, String userId) throws OAuthException
    {
        if (userId == null) {
            throw new IllegalArgumentException("The userId cannot be null"); //$NON-NLS-1$
        }
        
        Callable<String> c = new Callable<String>() {
            public String call() throws Exception {
                return getAuthorizedRequestToken(consumerKey);
            }
        };
        return runAsUser(c, userId);
    }

    /**
     * Registers a new consumer for the component in a separate transaction with a newly generated
     * secret. The consumer name is set to the component id, and the component id is stored on the
     * consumer.
     */
    private IOAuthProviderService.KeyAndSecret createNewConsumerForComponentId(final String componentId) throws TeamRepositoryException
    {
        IInternalPrimitiveTransactionService txnSvc = (IInternalPrimitiveTransactionService)getService(IInternalPrimitiveTransactionService.class);
        return txnSvc.runInNewTransaction(false, new ITransactionRunnable<IOAuthProviderService.KeyAndSecret>() {
            public IOAuthProviderService.KeyAndSecret run() throws TeamRepositoryException {
                String secret = secretGenerator.getNextToken();
                
                // Grants this thread item write access for the registration and restores the
                // previous setting afterwards, even on failure.
                Boolean oldValue = ItemWriteAccessController.setCurrentThreadAllowedAccess();
                try {
                    // The consumer key is chosen by the registration service; only the secret
                    // comes from here.
                    String key = registerConsumer(OAuthSecretType.STRING_LITERAL, secret);
                    setConsumerName(key, componentId);
                    setComponentId(key, componentId);
                    return new IOAuthProviderService.KeyAndSecret(key, secret);
                } finally {
                    ItemWriteAccessController.resetCurrentThreadAllowedAccess(oldValue);
                }                
            }
        });
    }

    
    /**
     * Queries stored registrations for the one whose "componentId" key-value extension equals
     * componentId. It returns the consumer key, null when there is none, or throws
     * IllegalStateException when more than one registration matches.
     */
    private String findConsumerKeyForComponentIdInDatabase(String componentId) throws TeamRepositoryException
    {
        IServerQueryService queryService = getQueryService();
        
        BaseOAuthConsumerRegistrationQueryModel.OAuthConsumerRegistrationQueryModel r = BaseOAuthConsumerRegistrationQueryModel.OAuthConsumerRegistrationQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(r);

        IStringInputArg componentIdArg = query.newStringArg();
        // The component id is bound as a query argument rather than written into the query.
        query.filter(r.stringExtensions()._eqKeyValue("componentId", componentIdArg)); //$NON-NLS-1$
        query.select(r.key());

        IDataQueryResult queryResult = (IDataQueryResult)queryService.queryData(query, new Object[] {componentId});

        try {
            // Reads at most two rows: one for the answer and one to detect a duplicate.
            if (!queryResult.hasNext()) {
                return null;
            }
            
            IDataRow dataRow = queryResult.nextDataRow();
            String consumerKey = dataRow.getString(0);
    
            if (queryResult.hasNext()) {
                throw new IllegalStateException("Found two registrations for the same component id");    //$NON-NLS-1$
            }
            
            return consumerKey;
        } finally {
            // The result is closed on every path, including the duplicate exception.
            queryResult.close();
        }
    }

    /**
     * Returns the app token from AuthContext, or when that is null, the consumer key
     * handleProxiedRequest stored for this thread.
     */
    public String getCurrentConsumer() {
        String appToken = AuthContext.getCurrent().getAppToken();
        if (appToken == null) {
            appToken = this.currentConsumers.get();
        }
        return appToken;
    }

    /**
     * A consumer is private when it is linked to a component. Under delegated authentication an
     * unknown key is reported as not private; otherwise an unknown key throws
     * IllegalArgumentException.
     */
    public boolean isConsumerPrivate(String consumerKey)
            throws TeamRepositoryException {
        if (consumerKey == null) {
            throw new IllegalArgumentException("The consumerKey argument must not be null"); //$NON-NLS-1$
        }
        ImmutableConsumer consumer = lookupConsumer(consumerKey);
        if (consumer == null) {
            if (TeamServletUtil.useDelegatedAuthentication()) {
                return Boolean.FALSE;
            }
            throw new IllegalArgumentException(NLS.bind("The consumer with key {0} does not exist.", consumerKey)); //$NON-NLS-1$
        }
        // Only the presence of "componentId" decides; its value is not checked.
        if (consumer.getProperty("componentId") != null) { //$NON-NLS-1$
            return true;
        }
        return false;
    }
    
    /**
     * Returns the consumer's stored "name", which may be null. Under delegated authentication an
     * unknown key answers with the key itself; otherwise it throws IllegalArgumentException.
     */
    public String getConsumerName(String consumerKey)
            throws TeamRepositoryException {
        if (consumerKey == null) {
            throw new IllegalArgumentException("The consumerKey argument must not be null"); //$NON-NLS-1$
        }
        ImmutableConsumer consumer = lookupConsumer(consumerKey);
        if (consumer == null) {
            if (TeamServletUtil.useDelegatedAuthentication()) {
                return consumerKey;
            }
            throw new IllegalArgumentException(NLS.bind("The consumer with key {0} does not exist.", consumerKey)); //$NON-NLS-1$
        }
        return (String) consumer.getProperty("name"); //$NON-NLS-1$
    }

    /**
     * Checks only the database, not componentIdToKey, so a sentinel or a stale cache entry does
     * not affect the answer. Two matching registrations make the query throw
     * IllegalStateException.
     */
    public boolean doesImplicitComponentKeyExists(String componentId)
            throws TeamRepositoryException
    {
        if (componentId == null) {
            throw new IllegalArgumentException("componentId must not be null"); //$NON-NLS-1$
        }
        if (findConsumerKeyForComponentIdInDatabase(componentId) != null) {
            return true;
        }

        return false;
    }
}
