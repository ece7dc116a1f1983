/*
 * Handle type for a process provider cache item; it adds nothing to AuditableHandleImpl and is
 * built by ProcessFactoryImpl for the matching handle class.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.internal.common.IProcessProviderCacheItemHandle;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to an item of type ProcessProviderCacheItem.
 */
public class ProcessProviderCacheItemHandleImpl extends AuditableHandleImpl implements IProcessProviderCacheItemHandle {

	public ProcessProviderCacheItemHandleImpl(EClass eClass) {
		super(eClass);
	}
}
