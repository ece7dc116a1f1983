/*
 * The single constant CURRENT acts as a process-wide IDbProviderInfo that forwards to whatever
 * provider info was last set, answering false or null while none is set.
 */
package com.ibm.team.repository.service.db.provider.internal;

import java.sql.SQLException;

public enum DbProviderInfo implements IDbProviderInfo {
    CURRENT;

    /**
     * Read and written only inside synchronized methods, so a swap and a query never interleave.
     */
    private IDbProviderInfo wrappedProviderInfo;

    public synchronized void setWrappedProviderInfo(IDbProviderInfo dbProviderInfo) {
        this.wrappedProviderInfo = dbProviderInfo;
    }

    public synchronized void clearWrappedProviderInfo() {
        this.wrappedProviderInfo = null;
    }

    @Override
    public synchronized boolean isPossibleTransactionLogOverflowException(SQLException e) {
        if (wrappedProviderInfo == null) {
            return false;
        }
        return wrappedProviderInfo.isPossibleTransactionLogOverflowException(e);
    }

    @Override
    public synchronized String getDummyTable() {
        if (wrappedProviderInfo == null) {
            return null;
        }
        return wrappedProviderInfo.getDummyTable();
    }
}
