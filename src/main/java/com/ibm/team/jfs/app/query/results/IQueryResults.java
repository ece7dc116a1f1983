package com.ibm.team.jfs.app.query.results;

/**
 * The rows of a SPARQL query's results.
 */
public interface IQueryResults extends Iterable<QueryResult> {
}
