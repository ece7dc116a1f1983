/*
 * Holds a development line for transfer as a dynamic EMF object: identifier, label, summary and
 * description strings, three boolean flags, start and end dates, and the item id of a current
 * iteration. Each accessor resolves its feature by name on the instance's EClass on every call and
 * goes through eGet or eSet, so no values live in Java fields.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.Date;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class DevelopmentLineDTO extends ModelObjectImpl {

	protected DevelopmentLineDTO(EClass eClass) {
		// Protected, so instances are made in this package or by subclasses, which pass the EClass
		// that declares these features.
		super(eClass);
	}

	public String getItemId() {
		// The feature lookup by name happens on each call; a name missing from the EClass yields
		// null from getEStructuralFeature.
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

	/**
	 * id is a separate feature from itemId; both are strings.
	 */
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

	public boolean isArchived() {
		// Unboxes the stored value directly, so the feature must hold a non-null Boolean; the same
		// holds for the two timeline flags.
		return ((Boolean) eGet(eClass().getEStructuralFeature("archived"))).booleanValue(); //$NON-NLS-1$
	}

	public void setArchived(boolean value) {
		eSet(eClass().getEStructuralFeature("archived"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	public String getSummary() {
		return (String) eGet(eClass().getEStructuralFeature("summary")); //$NON-NLS-1$
	}

	public void setSummary(String value) {
		eSet(eClass().getEStructuralFeature("summary"), value); //$NON-NLS-1$
	}

	public String getDescription() {
		return (String) eGet(eClass().getEStructuralFeature("description")); //$NON-NLS-1$
	}

	public void setDescription(String value) {
		eSet(eClass().getEStructuralFeature("description"), value); //$NON-NLS-1$
	}

	public boolean isProjectTimeline() {
		return ((Boolean) eGet(eClass().getEStructuralFeature("projectTimeline"))).booleanValue(); //$NON-NLS-1$
	}

	public void setProjectTimeline(boolean value) {
		// Boxed with Boolean.valueOf before eSet, as in the other boolean setters.
		eSet(eClass().getEStructuralFeature("projectTimeline"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	public boolean isCurrentSelectedTimeline() {
		return ((Boolean) eGet(eClass().getEStructuralFeature("currentSelectedTimeline"))).booleanValue(); //$NON-NLS-1$
	}

	public void setCurrentSelectedTimeline(boolean value) {
		eSet(eClass().getEStructuralFeature("currentSelectedTimeline"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	public Date getStartDate() {
		// Cast to java.util.Date, so the feature must hold a Date or null.
		return (Date) eGet(eClass().getEStructuralFeature("startDate")); //$NON-NLS-1$
	}

	public void setStartDate(Date value) {
		eSet(eClass().getEStructuralFeature("startDate"), value); //$NON-NLS-1$
	}

	public Date getEndDate() {
		return (Date) eGet(eClass().getEStructuralFeature("endDate")); //$NON-NLS-1$
	}

	public void setEndDate(Date value) {
		eSet(eClass().getEStructuralFeature("endDate"), value); //$NON-NLS-1$
	}

	public String getCurrentIterationItemId() {
		// Holds only the iteration's item id as a string, not an iteration object.
		return (String) eGet(eClass().getEStructuralFeature("currentIterationItemId")); //$NON-NLS-1$
	}

	public void setCurrentIterationItemId(String value) {
		eSet(eClass().getEStructuralFeature("currentIterationItemId"), value); //$NON-NLS-1$
	}

}
