package com.ibm.team.jfs.sdk.query.internal;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.Syntax;
import com.ibm.team.jfs.sdk.query.ISparqlQuery;

import java.util.Date;
import java.util.List;

/**
 * A query made by the service.
 */
public class SparqlQuery implements ISparqlQuery {

  private final String queryString;
  private final boolean historyQuery;
  private Date indexTime;
  private long retryFrequency = -1;
  private long retryTimeout;
  private List<String> owningContexts;
  private Long timeOut;

  SparqlQuery(String queryString, boolean historyQuery, SparqlQueryService service) {
    this.queryString = queryString;
    this.historyQuery = historyQuery;
  }

  /**
   * The parsed query.
   *
   * @throws com.hp.hpl.jena.query.QueryParseException if the text is no SPARQL 1.1
   */
  Query getQuery() {
    return QueryFactory.create(queryString, Syntax.syntaxSPARQL_11);
  }

  public String getQueryString() {
    return queryString;
  }

  public boolean isHistoryQuery() {
    return historyQuery;
  }

  public Date getIndexTime() {
    return indexTime;
  }

  public void setIndexTime(Date indexTime) {
    this.indexTime = indexTime;
  }

  public long getRetryFrequency() {
    return retryFrequency;
  }

  public long getRetryTimeout() {
    return retryTimeout;
  }

  public void setRetry(long retryFrequency, long retryTimeout) {
    this.retryFrequency = retryFrequency;
    this.retryTimeout = retryTimeout;
  }

  public List<String> getOwningContexts() {
    return owningContexts;
  }

  public void setOwningContexts(List<String> owningContexts) {
    this.owningContexts = owningContexts;
  }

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

  public boolean isAllowedInMigration() {
    return false;
  }
}
