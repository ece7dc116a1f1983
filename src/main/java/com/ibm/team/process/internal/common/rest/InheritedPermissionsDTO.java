/*
 * Carries process-area values, context values, a finalInParent flag and a permissions list as
 * features of an EMF object rather than as Java fields. Each accessor looks up its feature by
 * string name on eClass() on every call and passes it to eGet or eSet. Int and boolean values are
 * boxed on write and unboxed on read. The list has only a getter.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.List;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class InheritedPermissionsDTO extends ModelObjectImpl {

	/**
	 * The EClass passed in decides which features exist. If a name used below is missing from that
	 * EClass, EMF's getEStructuralFeature returns null instead of a feature, so each string must
	 * match the model exactly.
	 */
	protected InheritedPermissionsDTO(EClass eClass) {
		super(eClass);
	}

	public String getProcessAreaId() {
		return (String) eGet(eClass().getEStructuralFeature("processAreaId")); //$NON-NLS-1$
	}

	public void setProcessAreaId(String value) {
		eSet(eClass().getEStructuralFeature("processAreaId"), value); //$NON-NLS-1$
	}

	public String getProcessAreaName() {
		return (String) eGet(eClass().getEStructuralFeature("processAreaName")); //$NON-NLS-1$
	}

	public void setProcessAreaName(String value) {
		eSet(eClass().getEStructuralFeature("processAreaName"), value); //$NON-NLS-1$
	}

	/**
	 * Unboxing with intValue needs eGet to return a non-null Integer. For example,
	 * setProcessAreaContext(2) stores Integer.valueOf(2), and this getter then returns 2.
	 */
	public int getProcessAreaContext() {
		return ((Integer) eGet(eClass().getEStructuralFeature("processAreaContext"))).intValue(); //$NON-NLS-1$
	}

	public void setProcessAreaContext(int value) {
		eSet(eClass().getEStructuralFeature("processAreaContext"), Integer.valueOf(value)); //$NON-NLS-1$
	}

	public int getContext() {
		return ((Integer) eGet(eClass().getEStructuralFeature("context"))).intValue(); //$NON-NLS-1$
	}

	public void setContext(int value) {
		eSet(eClass().getEStructuralFeature("context"), Integer.valueOf(value)); //$NON-NLS-1$
	}

	public String getContextId() {
		return (String) eGet(eClass().getEStructuralFeature("contextId")); //$NON-NLS-1$
	}

	public void setContextId(String value) {
		eSet(eClass().getEStructuralFeature("contextId"), value); //$NON-NLS-1$
	}

	/**
	 * The same unboxing rule applies: the value must be a non-null Boolean, or booleanValue throws
	 * NullPointerException.
	 */
	public boolean isFinalInParent() {
		return ((Boolean) eGet(eClass().getEStructuralFeature("finalInParent"))).booleanValue(); //$NON-NLS-1$
	}

	public void setFinalInParent(boolean value) {
		eSet(eClass().getEStructuralFeature("finalInParent"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	/**
	 * This class has no setter for permissions, so the List returned by eGet is the only handle it
	 * gives on the feature.
	 */
	public List getPermissions() {
		return (List) eGet(eClass().getEStructuralFeature("permissions")); //$NON-NLS-1$
	}

}
