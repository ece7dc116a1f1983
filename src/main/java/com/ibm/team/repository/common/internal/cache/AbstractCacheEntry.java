package com.ibm.team.repository.common.internal.cache;

import java.util.Date;

/**
 * A cache entry that expires at a given time.
 */
public abstract class AbstractCacheEntry implements ICacheEntry {

    /**
     * May be null, and ExpiringValueCache then never expires the entry.
     */
    private final Date expiration;

    protected AbstractCacheEntry(Date expiration) {
        this.expiration = expiration;
    }

    public Date getExpiration() {
        return expiration;
    }
}
