/*
 * A handle to a report descriptor item; it only hands the EClass that ReportsFactoryImpl chooses
 * to the generic item handle base class.
 */
package com.ibm.team.reports.common.internal.impl;

import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to a report descriptor.
 */
public class ReportDescriptorHandleImpl extends SimpleItemHandleImpl implements IReportDescriptorHandle {

	public ReportDescriptorHandleImpl(EClass eClass) {
		super(eClass);
	}
}
