package com.ibm.team.jfs.rdf.internal.jena.provider;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.repository.common.UUID;

import java.util.List;

/**
 * What a query runs with (the dataset, the contexts, application and baselines it is limited to,
 * its timeout) and where its results go.
 */
public interface IQueryContext {

  /**
   * Takes the results of a query.
   */
  interface IQueryResult {

    void acceptSelectResult(ResultSet results);

    void acceptConstructResult(Model model);

    void acceptDescribeResult(Model model);

    /**
     * By default an ask result is dropped; implementations that must answer it override this.
     */
    default void acceptAskResult(boolean result) {
    }

    /**
     * Discards what was written so far, so the query can fail or run again without partial output.
     */
    void reset();

    void setQueryOperation(IQueryOperation queryOperation);
  }

  IQueryResult getResult();

  Dataset getDataset();

  void setDataset(Dataset dataset);

  /**
   * The contexts the graphs must be in, or null for all.
   */
  UUID[] getContextIDs();

  /**
   * The application id the graphs must have (or the public one), or null for any.
   */
  String getAppID();

  /**
   * The baselines one of which must reference the graph, or null for none.
   */
  String[] getBaselineJPIs();

  /**
   * The configurations the query is scoped to, or null when none were given.
   */
  List<String> getQueryScopeConfigurations();

  /**
   * The milliseconds the query may run, or null for no limit.
   */
  Long getTimeout();

  /**
   * The rows the query may answer, -1 for all.
   */
  int getResultLimit();

  void abort();
}
