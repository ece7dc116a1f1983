package com.ibm.team.jfs.indexing.service;

import com.ibm.team.jfs.indexing.service.IHttpIndexingService.ResourceChange;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;

/**
 * Tells the indexing of the writes of one consumer: a write starts a change and ends it; a change
 * that did not fail reaches the indexing context and the consumer's live agents.
 */
public class ChangeNotifier {

  private final HttpIndexingService indexingService;
  private final String consumerKey;

  public ChangeNotifier(HttpIndexingService indexingService, String consumerKey) {
    this.indexingService = indexingService;
    this.consumerKey = consumerKey;
  }

  /**
   * The caller sets the resource and clears failed once the write succeeds, then passes the change
   * to end.
   */
  public ResourceChange start(String id) {
    return new ResourceChange(id);
  }

  public void end(ResourceChange change) {
    // A change still marked failed, or without a resource, is dropped without notice.
    if (change != null && !change.failed && change.getResource() != null) {
      indexingService.changed(consumerKey, change);
    }
  }
}
