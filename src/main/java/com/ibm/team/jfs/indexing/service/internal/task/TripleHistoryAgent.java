/*
 * Writes each revision that has content and is not archived into the history index, as its own
 * graph. It takes the resource changes its live agent passes on and builds the RDF model with the
 * live agent's computeModel. It then replaces the graph named by the resource URL and state id.
 * Connecting, reading and persisting the last processed position all go to the store service under
 * this agent's index number.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService.ResourceChange;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Keeps each revision of the resources of the live agent in the history index, as the graph
 * &lt;resource URL&gt;?revision=&lt;state id&gt;.
 */
public class TripleHistoryAgent extends LiveIndexAgent {

  private final IRDFService storeService;
  private final LiveIndexAgent liveAgent;

  public TripleHistoryAgent(HttpIndexingService indexingService, String name, IRDFService storeService, int index,
      boolean migrationInProgress, LiveIndexAgent liveAgent) {
    // Shares the live agent's consumer key; the name gets a history suffix.
    super(indexingService, name + " history", migrationInProgress, liveAgent.consumerKey); //$NON-NLS-1$
    this.storeService = storeService;
    // The store index number used by connect, replace and the position calls.
    this.index = index;
    this.liveAgent = liveAgent;
  }

  @Override
  protected void process(Object task) throws Exception {
    startIndexingIfNeeded();
    // Tasks other than resource changes are ignored.
    if (task instanceof ResourceChange) {
      IResource resource = ((ResourceChange) task).getResource();
      // Archived or content-less revisions add no graph but still move the position on.
      if (!resource.isArchived() && resource.getContent() != null) {
        IndexingContext context = indexingService.getIndexingContext();
        Model model = liveAgent.computeModel(resource, 0, null, context);
        // A null or empty model writes nothing.
        if (model != null && !model.isEmpty()) {
          // The graph name includes the state id, so a new revision adds a graph instead of
          // replacing the previous one.
          storeService.replace(context.getRepositoryJPI() + resource.getUri() + JFSConstants.REVISION_EQUALS
              + resource.getStateId().getUuidValue(), model, index, System.currentTimeMillis());
        }
      }
      setLastProcessedTimestamp(resource.getModified().getTime(), resource.getUri());
    }
  }

  @Override
  protected void connect() {
    storeService.connect(index);
  }

  @Override
  protected IndexStoreInfo findLastProcessedTimestamp() throws TeamRepositoryException {
    return storeService.findLastProcessedTimestamp(index);
  }

  @Override
  protected void persist() {
    storeService.persist(lastProcessedTimestamp, lastProcessedTimestampURIs, index);
  }
}
