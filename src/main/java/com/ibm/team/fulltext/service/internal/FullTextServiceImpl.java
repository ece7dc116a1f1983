/*
 * Provides full-text indexing and search as a repository service. Each search is checked, then
 * narrowed to the contexts the caller can see, and passed to the shared query manager; its
 * failures are turned into repository exceptions. Administrators skip that narrowing for plain,
 * duplicate and container searches. Indexing and deletion go through a lazily built FulltextIndex.
 * Activation configures and starts the singleton IndexManagerImpl, then schedules a
 * BackupServerTask that rebuilds a missing index and catches it up. Deactivation reverses those
 * steps. Search and indexing times go into range counters keyed by artifact type, and
 * renderProgress writes an XML status fragment.
 */
package com.ibm.team.fulltext.service.internal;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.foundation.common.internal.model.AsyncParam;
import com.ibm.team.foundation.common.internal.model.InternalFactory;
import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.common.IndexConfig;
import com.ibm.team.fulltext.common.NoPermissionException;
import com.ibm.team.fulltext.common.internal.analysis.WordSpliter;
import com.ibm.team.fulltext.common.internal.index.IIndexLock;
import com.ibm.team.fulltext.common.internal.index.IIndexingCounter;
import com.ibm.team.fulltext.common.internal.index.IIndexingLanguage;
import com.ibm.team.fulltext.common.internal.index.IndexManagerImpl;
import com.ibm.team.fulltext.common.internal.query.IQueryManager;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.fulltext.service.ContentInformationArtifact;
import com.ibm.team.jfs.indexing.common.AbstractBackupServerTask;
import com.ibm.team.jfs.indexing.common.IPrimaryAndBackupServersManager;
import com.ibm.team.jfs.indexing.common.JFSCJKAnalyzer;
import com.ibm.team.jfs.indexing.common.JFSIndexLock;
import com.ibm.team.jfs.indexing.locale.ILocaleService;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.textindex.ITextIndexerService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.util.Version;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;

/**
 * Service object whose search, index and delete methods depend on activate having run first. That
 * call sets counterService, configures and starts the index manager, and creates the backup task.
 */
public class FullTextServiceImpl extends AbstractService implements IFullTextService {

    /**
     * Read as a Boolean property. The CJK analyzer is installed only when the property is present
     * and true; absent or false leaves the manager's analyzer untouched.
     */
    public static final String CFG_ACTIVATE_CJK_ANALYZER = "lucene.cjk.analyzer.enabled"; //$NON-NLS-1$
    /**
     * Read as a string, not a Boolean. Only the exact texts "true" and "false" change the
     * manager's stemmer setting. Any other value, including an absent property, leaves the
     * manager's default in place.
     */
    public static final String CFG_ACTIVATE_LANGUAGE_STEMMER = "lucene.language.stemmer.enabled"; //$NON-NLS-1$

    /**
     * Reference to the main full text search statistic.
     */
    private static final String FULL_TEXT_INDEXING_AND_SEARCH = "Full Text Indexing and Search"; //$NON-NLS-1$

    /**
     * Configuration key for the base directory of the indexes. It is pushed into IndexConfig on
     * activation and again on every configuration change.
     */
    public static final String KEY_INDEX_LOCATION = "indexLocation"; //$NON-NLS-1$
    /**
     * Static and set by getAndSet, so of all instances and activations only the first caller that
     * asks to log the location does so.
     */
    private static final AtomicBoolean fgLoggedLocation = new AtomicBoolean(false);

    /**
     * Static monitor for the double-checked creation in getIndex, so concurrent first calls build
     * only one FulltextIndex.
     */
    private static final Object CREATION_LOCK = new Object();

    /**
     * Built on first use by getIndex and set back to null in deactivate, so use after a later
     * activation builds a fresh index from the services then current.
     */
    private FulltextIndex fIndex;
    /**
     * Assigned in activate; the search timing code and the indexing counter callback both
     * dereference it.
     */
    protected ICounterService counterService;

    /**
     * Reassigned on every indexing time report, so it holds the counter for the type reported most
     * recently.
     */
    private IRangeCounter indexingTimeCounter;
    /**
     * Shared by find and findByContainerReferences. It is replaced only when a search has a known
     * type; a search without one keeps whatever counter an earlier search left here, and that
     * counter receives its time.
     */
    private IRangeCounter searchTimeCounter;

    /**
     * True when the index update returns a non-empty collection; an update that returns an empty
     * one gives false.
     */
    public boolean updateIndex(IProgressMonitor monitor) throws TeamRepositoryException {
        return !getIndex().update(monitor).isEmpty();
    }

    /**
     * Public form without a language; it passes a null language to the private overload, which
     * does the timing and filtering.
     */
    public IScoredResult[] find(String text, String[] searchScope, String constrainType, UUID[] owners) throws TeamRepositoryException {
        return find(text, null, searchScope, constrainType, owners);
    }

    /**
     * Searches the index.
     *
     * @param text the search text
     * @param language the language of the content (may be <code>null</code>).
     * @param searchScope the scope where to search
     * @param constrainType only search artifacts of this type (may be <code>null</code>)
     * @return the scored results.
     * @throws TeamRepositoryException - if the search fails.
     * @throws PermissionDeniedException - if the user has no read permission.
     */
    private IScoredResult[] find(String text, String language, String[] searchScope, String constrainType, UUID[] owners) throws TeamRepositoryException {
        // Timing starts before the counter lookup, argument check and context lookup, so the
        // recorded time includes them as well as the query.
        long searchStart = System.currentTimeMillis();
        // The counter key prefers the explicit constraint and falls back to the first scope entry.
        // For example, a null constrainType with scope {"a", "b"} records under "a"; a null
        // constraint with a null or empty scope creates no new counter.
        String type = constrainType;
        if (type == null && searchScope != null && searchScope.length > 0)
            type = searchScope[0];
        if (type != null) {
            // The counter is created under the same statistic, type and label only the first time
            // a lookup returns null.
            searchTimeCounter = (IRangeCounter) counterService.getCounter(FULL_TEXT_INDEXING_AND_SEARCH, type, "Search time (ms)"); //$NON-NLS-1$
            if (searchTimeCounter == null)
                searchTimeCounter = counterService.createRangeCounter(FULL_TEXT_INDEXING_AND_SEARCH, type, "Search time (ms)"); //$NON-NLS-1$
        }
        // Checked after the counter setup, so a null text fails the Eclipse assertion before any
        // query runs, and no time is recorded.
        Assert.isNotNull(text, Messages.getString("FullTextServiceImpl.ERROR_TEXT_NULL")); //$NON-NLS-1$
        // Administrators pass null contexts. Everyone else passes the visible context set, or an
        // empty set when read permissions are off. The query manager receives these as distinct
        // values.
        Set<UUID> contexts = isAdmin() ? null : getContextFilter();

        try {
            // The query manager gets the original constrainType, not the derived counter key,
            // together with a fixed false flag.
            List<IScoredResult> result = IQueryManager.INSTANCE.find(contexts, owners, text, language, searchScope, constrainType, false);
            // accum search times
            if (searchTimeCounter != null) {
                // Elapsed time is recorded only when the query returns; either exception path
                // skips the counter update.
                long searchTime = System.currentTimeMillis() - searchStart;
                counterService.updateCounter(searchTimeCounter, searchTime);
            }
            return result.toArray(new IScoredResult[result.size()]);
        } catch (NoPermissionException e) {
            // Permission failures keep their meaning as PermissionDeniedException, while other
            // full-text failures become a plain TeamRepositoryException; both keep the original as
            // cause.
            throw new PermissionDeniedException(e.getMessage(), e);
        } catch (FulltextException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        }
    }

    /**
     * Public form without a language; it delegates with a null language.
     */
    public IScoredResult[] findDuplicateByReference(String id, String name, String content, String type, String[] searchScope, UUID[] owners) throws TeamRepositoryException {
        return findDuplicateByReference(id, name, content, null, type, searchScope, owners);
    }

    /**
     * Searches the index for duplicate artifacts.
     *
     * @param id the id of the reference artifact
     * @param name the name of the artifact
     * @param content the content of the artifact
     * @param language the language of the content (may be <code>null</code>).
     * @param type the type of the artifact
     * @param searchScope the scope where to search
     * @return the scored results.
     */
    private IScoredResult[] findDuplicateByReference(String id, String name, String content, String language, String type, String[] searchScope, UUID[] owners) throws TeamRepositoryException {
        // Only id and type are required; name and content may be null and are passed through as
        // given.
        Assert.isNotNull(id, Messages.getString("FullTextServiceImpl.ERROR_ID_NULL")); //$NON-NLS-1$
        Assert.isNotNull(type, Messages.getString("FullTextServiceImpl.ERROR_ARTIFACT_TYPE_NULL")); //$NON-NLS-1$
        // Same rule as find: administrators get no context filter, others get their visible
        // contexts.
        Set<UUID> contexts = isAdmin() ? null : getContextFilter();

        try {
            List<IScoredResult> result = IQueryManager.INSTANCE.findDuplicateByReference(contexts, owners, id, name, content, language, type, searchScope);
            return result.toArray(new IScoredResult[result.size()]);
        } catch (NoPermissionException e) {
            throw new PermissionDeniedException(e.getMessage(), e);
        } catch (FulltextException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        }
    }

    /**
     * Public form without a language; it delegates with a null language.
     */
    public IScoredResult[] findDuplicate(String name, String content, String type, String[] searchScope, UUID[] owners) throws TeamRepositoryException {
        return findDuplicate(name, content, null, type, searchScope, owners);
    }

    private IScoredResult[] findDuplicate(String name, String content, String language, String type, String[] searchScope, UUID[] owners) throws TeamRepositoryException {
        // Only the artifact type is required; name, content, scope and owners pass through
        // unchecked.
        Assert.isNotNull(type, Messages.getString("FullTextServiceImpl.ERROR_TYPE_NULL")); //$NON-NLS-1$
        Set<UUID> contexts = isAdmin() ? null : getContextFilter();

        try {
            List<IScoredResult> result = IQueryManager.INSTANCE.findDuplicate(contexts, owners, name, content, language, type, searchScope);
            return result.toArray(new IScoredResult[result.size()]);
        } catch (NoPermissionException e) {
            throw new PermissionDeniedException(e.getMessage(), e);
        } catch (FulltextException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        }
    }

    /**
     * Searches the index for related artifacts.
     *
     * @param id the id of the reference artifact.
     * @param type the type of the artifact.
     * @return the scored results.
     * @throws TeamRepositoryException - if the search fails.
     */
    public IScoredResult[] findRelatedByReference(String id, String type) throws TeamRepositoryException {
        // Both id and type must be non-null before any context lookup happens.
        Assert.isNotNull(id, Messages.getString("FullTextServiceImpl.ERROR_RELATED_TYPE_NULL")); //$NON-NLS-1$
        Assert.isNotNull(type, Messages.getString("FullTextServiceImpl.ERROR_ARTIFACT_TYPE_NULL")); //$NON-NLS-1$
        // Unlike find and the duplicate searches, related searches never exempt administrators;
        // every caller gets getContextFilter's result.
        Set<UUID> contexts = getContextFilter();

        try {
            List<IScoredResult> result = IQueryManager.INSTANCE.findRelatedByReference(contexts, id, type);
            return result.toArray(new IScoredResult[result.size()]);
        } catch (NoPermissionException e) {
            throw new PermissionDeniedException(e.getMessage(), e);
        } catch (FulltextException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        }
    }

    /**
     * Public form without a language; it delegates with a null language.
     */
    public IScoredResult[] findRelated(String name, String content) throws TeamRepositoryException {
        return findRelated(name, content, null);
    }

    private IScoredResult[] findRelated(String name, String content, String language) throws TeamRepositoryException {
        // Same context rule as findRelatedByReference: no administrator exemption.
        Set<UUID> contexts = getContextFilter();

        try {
            List<IScoredResult> result = IQueryManager.INSTANCE.findRelated(contexts, name, content, language);
            return result.toArray(new IScoredResult[result.size()]);
        } catch (NoPermissionException e) {
            throw new PermissionDeniedException(e.getMessage(), e);
        } catch (FulltextException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        }
    }

    /**
     * Dispatches on searchType and reads only the option fields the chosen search uses. FIND takes
     * its search text from content, and the related-by-reference case ignores scope and owners. An
     * unlisted type returns null instead of throwing.
     */
    public IScoredResult[] search(SearchOptions options) throws TeamRepositoryException {
        switch (options.searchType) {
        case FIND:
            return find(options.content, options.language, options.searchScope, options.constrainType, options.owners);
        case FIND_DUPLICATE:
            return findDuplicate(options.name, options.content, options.language, options.type, options.searchScope, options.owners);
        case FIND_DUPLICATE_BY_REFERENCE:
            return findDuplicateByReference(options.id, options.name, options.content, options.language, options.type, options.searchScope, options.owners);
        case FIND_RELATED:
            return findRelated(options.name, options.content, options.language);
        case FIND_RELATED_BY_REFERENCE:
            return findRelatedByReference(options.id, options.type);
        case FIND_BY_CONTAINER_REFERENCE:
            return findByContainerReferences(options.containerReferences, options.searchScope, options.constrainType, options.owners);
        default:
            return null;
        }
    }

    /**
     * Follows find's steps: start the timer, pick the counter type, check arguments, filter
     * contexts, query, record time on success. The difference is that it matches container
     * references instead of text.
     */
    private IScoredResult[] findByContainerReferences(URIReference[] containerReferences, String[] searchScope, String constrainType, UUID[] owners) throws TeamRepositoryException {
        long queryStart = System.currentTimeMillis();
        String type = constrainType;
        if (type == null && searchScope != null && searchScope.length > 0)
            type = searchScope[0];
        if (type != null) {
            searchTimeCounter = (IRangeCounter) counterService.getCounter(FULL_TEXT_INDEXING_AND_SEARCH, type, "Search time (ms)"); //$NON-NLS-1$
            if (searchTimeCounter == null)
                searchTimeCounter = counterService.createRangeCounter(FULL_TEXT_INDEXING_AND_SEARCH, type, "Search time (ms)"); //$NON-NLS-1$
        }
        // Only the array itself is checked; null entries inside it reach the query manager as
        // given.
        Assert.isNotNull(containerReferences, Messages.getString("FullTextServiceImpl.ERROR_TEXT_NULL")); //$NON-NLS-1$
        // Administrators get no context filter here either, matching find.
        Set<UUID> contexts = isAdmin() ? null : getContextFilter();

        try {
            List<IScoredResult> result = IQueryManager.INSTANCE.findByContainerReferences(contexts, owners, containerReferences, searchScope, constrainType);
            // accum search times
            if (searchTimeCounter != null) {
                long queryTime = System.currentTimeMillis() - queryStart;
                counterService.updateCounter(searchTimeCounter, queryTime);
            }
            return result.toArray(new IScoredResult[result.size()]);
        } catch (NoPermissionException e) {
            throw new PermissionDeniedException(e.getMessage(), e);
        } catch (FulltextException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        }
    }

    /**
     * Adds the given artifacts to the index.
     * 
     * @param artifacts
     *            the artifacts to index
     * @param runAsync
     *            if <code>true</code>, the indexing is scheduled to run after the current outermost transaction.
     *            Otherwise, the method will return when the artifacts have actually been added to the index.
     * @throws TeamRepositoryException
     *             if the user does not have the permissions to index one of the artifacts.
     */

    public void index(final Collection<IInformationArtifact> artifacts, boolean runAsync) throws TeamRepositoryException {
        // The null check and the write-permission check run in the caller's thread in both modes.
        // A denial therefore throws here before anything is scheduled or indexed.
        Assert.isNotNull(artifacts, Messages.getString("FullTextServiceImpl.ERROR_ARTIFACT_NULL")); //$NON-NLS-1$
        assertWritePermission(artifacts);

        // One-element holders let the Runnable, whose run cannot throw checked exceptions, pass a
        // failure back so it can be rethrown after run returns.
        final TeamRepositoryException teamRepositoryException[] = new TeamRepositoryException[1];
        final RuntimeException runtimeException[] = new RuntimeException[1];

        // Logs the batch, adds it to the index and records any failure in the holders. The finally
        // block disposes the artifacts whether indexing succeeds or not.
        Runnable indexRunnable = new Runnable() {
            public void run() {
                try {
                    LogFactory.getLog("com.ibm.team.fulltext.common") //$NON-NLS-1$
                            .debug("Fulltext:: (Node: " + getService(IDistributedOperationService.class).humanReadableNodeId() + ") Indexing artifacts: " + artifacts.size()); //$NON-NLS-1$ //$NON-NLS-2$
                    // One debug line per artifact; the debug call does not stop the loop from
                    // running for every artifact.
                    for (IInformationArtifact cur : artifacts) {
                        LogFactory.getLog("com.ibm.team.fulltext.common") //$NON-NLS-1$
                                .debug("Fulltext:: (Node: " + getService(IDistributedOperationService.class).humanReadableNodeId() + ") Indexing: " + cur.getId()); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    getIndex().addArtifacts(artifacts);
                } catch (NoPermissionException e) {
                    // The catch blocks are mutually exclusive, so at most one holder is filled per
                    // run.
                    teamRepositoryException[0] = new PermissionDeniedException(e.getMessage(), e);
                } catch (FulltextException e) {
                    teamRepositoryException[0] = new TeamRepositoryException(e.getMessage(), e);
                } catch (RuntimeException e) {
                    // Runtime failures are kept apart so they are rethrown unchanged, not wrapped.
                    runtimeException[0] = e;
                } catch (TeamRepositoryException e) {
                    teamRepositoryException[0] = e;
                } finally {
                    dispose(artifacts);
                }
            }
        };

        // In the async path the artifacts are wrapped in an AsyncParam and handed to the
        // transaction service under a fixed task id. indexRunnable is not called on this path, so
        // both holders stay null and the checks below never throw here.
        if (runAsync) {
            AsyncParam asyncParam = InternalFactory.eINSTANCE.createAsyncParam();
            asyncParam.setParameter(artifacts);

            ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
            transactionService.executeTaskAfterCurrentOutermostTransaction("com.ibm.team.fulltext", "asyncIndexing", new EObject[] { asyncParam }); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            indexRunnable.run();
        }

        // The checked failure is tested first, but since only one holder can be set, the order
        // decides nothing beyond that.
        if (teamRepositoryException[0] != null)
            throw teamRepositoryException[0];
        if (runtimeException[0] != null)
            throw runtimeException[0];
    }

    /**
     * Primary point for access to the underlying index. The index is created
     * lazily on first use.
     */
    private FulltextIndex getIndex() {
        // The unsynchronized outer check skips the lock once the index exists. The inner check
        // stops a second thread that waited on the lock from building another index.
        if (fIndex == null) {
            synchronized (CREATION_LOCK) {
                if (fIndex == null) {
                    // The index is built from seven services fetched at creation time; later
                    // changes to those services are not seen until deactivate clears fIndex.
                    fIndex = new FulltextIndex(getService(IContextManagerService.class), getService(IQueryService.class), getService(IRepositoryItemService.class),
                            getService(IChangeEventService.class), getService(ITimeService.class), getService(IDistributedOperationService.class), getService(IPrimaryAndBackupServersManager.class));
                }
            }
        }
        return fIndex;
    }

    /**
     * Only ContentInformationArtifact instances are disposed; other artifact kinds are left as
     * they are.
     */
    private void dispose(Collection<IInformationArtifact> artifacts) {
        for (IInformationArtifact artifact : artifacts) {
            if (artifact instanceof ContentInformationArtifact) {
                ((ContentInformationArtifact) artifact).dispose();
            }
        }
    }

    /**
     * Deletes an artifact from the index.
     * 
     * @param reference the URN of the deleted artifact.
     */
    public void delete(URIReference reference, URIReference container) throws TeamRepositoryException {
        // The reference and its type must be non-null; container is passed to the index without a
        // check.
        Assert.isNotNull(reference, Messages.getString("FullTextServiceImpl.ERROR_REFERENCE_NULL")); //$NON-NLS-1$
        Assert.isNotNull(reference.getType(), Messages.getString("FullTextServiceImpl.ERROR_ARTIFACT_TYPE_NULL")); //$NON-NLS-1$
        getIndex().deleteArtifact(reference, container);
    }

    @Override
    protected void activate() {
        // The base location is set before the manager starts, so startup sees the configured
        // directory. This call also sends the one-time location log.
        super.activate();
        updateIndexBaseLocation(true);
        // Fetched before the counter callback is installed, because that callback uses it on every
        // indexing report.
        counterService = getService(ICounterService.class);
        try {
            final IndexManagerImpl indexManager = IndexManagerImpl.getInstance();
            // The language is read from the locale service on each call, not captured once, so a
            // later locale change is picked up.
            indexManager.setIndexingLanguage(new IIndexingLanguage() {
                public String getLanguage() {
                    return getService(ILocaleService.class).getLocale().getLanguage();
                }
            });
            Boolean activateCJKAnalyzerConfig = getBooleanConfigProperty(CFG_ACTIVATE_CJK_ANALYZER);
            if (activateCJKAnalyzerConfig != null && activateCJKAnalyzerConfig.booleanValue()) {
                // A Lucene 3.6 CJK analyzer built with an empty stop-word set.
                Analyzer cjkAnalyzer = new JFSCJKAnalyzer(Version.LUCENE_36, Collections.<String> emptySet());
                indexManager.setCJKAnalyzer(cjkAnalyzer);
            }
            String activateLanguageStemmerConfig = getStringConfigProperty(CFG_ACTIVATE_LANGUAGE_STEMMER);
            if (Boolean.TRUE.toString().equals(activateLanguageStemmerConfig)) {
                indexManager.setUseLanguageStemmer(WordSpliter.Stemmer.ON);
            } else if (Boolean.FALSE.toString().equals(activateLanguageStemmerConfig)) {
                indexManager.setUseLanguageStemmer(WordSpliter.Stemmer.OFF);
            }
            IDistributedOperationService distributedService = getService(IDistributedOperationService.class);
            // A cross-node lock is installed only when running in a cluster; a single server keeps
            // whatever lock behaviour the manager already has.
            if (distributedService.isInCluster()) {
                final String currentNodeId = distributedService.humanReadableNodeId();
                // Lock and release pass the stored node id and the index location to JFSIndexLock.
                // The id starts as null and must be set before the lock is used.
                final IIndexLock indexLock = new IIndexLock() {
                    private String nodeId = null;

                    public boolean lock(String indexLocation) throws IOException {
                        return JFSIndexLock.lock(nodeId, indexLocation);
                    }

                    @Override
                    public boolean release(String indexLocation) throws IOException {
                        return JFSIndexLock.release(nodeId, indexLocation);
                    }

                    @Override
                    public String getCurrentNodeId() {
                        return nodeId;
                    }

                    @Override
                    public void setCurrentNodeId(final String nodeId) {
                        this.nodeId = nodeId;
                    }

                };
                // The node id is set before the lock is handed to the manager, so the manager's
                // first lock call already carries the real id.
                indexLock.setCurrentNodeId(currentNodeId);
                indexManager.setIndexLock(indexLock);
            }
            // The name is the repository root's UUID string, or empty when that lookup fails.
            indexManager.setFullTextIndexName(getFullIndexName());
            // Each report finds or creates the counter for its type, then adds the elapsed time to
            // it.
            indexManager.setIndexingTimeCounter(new IIndexingCounter() {
                @Override
                public void incrementCounter(String type, long indexingTime) {
                    indexingTimeCounter = (IRangeCounter) counterService.getCounter(FULL_TEXT_INDEXING_AND_SEARCH, type, "Indexing time (ms)"); //$NON-NLS-1$
                    if (indexingTimeCounter == null)
                        indexingTimeCounter = counterService.createRangeCounter(FULL_TEXT_INDEXING_AND_SEARCH, type, "Indexing time (ms)"); //$NON-NLS-1$
                    counterService.updateCounter(indexingTimeCounter, indexingTime);
                }
            });
            // Startup follows all settings. If it or any earlier step throws FulltextException,
            // the error is only logged and no backup task is created, so task stays null.
            indexManager.startup();
            task = new BackupServerTask(getService(IPrimaryAndBackupServersManager.class));
            task.schedule();
            // Calling getIndex here may create the index. It receives the task so the index can
            // refer to it.
            getIndex().setBackupServerTask(task);
        } catch (FulltextException e) {
            Logger.getLogger(FullTextServiceImpl.class).error(e.getMessage(), e);
        }
    }

    @Override
    protected void deactivate() {
        // The index drops its task reference before the task is stopped, and the manager shuts
        // down last. A FulltextException in these steps is logged and does not stop deactivation.
        try {
            getIndex().setBackupServerTask(null);
            if (task != null) {
                task.stopAndUnschedule();
            }
            IndexManagerImpl.getInstance().shutdown();
        } catch (FulltextException e) {
            Logger.getLogger(FullTextServiceImpl.class).error(e.getMessage(), e);
        }
        // Cleared even when shutdown fails, so the next getIndex call builds a new index.
        fIndex = null;
        super.deactivate();
    }

    @Override
    protected void configurationChanged() {
        super.configurationChanged();
        // The new location is applied without logging; passing false also leaves the one-time log
        // flag unused.
        updateIndexBaseLocation(false);
    }

    /**
     * Pushes the configured base location into IndexConfig, which may be null. It then logs where
     * the index lives, once, on the first activation, when the server description service's check
     * returns false.
     */
    private void updateIndexBaseLocation(boolean logLocation) {
        String indexBaseLocation = getStringConfigProperty(KEY_INDEX_LOCATION);
        IndexConfig.setIndexBaseLocation(indexBaseLocation);
        // Because && short-circuits, getAndSet runs only when logLocation is true. A configuration
        // change therefore never uses up the one-time flag.
        if (logLocation && !fgLoggedLocation.getAndSet(true) && !getService(IServerDescriptionService.class).isThisJazzTeamServer()) {
            Logger logger = Logger.getLogger(FullTextServiceImpl.class);
            // Forces this class's logger to INFO so the info messages below are printed.
            logger.setLevel(Level.INFO);
            File location = new File(IndexConfig.getIndexLocation(null, getFullIndexName(), true));
            String absLocation;
            try {
                // The canonical path is preferred; if resolving it throws IOException, the
                // absolute path is used.
                absLocation = location.getCanonicalPath();
            } catch (IOException e) {
                absLocation = location.getAbsolutePath();
            }
            // Three cases: no property gives a warning; a relative path gives an info message with
            // both the configured and the resolved path; an absolute path gives an info message
            // with the resolved path.
            if (indexBaseLocation == null) {
                logger.warn(Messages.getString("FullTextServiceImpl.MISSING_INDEX_LOCATION_PROPERTY")); //$NON-NLS-1$
            } else if (!new File(indexBaseLocation).isAbsolute()) {
                logger.info(NLS.bind(Messages.getString("FullTextServiceImpl.RELATIVE_INDEX_LOCATION"), indexBaseLocation, new Object[] { absLocation })); //$NON-NLS-1$
            } else {
                String msg = NLS.bind(Messages.getString("FullTextServiceImpl.INDEX_LOCATION"), absLocation, new Object[0]); //$NON-NLS-1$
                logger.info(msg);
            }
        }
    }

    /**
     * Does nothing when read permissions are disabled. Otherwise each artifact's context,
     * container context and owner, when non-null, must each be a context the user is in. The first
     * failure throws, so none of the batch is indexed.
     */
    private void assertWritePermission(Collection<IInformationArtifact> artifacts) throws TeamRepositoryException {
        IContextManagerService contextManagerService = getService(IContextManagerService.class);
        if (!contextManagerService.isReadPermissionEnabled())
            return;
        for (IInformationArtifact artifact : artifacts) {
            UUID artifactContext = artifact.getContext();
            UUID containerContext = artifact.getContainerContext();
            UUID artifactOwner = artifact.getOwner();
            if (artifactContext != null && !contextManagerService.isUserInContext(artifactContext))
                throw new PermissionDeniedException(Messages.getString("FullTextServiceImpl.PERMISSION_DENIED")); //$NON-NLS-1$
            if (containerContext != null && !contextManagerService.isUserInContext(containerContext))
                throw new PermissionDeniedException(Messages.getString("FullTextServiceImpl.PERMISSION_DENIED")); //$NON-NLS-1$
            if (artifactOwner != null && !contextManagerService.isUserInContext(artifactOwner))
                throw new PermissionDeniedException(Messages.getString("FullTextServiceImpl.PERMISSION_DENIED")); //$NON-NLS-1$
        }
    }

    /**
     * Administrator status is tested by asserting a fixed permission name. A
     * PermissionDeniedException means false; success means true.
     */
    private boolean isAdmin() {
        IPermissionService permissionService = getService(IPermissionService.class);
        try {
            permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
            return true;
        } catch (PermissionDeniedException e) {
            // ignore, user has not the permission
        }
        return false;
    }

    /**
     * Returns an empty set when read permissions are disabled; otherwise returns the contexts the
     * caller can see.
     */
    private Set<UUID> getContextFilter() throws TeamRepositoryException {
        IContextManagerService contextManagerService = getService(IContextManagerService.class);
        if (!contextManagerService.isReadPermissionEnabled())
            return Collections.emptySet();

        return getVisibleContexts(contextManagerService);
    }

    /**
     * Unions the public contexts, the user's contexts and IContext.PUBLIC. The HashSet drops
     * duplicates, and its initial capacity is the sum of the two array lengths.
     */
    private Set<UUID> getVisibleContexts(IContextManagerService contextManagerService) throws TeamRepositoryException {
        UUID[] publicContexts = contextManagerService.getPublicContexts();
        UUID[] userContexts = contextManagerService.getAllUserContexts();
        Set<UUID> visibleContexts = new HashSet<UUID>(publicContexts.length + userContexts.length);
        for (UUID publicContext : publicContexts)
            visibleContexts.add(publicContext);
        for (UUID userContext : userContexts)
            visibleContexts.add(userContext);
        visibleContexts.add(IContext.PUBLIC);
        return visibleContexts;
    }

    /**
     * Delegates to the singleton manager, which writes the backup into the given zip stream.
     */
    public void backup(ZipOutputStream zipOut, String backupId, Map<String, Long> backupIndexProgressMap) throws IOException {
        IndexManagerImpl.getInstance().backup(zipOut, backupId, backupIndexProgressMap);
    }

    /**
     * Uses the same arguments as the path logged at activation, so both report the same directory.
     */
    public String getIndexLocation() {
        return IndexConfig.getIndexLocation(null, getFullIndexName(), true);
    }

    public long getIndexDiskSpace() {
        return IndexManagerImpl.getInstance().getDiskSpace();
    }

    /**
     * The index name is the repository root item's UUID value. If the lookup fails, the error is
     * logged and an empty string is returned.
     */
    public String getFullIndexName() {
        try {
            return getService(IRepositoryItemService.class).getRepositoryRoot().getItemId().getUuidValue() ;
        } catch (TeamRepositoryException e) {
            Logger.getLogger(FullTextServiceImpl.class).error(e.getMessage(), e);
        }
        return "";
    }

    public long getBackupIndexSize(String backupId) throws IOException {
        return IndexManagerImpl.getInstance().getBackupIndexSize(backupId);
    }

    public void clearBackup(String backupId) throws IOException {
        IndexManagerImpl.getInstance().clearBackup(backupId);
    }

    public boolean corruptedIndexes() {
        return IndexManagerImpl.getInstance().corruptedIndexes();
    }

    /**
     * Set in activate only after the manager starts; renderProgress and deactivate both check it
     * for null.
     */
    private BackupServerTask task;

    /**
     * Scheduled task that runs as the administrator: it rebuilds the text indexes when the index
     * directory is missing, then updates the index. It reports itself as synchronous.
     */
    protected class BackupServerTask extends AbstractBackupServerTask {
        /**
         * Volatile because other threads read these fields while execute is running.
         */
        private volatile boolean rebuildingIndex = false;
        private volatile Thread runningThread;

        /**
         * Cached public URI root. execute looks it up again on each run until a non-null value is
         * found.
         */
        private String repoURL = null;

        public BackupServerTask(IPrimaryAndBackupServersManager manager) {
            super(manager);
            // The returned context is not stored.
            TeamServiceContext.getCurrent();
        }

        /**
         * The index counts as missing when its path does not exist or is not a directory. The name
         * is fetched through the registered IFullTextService, not from the outer instance
         * directly.
         */
        private boolean isIndexMissing() {
            String indexBaseLocation = IndexConfig.getIndexLocation(null, FullTextServiceImpl.this.getService(IFullTextService.class).getFullIndexName(), true);
            File indexBaseDir = new File(indexBaseLocation);
            if (!indexBaseDir.exists() || !indexBaseDir.isDirectory()) {
                return true;
            } else {
                return false;
            }
        }

        public boolean isRebuildingIndex() {
            return rebuildingIndex;
        }

        public Thread getRunningThread() {
            return runningThread;
        }

        @Override
        public void execute(IProgressMonitor monitor) {
            // A duplicate of the current context is changed and installed, and the previous
            // context is restored in the outer finally block.
            TeamServiceContext savedContext = null;
            TeamServiceContext context = TeamServiceContext.duplicateContext();
            try {
                // Until the public URI root is known, the run returns early. The finally block
                // still clears the duplicate, but savedContext is null, so nothing is restored.
                if (repoURL == null) {
                    repoURL = getService(IServerDescriptionService.class).getPublicUriRoot();
                    if (repoURL == null)
                        return; // not available yet
                }
                // Clears the duplicate, then fills it with the administrator identity, marks it as
                // impersonating and sets the repository URL.
                context.clear();
                context.setUserid("ADMIN"); //$NON-NLS-1$
                context.setContributorUUID(Contributor.ADMIN_UUID);
                context.setContributorRecordUUID(ContributorRecord.ADMIN_UUID);
                context.setContributorIdentities(new UUID[] { Contributor.ADMIN_UUID });
                context.setRepositoryURL(repoURL);
                context.setImpersonatingUser(true);
                context.setUserid("ADMIN"); //$NON-NLS-1$
                // setCurrent returns the previous context, which is kept here for the restore in
                // finally.
                savedContext = TeamServiceContext.setCurrent(context);
                try {
                    // The service registry is started only on the task's first run.
                    if (!this.hasRunOnce()) {
                        TeamServiceRegistry.INSTANCE.start(new String[0]);
                    }
                    // Recorded before any rebuild so getRunningThread can report the worker thread
                    // while the run is in progress.
                    runningThread = Thread.currentThread();
                    if (isIndexMissing()) {
                        // The flag is true only while rebuildTextIndexes runs; the inner finally
                        // resets it even if the rebuild throws.
                        rebuildingIndex = true;
                        getService(ITextIndexerService.class).rebuildTextIndexes(true);
                    }
                } finally {
                    rebuildingIndex = false;
                }

                // The catch-up update runs on every execution, after any rebuild.
                FullTextServiceImpl.this.getIndex().update(monitor);
            } catch (TeamRepositoryException e) {
                Logger.getLogger(FullTextServiceImpl.class).error(e.getMessage(), e);
                // Logged, then wrapped in an unchecked exception because execute cannot throw
                // TeamRepositoryException.
                throw new RuntimeException(e);
            } finally {
                // Runs on every exit path: clears the running thread, wipes the administrator
                // context and restores the previous one if one was saved.
                runningThread = null;
                if (context != null) {
                    context.clear();
                }
                if (savedContext != null) {
                    TeamServiceContext.setCurrent(savedContext);
                }
            }
        }

        @Override
        public boolean isSynchronous() {
            return true;
        }
    }

    private static final String PROGRESS_NAME = "jazz:fullTextIndexer"; //$NON-NLS-1$

    @Override
    public synchronized void renderProgress(PrintStream stream) {
        String progressName = PROGRESS_NAME;
        stream.append("  <"); //$NON-NLS-1$
        stream.append(progressName);
        stream.append(">\n"); //$NON-NLS-1$

        stream.append("    <jazz:indexerStatus>\n"); //$NON-NLS-1$
        // The node id element is written only when the manager returns a non-null id.
        String nodeId = getService(IPrimaryAndBackupServersManager.class).getNodeId();
        if (nodeId != null) {
            stream.append("      <jazz:nodeId>"); //$NON-NLS-1$
            stream.append(nodeId);
            stream.append("</jazz:nodeId>\n"); //$NON-NLS-1$
        }
        stream.append("      <jazz:indexName>"); //$NON-NLS-1$
        stream.append(getFullIndexName());
        stream.append("</jazz:indexName>\n"); //$NON-NLS-1$
        try {
            // The server mode comes from whether the synchronous index runs on a backup server. If
            // the check throws, the error is logged, this element is left out and the rest of the
            // fragment is still written.
            String serverMode = getService(IPrimaryAndBackupServersManager.class).isRunningOnBackupServer(IPrimaryAndBackupServersManager.IndexKind.SYNCHRONOUS) ? "http://galbenia.net/xmlns/foundation/1.0/server_mode/backup" : "http://galbenia.net/xmlns/foundation/1.0/server_mode/primary"; //$NON-NLS-1$ //$NON-NLS-2$
            stream.append("      <jazz:serverMode rdf:resource=\"" + serverMode + "\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (TeamRepositoryException e) {
            getLog().error(e);
        }
        // The catch-up status is written only when a backup task exists, and reflects whether it
        // is running right now.
        if (task != null) {
            String status = task.isRunning() ? "http://galbenia.net/xmlns/foundation/1.0/catchup_status/running" : "http://galbenia.net/xmlns/foundation/1.0/catchup_status/not_running"; //$NON-NLS-1$ //$NON-NLS-2$
            stream.append("      <jazz:catchupStatus rdf:resource=\"" + status + "\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Closing tags are written even when optional elements were left out, so the fragment
        // stays well formed.
        stream.append("    </jazz:indexerStatus>\n"); //$NON-NLS-1$
        stream.append("  </"); //$NON-NLS-1$
        stream.append(progressName);
        stream.append(">\n"); //$NON-NLS-1$

    }
}
