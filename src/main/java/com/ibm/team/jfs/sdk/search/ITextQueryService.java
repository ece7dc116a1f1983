package com.ibm.team.jfs.sdk.search;

import com.ibm.team.jfs.sdk.common.JfsException;

/**
 * Full text search of the text index from Java, as the current user.
 */
public interface ITextQueryService {

  /**
   * A query of the live index (the resources as they are now).
   */
  ITextQuery newQuery(String textQueryString);

  /**
   * A query of the history index (each revision of the resources).
   */
  ITextQuery newHistoryQuery(String textQueryString);

  /**
   * Runs a query: the results go to the collector one by one, until it answers false.
   */
  void execute(ITextQuery query, ITextCollector collector) throws JfsException;
}
