package com.ibm.team.jfs.indexing.service.internal.lucene;

import java.util.Iterator;

/**
 * The hits of a text search, open on the index until closed.
 */
public abstract class AbstractLuceneQueryResults {

  public abstract int length();

  /**
   * The hits from a position on, best first.
   */
  public abstract Iterator<LuceneHit> iterator(int start);

  /**
   * Releases the index; no hit can be read after this.
   */
  public abstract void close();
}
