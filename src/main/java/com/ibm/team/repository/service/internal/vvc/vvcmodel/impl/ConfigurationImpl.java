package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.impl.AuditableImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of a configuration.
 */
public class ConfigurationImpl extends AuditableImpl implements Configuration {

	public ConfigurationImpl(EClass eClass) {
		super(eClass);
	}
}
