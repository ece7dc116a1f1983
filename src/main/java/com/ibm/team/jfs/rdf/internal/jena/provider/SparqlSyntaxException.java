package com.ibm.team.jfs.rdf.internal.jena.provider;

/**
 * A query text that does not parse.
 */
public class SparqlSyntaxException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The message is the parser's, with the parse exception as the cause.
   */
  public SparqlSyntaxException(String message, Throwable cause) {
    super(message, cause);
  }
}
