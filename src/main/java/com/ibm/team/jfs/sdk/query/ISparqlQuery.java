package com.ibm.team.jfs.sdk.query;

import java.util.Date;
import java.util.List;

/**
 * A SPARQL query and what it runs with.
 */
public interface ISparqlQuery {

  /**
   * As index time: the server's time when the query runs.
   */
  Date CURRENT_TIME = new Date(0);

  String getQueryString();

  boolean isHistoryQuery();

  /**
   * The time up to which the index must hold every change before the query runs, or null.
   */
  Date getIndexTime();

  /**
   * Null skips the wait; CURRENT_TIME waits for the server's time at run.
   */
  void setIndexTime(Date indexTime);

  /**
   * Milliseconds between checks of the index time, -1 to check once.
   */
  long getRetryFrequency();

  /**
   * Milliseconds the index time is waited for.
   */
  long getRetryTimeout();

  /**
   * Frequency -1 checks the index time once; both values in milliseconds.
   */
  void setRetry(long retryFrequency, long retryTimeout);

  /**
   * The contexts (URIs) the resources must be in, or null for the user's.
   */
  List<String> getOwningContexts();

  void setOwningContexts(List<String> owningContexts);

  /**
   * The baselines (names or URLs) one of which must reference the resources, or null.
   */
  List<String> getBaselines();

  List<String> getVVCConfigurations();

  /**
   * Milliseconds the query may run, or null for no limit.
   */
  Long getTimeOut();

  /**
   * Null lifts the limit.
   */
  void setTimeOut(Long timeOut);

  boolean useDynamicSystemProperties();

  boolean isAllowedInMigration();
}
