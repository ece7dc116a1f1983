package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to an item of type Iteration.
 */
public class IterationHandleImpl extends AuditableHandleImpl implements IIterationHandle {

	/**
	 * Created by ProcessFactoryImpl.create for the package's iteration handle class only.
	 */
	public IterationHandleImpl(EClass eClass) {
		super(eClass);
	}
}
