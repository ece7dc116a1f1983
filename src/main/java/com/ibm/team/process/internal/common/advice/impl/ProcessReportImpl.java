/*
 * Stores a report's severity, summary, infos and nested reports as features of AdvicePackage;
 * recomputeSeverity walks the nested reports depth first, writing each one's severity before
 * taking the largest.
 */
package com.ibm.team.process.internal.common.advice.impl;

import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.ProcessReport;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A report of what process advice found: its severity, its infos and nested reports.
 */
public class ProcessReportImpl extends ModelObjectImpl implements ProcessReport {

	public ProcessReportImpl(EClass eClass) {
		super(eClass);
	}

	public int getSeverity() {
		return ((Integer) eGet(AdvicePackage.eINSTANCE.getProcessReport_Severity())).intValue();
	}

	public void setSeverity(int value) {
		eSet(AdvicePackage.eINSTANCE.getProcessReport_Severity(), Integer.valueOf(value));
	}

	public String getSummary() {
		return (String) eGet(AdvicePackage.eINSTANCE.getProcessReport_Summary());
	}

	public void setSummary(String value) {
		eSet(AdvicePackage.eINSTANCE.getProcessReport_Summary(), value);
	}

	/**
	 * Each call copies the stored list into a new array.
	 */
	public IReportInfo[] getInfos() {
		List<?> values = (List<?>) eGet(AdvicePackage.eINSTANCE.getProcessReport_Infos());
		return values.toArray(new IReportInfo[values.size()]);
	}

	/**
	 * Appends the given infos in order; duplicates are kept and the severity is not recomputed.
	 */
	@SuppressWarnings("unchecked")
	public void addInfos(IReportInfo[] infos) {
		((List<Object>) eGet(AdvicePackage.eINSTANCE.getProcessReport_Infos())).addAll(Arrays.asList(infos));
	}

	public IProcessReport[] getNestedReports() {
		List<?> values = (List<?>) eGet(AdvicePackage.eINSTANCE.getProcessReport_NestedReports());
		return values.toArray(new IProcessReport[values.size()]);
	}

	/**
	 * Starts at 0, so a report with no infos and no nested reports, or only negative severities,
	 * gets 0. Example: infos of severity 1 and 2 and one nested report whose only info has
	 * severity 4 give the nested report 4 and this report 4.
	 */
	public void recomputeSeverity() {
		int severity = 0;
		for (IReportInfo info : getInfos()) {
			severity = Math.max(severity, info.getSeverity());
		}
		// Each nested report must be a ProcessReport for the cast, and is recomputed before its
		// severity is read.
		for (IProcessReport nested : getNestedReports()) {
			((ProcessReport) nested).recomputeSeverity();
			severity = Math.max(severity, nested.getSeverity());
		}
		setSeverity(severity);
	}
}
