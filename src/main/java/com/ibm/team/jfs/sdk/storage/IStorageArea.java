package com.ibm.team.jfs.sdk.storage;

/**
 * A storage area: a resource whose content describes the area (its history mode and indexers) and
 * that holds resources.
 */
public interface IStorageArea extends IResource {

  /**
   * The indexes the resources of an area go into.
   */
  enum Indexer {
    /**
     * Written into an area's description by constant name, so renaming a constant writes a
     * different value.
     */
    NONE, TEXT, RDF, ALL
  }

  /**
   * Whether the states of the resources are kept.
   */
  enum HistoryMode {
    /**
     * Written lower case, as "none" or "single".
     */
    NONE, SINGLE
  }
}
