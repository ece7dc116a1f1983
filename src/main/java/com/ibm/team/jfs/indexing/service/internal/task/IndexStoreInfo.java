package com.ibm.team.jfs.indexing.service.internal.task;

import java.util.List;

/**
 * The last processed position an index keeps: the time of the last change written and the URIs
 * of the resources changed at that time.
 */
public class IndexStoreInfo {

  private final long lastProcessedTimestamp;
  private final List<String> lastProcessedTimestampURIs;

  /**
   * Holds the given list itself; an agent that adopts it later adds URIs to it, so it has to be
   * mutable.
   */
  public IndexStoreInfo(long lastProcessedTimestamp, List<String> lastProcessedTimestampURIs) {
    this.lastProcessedTimestamp = lastProcessedTimestamp;
    this.lastProcessedTimestampURIs = lastProcessedTimestampURIs;
  }

  public long getLastProcessedTimestamp() {
    return lastProcessedTimestamp;
  }

  public List<String> getLastProcessedTimestampURIs() {
    return lastProcessedTimestampURIs;
  }
}
