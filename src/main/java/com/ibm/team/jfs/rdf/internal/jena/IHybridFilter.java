package com.ibm.team.jfs.rdf.internal.jena;

import com.hp.hpl.jena.graph.Node;

/**
 * A filter of the graphs a query may see, asked by graph name as well as through the store's
 * tuples; it can stop the query it filters.
 */
public interface IHybridFilter {

  /**
   * False hides the graph from the query.
   */
  boolean accept(Node graphNode);

  void abortQuery();

  String getFilterId();
}
