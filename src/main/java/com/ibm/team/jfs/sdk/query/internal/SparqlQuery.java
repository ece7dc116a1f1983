/*
 * A SPARQL query made by the service. The text, history flag, index-time wait and contexts come
 * from AbstractQuery; this class adds a per-query timeout and parses the text when asked.
 */
package com.ibm.team.jfs.sdk.query.internal;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.Syntax;
import com.ibm.team.jfs.sdk.query.ISparqlQuery;

import java.util.List;

/**
 * A query made by the service.
 */
public class SparqlQuery extends AbstractQuery implements ISparqlQuery {

  private Long timeOut;

  SparqlQuery(String queryString, boolean historyQuery, SparqlQueryService service) {
    super(queryString, historyQuery);
  }

  /**
   * The parsed query.
   *
   * @throws com.hp.hpl.jena.query.QueryParseException if the text is no SPARQL 1.1
   */
  Query getQuery() {
    // Parses the text again on each call, so a syntax error shows only when the query is read, not
    // when it is made.
    return QueryFactory.create(getQueryString(), Syntax.syntaxSPARQL_11);
  }

  /**
   * Both restriction lists always return null here.
   */
  public List<String> getBaselines() {
    return null;
  }

  public List<String> getVVCConfigurations() {
    return null;
  }

  public Long getTimeOut() {
    return timeOut;
  }

  public void setTimeOut(Long timeOut) {
    this.timeOut = timeOut;
  }

  public boolean useDynamicSystemProperties() {
    return false;
  }
}
