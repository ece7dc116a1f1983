package com.ibm.team.jfs.rdf.internal.jena.provider;

import com.hp.hpl.jena.query.Query;
import com.ibm.team.repository.common.UUID;

/**
 * Watches the queries of one index.
 */
public interface IJenaIndexQueryMonitor {

  /**
   * Registers the query under id; the monitor checks it until stopQueryOperation is called with
   * the same id.
   */
  IQueryOperation startQueryOperation(UUID id, Query query, IQueryContext queryContext, String[] scopedTo);

  void stopQueryOperation(UUID id, int numberOfResults);

  /**
   * Aborts the running queries of the index, and those that start, until disabled.
   */
  void enableAborts();

  void disableAborts();

  UUID[] getLongRunningQueries();
}
