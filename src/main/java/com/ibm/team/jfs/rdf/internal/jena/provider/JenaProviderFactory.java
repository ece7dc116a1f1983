/*
 * Parses query text in the given syntax into a Jena query.
 */
package com.ibm.team.jfs.rdf.internal.jena.provider;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QueryParseException;
import com.hp.hpl.jena.query.Syntax;

/**
 * Parses queries for the providers.
 */
public class JenaProviderFactory {

  public Query createQuery(String queryString, Syntax syntax) throws SparqlSyntaxException {
    try {
      return QueryFactory.create(queryString, syntax);
    } catch (QueryParseException e) {
      // A parse failure becomes a checked exception that keeps the parser's message and cause.
      throw new SparqlSyntaxException(e.getMessage(), e);
    }
  }
}
