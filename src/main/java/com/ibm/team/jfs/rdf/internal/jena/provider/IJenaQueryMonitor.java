package com.ibm.team.jfs.rdf.internal.jena.provider;

/**
 * Watches the queries of all indexes.
 */
public interface IJenaQueryMonitor {

  /**
   * The monitor of an index, made on first use.
   */
  IJenaIndexQueryMonitor getIndexMonitor(int indexNumber, String name);
}
