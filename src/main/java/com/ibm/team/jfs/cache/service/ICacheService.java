package com.ibm.team.jfs.cache.service;

/**
 * Named caches of values by key, each value dropped once it has not been used for a while.
 */
public interface ICacheService {

  /**
   * Values are found by cache name and key together.
   */
  void put(String cacheName, String key, Object value);

  /**
   * The value, or null when there is none or it expired; with defer, its time starts again.
   */
  Object getDeferExpiration(String cacheName, String key, boolean defer);
}
