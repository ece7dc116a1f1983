package com.ibm.team.jfs.cache.service;

/**
 * Keeps content in temporary files for a while, such as content whose length must be counted
 * before it is stored.
 */
public interface ICachedContentService {

  /**
   * A new, empty cached content; the length is the expected one, negative if unknown.
   */
  CachedContent createCachedContent(long length);
}
