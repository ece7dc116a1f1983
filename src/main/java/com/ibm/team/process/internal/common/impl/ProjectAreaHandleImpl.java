package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to an item of type ProjectArea.
 */
public class ProjectAreaHandleImpl extends AuditableHandleImpl implements IProjectAreaHandle {

	/**
	 * Created by ProcessFactoryImpl.create for the package's project area handle class only.
	 */
	public ProjectAreaHandleImpl(EClass eClass) {
		super(eClass);
	}
}
