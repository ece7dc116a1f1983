package com.ibm.team.jfs.indexing.service.internal.task;

import com.ibm.team.jfs.indexing.service.IHttpIndexingService.ResourceChange;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;

/**
 * The agent that keeps a consumer's index up to date: its tasks are the changes of resources and
 * the storage areas (their URIs) to reindex. The indexers extend it with the work of their index;
 * this one records the last change it saw.
 */
public class LiveIndexAgent extends AbstractIndexAgent {

  protected final String consumerKey;
  protected final boolean migrationInProgress;
  private volatile String lastProcessedUri;

  public LiveIndexAgent(HttpIndexingService indexingService, String name, boolean migrationInProgress, String consumerKey) {
    super(indexingService, name);
    this.migrationInProgress = migrationInProgress;
    this.consumerKey = consumerKey;
  }

  @Override
  protected void process(Object task) throws Exception {
    lastProcessedUri = task instanceof ResourceChange ? ((ResourceChange) task).getResource().getUri() : String.valueOf(task);
  }

  /**
   * The URI of the resource or storage area of the last task done, or null.
   */
  public String getLastProcessedUri() {
    return lastProcessedUri;
  }
}
