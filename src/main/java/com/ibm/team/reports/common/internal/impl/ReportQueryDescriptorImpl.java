/*
 * A report query descriptor item whose parameters are read from its parameters feature in
 * ReportsPackage, either as an EMap or as a list of map entries.
 */
package com.ibm.team.reports.common.internal.impl;

import com.ibm.team.reports.common.internal.ReportQueryDescriptor;
import com.ibm.team.reports.common.internal.ReportsPackage;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;

/**
 * A report query descriptor.
 */
public class ReportQueryDescriptorImpl extends SimpleItemImpl implements ReportQueryDescriptor {

	public ReportQueryDescriptorImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * An immutable state hands out a copy that cannot be changed.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getParameters() {
		Object entries = eGet(ReportsPackage.eINSTANCE.getReportQueryDescriptor_Parameters());
		// An EMap is returned as its map view.
		if (entries instanceof EMap) {
			return ((EMap<String, String>) entries).map();
		}
		// Otherwise the entries are copied in order; a repeated key keeps its first position but
		// its last value, e.g. (a,1),(b,2),(a,3) gives {a=3, b=2}.
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		for (Object entry : (List<?>) entries) {
			parameters.put(((Map.Entry<String, String>) entry).getKey(), ((Map.Entry<String, String>) entry).getValue());
		}
		return Collections.unmodifiableMap(parameters);
	}
}
