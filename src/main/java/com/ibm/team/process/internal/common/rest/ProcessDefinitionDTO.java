/*
 * Carries a process definition's ids, name, summary, details, default name and summary, and five
 * lists as features of one EMF object. Each accessor resolves its feature by string name on
 * eClass() per call and casts the result of eGet. The lists are roles, supported and displayable
 * locales, and translated names and summaries. They have getters only.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.List;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class ProcessDefinitionDTO extends ModelObjectImpl {

	/**
	 * The EClass passed in fixes the feature set. Each literal below must name one of its
	 * features, or the lookup returns null.
	 */
	protected ProcessDefinitionDTO(EClass eClass) {
		super(eClass);
	}

	public String getItemId() {
		return (String) eGet(eClass().getEStructuralFeature("itemId")); //$NON-NLS-1$
	}

	public void setItemId(String value) {
		eSet(eClass().getEStructuralFeature("itemId"), value); //$NON-NLS-1$
	}

	public String getStateId() {
		return (String) eGet(eClass().getEStructuralFeature("stateId")); //$NON-NLS-1$
	}

	public void setStateId(String value) {
		eSet(eClass().getEStructuralFeature("stateId"), value); //$NON-NLS-1$
	}

	public String getProcessId() {
		return (String) eGet(eClass().getEStructuralFeature("processId")); //$NON-NLS-1$
	}

	public void setProcessId(String value) {
		eSet(eClass().getEStructuralFeature("processId"), value); //$NON-NLS-1$
	}

	public String getName() {
		return (String) eGet(eClass().getEStructuralFeature("name")); //$NON-NLS-1$
	}

	public void setName(String value) {
		eSet(eClass().getEStructuralFeature("name"), value); //$NON-NLS-1$
	}

	public String getSummary() {
		return (String) eGet(eClass().getEStructuralFeature("summary")); //$NON-NLS-1$
	}

	public void setSummary(String value) {
		eSet(eClass().getEStructuralFeature("summary"), value); //$NON-NLS-1$
	}

	public String getDetails() {
		return (String) eGet(eClass().getEStructuralFeature("details")); //$NON-NLS-1$
	}

	public void setDetails(String value) {
		eSet(eClass().getEStructuralFeature("details"), value); //$NON-NLS-1$
	}

	/**
	 * The roles feature has no setter, so the List from eGet is this class's only handle on it.
	 * The same holds for the four list getters that follow.
	 */
	public List getRoles() {
		return (List) eGet(eClass().getEStructuralFeature("roles")); //$NON-NLS-1$
	}

	public List getSupportedLocales() {
		return (List) eGet(eClass().getEStructuralFeature("supportedLocales")); //$NON-NLS-1$
	}

	public List getDisplayableLocales() {
		return (List) eGet(eClass().getEStructuralFeature("displayableLocales")); //$NON-NLS-1$
	}

	/**
	 * The translated names and summaries lists sit beside the single-valued name, summary,
	 * defaultName and defaultSummary features. No accessor here derives one from another, so each
	 * must be filled on its own.
	 */
	public List getTranslatedNames() {
		return (List) eGet(eClass().getEStructuralFeature("translatedNames")); //$NON-NLS-1$
	}

	public List getTranslatedSummaries() {
		return (List) eGet(eClass().getEStructuralFeature("translatedSummaries")); //$NON-NLS-1$
	}


	/**
	 * A plain String feature, separate from name. Setting one leaves the other unchanged.
	 */
	public String getDefaultName() {
		return (String) eGet(eClass().getEStructuralFeature("defaultName")); //$NON-NLS-1$
	}

	public void setDefaultName(String value) {
		eSet(eClass().getEStructuralFeature("defaultName"), value); //$NON-NLS-1$
	}

	public String getDefaultSummary() {
		return (String) eGet(eClass().getEStructuralFeature("defaultSummary")); //$NON-NLS-1$
	}

	public void setDefaultSummary(String value) {
		eSet(eClass().getEStructuralFeature("defaultSummary"), value); //$NON-NLS-1$
	}
}
