/*
 * Implements a configuration handle on top of the repository's auditable handle; the factory
 * creates it with the configuration-handle class.
 */
package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to a configuration.
 */
public class ConfigurationHandleImpl extends AuditableHandleImpl implements ConfigurationHandle {

	public ConfigurationHandleImpl(EClass eClass) {
		super(eClass);
	}
}
