package com.ibm.team.repository.service.mapping.query;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;

/**
 * Maps the URLs of a SPARQL query to the JPIs the index holds, and writes a query's results
 * with the JPIs mapped back to URLs.
 */
public interface ISparqlJPIMappingService {

	/**
	 * @return the query with its URIs and quoted URLs mapped to JPIs
	 */
	String convertSparqlQuery(String sparql) throws TeamRepositoryException;

	/**
	 * The results (SPARQL results XML) as W3C SPARQL results JSON, JPIs mapped to URLs; another
	 * answer, such as a page of a query, is passed on with its JPIs mapped.
	 */
	ContentProducer getJsonQueryResultsContentProducer(String requestURL, HttpResponse queryResponse, String frontingQueryService)
			throws TeamRepositoryException;

	/**
	 * The results as an Atom feed of the request URL, one entry a row, JPIs mapped to URLs.
	 */
	ContentProducer getAtomQueryResultsContentProducer(String requestURL, HttpResponse queryResponse, String frontingQueryService)
			throws TeamRepositoryException;
}
