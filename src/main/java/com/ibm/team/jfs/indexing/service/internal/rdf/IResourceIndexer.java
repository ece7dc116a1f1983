package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.resource.IResource;

/**
 * An indexer of resources of a content type, which keeps data of its own beside the indexes.
 */
public interface IResourceIndexer {

  /**
   * Removes what the indexer kept of a resource that is deleted or about to be indexed again.
   */
  void postDelete(IResource resource, IndexingContext context) throws Exception;
}
