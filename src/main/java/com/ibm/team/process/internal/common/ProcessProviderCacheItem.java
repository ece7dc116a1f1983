package com.ibm.team.process.internal.common;

import com.ibm.team.repository.common.model.Auditable;

/**
 * The model of the cached process of a remote process provider.
 */
public interface ProcessProviderCacheItem extends Auditable, IProcessProviderCacheItem {
}
