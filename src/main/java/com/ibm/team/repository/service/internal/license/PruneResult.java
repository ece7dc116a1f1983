package com.ibm.team.repository.service.internal.license;

import java.util.Date;

/**
 * The outcome of pruning expired floating licence leases: how many were deleted, and when the next
 * lease expires.
 */
public class PruneResult {

    private final int deleted;
    private final Date nextExpiration;

    /**
     * The date is kept as given, not copied.
     */
    public PruneResult(int deleted, Date nextExpiration) {
        this.deleted = deleted;
        this.nextExpiration = nextExpiration;
    }

    public int getDeleted() {
        return deleted;
    }

    public Date getNextExpiration() {
        return nextExpiration;
    }
}
