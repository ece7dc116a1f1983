/*
 * Stores a logical operator's operator text and operands through EMF's reflective eGet and eSet,
 * finding each feature on its EClass by name, so the names must match those ReportsDtoPackage
 * gives.
 */
package com.ibm.team.reports.common.internal.dto.impl;

import com.ibm.team.reports.common.internal.dto.LogicalOperatorDTO;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A logical operator, its values in EMF's reflective store.
 */
public class LogicalOperatorDTOImpl extends ModelObjectImpl implements LogicalOperatorDTO {

	public LogicalOperatorDTOImpl(EClass eClass) {
		super(eClass);
	}

	public String getOperator() {
		return (String) eGet(eClass().getEStructuralFeature("operator")); //$NON-NLS-1$
	}

	public void setOperator(String operator) {
		eSet(eClass().getEStructuralFeature("operator"), operator); //$NON-NLS-1$
	}

	/**
	 * Unchecked cast: the list holds FilterDTOs, and adding one makes this operator its container.
	 */
	@SuppressWarnings("unchecked")
	public List<Object> getOperands() {
		return (List<Object>) eGet(eClass().getEStructuralFeature("operands")); //$NON-NLS-1$
	}
}
