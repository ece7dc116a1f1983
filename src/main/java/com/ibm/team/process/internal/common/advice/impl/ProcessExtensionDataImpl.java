/*
 * Keeps configuration elements grouped by kind as a list of entry objects, each with a name and an
 * element list; both methods work on the live element list of the matching entry.
 */
package com.ibm.team.process.internal.common.advice.impl;

import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The configuration elements of the process extensions of an application: one entry for each
 * kind, holding its elements.
 */
public class ProcessExtensionDataImpl extends ModelObjectImpl implements IProcessExtensionData {

	public ProcessExtensionDataImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * Searches the entries in order and the first match wins; when none matches, an empty entry
	 * for kind is created and added, so even a read leaves an entry behind. Example: with only
	 * entry A, asking for B adds B and returns its empty list, which later calls return again.
	 * kind must not be null.
	 */
	@SuppressWarnings("unchecked")
	public List getConfigurationElements(String kind) {
		AdvicePackage p = AdvicePackage.eINSTANCE;
		List<EObject> entries = (List<EObject>) eGet(p.getProcessExtensionData_Entries());
		for (EObject entry : entries) {
			if (kind.equals(entry.eGet(p.getProcessExtensionDataEntry_Name()))) {
				return (List) entry.eGet(p.getProcessExtensionDataEntry_Elements());
			}
		}
		EObject entry = EcoreUtil.create(p.getProcessExtensionDataEntry());
		entry.eSet(p.getProcessExtensionDataEntry_Name(), kind);
		entries.add(entry);
		return (List) entry.eGet(p.getProcessExtensionDataEntry_Elements());
	}

	@SuppressWarnings("unchecked")
	public void setConfigurationElements(String kind, List elements) {
		// Clears and refills the entry's own list in place, creating the entry first when missing.
		List<Object> list = getConfigurationElements(kind);
		list.clear();
		list.addAll(elements);
	}
}
