/*
 * Stores a comparison's field, operator and values through EMF's reflective eGet and eSet, finding
 * each feature on its EClass by name on every call; the names must match those ReportsDtoPackage
 * gives.
 */
package com.ibm.team.reports.common.internal.dto.impl;

import com.ibm.team.reports.common.internal.dto.RelationalOperatorDTO;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A relational operator, its values in EMF's reflective store.
 */
public class RelationalOperatorDTOImpl extends ModelObjectImpl implements RelationalOperatorDTO {

	public RelationalOperatorDTOImpl(EClass eClass) {
		super(eClass);
	}

	public String getField() {
		return (String) eGet(eClass().getEStructuralFeature("field")); //$NON-NLS-1$
	}

	public void setField(String field) {
		eSet(eClass().getEStructuralFeature("field"), field); //$NON-NLS-1$
	}

	public String getOperator() {
		return (String) eGet(eClass().getEStructuralFeature("operator")); //$NON-NLS-1$
	}

	public void setOperator(String operator) {
		eSet(eClass().getEStructuralFeature("operator"), operator); //$NON-NLS-1$
	}

	/**
	 * values is a many-valued string attribute that keeps duplicates, as an in list may repeat a
	 * value.
	 */
	@SuppressWarnings("unchecked")
	public List<Object> getValues() {
		return (List<Object>) eGet(eClass().getEStructuralFeature("values")); //$NON-NLS-1$
	}
}
