package com.ibm.team.jfs.rdf.internal.jena.provider;

/**
 * Told when a running query is aborted.
 */
public interface IAbortHandler {

  /**
   * Stops the running query; may be passed as null when nothing beyond the execution needs
   * stopping.
   */
  void abort();
}
