/*
 * Runs each queued task on the agent's own thread: a resource change goes to createIndex,
 * updateIndex or deleteIndex, and a storage area URI goes to reindex. The index hooks, connect,
 * findLastProcessedTimestamp, idling, startBulk and commitBulk do nothing here, so a subclass
 * supplies the real work. startIndexingIfNeeded runs lazily at the start of every task. It
 * connects the index and loads the stored position, which setLastProcessedTimestamp then moves
 * forward under lastProcessedLock. A bulk is a pair of fixed-size arrays of operations and graph
 * URIs, which subclasses fill between initIndexOperations and resetIndexOperations.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService.ResourceChange;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingRulesService;
import com.ibm.team.jfs.rdf.api.IndexOperation;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;

import java.io.InputStream;

/**
 * The agent that keeps a consumer's index up to date: its tasks are the changes of resources and
 * the storage areas (their URIs) to reindex. A change creates, updates or deletes the resource's
 * index, then goes to the history agent and moves the last processed position on. The indexers
 * extend it with the work of their index; this one records the last change it saw.
 */
public class LiveIndexAgent extends AbstractIndexAgent {

  /**
   * Capacity of one bulk: after the 100th addIndexOperation the slot index is 100, so
   * bulkCondition reports the bulk as full.
   */
  private static final int MAX_BULK_OPERATIONS = 100;
  /**
   * Matched with startsWith, so a content type carrying parameters such as a charset still counts
   * as RDF/XML.
   */
  private static final String RDF_XML = "application/rdf+xml"; //$NON-NLS-1$

  protected final String consumerKey;
  protected final boolean migrationInProgress;
  /**
   * Written by the agent's thread in process and read by other threads through
   * getLastProcessedUri, hence volatile.
   */
  private volatile String lastProcessedUri;
  private boolean started;

  /**
   * Receives each resource change after this agent has handled it; it may stay null, and then
   * changes are not passed on.
   */
  protected AbstractIndexAgent historyAgent;
  protected final ICounterService counterService;
  protected final IScalarCounter resourceSizeCounter;
  protected final IRangeCounter indexResourceCounter;
  protected final IRangeCounter updateIndexCounter;
  private final IRangeCounter createCounter;
  private final IRangeCounter deleteCounter;
  private final IRangeCounter delayCounter;
  protected final IndexingRulesService indexingRulesService;

  protected boolean bulk = true;
  protected boolean inReindex;
  protected int indexAgentProblemFlag;
  /**
   * Counts the changes processed since the last optimize call, which resets it to zero.
   */
  protected int workSinceOptimized;
  /**
   * Non-null only between initIndexOperations and resetIndexOperations, which is what
   * isBulkingIndexOperations tests.
   */
  protected IndexOperation[] indexOperations;
  protected String[] indexOperationsGraphUri;
  /**
   * Next free slot in both arrays, kept in step so that an operation and its graph URI share one
   * position.
   */
  protected int indexOperationsIndex;

  public LiveIndexAgent(HttpIndexingService indexingService, String name, boolean migrationInProgress, String consumerKey) {
    // The super constructor already starts the thread, but that thread waits in run while the
    // queue is empty, so these fields are set before any task is processed.
    super(indexingService, name);
    this.migrationInProgress = migrationInProgress;
    this.consumerKey = consumerKey;
    this.indexingRulesService = indexingService.getIndexingContext().getIndexingRulesService();
    counterService = indexingService.getService(ICounterService.class);
    // All six counters share this group and are named by the index name, so each agent reports
    // under its own name.
    String group = "JFS Indexing"; //$NON-NLS-1$
    resourceSizeCounter = counterService.createScalarCounter(group, getIndexName(), "Resource size"); //$NON-NLS-1$
    indexResourceCounter = counterService.createRangeCounter(group, getIndexName(), "Model time (ms)"); //$NON-NLS-1$
    updateIndexCounter = counterService.createRangeCounter(group, getIndexName(), "Update time (ms)"); //$NON-NLS-1$
    createCounter = counterService.createRangeCounter(group, getIndexName(), "Create time (ms)"); //$NON-NLS-1$
    deleteCounter = counterService.createRangeCounter(group, getIndexName(), "Delete time (ms)"); //$NON-NLS-1$
    delayCounter = counterService.createRangeCounter(group, getIndexName(), "Indexing delay (ms)"); //$NON-NLS-1$
  }

  public String getIndexName() {
    return name;
  }

  public AbstractIndexAgent getHistoryAgent() {
    return historyAgent;
  }

  /**
   * Connects the index and reads its last processed position, once.
   */
  public synchronized void startIndexingIfNeeded() {
    if (started) {
      return;
    }
    // connect runs before started is set, so if it throws, the next task tries to connect again.
    connect();
    // Set before the position is read, so a read that fails with a TeamRepositoryException is only
    // logged and is not retried.
    started = true;
    try {
      IndexStoreInfo info = findLastProcessedTimestamp();
      // The stored position is taken only if it is later than the one held, so a position already
      // moved on in memory is not pulled back.
      if (info != null && info.getLastProcessedTimestamp() > lastProcessedTimestamp) {
        // lastProcessedLock guards the time and its URI list together, just as
        // setLastProcessedTimestamp does.
        synchronized (lastProcessedLock) {
          lastProcessedTimestamp = info.getLastProcessedTimestamp();
          lastProcessedTimestampURIs = info.getLastProcessedTimestampURIs();
        }
      }
      // Only a LiveIndexAgent history agent has this start-up step; it is started together with
      // this agent so both read their positions.
      if (historyAgent instanceof LiveIndexAgent) {
        ((LiveIndexAgent) historyAgent).startIndexingIfNeeded();
      }
    } catch (TeamRepositoryException e) {
      indexingService.getLog().error(e.getMessage(), e);
    }
  }

  @Override
  protected void process(Object task) throws Exception {
    // Called on every task so that the first one, on the agent's thread, connects the index.
    startIndexingIfNeeded();
    // Recorded before the work, so during a task it names the task in progress; for a storage area
    // task it is the area URI string.
    lastProcessedUri = task instanceof ResourceChange ? ((ResourceChange) task).getResource().getUri() : String.valueOf(task);
    if (task instanceof ResourceChange) {
      IResource resource = ((ResourceChange) task).getResource();
      // An archived resource or one without content counts as a delete; a resource with no
      // predecessor state, such as a first revision, is created; any other is updated.
      if (resource.isArchived() || resource.getContent() == null) {
        deleteIndex(resource, null);
      } else if (resource.getPredecessorState() == null) {
        createIndex(resource, null);
      } else {
        updateIndex(resource, null);
      }
      // The history agent gets the change only after this index has handled it, and in the same
      // order.
      if (historyAgent != null) {
        historyAgent.addTask(task);
      }
      workSinceOptimized++;
      // A change older than the held time leaves the time unchanged, but persist still runs.
      setLastProcessedTimestamp(resource.getModified().getTime(), resource.getUri());
    } else if (task instanceof String) {
      reindex((String) task);
    }
    // The current task still counts as pending until run decrements the count, so a value of 1
    // means no other task is waiting.
    if (pendingTasksCount() <= 1) {
      idling(System.currentTimeMillis());
    }
  }

  /**
   * Indexes the resources of a storage area again, in one bulk, after its index is deleted.
   */
  private void reindex(String storageAreaUri) throws TeamRepositoryException {
    // One Task object is shared by the delete and every update of this reindex.
    Task task = new Task();
    deleteAllIndexes(new String[] { storageAreaUri }, task);
    // The '/%' pattern selects every resource URI under the area.
    IDataQueryResult rows = indexingService.getService(IServerQueryService.class).queryData(
        Queries.getAllResourcesForStorageAreaDataQuery(false, false), new Object[] { storageAreaUri + "/%" }); //$NON-NLS-1$
    startBulk(-1);
    try {
      while (rows.hasNext()) {
        IDataRow row = rows.nextDataRow();
        // A row with a value in column 1 or a true column 2 is skipped without loading the
        // resource; column 0 holds the URI to look up.
        IResource resource = row.getString(1) != null || row.getBoolean(2) ? null
            : indexingService.getResourceService().getResourceByUri(row.getString(0), null);
        if (resource != null && resource.getContent() != null) {
          updateIndex(resource, task);
        }
      }
    } finally {
      // Closing the rows and committing the bulk happen in finally, so both still happen when an
      // update throws.
      rows.close();
      commitBulk();
    }
  }

  /**
   * The URI of the resource or storage area of the last task done, or null.
   */
  public String getLastProcessedUri() {
    return lastProcessedUri;
  }

  /**
   * The model a resource is indexed by: its RDF/XML content, read against its URL, and the
   * resource's context id and application id; null for other content.
   */
  protected Model computeModel(IResource resource, int depth, Task task, IndexingContext context) {
    // A null content type, or any type not starting with application/rdf+xml, gives no model.
    if (resource.getContentType() == null || !resource.getContentType().startsWith(RDF_XML)) {
      return null;
    }
    // The repository JPI followed by the resource URI is the base for relative URIs and the
    // subject that the properties are added to.
    String url = context.getRepositoryJPI() + resource.getUri();
    Model model = ModelFactory.createDefaultModel();
    try {
      InputStream in = indexingService.getResourceService().retrieveContent(resource.getContent(), null);
      try {
        model.read(in, url);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      // Any failure to read or parse is logged as a warning, the model is closed and null is
      // returned, so one bad resource does not end the task.
      indexingService.getLog().warn(url + ": " + e.getMessage(), e); //$NON-NLS-1$
      model.close();
      return null;
    }
    Resource subject = model.createResource(url);
    // A resource without a context id gets the public context's value.
    UUID contextId = ((Item) resource).getContextId();
    subject.addProperty(model.createProperty(JFSConstants.JAZZ_RESOURCE_CONTEXT_ID),
        (contextId == null ? IContext.PUBLIC : contextId).getUuidValue());
    String owner = context.getStorageAreaConsumerKey(context.storageAreaPrefix(resource.getUri()));
    // No owner, or the internal consumer, maps to the public UUID value; any other consumer key
    // maps to its secure hash.
    subject.addProperty(model.createProperty(JFSConstants.JAZZ_APP_ID), owner == null || JFSConstants.INTERNAL_CONSUMER.equals(owner)
        ? IContext.PUBLIC.getUuidValue() : context.secureHash(owner));
    return model;
  }

  /**
   * No-op here, as are updateIndex and deleteIndex; the task is null for single changes and the
   * shared reindex Task otherwise.
   */
  protected void createIndex(IResource resource, Task task) {
  }

  protected void updateIndex(IResource resource, Task task) {
  }

  protected void deleteIndex(IResource resource, Task task) {
  }

  /**
   * Deletes the index of the storage areas, all of it for null.
   */
  protected int deleteAllIndexes(String[] deletableStorageAreas, Task task) {
    return 0;
  }

  protected void connect() {
  }

  /**
   * Null means there is no stored position, so startIndexingIfNeeded keeps the one held in memory.
   */
  protected IndexStoreInfo findLastProcessedTimestamp() throws TeamRepositoryException {
    return null;
  }

  /**
   * Called when the agent has no more tasks.
   */
  protected void idling(long startIdleTime) {
  }

  /**
   * Here this only resets the work count.
   */
  public void optimize(UUID bulkId, String... optionalOptType) {
    workSinceOptimized = 0;
  }

  public void diagnose(DiagnosticResult result) {
    // Reports the queue length and the last processed time in milliseconds.
    result.add(name + ": " + pendingTasksCount() + " pending, last processed " + lastProcessedTimestamp); //$NON-NLS-1$ //$NON-NLS-2$
  }

  //
  // Bulks of index operations
  //

  protected boolean isBulkingIndexOperations() {
    return indexOperations != null;
  }

  protected void startBulk(long taskLength) {
  }

  protected void initIndexOperations() {
    // Both arrays get the same fixed size, so one bulk holds at most MAX_BULK_OPERATIONS
    // operations.
    indexOperations = new IndexOperation[MAX_BULK_OPERATIONS];
    indexOperationsGraphUri = new String[MAX_BULK_OPERATIONS];
    indexOperationsIndex = 0;
  }

  protected void resetIndexOperations() {
    indexOperations = null;
    indexOperationsGraphUri = null;
    indexOperationsIndex = 0;
  }

  /**
   * Requires initIndexOperations first; checkThreshold commits once the bulk is full, so the slot
   * index stays within the arrays.
   */
  protected void addIndexOperation(IndexOperation operation, String docuri) {
    indexOperations[indexOperationsIndex] = operation;
    indexOperationsGraphUri[indexOperationsIndex] = docuri;
    indexOperationsIndex++;
  }

  protected boolean bulkCondition() {
    // Full when the next slot equals the array length, for example 100 of 100.
    return indexOperationsIndex >= indexOperations.length;
  }

  /**
   * Commits the bulk when asked to or when it is due.
   */
  protected void checkThreshold(boolean commitNow) {
    if (commitNow || bulkCondition()) {
      // commitBulk here only clears the collected operations.
      commitBulk();
    }
  }

  protected void commitBulk() {
    resetIndexOperations();
  }

  //
  // Counters and log
  //

  protected void updateIndexingDelayCounter(long resourceUpdateTime) {
    // The delay is now minus the change time: a resource modified at 1000 ms and indexed at 1250
    // ms records 250.
    counterService.updateCounter(delayCounter, System.currentTimeMillis() - resourceUpdateTime);
  }

  protected void updateIndexingDelayCounter(IResource resource) {
    updateIndexingDelayCounter(resource.getModified().getTime());
  }

  protected void updateIndexingCreateCounter(long time) {
    counterService.updateCounter(createCounter, time);
  }

  protected void updateIndexingUpdateCounter(long time) {
    counterService.updateCounter(updateIndexCounter, time);
  }

  protected void updateIndexingDeleteCounter(long time) {
    counterService.updateCounter(deleteCounter, time);
  }

  protected void logLastProcessedReset() {
    indexingService.getLog().info(name + ": last processed position reset"); //$NON-NLS-1$
  }

  /**
   * The first statements of a model, for the log.
   */
  protected String modelDisplayString(Model model) {
    StringBuilder text = new StringBuilder();
    StmtIterator statements = model.listStatements();
    // At most five statements, one per line.
    for (int i = 0; i < 5 && statements.hasNext(); i++) {
      text.append(statements.next()).append('\n');
    }
    // Closed even when fewer than five were read, to release the iterator.
    statements.close();
    return text.toString();
  }
}
