package com.ibm.team.jfs.indexing.service;

import com.ibm.team.jfs.indexing.service.internal.lucene.AbstractLuceneQueryResults;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Map;

/**
 * Searches the Lucene text indexes.
 */
public interface ILuceneService {

  /**
   * Searches the index of a text index agent for the text (Lucene query syntax, over the content
   * and the name of the resources).
   *
   * @param extraMandatoryTerms by field, the values one of which each hit must hold
   * @param logging whether the parsed query is logged
   * @return the hits, best first, to be closed by the caller
   */
  AbstractLuceneQueryResults search(String text, Map<String, String[]> extraMandatoryTerms, boolean logging,
      IHttpIndexingService indexingService, AbstractIndexAgent indexer, String userId, long ifModifiedSince,
      boolean allowedInMigration) throws TeamRepositoryException;
}
