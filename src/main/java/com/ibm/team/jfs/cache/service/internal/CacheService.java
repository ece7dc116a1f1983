/*
 * Keeps every cache in one ConcurrentHashMap whose keys join the cache name and key with a
 * newline. Each put and get first sweeps out entries not used within cache.expiration
 * milliseconds, and there is no background sweep.
 */
package com.ibm.team.jfs.cache.service.internal;

import com.ibm.team.jfs.cache.service.ICacheService;
import com.ibm.team.repository.service.AbstractService;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the values in memory; a value unused for <code>cache.expiration</code> milliseconds is
 * dropped.
 */
public class CacheService extends AbstractService implements ICacheService {

  private static class Entry {
    final Object value;
    /**
     * Set when the entry is made; volatile so that a deferring read on one thread is seen by a
     * sweep on another.
     */
    volatile long lastUsed = System.currentTimeMillis();

    Entry(Object value) {
      this.value = value;
    }
  }

  private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();

  public void put(String cacheName, String key, Object value) {
    expire();
    // Replaces any existing entry, which restarts its time.
    entries.put(cacheName + '\n' + key, new Entry(value));
  }

  public Object getDeferExpiration(String cacheName, String key, boolean defer) {
    expire();
    Entry entry = entries.get(cacheName + '\n' + key);
    if (entry == null) {
      return null;
    }
    // Without defer, reads do not extend an entry's life: with an expiration of 60000 and a put at
    // t=0, reads at 30000 and 59000 leave it to be dropped by any call after 60000.
    if (defer) {
      entry.lastUsed = System.currentTimeMillis();
    }
    return entry.value;
  }

  private void expire() {
    long oldest = System.currentTimeMillis() - getLongConfigProperty("cache.expiration"); //$NON-NLS-1$
    for (Iterator<Entry> i = entries.values().iterator(); i.hasNext();) {
      // The comparison is strict, so an entry used exactly at the cutoff is kept.
      if (i.next().lastUsed < oldest) {
        i.remove();
      }
    }
  }
}
