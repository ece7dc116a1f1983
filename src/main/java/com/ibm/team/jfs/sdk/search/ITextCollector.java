package com.ibm.team.jfs.sdk.search;

/**
 * Takes the results of a text query.
 */
public interface ITextCollector {

  /**
   * @return whether the next result is wanted
   */
  boolean acceptResult(ITextResult result);
}
