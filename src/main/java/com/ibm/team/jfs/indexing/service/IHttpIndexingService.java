package com.ibm.team.jfs.indexing.service;

import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.resource.IResource;

/**
 * The indexing of the file storage: it learns of each change through a {@link ChangeNotifier},
 * keeps what it knows of the storage areas in the {@link IndexingContext}, and hands changes to
 * the live index agents of the consumer that owns the area.
 */
public interface IHttpIndexingService {

  /**
   * Index type of the text index agents.
   */
  int TEXT_INDEX = 1;

  /**
   * Index type of the triple index agents.
   */
  int TRIPLE_INDEX = 2;

  /**
   * A change of a resource, made while it is open: it counts only if the write succeeds.
   */
  class ResourceChange {
    private final String id;
    /**
     * Set by the writer; a change left without one never reaches the indexing.
     */
    private IResource resource;
    /**
     * Set to false once the write is done.
     */
    public boolean failed = true;

    /**
     * A new change starts out failed, so a write that throws before it finishes is never indexed.
     */
    public ResourceChange(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }

    public IResource getResource() {
      return resource;
    }

    public void setResource(IResource resource) {
      this.resource = resource;
    }
  }

  /**
   * A notifier for the consumer's writes; the storage area's own owner, where known, takes the
   * change instead.
   */
  ChangeNotifier changeNotifier(String consumerKey);

  IndexingContext getIndexingContext();

  /**
   * The live agent of an index type for a consumer (the internal consumer for null).
   */
  LiveIndexAgent getLiveIndexAgent(int indexType, String consumerKey);

  /**
   * True as soon as any agent is suspended.
   */
  boolean isSuspended();

  /**
   * Whether this server fronts the applications whose indexes it holds.
   */
  boolean isFrontingApp();

  /**
   * Queues the storage areas for reindexing by the agents of the scope (as an index scope: 1 text,
   * 2 triple, 3 both).
   */
  void reindex(int indexScope, boolean force, String[] storageAreaUris);

  /**
   * Stops and forgets the consumer's agents; the next use makes new ones.
   */
  void stopAgent(String consumerKey);

  /**
   * The folder of a consumer's indexes.
   */
  String getConsumerIndexRoot(String consumerKey);
}
