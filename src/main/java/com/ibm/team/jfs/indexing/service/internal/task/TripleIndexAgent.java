/*
 * Keeps a triple store index of resource models up to date as resources are created, updated and
 * deleted. Each change either goes straight to the store through the RDF service or, while
 * bulking, is queued as an IndexOperation. The queue is flushed in one bulk call once the
 * superclass condition or a triple-count budget is met. The last processed timestamp is held back
 * during bulking and only advanced after the batch is written, so the recorded position never
 * passes uncommitted changes. Most other members forward to the store service for this agent's
 * index number.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexerRegistry;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;
import com.ibm.team.jfs.indexing.service.internal.schema.IndexingRuleModel;
import com.ibm.team.jfs.indexing.service.internal.schema.RDFIndexingRuleModel;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.rdf.api.IndexOperation;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * Index agent that stores resource models in the triple store. Maintains the live index (the most recent version
 * of each resource) and, through a history agent, the history index.
 */
public class TripleIndexAgent extends LiveIndexAgent {

    /**
     * Indexer type reported by indexerType().
     */
    public static final String INDEXER_TYPE = "triple"; //$NON-NLS-1$

    private static final String PROGRESS_NAME = "jazz:queryIndexer"; //$NON-NLS-1$
    private static final String INDEX_AGENT_NAME = "triple live"; //$NON-NLS-1$

    /**
     * RDF store service that backs every store operation here, always addressed by this agent's
     * index number.
     */
    private final IRDFService storeService;

    /**
     * Position seen during a bulk, held here until commitBulk writes the batch and passes it to
     * the superclass.
     */
    private String revisionURI = null;
    private long timestamp = 0;
    /**
     * Triple budgets for one bulk: one for normal indexing and one used while inReindex is set.
     */
    private final long maxBulkTripleSize;
    private final long maxBulkReindexTripleSize;
    /**
     * Running triple count of the queued operations; reset to 0 whenever the queue is started or
     * cleared.
     */
    private long totalBulkTripleSize;
    /**
     * Estimate charged to the bulk budget for an operation that carries no model.
     */
    private static final long AVG_TRIPLE_NUMBER_PER_RESOURCE = 1000;
    /**
     * Counter added to by the triple count of each model built in updateIndex.
     */
    private final IScalarCounter tripleNumberCounter;

    /**
     * Shared setup used by the public constructor; the index number is assigned only there.
     */
    private TripleIndexAgent(HttpIndexingService indexingService, String name, boolean migrationInProgress, String consumerKey) {
        super(indexingService, name, migrationInProgress, consumerKey);
        this.storeService = (IRDFService) indexingService.getService(IRDFService.class);

        // Define maximum bulk triple number
        maxBulkTripleSize = indexingService.getMaxRdfBulkTripleSize();
        maxBulkReindexTripleSize = indexingService.getMaxRdfBulkReindexTripleSize();
        
        String counterSet = "JFS Indexing"; //$NON-NLS-1$
        String instanceName = getIndexName();
        tripleNumberCounter = counterService.createScalarCounter(counterSet, instanceName, "Triple number"); //$NON-NLS-1$
    }

    /**
     * Registers the named index with the store and sets the history agent to use the next index
     * number (index + 1).
     */
    public TripleIndexAgent(HttpIndexingService indexingService, String name, String consumerIndexRoot, boolean migrationInProgress, String consumerKey) {
        this(indexingService, name, migrationInProgress, consumerKey);

        // The repository qualification string is passed to the store as the index root.
        String indexRoot = this.indexingService.getRepositoryQualificationBuilder().toString();
        String storeContentProviderId = null;

        // Check if this is the default one for Jazz part
        if (!"internal_consumer".equals(consumerKey)) //$NON-NLS-1$
            storeContentProviderId = indexingService.getIndexingContext().secureHash(consumerKey);

        // Register an index by name
        index = storeService.registerIndex(name, consumerIndexRoot, indexRoot, storeContentProviderId);
        historyAgent = new TripleHistoryAgent(indexingService, name, storeService, index + 1, migrationInProgress, this);
    }

    /**
     * Clears the triple count together with the queue so the next bulk starts from zero.
     */
    @Override
    protected void resetIndexOperations() {
        super.resetIndexOperations();
        totalBulkTripleSize = 0;
    }

    /**
     * Starting a new queue also restarts the triple count.
     */
    @Override
    protected void initIndexOperations() {
        super.initIndexOperations();
        totalBulkTripleSize = 0;
    }

    /**
     * Queues the operation and charges its triple count to the bulk budget. For example, a model
     * of 300 triples adds 300, and an operation with no model adds 1000.
     */
    protected void addIndexOperation(IndexOperation operation, String docuri) {
        super.addIndexOperation(operation, docuri);
        Model m = operation.getModel();
        if (m != null)
            totalBulkTripleSize += m.size();
        else
            totalBulkTripleSize += AVG_TRIPLE_NUMBER_PER_RESOURCE;
    }

    /**
     * Flushes when the superclass says so or the triple budget for the current mode is reached.
     * With a budget of 50000, queued models of 20000 and 29000 plus one operation without a model
     * total exactly 50000, which triggers the flush.
     */
    protected boolean bulkCondition() {
            return super.bulkCondition() ||
                (inReindex ? (totalBulkTripleSize >= maxBulkReindexTripleSize) : (totalBulkTripleSize >= maxBulkTripleSize));
    }

    protected String agentName() {
        return INDEX_AGENT_NAME;
    }

    /**
     * The store's own connect check and the agent problem flags selected by mask 0x79 are combined
     * with OR.
     */
    public boolean cannotConnect() {
        // some agent problem flags also count as not connectable
        return (storeService.cannotConnect(getIndex()) || (indexAgentProblemFlag & 0x79) != 0);
    }

    public void connect() {
        storeService.connect(getIndex());
    }

    public boolean isConnectableIndexes() {
        return storeService.isConnectableIndexes(getIndex());
    }

	/**
	 * Starts queuing only when bulk mode is enabled and no queue is open yet. A task length of 1
	 * or 2 goes straight to the store; a negative (unknown) or larger length opens a queue.
	 */
	protected void startBulk(long taskLength) {
        if (!isBulkingIndexOperations() && bulk) {
            if (taskLength < 0 || taskLength > 2)
                initIndexOperations();
        }
	}

	/**
	 * While bulking, the position is only remembered locally, and commitBulk applies it later.
	 * Outside a bulk it goes straight to the superclass.
	 */
	public void setLastProcessedTimestamp(final long timestamp, final String revisionURI) {
	    if (isBulkingIndexOperations()) {
            if (timestamp == 0 && this.timestamp != 0)
                logLastProcessedReset();
            this.revisionURI = revisionURI;
            this.timestamp = timestamp;
        } else
            super.setLastProcessedTimestamp(timestamp, revisionURI);
	}

    /**
     * Updates the indexing delay counter for each queued operation that has a positive resource
     * update time.
     */
    private void updateIndexingDelayCountersForBulk() {
        // Account for all triples
        for (int i = 0; i < indexOperationsIndex; i++) {
            long indexTime = indexOperations[i].getResourceUpdateTime();
            if (indexTime > 0)
                updateIndexingDelayCounter(indexTime);
        }
    }

    /**
     * Writes the queued operations in one bulk call, then advances the last processed timestamp
     * only if the held value is newer. Failures are logged, not thrown, and the finally block
     * always empties the queue, so a failed batch is dropped.
     */
    protected void commitBulk() {
        try {
            if (isBulkingIndexOperations()) {
                if (indexOperationsIndex > 0) {
                    // Delay counters are skipped during reindex.
                    if (!inReindex) {
                        updateIndexingDelayCountersForBulk();
                    }
                    storeService.bulk(indexOperationsGraphUri, indexOperations, indexOperationsIndex, getIndex());                    
                }
                if (timestamp > lastProcessedTimestamp){
                    super.setLastProcessedTimestamp(timestamp, revisionURI);
                } 
            }
        } catch (Exception e) {
            indexingService.getLog().error(e);
        } finally {                
            resetIndexOperations();
        }
    }


	/**
	 * Builds the resource's model and inserts it. A null resource or a null model does nothing,
	 * and an empty model is closed and dropped.
	 */
	protected void createIndex(IResource resource, Task task) {
        if (resource == null)
            return;

        long start = System.currentTimeMillis();
        IndexingContext index_ctx = indexingService.getIndexingContext();
        
        Model instanceModel = computeModel(resource, 0, task, index_ctx);
        if (instanceModel == null ) 
            return;
        if (instanceModel.isEmpty()) {
            instanceModel.close();
            return;
        }

        // Resources whose content type starts with the indexer content type force an immediate
        // flush and may change the cached indexing rules.
        boolean deepDelete = resource.getContentType().startsWith(ContentTypes.CT_APP_INDEXER);

        if (!isBulkingIndexOperations()) {
            try {
            	updateIndexingDelayCounter(resource);
                // The graph name is the repository JPI followed by the resource URI; the same form
                // is used in the bulk branch.
                storeService.insert(index_ctx.getRepositoryJPI() + resource.getUri(), instanceModel, getIndex(), start);
            } catch (Exception e) {
                indexingService.getLog().error(NLS.bind(Messages.getServerString("TripleIndexAgent.UnableToStoreIndexToTripleStore"), //$NON-NLS-1$
                                modelDisplayString(instanceModel)), e);
            }
            updateIndexingCreateCounter(System.currentTimeMillis() - start);
        } else {
            String graphUri = index_ctx.getRepositoryJPI() + resource.getUri();
            // The operation carries the start time and the resource's modified time; the latter
            // feeds the delay counters at commit.
            IndexOperation operation = IndexOperation.insert(instanceModel, start, resource.getModified().getTime());
            addIndexOperation(operation, graphUri);
            checkThreshold(deepDelete);
        }
        // After storing or queuing an indexer resource, only the rules cache that matches the
        // model type is cleared.
        if (deepDelete){
            if (IndexingRuleModel.isIndexingRuleModel(instanceModel, resource.getUri(), index_ctx)){
                // indexing rules changed, drop the cached rule descriptions
                index_ctx.getIndexingRulesService().clearXmlIndexDescriptionsCache();
            } else if (RDFIndexingRuleModel.isRDFIndexingRuleModel(instanceModel)) {
                index_ctx.getIndexingRulesService().clearRdfRulePropertiesCache();
            }
        }
    }

	/**
	 * Removes everything under the JPI-qualified storage area. It always returns 0.
	 */
	protected int deleteAllIndexesForStorageArea(String storageArea) throws TeamRepositoryException {
		
		IndexingContext index_ctx = indexingService.getIndexingContext();
		storeService.deleteAllInStorageArea(index_ctx.getRepositoryJPI() + storageArea, getIndex());
		
		return 0;
		
	}

    /**
     * With an array, each storage area is deleted in turn, and a cancel is checked before each
     * one. With null, the whole index is wiped and the processed position reset. Errors are
     * logged, and the result is always 0.
     */
    protected int deleteAllIndexes(String[] deletableStorageAreas, Task task) {
    	
    	if (task != null && task.isCanceled()) 
    	    return 0;
    	
        try {
        	if (deletableStorageAreas != null) {
        		
        		// delete given storage areas if any
	        	for (String storageArea : deletableStorageAreas) {
	    				if (task != null && task.isCanceled()) 
	    					return 0;
	    				deleteAllIndexesForStorageArea(storageArea);
	        	}
	        	
        	} else {
        		// delete everything and reset the last processed timestamp and position
		        synchronized (lastProcessedLock) {
		            lastProcessedTimestamp = 0;
		            lastProcessedTimestampURIs = new ArrayList<String>(3);
		            revisionURI = null;
		            timestamp = 0;
		            logLastProcessedReset();
		        }
		        
		        // A null storage area asks the store to delete across the whole index.
		        storeService.deleteAllInStorageArea(null, getIndex());

        	}
	        // Both rule caches are cleared after any deletion, since rule resources may have been
	        // removed.
	        indexingRulesService.clearXmlIndexDescriptionsCache();
	        indexingRulesService.clearRdfRulePropertiesCache();
	
        } catch (Exception e) {
            indexingService.getLog().error(Messages.getServerString("TripleIndexAgent.UnableToDeleteAllIndexesInTripleStore"), e); //$NON-NLS-1$
        }
        return 0;
    }

    /**
     * Removes the resource's graph directly or as a queued delete. For indexer content types it
     * then runs postDelete on each non-text indexer, where a failure in one indexer is only logged
     * as a warning.
     */
    protected void deleteIndex(IResource resource, Task task) {
        if (resource == null)
            return;

        // clear resource front side url cache for storage area resource
        String resourceURI = resource.getUri();
        IndexingContext context = indexingService.getIndexingContext();
        String storageAreaURI = context.storageAreaPrefix(resourceURI);
        // The cache is cleared only when storageAreaPrefix returns the very same string object as
        // the resource URI.
        if (storageAreaURI == resourceURI) {
            indexingService.getIndexingContext().clearFrontSideURLCache(storageAreaURI);
        }

        long start = System.currentTimeMillis();

        // Indexers are looked up only when both the registry and the content type are present;
        // otherwise the list stays null.
        List<IResourceIndexer> indexers = null;
        IndexerRegistry indexerRegistry = context.getIndexingService().getIndexerRegistry();
        String contentType = resource.getContentType();
        if (indexerRegistry != null && contentType != null)
            indexers = indexerRegistry.getNonTextIndexers(contentType);
        
        boolean deepDelete = (resource.getContentType().startsWith(ContentTypes.CT_APP_INDEXER));

        if (!isBulkingIndexOperations()) {
            try {
                storeService.delete(context.getRepositoryJPI() + resource.getUri(), getIndex());
            } catch (Exception e) {
                indexingService.getLog().error(NLS.bind(Messages.getServerString("TripleIndexAgent.UnableToDeleteTripleIndex"), resource.getUri()), e); //$NON-NLS-1$
            }
            updateIndexingDeleteCounter(System.currentTimeMillis() - start);
        } else {
            String graphUri = context.getRepositoryJPI() + resource.getUri();
            // A delete carries no model, so it is charged the 1000-triple estimate in the bulk
            // budget.
            IndexOperation operation = IndexOperation.delete(start, -1);
            addIndexOperation(operation, graphUri);
            checkThreshold(deepDelete);
        }
        
        if (deepDelete){
            for(IResourceIndexer indexer : indexers){
                try{
                    indexer.postDelete(resource, context);
                } catch(Exception ex){
                    context.getLog().warn(Messages.getServerString("TripleIndexAgent.ErrorDeletingTriples"), ex); //$NON-NLS-1$
                }
            }
        }

    }
    
    @Override
    public void diagnose(DiagnosticResult result) {
        super.diagnose(result);
        
        // Adds the store's diagnostics for this index after the superclass results.
        storeService.diagnose(getIndex(), result);
    }

    protected void disconnect() {
        storeService.disconnect(getIndex());
    }

    protected IndexStoreInfo findLastProcessedTimestamp() throws TeamRepositoryException {
        return storeService.findLastProcessedTimestamp(getIndex());
    }

    protected String findIndexRepositoryRootId() {
    	return storeService.findIndexRepositoryRootId(getIndex());
    }

    /**
     * Optimizes the index during idle time once more than 1000 units of work have built up since
     * the last optimize.
     */
    protected void idling(long startIdleTime) {
        super.idling(startIdleTime);
        // opportunity to optimize
        if (workSinceOptimized > 1000) {
            optimize(null);
        }
    }

	/**
	 * The superclass always gets an empty option list, while the caller's options go only to the
	 * store.
	 */
	public void optimize(final UUID bulkId, String... optionalOptType) {
	    super.optimize( bulkId, new String[0]);
        storeService.optimize(bulkId, getIndex(), optionalOptType);
    }

	/**
	 * Saves the current timestamp and URIs so the index can resume from this position.
	 */
	protected void persist() {
	    storeService.persist(lastProcessedTimestamp, lastProcessedTimestampURIs, getIndex());
    }

	//
	// Reporting
	//

    protected String progressName() {
        return PROGRESS_NAME;
    }

    protected String indexerType() {
        return INDEXER_TYPE;
    }

    protected String indexType() {
        return storeService.getJenaProviderType().toString();
    }

    protected void reset() throws TeamRepositoryException {
        storeService.reset(getIndex());
    }

    /**
     * Fixed scope value for this agent.
     */
    public int scope() {
        return 2;
    }

    /**
     * Clears all problem flags, so afterwards cannotConnect depends only on the store.
     */
    public void prepareReindex() {
    	storeService.prepareReindex(getIndex());
    	indexAgentProblemFlag = 0;
    }
    
    protected void forceCannotConnect(boolean val) {
    	storeService.forceCannotConnect(val, getIndex());
    }

    public void prepareIndexForReconnection() {
    	storeService.prepareIndexForReconnection(getIndex());
    }
    
    /**
     * Replaces a resource's graph with a freshly computed model. First each non-text indexer for
     * the content type runs postDelete, so older derived data is removed before the new model is
     * built. Resource size, model build time, triple count and update time are all recorded in
     * counters.
     */
    protected void updateIndex(IResource resource, Task task) {
        if (resource == null) 
            return;
        
        long start = System.currentTimeMillis();
        String resourceURI = resource.getUri();
        IndexingContext context = indexingService.getIndexingContext();        

        // clear front side URL cache for storage area If this is a storage 
        //  area synchronization URI then clear the cache.
        String storageAreaURI = context.storageAreaPrefix(resourceURI);
        if (storageAreaURI == resourceURI) {
            indexingService.getIndexingContext().clearFrontSideURLCache(storageAreaURI);
        }
        
        List<IResourceIndexer> indexers = null;
        IndexerRegistry indexerRegistry = context.getIndexingService().getIndexerRegistry();
        String contentType = resource.getContentType();
        if (indexerRegistry != null && contentType != null) {
            // Delete additional index arbitrated by third party indexers;
            indexers = indexerRegistry.getNonTextIndexers(contentType);
            for(IResourceIndexer indexer : indexers){
                try {
                    indexer.postDelete(resource, context);
                } catch(Exception ex){
                    context.getLog().warn(Messages.getServerString("TripleIndexAgent.ErrorDeletingTriples"), ex); //$NON-NLS-1$
                }
            }
        }
        // The raw content length is counted before model computation, so it is recorded even when
        // the model later turns out null or empty.
        counterService.incrementCounter(resourceSizeCounter, resource.getContent().getRawLength()); 
        
        long indexNewResourceStart = System.currentTimeMillis();
        Model resourceModel = computeModel(resource, 0, task, context);
 		counterService.updateCounter(indexResourceCounter, System.currentTimeMillis() - indexNewResourceStart);
        if(resourceModel==null)
            return;
        // An empty model is closed and nothing is replaced, so the old graph stays in place.
        if(resourceModel.isEmpty()) {
            resourceModel.close();
            return;
        }
        counterService.incrementCounter(tripleNumberCounter, resourceModel.size());
        // Here contentType is dereferenced without the null check used above.
        boolean deepDelete = contentType.startsWith(ContentTypes.CT_APP_INDEXER);
        
        long updateIndexStart = System.currentTimeMillis();
        if (!isBulkingIndexOperations()) {
            try {
                updateIndexingDelayCounter(resource);
                storeService.replace(context.getRepositoryJPI() + resource.getUri(), resourceModel, getIndex(), start);
            } catch (Exception e) {
                indexingService.getLog().error(NLS.bind(Messages.getServerString("TripleIndexAgent.UnableToStoreIndexToTripleStore"), //$NON-NLS-1$
                                modelDisplayString(resourceModel)), e);
            }
            updateIndexingUpdateCounter(System.currentTimeMillis() - start);
        } else {
            String graphUri = context.getRepositoryJPI() + resource.getUri();
            IndexOperation operation = IndexOperation.replace(resourceModel, start, resource.getModified().getTime());
            addIndexOperation(operation, graphUri);
            // Storage-area resources and indexer content types are flushed at once instead of
            // waiting for the budget.
            boolean commitNow = (storageAreaURI == resourceURI) || deepDelete;
            checkThreshold(commitNow);
        }
        // update counter for update.
        counterService.updateCounter(updateIndexCounter, System.currentTimeMillis() - updateIndexStart);
        // As in createIndex, a changed rule resource clears only the matching rule cache.
        if (deepDelete) {
            if (IndexingRuleModel.isIndexingRuleModel(resourceModel, resource.getUri(), context)) {
              // indexing rules changed, drop the cached rule descriptions
                context.getIndexingRulesService().clearXmlIndexDescriptionsCache();
            } 
            else if (RDFIndexingRuleModel.isRDFIndexingRuleModel(resourceModel)) {
                context.getIndexingRulesService().clearRdfRulePropertiesCache();
            }
      }    
    }

    protected long getIndexSize() {
        // Uses the index field directly rather than getIndex().
        return storeService.getTripleIndexSize(index);
    }
    
    protected void logConnected(String appIndexName) {
        if (appIndexName == null) 
            indexingService.getLog().info(Messages.getServerString("TripleIndexAgent.ConnectedPrivateIndex")); //$NON-NLS-1$
        else 
            indexingService.getLog().info(NLS.bind(Messages.getServerString("TripleIndexAgent.ConnectedAppIndex"), appIndexName)); //$NON-NLS-1$
    }

    public void backupIndexes(ZipOutputStream zipOut, String backupId) throws IOException {
        // Writes this index into the zip and reports progress through the service's shared backup
        // progress map.
        storeService.backupIndexes(zipOut, getIndex(), indexingService.backupIndexProgressMap, backupId);
    }

    public long getBackupIndexSize(String backupId) throws IOException {
        // The size estimate is based on the current processed timestamp and URIs.
        return storeService.getBackupIndexSize(getIndex(), backupId, lastProcessedTimestamp,  lastProcessedTimestampURIs);
    }

    public void clearBackup(String backupId) throws IOException {
        storeService.clearBackup(getIndex(), backupId);
        
    }

    /**
     * Cleanup and compaction both use the current processed position, and the count comes from the
     * store.
     */
    protected int cleanUpUnusedVersion() {
        return storeService.cleanUpUnusedVersion(getIndex(), lastProcessedTimestamp, lastProcessedTimestampURIs);
    }
    
    protected int indexesCompaction() {
        return storeService.indexesCompaction(getIndex(), lastProcessedTimestamp, lastProcessedTimestampURIs);
    }
    
    /**
     * Stops a running unused-version cleanup for this index in the store.
     */
    protected void stopUnusedVersionsCleanUp() {
        storeService.stopUnusedVersionsCleanUp(getIndex());
    }

    public void diagnoseUnusedVersionsCleanUp(DiagnosticResult result) {
        storeService.diagnoseUnusedVersionsCleanUp(getIndex(), result);
    }

    /**
     * Adds the store's compaction diagnostics for this index to the result.
     */
    public void diagnoseCompaction(DiagnosticResult result) {
        storeService.diagnoseCompaction(getIndex(), result);
    }

}
