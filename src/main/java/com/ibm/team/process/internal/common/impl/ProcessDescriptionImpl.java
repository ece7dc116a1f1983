/*
 * Holds the summary and the details content of a process description as EMF features.
 * getDescSummary and getDescDetails are aliases, and the name is read by feature lookup.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.internal.common.ProcessDescription;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * The description of a process area or definition.
 */
public class ProcessDescriptionImpl extends ModelObjectImpl implements ProcessDescription {

	public ProcessDescriptionImpl(EClass eClass) {
		super(eClass);
	}

	public String getSummary() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProcessDescription_Summary());
	}

	public void setSummary(String value) {
		eSet(ProcessPackage.eINSTANCE.getProcessDescription_Summary(), value);
	}

	public String getName() {
		// Looks up the name feature by name on this object's EClass rather than through a
		// ProcessPackage accessor.
		return (String) eGet(eClass().getEStructuralFeature("name")); //$NON-NLS-1$
	}

	public String getDescSummary() {
		return getSummary();
	}

	public IContent getDescDetails() {
		// Alias of getDetails; both return the same stored content object.
		return getDetails();
	}

	public IContent getDetails() {
		return (IContent) eGet(ProcessPackage.eINSTANCE.getProcessDescription_Details());
	}

	public void setDetails(IContent value) {
		eSet(ProcessPackage.eINSTANCE.getProcessDescription_Details(), value);
	}
}
