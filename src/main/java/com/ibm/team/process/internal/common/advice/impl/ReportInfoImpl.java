/*
 * Holds one finding: identifier, summary, description and an integer severity, each a feature of
 * AdvicePackage; ProcessReportImpl.recomputeSeverity reads each info's severity when it computes a
 * report's own.
 */
package com.ibm.team.process.internal.common.advice.impl;

import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.ReportInfo;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * One finding of a report.
 */
public class ReportInfoImpl extends ModelObjectImpl implements ReportInfo {

	public ReportInfoImpl(EClass eClass) {
		super(eClass);
	}

	public String getIdentifier() {
		return (String) eGet(AdvicePackage.eINSTANCE.getReportInfo_Identifier());
	}

	public void setIdentifier(String value) {
		eSet(AdvicePackage.eINSTANCE.getReportInfo_Identifier(), value);
	}

	public String getSummary() {
		return (String) eGet(AdvicePackage.eINSTANCE.getReportInfo_Summary());
	}

	public void setSummary(String value) {
		eSet(AdvicePackage.eINSTANCE.getReportInfo_Summary(), value);
	}

	public String getDescription() {
		return (String) eGet(AdvicePackage.eINSTANCE.getReportInfo_Description());
	}

	public void setDescription(String value) {
		eSet(AdvicePackage.eINSTANCE.getReportInfo_Description(), value);
	}

	public int getSeverity() {
		// Severity is kept as a boxed Integer: the setter boxes with Integer.valueOf and this
		// getter unboxes.
		return ((Integer) eGet(AdvicePackage.eINSTANCE.getReportInfo_Severity())).intValue();
	}

	public void setSeverity(int value) {
		eSet(AdvicePackage.eINSTANCE.getReportInfo_Severity(), Integer.valueOf(value));
	}
}
