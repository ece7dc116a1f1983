package com.ibm.team.jfs.sdk.query;

import com.ibm.team.jfs.sdk.common.JfsException;

/**
 * SPARQL queries of the triple index from Java, as the current user.
 */
public interface ISparqlQueryService {

  /**
   * A query of the live index (the resources as they are now).
   */
  ISparqlQuery newQuery(String queryString);

  /**
   * A query of the history index (each revision of the resources).
   */
  ISparqlQuery newHistoryQuery(String queryString);

  /**
   * Runs a query: select rows go to the collector one by one, until it answers false; the graph
   * of a construct or describe query goes to it whole.
   */
  void execute(ISparqlQuery query, ISparqlCollector collector) throws JfsException;
}
