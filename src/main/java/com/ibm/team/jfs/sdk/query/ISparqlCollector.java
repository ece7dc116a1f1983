package com.ibm.team.jfs.sdk.query;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.sdk.query.internal.SparqlSelectResult;

/**
 * Takes the results of a query.
 */
public interface ISparqlCollector {

  /**
   * @return whether the next row is wanted
   */
  boolean acceptResult(SparqlSelectResult result);

  /**
   * Gets the graph of a construct or describe query whole, not row by row.
   */
  void acceptModel(Model model);
}
