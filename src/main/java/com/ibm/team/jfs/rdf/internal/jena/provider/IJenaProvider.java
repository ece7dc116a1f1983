package com.ibm.team.jfs.rdf.internal.jena.provider;

import com.hp.hpl.jena.query.Query;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs queries on one index.
 */
public interface IJenaProvider {

  /**
   * Runs a query made from Java; its results go to the context's result.
   */
  void query(Query query, String queryString, QueryContext queryContext, String[] scopedTo, IHttpIndexingService indexingService,
      AbstractIndexAgent agent, boolean allowedInMigration) throws Exception;

  /**
   * Runs a query of an HTTP request; its results go to the response.
   */
  void queryHttp(Query query, String queryString, HttpQueryContext queryContext, String[] scopedTo,
      IHttpIndexingService indexingService, AbstractIndexAgent agent, HttpServletRequest request) throws Exception;
}
