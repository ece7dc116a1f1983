package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Helpers of the new type handlers.
 */
public class NewTypeMigrationServiceUtils {

	/**
	 * Holds static helpers only.
	 */
	private NewTypeMigrationServiceUtils() {
	}

	/**
	 * Copies what makes an item state, apart from its content, from the old state to the new one:
	 * its item id, context, modified time and modifier, and with <code>sameState</code> its state
	 * id and predecessor, so that the new state stands for the old one.
	 */
	public static void copyStateFields(IItem oldState, IItem newState, boolean sameState) {
		RepositoryPackage p = RepositoryPackage.eINSTANCE;
		copy(oldState, newState, p.getItemHandle_ItemId());
		copy(oldState, newState, p.getItem_ContextId());
		copy(oldState, newState, p.getItem_Modified());
		copy(oldState, newState, p.getItem_ModifiedBy());
		if (sameState) {
			copy(oldState, newState, p.getItemHandle_StateId());
			copy(oldState, newState, p.getAuditable_Predecessor());
		}
	}

	/**
	 * Copies the feature only when both states' classes have it, and otherwise does nothing and
	 * reports nothing. Old and new types may differ in which of these features they carry.
	 */
	private static void copy(IItem from, IItem to, EStructuralFeature feature) {
		EObject source = (EObject) from;
		EObject target = (EObject) to;
		if (source.eClass().getEAllStructuralFeatures().contains(feature) && target.eClass().getEAllStructuralFeatures().contains(feature)) {
			target.eSet(feature, source.eGet(feature));
		}
	}
}
