package com.ibm.team.jfs.rdf.internal.jena.provider;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;

/**
 * A query while it runs, as its index's monitor sees it: its times, and the ways it is stopped.
 */
public interface IQueryOperation {

  Query getQuery();

  IQueryContext getQueryContext();

  long getStartTime();

  long getActualExecutionTime();

  void setActualExecutionTime(long actualExecutionTime);

  /**
   * Attaches the execution; throws if the operation was already cancelled, so it does not start.
   */
  void setQueryExecution(QueryExecution qe, IAbortHandler abortHandler);

  void longExecutionWarn();

  boolean hasBeenWarned();

  /**
   * Marks the operation as hard timed out; the monitor checks isHardTimedOut first, so it is
   * called once.
   */
  void hardTimeout();

  boolean isHardTimedOut();

  void userTimeout();

  boolean isUserTimedOut();

  void activeAbort();

  boolean isActiveAborted();

  /**
   * When this is true, the provider reports any failure of the execution as a
   * QueryCancelledException.
   */
  boolean isCancelled();

  void earlyReset();

  boolean reset();

  boolean isReset();

  void clearReset();
}
