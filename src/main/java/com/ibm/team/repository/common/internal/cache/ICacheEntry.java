package com.ibm.team.repository.common.internal.cache;

import java.util.Date;

/**
 * A value kept in an {@link ExpiringValueCache} until its expiration.
 */
public interface ICacheEntry {

    /**
     * Null means ExpiringValueCache keeps the entry for good.
     */
    Date getExpiration();

    /**
     * @return a copy of the entry, with the same expiration
     */
    ICacheEntry newEntry();
}
