package com.ibm.team.repository.common.internal.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps entries by key until they expire; an expired entry is dropped when it is asked for.
 */
public class ExpiringValueCache<K, E extends ICacheEntry> {

    /**
     * Expired entries that are never asked for again stay in the map.
     */
    private final Map<K, E> entries = new HashMap<K, E>();

    /**
     * @return the entry of the key, or null if there is none or it has expired
     */
    public synchronized E getCacheEntry(K key) {
        E entry = entries.get(key);
        // An entry is expired once its time is reached, not only after it. A null expiration never
        // expires.
        if (entry != null && entry.getExpiration() != null && entry.getExpiration().getTime() <= System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry;
    }

    public synchronized void cache(K key, E entry) {
        // Replaces any entry already under the key.
        entries.put(key, entry);
    }
}
