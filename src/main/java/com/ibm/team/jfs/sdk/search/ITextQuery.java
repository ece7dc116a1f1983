package com.ibm.team.jfs.sdk.search;

import java.util.Date;
import java.util.List;

/**
 * A text query and its restrictions.
 */
public interface ITextQuery {

  /**
   * As index time: the server's time when the query runs.
   */
  Date CURRENT_TIME = new Date(0);

  String getQueryString();

  boolean isHistoryQuery();

  /**
   * The content types one of which the resources must have, or null.
   */
  List<String> getContentTypes();

  /**
   * Null lifts the restriction, as it does for each list setter below.
   */
  void setContentTypes(List<String> contentTypes);

  /**
   * The names of the storage areas one of which must hold the resources, or null.
   */
  List<String> getStorageAreaRestrictions();

  void setStorageAreaRestrictions(List<String> storageAreas);

  /**
   * The frontside URLs one of which the storage areas must have, or null.
   */
  List<String> getFrontSideURLRestrictions();

  void setFrontSideURLRestrictions(List<String> frontSideURLs);

  /**
   * The baselines (names or URLs) one of which must reference the resources, or null.
   */
  List<String> getBaselines();

  void setBaselines(List<String> baselines);

  /**
   * The contexts (URIs) the resources must be in, or null for the user's.
   */
  List<String> getOwningContexts();

  /**
   * Null keeps the query to the user's contexts, not to all contexts.
   */
  void setOwningContexts(List<String> owningContexts);

  /**
   * The time up to which the index must hold every change before the query runs, or null.
   */
  Date getIndexTime();

  /**
   * Null skips the wait; CURRENT_TIME is one shared Date, which callers must not change.
   */
  void setIndexTime(Date indexTime);

  /**
   * Milliseconds between checks of the index time, -1 to check once.
   */
  long getRetryFrequency();

  /**
   * Milliseconds the index time is waited for.
   */
  long getRetryTimeout();

  /**
   * Frequency -1 checks the index time once; both values in milliseconds.
   */
  void setRetry(long retryFrequency, long retryTimeout);

  /**
   * The VVC configurations whose scope the results must be in, or null.
   */
  List<String> getVVCConfigurations();

  void setVVCConfigurations(List<String> configurations);

  boolean isAllowedInMigration();
}
