/*
 * Both entry points share run and ignore the query text, indexing service, agent, request and
 * migration flag. run limits the query and opens a read transaction. It then registers the query
 * with the monitor under a fresh id, executes it by its form and hands the result to the context's
 * result. The finally blocks stop the operation, close the execution and end the transaction even
 * when the query fails.
 */
package com.ibm.team.jfs.rdf.internal.jena.provider;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryCancelledException;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.query.ResultSetRewindable;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.tdb.TDB;
import com.hp.hpl.jena.tdb.sys.SystemTDB;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.rdf.internal.jena.QueryFilter;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;

/**
 * Runs queries on a TDB dataset, in a read transaction: the default graph is the union of the
 * resources' graphs, which a {@link QueryFilter} limits to those the query may see; the index's
 * monitor watches each query and aborts it when it runs too long.
 */
public class JenaTDBProvider implements IJenaProvider {

  private final Dataset dataset;
  private final IJenaIndexQueryMonitor monitor;
  private final IInternalVVCConfigurationCacheService vvcConfigurationCacheService;
  private final Log log;

  public JenaTDBProvider(Dataset dataset, IJenaIndexQueryMonitor monitor, IInternalVVCConfigurationCacheService vvcConfigurationCacheService, Log log) {
    this.dataset = dataset;
    this.monitor = monitor;
    this.vvcConfigurationCacheService = vvcConfigurationCacheService;
    this.log = log;
  }

  public void query(Query query, String queryString, QueryContext queryContext, String[] scopedTo, IHttpIndexingService indexingService,
      AbstractIndexAgent agent, boolean allowedInMigration) throws Exception {
    run(query, queryContext, scopedTo);
  }

  public void queryHttp(Query query, String queryString, HttpQueryContext queryContext, String[] scopedTo,
      IHttpIndexingService indexingService, AbstractIndexAgent agent, HttpServletRequest request) throws Exception {
    run(query, queryContext, scopedTo);
  }

  private void run(Query query, IQueryContext queryContext, String[] scopedTo) throws Exception {
    // A negative limit means all rows. Zero or more overrides any LIMIT in the query text: a query
    // with LIMIT 500 and a context limit of 100 answers at most 100 rows.
    if (queryContext.getResultLimit() >= 0) {
      query.setLimit(queryContext.getResultLimit());
    }
    dataset.begin(ReadWrite.READ);
    try {
      queryContext.setDataset(dataset);
      QueryFilter filter = new QueryFilter(queryContext, log, vvcConfigurationCacheService);
      UUID id = UUID.generate();
      IQueryOperation operation = monitor.startQueryOperation(id, query, queryContext, scopedTo);
      // The result gets the operation before the query runs.
      queryContext.getResult().setQueryOperation(operation);
      QueryExecution execution = QueryExecutionFactory.create(query, dataset);
      int results = 0;
      try {
        // Set on the execution's context before it runs, so the filter and the union default graph
        // apply to this query only.
        execution.getContext().set(SystemTDB.symTupleFilter, filter);
        execution.getContext().set(TDB.symUnionDefaultGraph, true);
        // If the monitor already cancelled the operation, this throws. That goes to the catch
        // below and is reported as a cancellation, so the query never starts.
        operation.setQueryExecution(execution, null);
        if (query.isSelectType()) {
          // Copying reads every row into memory, so the rows can be counted and still be read from
          // the start by the result.
          ResultSetRewindable rows = ResultSetFactory.copyResults(execution.execSelect());
          results = rows.size();
          queryContext.getResult().acceptSelectResult(rows);
        } else if (query.isConstructType()) {
          Model model = execution.execConstruct();
          // The number of statements in the model, truncated by the int cast above
          // Integer.MAX_VALUE.
          results = (int) model.size();
          queryContext.getResult().acceptConstructResult(model);
        } else if (query.isDescribeType()) {
          Model model = execution.execDescribe();
          results = (int) model.size();
          queryContext.getResult().acceptDescribeResult(model);
        } else {
          queryContext.getResult().acceptAskResult(execution.execAsk());
          // An ASK answer counts as one result.
          results = 1;
        }
      } catch (RuntimeException e) {
        // Any runtime failure of a cancelled operation is rethrown as a cancellation, and the
        // original exception is dropped; checked exceptions pass through unchanged.
        if (operation.isCancelled()) {
          throw new QueryCancelledException();
        }
        throw e;
      } finally {
        // This runs on failure too. results stays 0 if execution failed before counting, but holds
        // the count if the result's accept call failed.
        operation.setActualExecutionTime(System.currentTimeMillis() - operation.getStartTime());
        monitor.stopQueryOperation(id, results);
        execution.close();
      }
    } finally {
      // The transaction ends only after the execution is closed.
      dataset.end();
    }
  }
}
