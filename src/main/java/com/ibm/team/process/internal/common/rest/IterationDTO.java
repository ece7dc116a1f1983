/*
 * Carries an iteration's item and state ids, its id and label, a parent item id, start and end
 * dates, five boolean flags, a type item id and a nested iterations list as features of one EMF
 * object. Each accessor resolves its feature by string name on eClass() at call time. It then
 * either casts what eGet returns or boxes the argument before eSet. The parentItemId string and
 * the iterations list are separate features, and nothing in this class keeps them consistent with
 * each other.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.Date;
import java.util.List;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class IterationDTO extends ModelObjectImpl {

	/**
	 * The EClass given here fixes the available features. Every string literal below must name a
	 * feature of it, or the lookup yields null.
	 */
	protected IterationDTO(EClass eClass) {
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

	public String getId() {
		return (String) eGet(eClass().getEStructuralFeature("id")); //$NON-NLS-1$
	}

	public void setId(String value) {
		eSet(eClass().getEStructuralFeature("id"), value); //$NON-NLS-1$
	}

	public String getLabel() {
		return (String) eGet(eClass().getEStructuralFeature("label")); //$NON-NLS-1$
	}

	public void setLabel(String value) {
		eSet(eClass().getEStructuralFeature("label"), value); //$NON-NLS-1$
	}

	public String getParentItemId() {
		return (String) eGet(eClass().getEStructuralFeature("parentItemId")); //$NON-NLS-1$
	}

	public void setParentItemId(String value) {
		eSet(eClass().getEStructuralFeature("parentItemId"), value); //$NON-NLS-1$
	}

	/**
	 * The result is cast to java.util.Date. If the feature holds null, the cast passes and null is
	 * returned rather than an exception.
	 */
	public Date getStartDate() {
		return (Date) eGet(eClass().getEStructuralFeature("startDate")); //$NON-NLS-1$
	}

	public void setStartDate(Date value) {
		eSet(eClass().getEStructuralFeature("startDate"), value); //$NON-NLS-1$
	}

	/**
	 * Neither date setter compares start with end. An end date earlier than the start date is
	 * stored as given.
	 */
	public Date getEndDate() {
		return (Date) eGet(eClass().getEStructuralFeature("endDate")); //$NON-NLS-1$
	}

	public void setEndDate(Date value) {
		eSet(eClass().getEStructuralFeature("endDate"), value); //$NON-NLS-1$
	}

	/**
	 * The Boolean must be non-null for booleanValue to succeed. For example, setArchived(true)
	 * stores Boolean.TRUE, which reads back as true.
	 */
	public boolean isArchived() {
		return ((Boolean) eGet(eClass().getEStructuralFeature("archived"))).booleanValue(); //$NON-NLS-1$
	}

	public void setArchived(boolean value) {
		eSet(eClass().getEStructuralFeature("archived"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	public String getIterationTypeItemId() {
		return (String) eGet(eClass().getEStructuralFeature("iterationTypeItemId")); //$NON-NLS-1$
	}

	public void setIterationTypeItemId(String value) {
		eSet(eClass().getEStructuralFeature("iterationTypeItemId"), value); //$NON-NLS-1$
	}

	public boolean isHasDeliverable() {
		return ((Boolean) eGet(eClass().getEStructuralFeature("hasDeliverable"))).booleanValue(); //$NON-NLS-1$
	}

	public void setHasDeliverable(boolean value) {
		eSet(eClass().getEStructuralFeature("hasDeliverable"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	/**
	 * The current, completed and leaf flags are independent features. No setter here changes one
	 * when another is set, so a caller must set each flag it needs.
	 */
	public boolean isCurrent() {
		return ((Boolean) eGet(eClass().getEStructuralFeature("current"))).booleanValue(); //$NON-NLS-1$
	}

	public void setCurrent(boolean value) {
		eSet(eClass().getEStructuralFeature("current"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	public boolean isCompleted() {
		return ((Boolean) eGet(eClass().getEStructuralFeature("completed"))).booleanValue(); //$NON-NLS-1$
	}

	public void setCompleted(boolean value) {
		eSet(eClass().getEStructuralFeature("completed"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	public boolean isLeaf() {
		return ((Boolean) eGet(eClass().getEStructuralFeature("leaf"))).booleanValue(); //$NON-NLS-1$
	}

	public void setLeaf(boolean value) {
		eSet(eClass().getEStructuralFeature("leaf"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	/**
	 * There is no setter for iterations, so the List from eGet is the only way this class exposes
	 * the feature.
	 */
	public List getIterations() {
		return (List) eGet(eClass().getEStructuralFeature("iterations")); //$NON-NLS-1$
	}

}
