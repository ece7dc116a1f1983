/*
 * Acts as the client for a remote floating-license server over HTTP, sending each request through
 * the authenticating client service as the application rather than as a user. Policy listing
 * fetches an index of policies, then downloads each one. A download arrives either as a jar or as
 * a plain policy document whose header signature is checked against the bytes read, and results
 * are cached per URL by ETag. Leases are checked out with a POST, extended with a PUT on the lease
 * URL, returned with a DELETE, and usage is queried with a GET. Every non-200 reply becomes a
 * TeamRepositoryException whose cause, when the body is JSON, is the exception the server
 * serialized. Nested types carry the lease value, a contributor/license pair with a string form
 * for a distributed map, and the signature-checking stream.
 */
package com.ibm.team.repository.service.internal.license;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.util.HostUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.serialize.IDeserializer2;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.Base64;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.license.nls.Messages;
import com.ibm.team.repository.service.internal.util.HttpClientUtil;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IClientResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

/**
 * Every service URL is resolved against the base server URL, so all requests go to one license
 * server; instances share the ETag cache and the last listing failure across calls.
 */
public class FloatingLicenseClient {
    
    /**
     * Value pair of a contributor's item UUID and a license id, with equality and hash over both
     * fields so it can serve as a key in a distributed map.
     */
    static class ContributorPolicyPair implements Serializable {
        
        /**
         * Converts a pair to and from one string: the URL-encoded UUID, a "!", then the
         * URL-encoded license id. URLEncoder turns "!" into %21, so the separator can't occur
         * inside either part; a license id "a!b" is stored as "a%21b".
         */
        static class ContributorPolicyPairSerializer implements IDistributedMap.Serializer<ContributorPolicyPair, String> {

            /* (non-Javadoc)
             * @see com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer#deserialize(final java.lang.Object)
             */
            public ContributorPolicyPair deserialize(String value) throws DistributedOperationException {
                // String.split drops trailing empty strings, so "x!" yields one part and is
                // rejected here just like a value with no separator or with two separators.
                String[] parts = value.split("!");
                if (parts.length != 2) {
                    throw new DistributedOperationException(MessageFormat.format("The key value \"{0}\" was not property encoded.", value));
                }
                final String encodedUUID = parts[0];
                final String encodedLicenseId = parts[1];
                
                try {
                    // Decoding reverses serialize; the UnsupportedEncodingException that
                    // URLDecoder may declare is an IOException, which is why it is caught and
                    // rewrapped for the map.
                    final UUID uuid = UUID.valueOf(URLDecoder.decode(encodedUUID, "UTF-8"));
                    final String purchaseId = URLDecoder.decode(encodedLicenseId, "UTF-8");
                    return new ContributorPolicyPair(uuid, purchaseId);
                } catch (IOException exp) {
                    throw new DistributedOperationException(exp);
                }
            }

            /* (non-Javadoc)
             * @see com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer#serialize(java.lang.Object)
             */
            public String serialize(ContributorPolicyPair value) throws DistributedOperationException {
                final UUID uuid = value.getContribUUID();
                final String uuidValue = uuid.getUuidValue();
                final String licenseId = value.getLicenseId();
                
                try {
                    // Each part is encoded on its own before joining, so deserialize can split on
                    // the single literal "!" safely.
                    final String encodedUUID = URLEncoder.encode(uuidValue, "UTF-8");
                    final String encodedLicenseId = URLEncoder.encode(licenseId, "UTF-8");
                    return encodedUUID + "!" + encodedLicenseId;
                } catch (IOException exp) {
                    throw new DistributedOperationException(exp);
                }
            }
            
        }

        private static final long serialVersionUID = -5167056720713018771L;
        
        private final UUID contribUUID;
        
        private final String licenseId;
        
        /**
         * Takes the license id from the policy's getId, so pairs built from a policy or from its
         * id string compare equal.
         */
        ContributorPolicyPair(IContributorHandle contributor, IContributorLicensePolicy policy) {
            this(contributor.getItemId(), policy.getId());
        }

        ContributorPolicyPair(IContributorHandle contributor, String licenseId) {
            this(contributor.getItemId(), licenseId);
        }
        
        ContributorPolicyPair(UUID contribUUID, String licenseId) {
            this.contribUUID = contribUUID;
            this.licenseId = licenseId;
        }
        
        public UUID getContribUUID() {
            return contribUUID;
        }
        
        public String getLicenseId() {
            return licenseId;
        }
        
        /**
         * Combines both fields the same way equals compares them, with a null field hashing as 0,
         * so equal pairs always share a hash.
         */
        @Override
        public int hashCode() {
            final UUID contrUUID = getContribUUID();
            final String licId = getLicenseId();
            final int prime = 31;
            int result = 1;
            result = prime * result + ((contrUUID == null) ? 0 : contrUUID.hashCode());
            result = prime * result + ((licId == null) ? 0 : licId.hashCode());
            return result;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Comparing exact classes means an instance of a subclass is never equal to a plain
            // pair.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ContributorPolicyPair other = (ContributorPolicyPair) obj;
            final UUID contrUUID = getContribUUID();
            if (contrUUID == null) {
                if (other.getContribUUID() != null) {
                    return false;
                }
            } else if (!contrUUID.equals(other.getContribUUID())) {
                return false;
            }
            final String purchaseId = getLicenseId();
            if (purchaseId == null) {
                if (other.getLicenseId() != null) {
                    return false;
                }
            } else if (!purchaseId.equals(other.getLicenseId())) {
                return false;
            }
            return true;
        }
        
    }


    /**
     * Matches a whole ETag value that is one double-quoted string, with optional surrounding
     * whitespace, and captures the text inside the quotes. A value such as W/"v1" does not match,
     * so it is not cached.
     */
    private final Pattern QUOTED_STRING = Pattern.compile("\\s*\"([^\"]*)\"\\s*");
    
    private final URL server;

    /**
     * Written only by getFloatingLicenseList, which clears it at the start of each call and sets
     * it to the exception it throws.
     */
    private Exception lastException;
    
    /**
     * Maps a policy URL to a soft reference holding its ETag and parsed key; all access
     * synchronizes on the map. The collector may clear an entry at any time, and then the next
     * fetch simply downloads the full policy.
     */
    private final Map<URL, SoftReference<CachedKey>> keyCache;

    private static final Log LOGGER = LogFactory.getLog(FloatingLicenseClient.class);

    private IAuthenticatingClientService authService = null;
    private IServerDescriptionService serverDescriptionService = null;

    /**
     * Constructor.  Build a client object and save off the floating license service url as well as the client application service
     * 
     * @param serverURL The server that the URL should connect to for requests
     * @param authService The service that provides the URL with the credentials for the shared application so that the APIs can be called
     * @param serverDescriptionService The service for to find local server vs. friend server information
     * 
     */
    public FloatingLicenseClient(final String serverURL, final IAuthenticatingClientService authService, final IServerDescriptionService serverDescriptionService)  {
        String url = serverURL;
        // Appends the slash before building the URL so that relative resolution keeps the last
        // path segment of the server URL.
        if (!url.endsWith("/")) { //$NON-NLS-1$
            url += '/';
        }
        try {
            this.server = new URL(url);
        } catch (final MalformedURLException e) {
            // A malformed server URL fails construction at once instead of failing later on every
            // request.
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("FloatingLicenseClient.InvalidURL"), url), e);
        }
        this.keyCache = new HashMap<URL, SoftReference<CachedKey>>();
        this.authService = authService;
        this.serverDescriptionService = serverDescriptionService;
    }
    
    /**
     * Reads the entity in its declared charset, falling back to UTF-8, and closes the reader after
     * parsing; the caller still releases the response itself.
     */
    private JSONObject getResponseAsJSON(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        String charset = HttpClientUtil.getCharset(entity, HttpUtil.CharsetEncoding.UTF8.toString());
        Reader reader = new InputStreamReader(entity.getContent(), charset);
        try {
            return JSONObject.parse(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * GETs the policy index and returns its "floatingLicenses" array, which is null when the key
     * is absent. Every failure, including the exception built for a non-200 status, is caught
     * below and wrapped again, so that exception ends up as the cause of the one actually thrown.
     */
    protected JSONArray getFloatingLicenseList(final URL uri) throws TeamRepositoryException {
        final HttpGet getLicenses = new HttpGet(uri.toExternalForm());
        lastException = null;
        TeamRepositoryException exception;
        try {
            IClientResponse clientResponse = authService.sendAsApplicationWithResponse(null, getLicenses);
            HttpResponse response = clientResponse.getResponse();
            try {
                int result = response.getStatusLine().getStatusCode();
                if (result != HttpStatus.SC_OK) {
                    exception =
                        buildExceptionForFailedRequest(response, NLS.bind(Messages.getServerString("FloatingLicenseClient.FloatingLicenseListDownloadFailed_HTTPStatus"), uri.toExternalForm(), //$NON-NLS-1$
                            result));
                    // This assignment is replaced in the catch block below, which catches the
                    // exception thrown on the next line.
                    lastException = exception;
                    throw exception;
                }

                JSONObject obj = getResponseAsJSON(response);
                // A body whose "floatingLicenses" value is not an array fails the cast, and that
                // failure is wrapped like any other.
                JSONArray array = (JSONArray) obj.get("floatingLicenses");//$NON-NLS-1$
                return array;
            } finally {
                HttpClientUtil.cleanupResponse(response);
            }
        } catch (final Exception exp) {
            // The default message names the index URL; it may be replaced below depending on where
            // the target server sits.
            TeamRepositoryException exception2 = new TeamRepositoryException(NLS.bind(Messages.getServerString("FloatingLicenseClient.FloatingLicenseListDownloadFailed_Exception"), uri//$NON-NLS-1$
            .toExternalForm()), exp);
            try {
                // A failure while checking the target, such as an unparsable URI, leaves the
                // default message in place.
                String targetServerUri = getServerURL();

                // See if the target server is registered with the local, trusted server.
                // If not, do not provide any information about the local, licensed server.
                // Replace the normal error message (containing info about the local server)
                // with an error message that does NOT contain info about the local, licensed server.
                if (!isLocalTarget(targetServerUri) && !isFriendRegistered(targetServerUri)) {
                    exception2 = new TeamRepositoryException(getErrorMessageForServerWithNoFriendEntry(targetServerUri), exp);
                }
            } catch (Exception e) {
                // Couldn't get the targetServerUri ... just use the real error message
            }
            // Records the wrapped exception so getLastException reports the failure that was
            // finally thrown.
            lastException = exception2;
            throw exception2;
        }
    }

    /**
     * Builds the index URL under the base server URL, downloads each listed policy and returns
     * them sorted. An index failure propagates, while a single policy that can't be fetched or
     * parsed is dropped or logged, so the result may hold fewer entries than the index lists.
     */
    public Iterable<ContributorLicenseKey> getFloatingPolicies() throws TeamRepositoryException {
        URL listURL;
        try {
            listURL = new URL(this.server, "service/com.ibm.team.repository.service.internal.license.IFloatingLicenseService/licenses"); //$NON-NLS-1$
        } catch (MalformedURLException e2) {
            throw new TeamRepositoryException(Messages.getServerString("FloatingLicenseClient.LicenseListURIResolutionFailure"),//$NON-NLS-1$
                e2);
        }

        JSONArray array = getFloatingLicenseList(listURL);
        // The index size is only a capacity hint; entries that fail are skipped rather than added
        // as nulls.
        List<ContributorLicenseKey> policies = new ArrayList<ContributorLicenseKey>(array.size());
        for (int i = 0; i < array.size(); i++) {
            JSONObject type = (JSONObject) array.get(i);
            try {
                URL url;
                ContributorLicenseKey policy;
                
                // An entry with "urlToFullJar" is read as a policy jar; otherwise its "url" points
                // at a plain policy that must carry a signature header.
                String relativeUrl = (String) type.get("urlToFullJar");//$NON-NLS-1$
                if (relativeUrl != null) {
                    // Relative URLs resolve against the index URL, which has no trailing slash, so
                    // "licenses/p1" from ".../IFloatingLicenseService/licenses" gives
                    // ".../IFloatingLicenseService/licenses/p1".
                    url = new URL(listURL, relativeUrl);
                    policy = fetchPolicyWithTranslation(url);
                } else {
                    relativeUrl = (String) type.get("url"); //$NON-NLS-1$
                    url = new URL(listURL, relativeUrl);
                    policy = fetchPolicyWithoutTranslation(url);
                }
                // The fetch methods return null for any download, status, parse or signature
                // failure, and those entries are left out.
                if (policy != null) {
                    // Marks every remote policy as non-local with unlimited user counts,
                    // overwriting what the downloaded policy held; a key served from the cache
                    // gets the same values again.
                    policy.setLocal(false);
                    policy.setFreeUsers("unlimited"); //$NON-NLS-1$
                    policy.setMaxUsers("unlimited"); //$NON-NLS-1$
                    policy.setMaxEvaluationUsers("unlimited"); //$NON-NLS-1$
                    policies.add(policy);
                }

            } catch (MalformedURLException e1) {
                LOGGER.warn(Messages.getServerString("FloatingLicenseClient.LicenseURIResolutionFailure"), e1);//$NON-NLS-1$
            }
        }
        // Sorting by purchase id in natural string order makes the result order independent of the
        // server's listing order.
        Collections.sort(policies, new Comparator<ContributorLicenseKey>() {
            @Override
            public int compare(ContributorLicenseKey object1, ContributorLicenseKey object2) {
                return object1.getPurchaseId().compareTo(object2.getPurchaseId());
            }

        });
        return policies;
    }
    
    /**
     * Caches the parsed key under its URL only when the response has an ETag made of one quoted
     * string, storing the text without quotes; a new entry replaces any earlier one for that URL.
     */
    private void cacheIfResponseContainsETag(final URL url, final HttpResponse httpResponse, final ContributorLicenseKey key) {
        Header header = httpResponse.getFirstHeader("ETag");//$NON-NLS-1$
        if (null != header) {
            String strVal = header.getValue();
            if (strVal != null) {
                Matcher matcher = QUOTED_STRING.matcher(strVal);
                if (matcher.matches()) {
                    String eTag = matcher.group(1);
                    final CachedKey cachedEntry = new CachedKey(eTag, key);
                    final SoftReference<CachedKey> reference = new SoftReference<CachedKey>(cachedEntry);
                    synchronized (keyCache) {
                        keyCache.put(url, reference);
                    }
                }
            }
        }

        return;
    }

    /**
     * Downloads one policy jar with a conditional GET. A 304 reply returns the cached key object
     * itself, a 200 reply is parsed and cached, and any other status or any read or parse failure
     * is logged and gives null.
     */
    private ContributorLicenseKey fetchPolicyWithTranslation(URL url) throws TeamRepositoryException {
        HttpGet fetchPolicy = new HttpGet(url.toExternalForm());

        try {
            CachedKey cachedKey = null;
            // Only the reference is read under the lock; calling get on it may still return null
            // if the collector has cleared the entry.
            synchronized (this.keyCache) {
                final SoftReference<CachedKey> reference = this.keyCache.get(url);
                if (null != reference) {
                    cachedKey = reference.get();
                }
            }
            if (null != cachedKey) {
                // Sends the stored ETag quoted again, since the cache keeps it without quotes.
                fetchPolicy.addHeader("If-None-Match", new StringBuilder("\"").append(cachedKey.eTag).append("\"").toString());//$NON-NLS-1$ //$NON-NLS-2$
            }
            IClientResponse clientResponse = authService.sendAsApplicationWithResponse(null, fetchPolicy);
            HttpResponse httpResponse = clientResponse.getResponse();
            try {
                int result = httpResponse.getStatusLine().getStatusCode();
                // A 304 with no cached key, for example after the collector cleared the entry
                // between lookup and reply, falls through to the non-200 branch and yields null.
                if (result == HttpStatus.SC_NOT_MODIFIED && cachedKey != null) {
                    // Server says that since our cached copy we don't need to
                    // download a new key.
                    return cachedKey.key;
                }

                if (result != HttpStatus.SC_OK) {
                    LOGGER.warn(NLS.bind(
                            Messages.getServerString("FloatingLicenseClient.LicenseDownloadFailed_HTTPStatus"), //$NON-NLS-1$
                            url.toExternalForm(), result));
                    return null;
                }

                try {
                    final InputStream responseStream = httpResponse.getEntity().getContent();
                    final ContributorLicenseKey policy;
                    try {
                        // The stream is closed in the finally block before caching, whether
                        // parsing succeeds or throws.
                        PolicyJarReader<ContributorLicenseKey> parser = PolicyJarReader.getContributorJarReader(false, false);
                        policy = parser.readPolicy(responseStream);
                    } finally {
                        responseStream.close();
                    }
                    // Caching happens only after a successful parse, so a failed download never
                    // puts an entry in the cache.
                    cacheIfResponseContainsETag(url, httpResponse, policy);
                    return policy;
                } catch (TeamRepositoryException e) {
                    LOGGER.warn(NLS.bind(
                            Messages.getServerString("FloatingLicenseClient.LicenseProcessFailed_Exception"), url //$NON-NLS-1$
                                    .toExternalForm()), e);
                    return null;
                }
            } finally {
                // Releases the response on every path out of the block, including the early 304
                // and error returns.
                HttpClientUtil.cleanupResponse(httpResponse);
            }
        } catch (IOException exp) {
            LOGGER.warn(
                    NLS.bind(
                            Messages.getServerString("FloatingLicenseClient.LicenseDownloadFailed_Exception"), url.toExternalForm()), exp); //$NON-NLS-1$
        }

        return null;
    }

    /**
     * Downloads one plain policy with a conditional GET and parses it through a stream that feeds
     * every byte read into a signature verifier. After parsing, the Base64 signature from the
     * response header must verify against those bytes. A missing header, a mismatch, a bad status,
     * or a parse, security or IO failure gives null.
     */
    private ContributorLicenseKey fetchPolicyWithoutTranslation(URL uri) throws TeamRepositoryException {
        HttpGet fetchPolicy = new HttpGet(uri.toExternalForm());

        try {
            CachedKey cachedKey = null;
            synchronized (this.keyCache) {
                final SoftReference<CachedKey> reference = this.keyCache.get(uri);
                if (null != reference) {
                    cachedKey = reference.get();
                }
            }
            if (null != cachedKey) {
                fetchPolicy.addHeader("If-None-Match", new StringBuilder("\"").append(cachedKey.eTag).append("\"").toString());//$NON-NLS-1$ //$NON-NLS-2$
            }
            IClientResponse clientResponse = authService.sendAsApplicationWithResponse(null, fetchPolicy);
            HttpResponse httpResponse = clientResponse.getResponse();
            try {
                int result = httpResponse.getStatusLine().getStatusCode();
                if (result == HttpStatus.SC_NOT_MODIFIED && cachedKey != null) {
                    // Server says that since our cached copy we don't need to
                    // download a new key.
                    return cachedKey.key;
                }

                if (result != HttpStatus.SC_OK) {
                    LOGGER.warn(NLS.bind(
                            Messages.getServerString("FloatingLicenseClient.LicenseDownloadFailed_HTTPStatus"), //$NON-NLS-1$
                            uri.toExternalForm(), result));
                    return null;
                }

                try {

                    // Verification uses the same public key that PolicyJarReader supplies for
                    // policy signatures.
                    final PublicKey publicKey = PolicyJarReader.getPublicKey();

                    // Building the verifier can throw GeneralSecurityException, which is handled
                    // by the matching catch below.
                    final SignatureCheckingInputStream responseStream = new SignatureCheckingInputStream(httpResponse.getEntity().getContent(), publicKey);
                    final ContributorLicenseKey policy;
                    try {
                        final ContributorPolicyParser parser = new ContributorPolicyParser();
                        policy = (ContributorLicenseKey) parser.parse(responseStream);
                        // The header is checked only after parse returns, because the signature
                        // can be verified only once the parsed bytes have passed through the
                        // verifier; the check covers exactly the bytes the parser read.
                        final Header signatureHeader = httpResponse.getFirstHeader(ILicenseConstants.SIGNATURE_ATTRIBUTE);
                        if (signatureHeader != null) {
                            final String signatureString = signatureHeader.getValue();
                            // The header holds Base64 text, so its ASCII bytes are decoded into
                            // the raw signature bytes.
                            final byte[] signatureBytes = Base64.decode(signatureString.getBytes("ASCII"));//$NON-NLS-1$
                            final boolean valid = responseStream.verifySignature(signatureBytes);
                            if (!valid) {
                                LOGGER.warn(NLS.bind(
                                        Messages.getServerString("FloatingLicenseClient.PolicyFileDoesntMatchSignature"), //$NON-NLS-1$
                                        uri.toExternalForm()));
                                return null;
                            }
                        } else {
                            LOGGER.warn(NLS.bind(
                                    Messages.getServerString("FloatingLicenseClient.MissingPolicySignature"), //$NON-NLS-1$
                                    uri.toExternalForm()));
                            return null;
                        }
                    } finally {
                        responseStream.close();
                    }
                    // As in the jar path, only a key whose signature verified reaches the cache.
                    cacheIfResponseContainsETag(uri, httpResponse, policy);
                    return policy;
                } catch (TeamRepositoryException e) {
                    LOGGER.warn(NLS.bind(
                            Messages.getServerString("FloatingLicenseClient.LicenseProcessFailed_Exception"), uri //$NON-NLS-1$
                                    .toExternalForm()), e);
                    return null;
                }
                catch (GeneralSecurityException e) {
                    LOGGER.warn(NLS.bind(
                            Messages.getServerString("FloatingLicenseClient.SecurityExceptionValidatingPolicy"), uri //$NON-NLS-1$
                                    .toExternalForm()), e);
                    return null;
                }
            } finally {
                HttpClientUtil.cleanupResponse(httpResponse);
            }
        } catch (IOException exp) {
            LOGGER.warn(
                    NLS.bind(
                            Messages.getServerString("FloatingLicenseClient.LicenseDownloadFailed_Exception"), uri.toExternalForm()), exp); //$NON-NLS-1$
        }

        return null;
    }

    /**
     * Posts a JSON body {"requestor":{operationId, userId, repoRoot, appName, and repoURL when
     * known}} to the in-use collection of the license's first key. On 200 it reads "timeoutPeriod"
     * in milliseconds and the Content-Location header, and the lease expires that long after now.
     * All failures surface as LicenseNotGrantedException.
     */
    public LicenseLease checkoutLicense(final FloatingLicenseCheckoutRequest request) throws LicenseNotGrantedException {

        String operationId = request.getOperationId();
        IContributor contributor = request.getContributor();
        IRepoInfoProvider provider = request.getProvider();
        IClientAccessLicenseType license = request.getLicense();
        String requestingAppName = request.getRequestingApplicationName();

        JSONObject requestor = new JSONObject();
        requestor.put("operationId", operationId); //$NON-NLS-1$
        requestor.put("userId", contributor.getUserId()); //$NON-NLS-1$
        // The repository root is sent by the UUID string of its item id.
        requestor.put("repoRoot", provider.getRoot().getItemId().getUuidValue()); //$NON-NLS-1$
        requestor.put("appName", requestingAppName); //$NON-NLS-1$

        
        String repoURL = provider.getURL();
        if (repoURL != null) {
            requestor.put("repoURL", repoURL); //$NON-NLS-1$
        }

        JSONObject wrapper = new JSONObject();

        wrapper.put("requestor", requestor); //$NON-NLS-1$
        
        Collection<IContributorLicenseKey> keys = license.getKeys(); 
        // The request names only the first key the collection's iterator returns, so the license
        // must have at least one key.
        IContributorLicenseKey firstKey = keys.iterator().next();

        try {
            // The purchase id is encoded before it goes into the path, and Locale.US keeps the
            // formatting independent of the default locale.
            URL url = new URL(server, String.format(Locale.US, "service/com.ibm.team.repository.service.internal.license.IFloatingLicenseService/licenses/%s/in-use", UriUtil.encode(firstKey.getPurchaseId()))); //$NON-NLS-1$

            HttpPost checkoutLicense = new HttpPost(url.toExternalForm());
            // The body is encoded as UTF-8 and the content type declares the JSON media type with
            // that same charset.
            StringEntity requestEntity  = new StringEntity(wrapper.toString(), HttpUtil.CharsetEncoding.UTF8.toString());
            String contentType = HttpUtil.contentTypeHeader(HttpUtil.MediaType.JSON.toString(), HttpUtil.CharsetEncoding.UTF8.toString());
            requestEntity.setContentType(contentType);
            checkoutLicense.setEntity(requestEntity);

            IClientResponse clientResponse = authService.sendAsApplicationWithResponse(null, checkoutLicense);
            HttpResponse httpResponse = clientResponse.getResponse();
            try {
                int result = httpResponse.getStatusLine().getStatusCode();
    
                if (result != HttpStatus.SC_OK) {
                    TeamRepositoryException teamRepositoryException = buildExceptionForFailedRequest(httpResponse, NLS.bind(
                            Messages.getClientString("FloatingLicenseClient.CheckoutFailure_ServerErrorResult"),
                            result));
                    // Prefers the message of the server's deserialized exception, when one became
                    // the cause, so the caller sees the server's reason for refusing the license.
                    String message = teamRepositoryException.getCause() != null ? teamRepositoryException.getCause().getMessage() : teamRepositoryException.getMessage();
                    // Thrown inside the outer try, so the TeamRepositoryException catch below sees
                    // it and rethrows it unchanged instead of replacing the message.
                    throw new LicenseNotGrantedException(message, teamRepositoryException);
                }

                JSONObject obj = getResponseAsJSON(httpResponse);
    
                Long timeout = (Long) obj.get("timeoutPeriod");//$NON-NLS-1$
    
                Header header = httpResponse.getFirstHeader("Content-Location"); //$NON-NLS-1$ //$NON-NLS-2$
    
                String contentLocation = header.getValue();
                // Content-Location may be relative; against ".../licenses/p1/in-use" a value of
                // "in-use/42" resolves to ".../licenses/p1/in-use/42", and that absolute URL
                // identifies the lease from then on.
                URL absoluteURL = new URL(url, contentLocation);
                String absoluteURLString = absoluteURL.toExternalForm();
                Calendar cal = Calendar.getInstance();
                // Expiration is the current time plus the timeout; a timeoutPeriod of 600000
                // places it ten minutes from now.
                cal.add(Calendar.MILLISECOND, timeout.intValue());
                LicenseLease newLease = new LicenseLease(absoluteURLString, contributor.getName(), contributor.getUserId(), cal.getTime(), operationId);
                return newLease;
            } finally {
                HttpClientUtil.cleanupResponse(httpResponse);
            }
        } catch (final IOException e) {
            throw new LicenseNotGrantedException(
                    Messages.getClientString("FloatingLicenseClient.CheckoutFailure_ServerCommunicationProblem"), //$NON-NLS-1$
                    e);
        } catch (TeamRepositoryException e) {
            if (e instanceof LicenseNotGrantedException) { // Preserve a deeper exception thrown as a LicenseNotGrantedException 
                throw (LicenseNotGrantedException) e;
            }
            throw new LicenseNotGrantedException(
                    Messages.getClientString("FloatingLicenseClient.CheckoutFailure_ServerCommunicationProblem"), //$NON-NLS-1$
                    e);
        }
    }

    /**
     * Deletes the lease at its own URL. A non-200 reply throws the exception built from the
     * response, and only IO failures are wrapped with a connection message.
     */
    public void returnLease(final LicenseLease licenseLease) throws TeamRepositoryException {
        HttpDelete method = new HttpDelete(licenseLease.getURL());

        try {
            IClientResponse clientResponse = authService.sendAsApplicationWithResponse(null, method);
            HttpResponse httpResponse = clientResponse.getResponse();
            try {
                int result = httpResponse.getStatusLine().getStatusCode();
    
                if (result != HttpStatus.SC_OK) {
                    throw buildExceptionForFailedRequest(httpResponse, NLS.bind(
                            Messages.getClientString("FloatingLicenseClient.ReturnLicense_FailureHttpStatus"),
                            result));
                }
            } finally {
                HttpClientUtil.cleanupResponse(httpResponse);
            }
        } catch (final IOException e) {
            throw new TeamRepositoryException(Messages.getClientString("FloatingLicenseClient.ReturnLicense_ConnectionFailure"), e);//$NON-NLS-1$
        }
    }
    
    /**
     * Reads the in-use collection for a policy, the same URL that checkout posts to, and returns
     * the server's JSON unchanged.
     */
    public JSONObject getLicensesInUse(final String policyId) throws TeamRepositoryException {
        try {
            URL url = new URL(this.server, String.format(Locale.US, "service/com.ibm.team.repository.service.internal.license.IFloatingLicenseService/licenses/%s/in-use", UriUtil.encode(policyId))); //$NON-NLS-1$
            HttpGet method = new HttpGet(url.toExternalForm());

            IClientResponse clientResponse = authService.sendAsApplicationWithResponse(null, method);
            HttpResponse response = clientResponse.getResponse();
            try {
                int result = response.getStatusLine().getStatusCode();
                if (result != HttpStatus.SC_OK) {
                    throw buildExceptionForFailedRequest(response, NLS.bind(
                            Messages.getClientString("FloatingLicenseClient.GetLicenseInUse_FailureHttpStatus"),
                            result));
                }

                JSONObject resultObj = getResponseAsJSON(response);
                return resultObj;
            } finally {
                HttpClientUtil.cleanupResponse(response);
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(Messages.getClientString("FloatingLicenseClient.GetLicenseInUse_ConnectionFailure"), //$NON-NLS-1$
                    e);
        }
    }
    
    /**
     * Returns a charset only when the first Content-Type element is the JSON media type, compared
     * case-insensitively. A JSON type with charset=ISO-8859-1 yields "ISO-8859-1", a JSON type
     * with no charset yields UTF-8, and a missing header or another media type yields null.
     */
    private String findJsonCharacterEncoding(HttpResponse response) {
        Header contentTypeHeader = response.getFirstHeader("Content-Type"); //$NON-NLS-1$
        if (contentTypeHeader == null) {
            return null;
        }
        HeaderElement[] elements = contentTypeHeader.getElements();
        if (elements == null || elements.length == 0) {// Content-Type is malformed
            return null;
        }

        String name = elements[0].getName();
        if (!HttpUtil.MediaType.JSON.toString().equalsIgnoreCase(name)) { 
            return null;
        }
        NameValuePair charsetParam = elements[0].getParameterByName("charset");//$NON-NLS-1$
        if (charsetParam == null) {
            return HttpUtil.CharsetEncoding.UTF8.toString();
        }
        return charsetParam.getValue();
    }
    
    /**
     * Always returns an exception carrying the given message. When the body is JSON it also
     * deserializes the exception the server sent and attaches it as the cause.
     */
    private TeamRepositoryException buildExceptionForFailedRequest(HttpResponse response, String message) {
        TeamRepositoryException teamRepositoryException = new TeamRepositoryException(message); 
        try {
            // A null charset means the body is not JSON, so no deserialization is tried.
            String charset = findJsonCharacterEncoding(response);
            if (charset != null) {
                IDeserializer2 deserializer = IDeserializer2.FACTORY.newInstance(HttpUtil.MediaType.JSON, null);
                Throwable throwable = deserializer.deserializeException(
                        new InputStreamReader(response.getEntity().getContent(), charset), getClass()
                                .getClassLoader(), null);
                if (throwable != null) {
                    teamRepositoryException.initCause(throwable);
                }
            }
        } catch (Throwable t) {
            // Ignore
        }
        return teamRepositoryException;
    }

    /**
     * Extends a lease with an empty PUT to its URL and returns a copy whose expiration is now plus
     * the returned "timeoutPeriod"; the lease passed in is not changed.
     */
    public LicenseLease extendLease(final LicenseLease lease) throws TeamRepositoryException {
        final String leaseLocation = lease.getURL();

        // Each argument is appended after a space, so this line logs the location, operation and
        // current expiration on one line.
        debug("Entering extendLease location=", leaseLocation, ", op=", lease.getOperationId(), ", exp=" + lease.getDate()); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
        HttpPut method = new HttpPut(leaseLocation);

        try {
            IClientResponse clientResponse = authService.sendAsApplicationWithResponse(null, method);
            HttpResponse response = clientResponse.getResponse();
            try {
                int result = response.getStatusLine().getStatusCode();
                if (result != HttpStatus.SC_OK) {
                    throw buildExceptionForFailedRequest(response, NLS.bind(
                            Messages.getServerString("FloatingLicenseClient.ExtendLease_FailureHttpStatus"),//$NON-NLS-1$
                            leaseLocation, result));
                }

                JSONObject obj = getResponseAsJSON(response);

                Long timeout = (Long) obj.get("timeoutPeriod");//$NON-NLS-1$
                Calendar cal = Calendar.getInstance();
                // The new expiration counts from when the reply is handled, not from the old
                // expiration, so one 300000 ms timeout always means five minutes from now.
                cal.setTimeInMillis(System.currentTimeMillis() + timeout);
                Date date = cal.getTime();
                debug("extendLease: lease extended, location=", leaseLocation, ", new expiration: " + date.toString());//$NON-NLS-1$//$NON-NLS-2$
                return lease.setDate(date);
            } finally {
                HttpClientUtil.cleanupResponse(response);
            }
        } catch (final IOException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getServerString("FloatingLicenseClient.ExtendLease_ConnectionFailure"), leaseLocation),//$NON-NLS-1$
                e);
        } finally {
            // Runs on success and on failure, so each entry log line has a matching exit line.
            debug("Exiting extendLease() location=", leaseLocation, ", op=", lease.getOperationId());//$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    
    /**
     * Immutable record of one checked-out lease: its server URL, holder, expiration, operation id
     * and an optional error message. The "set" methods return modified copies. Equality and hash
     * use only expiration, URL and operation id.
     */
    public static class LicenseLease implements Serializable{

        private static final long serialVersionUID = -4399641874398630206L;
        private final Date expiration;
        private final String url;
        private final String userId;
        private final String name;
        private final String operationId;
        private final String errorMsg;
        
        public LicenseLease(final String url, final String name, final String userId, final Date expiration, final String operationId, final String errorMsg) {
            this.url = url;
            this.name = name;
            this.userId = userId;
            this.expiration = expiration;
            this.operationId = operationId;
            this.errorMsg = errorMsg;
        }

        public LicenseLease(final String url, final String name, final String userId, final Date expiration, final String operationId) {
            this(url, name, userId, expiration, operationId, null);
        }
        
        public String getName() {
            return this.name;
        }
        
        public String getUserId() {
            return this.userId;
        }
        
        public Date getDate() {
            return expiration;
        }
        
        public String getURL() {
            return this.url;
        }
        
        public String getOperationId() {
            return this.operationId;
        }
        
        /**
         * Builds a copy with the new operation id; the copy is built with the five-argument
         * constructor, so its error message is null.
         */
        public LicenseLease setOperationId(final String newOperationId) {
            return new LicenseLease(this.url, this.name, this.userId, this.expiration, newOperationId);
        }
        
        /**
         * Builds a copy with the new expiration; like setOperationId, the copy's error message is
         * null.
         */
        public LicenseLease setDate(final Date newDate) {
            return new LicenseLease(this.url, this.name, this.userId, newDate, this.operationId);
        }
        
        /**
         * The only copy method that keeps a non-null error message, because it passes all six
         * fields.
         */
        public LicenseLease setErrorMsg(final String errorMsg) {
            return new LicenseLease(this.url, this.name, this.userId, this.expiration, this.operationId, errorMsg);
        }
        
        public String getErrorMsg() {
            return this.errorMsg;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Hashes exactly the three fields that equals compares, so name, user id and error
            // message never affect equality.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((expiration == null) ? 0 : expiration.hashCode());
            result = prime * result + ((url == null) ? 0 : url.hashCode());
            result = prime * result + ((operationId == null) ? 0 : operationId.hashCode());
            return result;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final LicenseLease other = (LicenseLease) obj;
            if (expiration == null) {
                if (other.expiration != null) {
                    return false;
                }
            } else if (!expiration.equals(other.expiration)) {
                return false;
            }
            if (url == null) {
                if (other.url != null) {
                    return false;
                }
            } else if (!url.equals(other.url)) {
                return false;
            }
            if (operationId == null) {
                if (other.operationId != null) {
                    return false;
                }
            } else if (!operationId.equals(other.operationId)) {
                return false;
            }
            return true;
        }
    }
    
    
    /**
     * Passes reads through from the wrapped stream and feeds every byte actually returned into a
     * Signature set up for verifying with the given key. Once the reader has consumed the content,
     * verifySignature checks the collected bytes.
     */
    static class SignatureCheckingInputStream extends InputStream {

        private final Signature signature;
        private final InputStream input;

        SignatureCheckingInputStream(final InputStream input, final PublicKey signingKey) throws GeneralSecurityException {
            this.signature = PolicyJarReader.createPolicySignatureVerifier(signingKey);
            this.input = input;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.io.InputStream#read()
         */
        @Override
        public int read() throws IOException {
            final int result = this.input.read();
            // End of stream (-1) is not a data byte and must not be fed to the verifier.
            if (result != -1) {
                try {
                    // The int from read() holds one byte in 0..255, and the cast keeps its low
                    // eight bits.
                    this.signature.update((byte) result);
                } catch (final SignatureException e) {
                }
            }
            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.io.InputStream#read(byte[])
         */
        @Override
        public int read(final byte[] b) throws IOException {
            final int result = this.input.read(b);
            if (result != -1) {
                try {
                    // Only the count actually read is fed; a read of 3 bytes into a buffer of 8
                    // adds just b[0..2].
                    this.signature.update(b, 0, result);
                } catch (final SignatureException e) {
                }
            }
            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.io.InputStream#read(byte[], int, int)
         */
        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            final int result = this.input.read(b, off, len);
            if (result != -1) {
                try {
                    // The update starts at off, matching where the wrapped stream placed the
                    // bytes.
                    this.signature.update(b, off, result);
                } catch (final SignatureException e) {
                }
            }
            return result;
        }

        /**
         * Signature.verify resets the verifier afterwards, so any later reads start a new digest.
         */
        public boolean verifySignature(final byte[] signatureBytes) throws SignatureException {
            return this.signature.verify(signatureBytes);
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.io.InputStream#close()
         */
        @Override
        public void close() throws IOException {
            // Closing the wrapper also closes the response stream; the super call does nothing
            // further.
            this.input.close();
            super.close();
        }

    }
    
    public String getServerURL() {
        // Includes the trailing slash added by the constructor.
        return this.server.toExternalForm();
    }
    
    public Exception getLastException() {
        // Holds only the last failure of getFloatingLicenseList; null after a successful listing.
        return lastException;
    }
    
    // Supplies the repository root and URL sent with a license checkout request
    public interface IRepoInfoProvider {
        String getURL();
        IRepositoryRoot getRoot();        
    }

    /**
     * Supplies a fixed root and URL; the URL may be null, and then checkout leaves "repoURL" out
     * of the request.
     */
    public static class StaticRepoInfoProvider implements IRepoInfoProvider {

        private final String url;
        private final IRepositoryRoot root;

        public StaticRepoInfoProvider(IRepositoryRoot root, String url) {
            super();
            this.url = url;
            this.root = root;
        }
        
        public IRepositoryRoot getRoot() {
            return root;
        }
             
        public String getURL() {
            return url;
        }
        
    }

    /**
     * One cache entry: the ETag as stored without quotes, and the key parsed from the response
     * that carried it.
     */
    class CachedKey {
        final String eTag;

        final ContributorLicenseKey key;

        public CachedKey(final String eTag, final ContributorLicenseKey key) {
            this.eTag = eTag;
            this.key = key;
        }
    }
    
    /**
     * Debug the string and arguments
     * 
     * @param first first argument
     * @param more addition arguments
     */
    private void debug(final String first, final Object... more) {
        // Checks the level first so no string is built when debug logging is off, then joins the
        // parts without message formatting.
        if (LOGGER.isDebugEnabled()) {
            debug(false, first, null, more);
        }
    }
    
    /**
     * Log the string and arguments
     * 
     * @param nls whether to NLS the arguments
     * @param first first argument
     * @param next next argument
     * @param more additional arguments
     */
    private void debug(final boolean nls, String first, final Object next, final Object... more) {
        // With nls false, it joins first, next and each extra argument with single spaces, so
        // ("a", "b", "c") logs "a b c". With nls true, it formats first as a message pattern with
        // next and the extras.
        if (LOGGER.isDebugEnabled()) {
            if (!nls) {
                StringBuilder sb = new StringBuilder(first);
                if (next != null) {
                    sb.append(' ').append(next instanceof String ? next : next.toString());
                }
                for (Object something : more) {
                    sb.append(' ').append(something instanceof String ? something : something.toString());
                }
                first = sb.toString();
            } else {
                first = NLS.bind(first, next, more);
            }
            LOGGER.debug(first);
        }
    }
    
    /**
     * True only when both the target and this server's public URI root are known, their
     * authorities are equivalent, and the target's path starts with the root's path. URI.create
     * throws IllegalArgumentException on a string that is not a valid URI.
     */
    public boolean isLocalTarget(String targetUri) throws IllegalArgumentException
    {
        String publicUrl = serverDescriptionService.getPublicUriRoot();
        if (targetUri == null || publicUrl == null) {
            return false;
        }
        URI thisServerURI = URI.create(targetUri);
        URI licensedServerURI = URI.create(publicUrl);

        boolean sameAuthority = false;
        boolean sameStartingPath = false;
        
        // The path check runs only when the authorities match; otherwise the result stays false.
        sameAuthority = HostUtil.authorityEquivalent(thisServerURI, licensedServerURI);
        if (sameAuthority) {
            sameStartingPath = com.ibm.team.repository.common.transport.UriUtil.startsWithPath(thisServerURI, licensedServerURI);
        }

        return sameStartingPath;
    }
    
    /**
     * Method to check if a server URI is in the friends config. A friend matches when its root services
     * location has an authority equivalent to the server URI and its path starts with the server URI's path.
     * If the server URI points to a friend, we return true. Otherwise, return false.
     * 
     * @param uri - String for the server URI
     */
    public boolean isFriendRegistered(String uri) throws IllegalArgumentException {
        
        // An unparsable server URI throws IllegalArgumentException here, before any friend is
        // checked.
        URI serverUri = URI.create(uri);
        
        FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
        Iterator<IFriend> friendIterator = friendsConfig.getFriends().iterator();
        while(friendIterator.hasNext()) {
            IFriend tempFriend = friendIterator.next();
            tempFriend.getRootServicesLocation();
            URI rootServicesLocation = tempFriend.getRootServicesLocation();
            if (HostUtil.authorityEquivalent(serverUri, rootServicesLocation)) {
                if(rootServicesLocation.getPath().startsWith(serverUri.getPath())) {
                    return true;
                }
            }
        }
                
        return false; //we have not found a corresponding friendId for the uri that was passed in
    }    
    
    public String getErrorMessageForServerWithNoFriendEntry(String uri)
    {
        // Formats the localized message with the target URI and this server's public URI root as
        // its two arguments.
        return NLS.bind(Messages.getServerString("FloatingLicenseClient.ConnectionError_NotLocalOrNoFriend"), uri, serverDescriptionService.getPublicUriRoot());
    }

}
