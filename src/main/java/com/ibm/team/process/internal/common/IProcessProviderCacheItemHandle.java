package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProcessContainerHandle;

/**
 * A handle to a process provider cache item.
 */
public interface IProcessProviderCacheItemHandle extends IProcessContainerHandle {
}
