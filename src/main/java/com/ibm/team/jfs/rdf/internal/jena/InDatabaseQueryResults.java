package com.ibm.team.jfs.rdf.internal.jena;

import com.ibm.team.jfs.resource.service.internal.IHttpResourceServiceInternal;

import org.apache.commons.logging.Log;

/**
 * Query results kept in the database beside the cache, for a server whose IRDFService stores
 * pages there (storePagesInDb). This storage keeps no pages of its own (STORE_PAGES_IN_DB is
 * false), so a token the cache lost is found nowhere.
 */
public class InDatabaseQueryResults {

  /**
   * Only static use.
   */
  private InDatabaseQueryResults() {
  }

  /**
   * The results of a token read from the database, or null.
   */
  public static JenaQueryResults from(String token, IHttpResourceServiceInternal resourceService, Log log) {
    // Every token gives null here, the same as a token that never existed, so a caller can only
    // rely on the cache.
    log.debug("No query pages are kept in the database for " + token); //$NON-NLS-1$
    return null;
  }
}
