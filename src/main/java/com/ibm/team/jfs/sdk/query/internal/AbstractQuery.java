package com.ibm.team.jfs.sdk.query.internal;

import java.util.Date;
import java.util.List;

/**
 * What a SPARQL and a text query made by their services hold alike: the query text, whether it
 * reads history, the index time it waits for and how, and the owning contexts it is kept to.
 */
public abstract class AbstractQuery {

  private final String queryString;
  private final boolean historyQuery;
  /**
   * Null until set: the query does not wait for the index.
   */
  private Date indexTime;
  /**
   * Stays -1 until setRetry: the index time is checked once, not polled.
   */
  private long retryFrequency = -1;
  private long retryTimeout;
  private List<String> owningContexts;

  protected AbstractQuery(String queryString, boolean historyQuery) {
    this.queryString = queryString;
    this.historyQuery = historyQuery;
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
    // The list is kept as given, not copied; later changes by the caller show through.
    this.owningContexts = owningContexts;
  }

  public boolean isAllowedInMigration() {
    // No query made here may run during migration unless a subclass overrides this.
    return false;
  }
}
