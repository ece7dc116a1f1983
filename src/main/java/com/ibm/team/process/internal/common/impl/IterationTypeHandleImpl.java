package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to an item of type IterationType.
 */
public class IterationTypeHandleImpl extends AuditableHandleImpl implements IIterationTypeHandle {

	/**
	 * Created by ProcessFactoryImpl.create for the package's iteration type handle class only.
	 */
	public IterationTypeHandleImpl(EClass eClass) {
		super(eClass);
	}
}
