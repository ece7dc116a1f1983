package com.ibm.team.jfs.rdf.api;

/**
 * The SPARQL query of the triple indexes over HTTP (/jts/query).
 */
public interface ISparqlQueryService {
}
