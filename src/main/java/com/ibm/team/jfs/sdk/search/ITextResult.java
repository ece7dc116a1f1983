package com.ibm.team.jfs.sdk.search;

/**
 * A match of a text query: a storage area, a resource in one or a baseline.
 */
public interface ITextResult {

  /**
   * Only a RESOURCE match has a storage area name; the other kinds report null for it.
   */
  enum Kind {
    STORAGE_AREA, RESOURCE, BASELINE
  }

  Kind getKind();

  /**
   * The name of the storage area of a resource, null for the other kinds.
   */
  String getStorageAreaName();

  String getName();

  String getFrontSideUri();

  float getScore();

  /**
   * Why the content of the match could not be indexed, or null.
   */
  String getConfigError();

  /**
   * Why the query text did not parse as it was given, or null.
   */
  String getSyntaxError();
}
