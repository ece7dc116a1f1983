/*
 * Runs full-text searches against the Lucene index and hands each hit, as a TextResult, to a
 * caller's collector. execute times the call and delegates to performSearch. performSearch gets a
 * live index agent, or its history agent for history queries, and waits or fails according to the
 * query's index time in checkIndexTime. buildQuery then turns the query's filters and the caller's
 * context permissions into mandatory term arrays keyed by field name. Hits pass through
 * acceptResults, which can drop those outside the query's VVC configuration scope, and
 * acceptResult, which sorts each URI by prefix. counterService and executeCounter are set only in
 * activate.
 */
package com.ibm.team.jfs.sdk.search.internal;

import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.internal.lucene.AbstractLuceneQueryResults;
import com.ibm.team.jfs.indexing.service.internal.lucene.LuceneHit;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.text.AbstractTextIndexer;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.jfs.sdk.common.ForbiddenException;
import com.ibm.team.jfs.sdk.common.IndexingInProgressException;
import com.ibm.team.jfs.sdk.common.InternalServerErrorException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ServiceUnavailableException;
import com.ibm.team.jfs.sdk.search.ITextCollector;
import com.ibm.team.jfs.sdk.search.ITextQuery;
import com.ibm.team.jfs.sdk.search.ITextQueryService;
import com.ibm.team.jfs.sdk.search.ITextResult;
import com.ibm.team.jfs.sdk.search.internal.nls.Messages;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IVVCQueryFilterExecutor;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Used to query the search indexer for matches to a user-specified full text
 * search string. The matching Resources, StorageAreas and Baselines are
 * returned by the query. See ITextCollector.
 */
public class TextQueryService extends AbstractService implements ITextQueryService {

    public TextQueryService() {
        super();
    }

    /**
     * Configuration property read in performSearch; when true, the original query string is logged
     * at debug level and the flag is also passed on to the Lucene search.
     */
    private static final String PROP_QPLOGGING = "lucene.parser.logging.enabled"; //$NON-NLS-1$

    /**
     * Both counter fields are assigned in activate; execute adds the elapsed milliseconds of each
     * completed search to executeCounter.
     */
    private ICounterService counterService;
    private IRangeCounter executeCounter;
    /**
     * Used by acceptResults to turn an absolute resource URL into its JPI form; when it is null
     * that conversion is skipped and the plain URL is checked.
     */
    private IJPIMappingService mappingService;

    /**
     * Returns the last path segment without any query string, e.g. "storage/abc/doc1?x=1" has its
     * last slash at 11 and '?' at 16, giving "doc1"; with no slash, lastIndexOf gives -1, so the
     * search and substring start at 0.
     */
    private static String getName(final String uri) {
        final int lastSlashIndex = uri.lastIndexOf("/"); //$NON-NLS-1$
        final int lastQuestionMarkIndex = uri.indexOf("?", lastSlashIndex); //$NON-NLS-1$
        if (lastQuestionMarkIndex > -1) {
            return uri.substring(lastSlashIndex + 1, lastQuestionMarkIndex);
        }
        return uri.substring(lastSlashIndex + 1);
    }

    /**
     * Returns null when the URI names a storage area itself, e.g. "storage/abc", whose prefix up
     * to the last slash is "storage/"; otherwise it returns the segment just before the last one,
     * e.g. "storage/abc/xyz" gives "abc".
     */
    private static String getStorageAreaName(final String resourceUri) {
        final int lastSlashIndex = resourceUri.lastIndexOf("/"); //$NON-NLS-1$
        if (lastSlashIndex + 1 <= resourceUri.length()) { //check to make sure beyond bounds exception is not thrown
            String temp1 = resourceUri.substring(0, lastSlashIndex + 1);
            //check to see if top of tree URI
            if (temp1.endsWith("storage/")){ //$NON-NLS-1$
                return null;
            }
        }
        //return the name of the storage root.  e.g. "storage/abc/xyz" should return abc
        final String storageAreaUri = resourceUri.substring(0, lastSlashIndex);
        final int secondLastSlashIndex = storageAreaUri.lastIndexOf("/"); //$NON-NLS-1$
        return storageAreaUri.substring(secondLastSlashIndex + 1);
    }

    /**
     * Registers the range counter used by execute and looks up the mapping service used for VVC
     * scope checks; both are needed before any search runs.
     */
    @Override
    protected void activate() {
        super.activate();
        counterService = (ICounterService) getService(ICounterService.class);
        executeCounter = counterService.createRangeCounter("JFS Java APIs", //$NON-NLS-1$
                "ITextQueryService.execute()", //$NON-NLS-1$
                "Elapsed time (in ms)"); //$NON-NLS-1$

        mappingService = (IJPIMappingService) getService(IJPIMappingService.class);
    }

    /**
     * Sorts a hit by its URI prefix: a storage-area URI becomes STORAGE_AREA, anything deeper
     * under "storage/" becomes RESOURCE with its area name, and "baselines/" URIs become BASELINE.
     * Returns the collector's answer, and false makes acceptResults stop.
     */
    public boolean acceptResult(ITextCollector collector, String resourceUri,
            String frontSideUri, float score, String configError, String syntaxError) {
        TextResult result;
        if (resourceUri.startsWith("storage/")) { //$NON-NLS-1$
            String storageAreaName = getStorageAreaName(resourceUri);
            if (storageAreaName == null) {
                result = new TextResult(ITextResult.Kind.STORAGE_AREA, null,
                        getName(resourceUri), frontSideUri, score);
            } else {
                result = new TextResult(ITextResult.Kind.RESOURCE, storageAreaName,
                        getName(resourceUri), frontSideUri, score);
            }
        } else if (resourceUri.startsWith("baselines/")) { //$NON-NLS-1$
            result = new TextResult(ITextResult.Kind.BASELINE, null,
                    getName(resourceUri), frontSideUri, score);
        } else {
            // Hits under neither prefix are skipped without reaching the collector; returning true
            // keeps acceptResults going to the next hit.
            return true;
        }
        // Error strings are attached only when present, so a result without errors keeps the
        // TextResult defaults.
        if (configError != null) {
            result.setConfigError(configError);
        }
        if (syntaxError != null) {
            result.setSyntaxError(syntaxError);
        }
        return collector.acceptResult(result);
    }

    public void acceptResults(Iterator<LuceneHit> hits, ITextCollector collector) {
        // With a null configuration list the VVC scope check in the loop never applies, so every
        // hit reaches acceptResult.
        acceptResults(hits, collector, null);
    }

    /**
     * Feeds hits to acceptResult in iterator order until the hits run out, a null hit appears, or
     * the collector returns false.
     */
    public void acceptResults(Iterator<LuceneHit> hits, ITextCollector collector, List<String> execConfigs) {
        IVVCQueryFilterExecutor execFilter = null;

        //get a reference to the VVCConfiguration Cache and see if there is the configurable query filter to run on results
        try {
            // If the filter lookup fails, the error is logged and execFilter stays null, which
            // turns off scope filtering for every hit instead of failing the search.
            IInternalVVCConfigurationCacheService vvcConfigService = (IInternalVVCConfigurationCacheService)getService(IInternalVVCConfigurationCacheService.class);
            execFilter = vvcConfigService.getQueryFilterExecutor(execConfigs, IInternalVVCConfigurationCacheService.QueryExecutorContext.TEXT);
        } catch (TeamRepositoryException e1) {
            getLog().error(e1);
        }

        while (hits.hasNext()) {
            final LuceneHit hit = hits.next();
            // A null hit ends the walk even if hasNext still reports more.
            if (hit == null) {
                break;
            }
            final String resourceUri = hit.getResourceUri();
            final String frontSideUri = hit.getFrontSideUri();

            //if the exec config list is not null, check to see if resource is allowed in results from VVC filter
            if(execConfigs != null && execFilter != null) {
                try {
                    // The index holds relative URIs such as "storage/abc/doc1", so the public
                    // repository URL is put in front to form the absolute URL the filter checks.
                    String storageURI = new StringBuilder(String.valueOf(this.getPublicRepositoryURL())).append(resourceUri).toString();
                    if(this.mappingService != null) {
                        storageURI = mappingService.urlToJpi(storageURI);
                    }

                    if(!execFilter.checkQueryScopeFor(storageURI)) {
                        continue;
                    }
                } catch (TeamRepositoryException e) {
                    getLog().error(e);
                    continue;
                }
            }

            final float score = hit.getScore();
            final String configError = hit.getConfigError();
            final String syntaxError = hit.getSyntaxError();
            final boolean next = acceptResult(collector, resourceUri, frontSideUri, score,
                    configError, syntaxError);
            // The collector returning false stops the whole iteration, so later hits are never
            // filtered or built.
            if (!next) {
                return;
            }
        }
    }

    /**
     * assertPermission signals denial by throwing PermissionDeniedException, which maps to false
     * here; other exceptions propagate to the caller.
     */
    private boolean adminPermissionGranted() {
        IPermissionService permissionService = (IPermissionService) getService(IPermissionService.class);
        try {
            permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
            return true;
        } catch (PermissionDeniedException denied) {
            return false;
        }
    }

    /**
     * Adds field-to-values entries to extraMandatoryTerms: format, storageArea, isPartOf,
     * inBaseline and the context id field. Each entry is added only when its source list yields
     * values, except that context ids are added for every caller who is not an administrator.
     */
    private void buildQuery(ITextQuery query, HashMap<String, String[]> extraMandatoryTerms)
            throws ForbiddenException {
        String qString = query.getQueryString();
        // A query string that names the "_scope:" field is rejected with IllegalArgumentException
        // rather than a JfsException.
        if (qString.indexOf("_scope:") >= 0) { //$NON-NLS-1$
            getLog().error(Messages.getServerString("TextQueryService.SearchTermsIncludedSystemScopeField")); //$NON-NLS-1$
            throw new IllegalArgumentException();
        }
        List contentTypes = query.getContentTypes();
        if ((contentTypes != null) && (contentTypes.size() > 0)) {
            int size = contentTypes.size();
            String[] newContentTypes = new String[size];
            for (int i = 0; i < size; i++) {
                // Content types are lowercased and stripped of '/', '-', '.' and '+', e.g.
                // "application/vnd.ms-excel" becomes "applicationvndmsexcel".
                String filterType = ((String) contentTypes.get(i)).toLowerCase();
                newContentTypes[i] = filterType.replaceAll("[/\\-\\.\\+]", ""); //$NON-NLS-1$ //$NON-NLS-2$
            }
            extraMandatoryTerms.put("format", newContentTypes); //$NON-NLS-1$
        }
        List storageAreaRestrictions = query.getStorageAreaRestrictions();
        if (storageAreaRestrictions != null && storageAreaRestrictions.size() > 0) {
            int size = storageAreaRestrictions.size();
            String[] newStorageAreas = new String[size];
            for (int i = 0; i < size; i++) {
                final String storageAreaName = (String) storageAreaRestrictions.get(i);
                // Each storage area name becomes "storage/<name>", the same relative form as the
                // indexed resource URIs.
                newStorageAreas[i] = computeStorageAreaUri(storageAreaName);
            }
            extraMandatoryTerms.put("storageArea", newStorageAreas); //$NON-NLS-1$
        }

        List storageAreaFrontSideURLRestrictions = query.getFrontSideURLRestrictions();
        if (storageAreaFrontSideURLRestrictions != null && storageAreaFrontSideURLRestrictions.size() > 0) {
            // Front-side URLs are passed through unchanged as the isPartOf values.
            extraMandatoryTerms.put("isPartOf", (String[]) storageAreaFrontSideURLRestrictions.toArray(new String[0])); //$NON-NLS-1$
        }

        String[] baselines = (String [])null;
        List baselinesrestrictions = query.getBaselines();
        // A name containing '/' is taken as a full URI, and any other name gets the public URL and
        // "baselines/" in front, e.g. "b1" becomes "<publicURL>baselines/b1". An empty list gives
        // a zero-length array, which the length check below leaves out.
        if (baselinesrestrictions != null){
            String pRepoURL = getPublicRepositoryURL();
            int size = baselinesrestrictions.size();
            baselines = new String[size];
            for (int i=0; i<size; i++){
                String bName = (String)baselinesrestrictions.get(i);
                if (bName.indexOf("/") != -1) //$NON-NLS-1$
                    baselines[i] = bName;
                else {
                    baselines[i] = new StringBuilder(String.valueOf(pRepoURL)).append("baselines/").append(bName).toString(); //$NON-NLS-1$
                }
            }
        }
        if(baselines != null && baselines.length > 0){
            extraMandatoryTerms.put("inBaseline", baselines); //$NON-NLS-1$
        }

        String[] contextUrls = (String[]) null;
        List contextRestrictions = query.getOwningContexts();
        if (contextRestrictions != null) {
            contextUrls = (String[]) contextRestrictions.toArray(new String[contextRestrictions.size()]);
        }
        String[] contextIds = (String[]) null;
        // Explicit contexts: each URL is made local when it starts with the repository or server
        // URL, then resolved to a UUID. An unresolved URL throws IllegalArgumentException, and a
        // context the user is not in throws ForbiddenException unless the user is an
        // administrator.
        if (contextUrls != null && contextUrls.length > 0) {
            IContextManagerService contextManager = (IContextManagerService) getService(IContextManagerService.class);
            contextIds = new String[contextUrls.length];
            int i = 0;
            String repoUrl = getPublicRepositoryURL();
            IServerDescriptionService sdService = (IServerDescriptionService)getService(IServerDescriptionService.class);
            String serverUrl = sdService.getJazzTeamServerURI();
            for (String contextUrl : contextUrls) {
                if (Http.isCompleteRepoURL(repoUrl, contextUrl)) {
                    contextUrl = Http.getLocalURI(repoUrl, contextUrl);
                } else if (Http.isCompleteRepoURL(serverUrl, contextUrl)) {
                    contextUrl = Http.getLocalURI(serverUrl, contextUrl);
                }
                try {
                    UUID contextId = getContextId(contextUrl);
                    if (contextId == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages
                                .getClientString("TextQueryService.contextNotMatched"), //$NON-NLS-1$
                                contextUrl, new Object[] {}));
                    }
                    // Uses the same uuidSafe, lowercased form as the no-context branch below, so
                    // both branches produce matching term values.
                    contextIds[i] = AbstractTextIndexer.uuidSafe(contextId.getUuidValue())
                            .toLowerCase();
                    if (!contextManager.isUserInContext(contextId) && !adminPermissionGranted())
                    {
                        throw new ForbiddenException(
                                Messages.getClientString("TextQueryService.UserNotAuthorizedToPerformQuery")); //$NON-NLS-1$
                    }
                    // Advanced only after a context passes its checks; since every failure throws,
                    // a normal finish leaves all slots filled.
                    i += 1;
                } catch (TeamRepositoryException tre) {
                    getLog().error("", tre); //$NON-NLS-1$
                    throw new InternalServerErrorException(tre.getMessage(), tre);
                }
            }
        } else if (!adminPermissionGranted()) {
            // get all the contexts that this user is authorized and search only
            // in those
            try {
                IContextManagerService contextManager = (IContextManagerService) getService(IContextManagerService.class);
                UUID[] userContexts = contextManager.getAllUserContexts();
                UUID[] publicContexts = contextManager.getPubliclyVisibleContexts();
                contextIds = new String[userContexts.length + publicContexts.length];
                int userContextsLength = userContexts.length;
                for (int i = 0; i < userContextsLength; i++) {
                    contextIds[i] = AbstractTextIndexer.uuidSafe(userContexts[i].getUuidValue()).toLowerCase();
                }
                int publicContextsLength = publicContexts.length;
                for (int i = 0; i < publicContextsLength; i++) {
                    contextIds[userContextsLength + i] = AbstractTextIndexer.uuidSafe(publicContexts[i].getUuidValue()).toLowerCase();
                }
            } catch (TeamRepositoryException tre) {
                getLog().error("", tre); //$NON-NLS-1$
                throw new InternalServerErrorException(tre.getMessage(), tre);
            }
        }
        // contextIds stays null only for an administrator who gave no contexts, so no context
        // restriction is added and all contexts are searched.
        if (contextIds != null) {
            extraMandatoryTerms.put(JFSConstants.JAZZ_RESOURCE_CONTEXT_ID, contextIds);
        }
    }

    /**
     * Does nothing when the query has no index time. Otherwise it makes sure the indexer has
     * processed change events up to that time, polling first when a retry frequency other than -1
     * is set, and throws IndexingInProgressException if it still has not.
     */
    private void checkIndexTime(ITextQuery query, AbstractIndexAgent indexer)
            throws IndexingInProgressException, TeamRepositoryException {
        Date d = query.getIndexTime();
        if (d != null) {
            // Identity comparison against the CURRENT_TIME marker, which is replaced with the
            // server time service's clock.
            if (d == ITextQuery.CURRENT_TIME) {
                ITimeService timeService = (ITimeService) getService(ITimeService.class);
                long now = timeService.getCurrentTimeMillis();
                d = new Date(now);
            }

            long retryInterval = query.getRetryFrequency();
            if (retryInterval != -1) {
                long retryTimeout = query.getRetryTimeout();
                long startTime = System.currentTimeMillis();
                long delta = 0;
                // Polls every retryInterval ms until the elapsed time exceeds retryTimeout. With
                // interval 500 and timeout 2000 it checks at about 0, 500, 1000, 1500 and 2000 ms,
                // and after the sleep that follows, delta is about 2500, so the loop exits to the
                // final check.
                do {
                    if (indexer.hasProcessedAllChangeEventsUpUntil(d.getTime())) {
                        return;
                    } else {
                        try {
                            Thread.sleep(retryInterval);
                        } catch (InterruptedException e) {
                            //Ignored.
                        }
                    }
                    delta = System.currentTimeMillis() - startTime;
                } while (delta <= retryTimeout);
            }
            // Final check after polling ends, or the only check when no retry frequency is set.
            if (!indexer.hasProcessedAllChangeEventsUpUntil(d.getTime())) {
                throw new IndexingInProgressException(
                        Messages.getClientString("TextQueryService.GreaterDateValueForIfModifiedSince")); //$NON-NLS-1$
            }
        }
    }

    private String computeStorageAreaUri(String storageAreaName) {
        return new StringBuilder("storage/").append(storageAreaName).toString(); //$NON-NLS-1$
    }

    /**
     * Null arguments fail fast with IllegalArgumentException; the counter is updated only when
     * performSearch returns normally.
     */
    public void execute(ITextQuery query, ITextCollector collector)
            throws JfsException {
        if (query == null) {
            throw new IllegalArgumentException("Query must not be null"); //$NON-NLS-1$
        }
        if (collector == null) {
            throw new IllegalArgumentException("Collector must not be null"); //$NON-NLS-1$
        }

        long start = System.currentTimeMillis();
        performSearch(query, collector);
        counterService.updateCounter(executeCounter, System.currentTimeMillis()
                - start);

    }

    /**
     * Tries the context manager first. For an unmatched "/users/..." URI it URL-decodes the text
     * after "/users/" as a user id, e.g. "/users/u1" gives "u1", and uses that contributor's item
     * id. Returns null when neither lookup matches.
     */
    protected UUID getContextId(String contextUri) throws TeamRepositoryException {
        IInternalContextManagerService contextManager = (IInternalContextManagerService) getService(IInternalContextManagerService.class);
        UUID contextId = contextManager.getContextIDFor(contextUri);
        if (contextId == null) {
            if (contextUri.startsWith("/users/")) { //$NON-NLS-1$
                IContributorService service = (IContributorService) getService(IContributorService.class);
                // "users/".length() + 1 is 7, skipping the leading slash as well as "users/".
                String id = UriUtil.decode(contextUri.substring("users/".length() + 1)); //$NON-NLS-1$
                IContributorHandle handle = service.fetchContributorByUserId(id);
                if (handle != null) {
                    contextId = handle.getItemId();
                }
            }
        }
        return contextId;
    }

    protected IContributor getContributorFor(IContributorHandle owner)
            throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // Fetches the complete contributor item; performSearch treats a null result as an
        // unauthorized caller.
        return (IContributor) service.fetchItem(owner, IRepositoryItemService.COMPLETE);
    }

    private IHttpIndexingService getIndexingService() {
        return (IHttpIndexingService) getService(IHttpIndexingService.class);
    }

    public ITextQuery newHistoryQuery(String textQueryString) {
        // The true flag marks a history query, which makes performSearch search the live agent's
        // history agent.
        return new TextQuery(textQueryString, true, this);
    }

    public ITextQuery newQuery(String textQueryString) {
        return new TextQuery(textQueryString, false, this);
    }

    /**
     * Runs the full pipeline in order: check that the public URL is set, get and start the live
     * agent, choose the history agent if needed, check the index time, build the mandatory terms,
     * resolve the caller's user id, search, and stream hits to the collector.
     */
    public void performSearch(ITextQuery query, ITextCollector collector)
            throws ServiceUnavailableException, ForbiddenException,
            IndexingInProgressException {

        try {
            IServerDescriptionService descriptionService = (IServerDescriptionService) getService(IServerDescriptionService.class);
            // The public repository URL is later put in front of baseline names and resource URIs,
            // so it is checked before any work starts.
            ResourceUtil.assertPublicUrlIsSet(descriptionService);

            // get a live indexer agent.
            final IHttpIndexingService idxService = (IHttpIndexingService) getService(IHttpIndexingService.class);
            AbstractIndexAgent indexer = idxService.getLiveIndexAgent(1,
                    "internal_consumer"); //$NON-NLS-1$

            // start agent if needed.
            ((LiveIndexAgent) indexer).startIndexingIfNeeded();

            long now;
            ITimeService timeService = (ITimeService) getService(ITimeService.class);
            try {
                now = timeService.getCurrentTimeMillis();
            } catch (TeamRepositoryException x) {
                now = System.currentTimeMillis();
            }

            AbstractLuceneQueryResults hits = null;
            boolean cacheHit = false;

            // The swap happens before checkIndexTime so the wait applies to the agent that is
            // actually searched.
            if (query.isHistoryQuery()) {
                indexer = ((LiveIndexAgent) indexer).getHistoryAgent();
            }

            checkIndexTime(query, indexer);

            HashMap<String, String[]> extraMandatoryTerms = new HashMap<String, String[]>();
            buildQuery(query, extraMandatoryTerms);
            Boolean qpLogging = getBooleanConfigProperty(PROP_QPLOGGING);
            boolean doqpLogging = qpLogging != null && qpLogging.booleanValue();
            if (doqpLogging) {
                getLog().debug(String.format(">> --- Lucene Debug ---")); //$NON-NLS-1$
                getLog().debug(String.format(">> Original  query <%s>", //$NON-NLS-1$
                        query.getQueryString()));
            }

            IContributorHandle user = getAuthenticatedContributor();

            IContributor contributor = getContributorFor(user);

            // A caller whose contributor item cannot be fetched is refused before any index
            // access.
            if (contributor == null) {
                throw new ForbiddenException(
                        Messages.getClientString("TextQueryService.UserNotAuthorizedToPerformQuery1")); //$NON-NLS-1$
            }
            String userId = contributor.getUserId();

            final ILuceneService luceneService = (ILuceneService) getService(ILuceneService.class);
            // Passes the query's own date, or -1 when there is none, not the date checkIndexTime
            // resolves for CURRENT_TIME.
            long ifModifiedSince = (query.getIndexTime() == null) ? -1 : query
                    .getIndexTime().getTime();
            hits = (AbstractLuceneQueryResults) luceneService.search(query.getQueryString(), extraMandatoryTerms,
                    doqpLogging, idxService, indexer, userId, ifModifiedSince, query.isAllowedInMigration());
            // Null results end the search without any call to the collector.
            if (hits == null) {
                return;
            }

            getLog().debug(
                    NLS.bind(
                            "Lucene search returned {0} hits.", new Integer(hits.length()), new Object[] { })); //$NON-NLS-1$

            try {
                // Iteration starts at the first hit, and the query's VVC configurations decide
                // whether scope filtering applies.
                Iterator<LuceneHit> iter = hits.iterator(0);
                acceptResults(iter, collector, query.getVVCConfigurations());
            } finally {
                // cacheHit stays false in this method, so the results are closed even when
                // acceptResults throws.
                if (!cacheHit) {
                    hits.close();
                }
            }
        } catch (TeamRepositoryException jfe) {
            getLog().error("", jfe); //$NON-NLS-1$
            throw new InternalServerErrorException(jfe.getMessage(), jfe);
        }
    }
}
