package com.ibm.team.process.internal.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IReconcileReport;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Merges a save that found a newer state stored: the features the save changed from its base are
 * set on the merge result (a working copy of the stored state), unless the stored state changed
 * the same feature otherwise.
 */
public class StaleDataReconciler {

	/**
	 * Per-state bookkeeping features, matched by name. They are never copied from the save, so the
	 * merge result keeps the stored state's values for them.
	 */
	private static final Set<String> BOOKKEEPING = new HashSet<String>(Arrays.asList("itemId", "stateId", "modified", "modifiedBy", "workingCopy", "complete", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"redactedCopy", "predecessor", "workingCopyPredecessor", "newItem", "contextId")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/**
	 * @return whether the report's merge result now holds both changes
	 */
	public boolean reconcile(IReconcileReport report) {
		IItem base = report.getBase();
		IItem outgoing = report.getOutgoing();
		IItem incoming = report.getIncoming();
		IItem merged = report.getMergeResult();
		// Only EObject items can be compared feature by feature. Any other kind of item is
		// reported as not merged.
		if (!(base instanceof EObject) || !(outgoing instanceof EObject) || !(incoming instanceof EObject) || !(merged instanceof EObject)) {
			return false;
		}
		EObject b = (EObject) base, o = (EObject) outgoing, i = (EObject) incoming, m = (EObject) merged;
		for (EStructuralFeature feature : o.eClass().getEAllStructuralFeatures()) {
			// Only changeable, persisted features are merged. Transient and read-only features
			// keep the values of the merge result.
			if (BOOKKEEPING.contains(feature.getName()) || feature.isTransient() || !feature.isChangeable()) {
				continue;
			}
			Object baseValue = b.eGet(feature);
			Object outgoingValue = o.eGet(feature);
			Object incomingValue = i.eGet(feature);
			boolean outgoingChanged = !same(baseValue, outgoingValue);
			boolean incomingChanged = !same(baseValue, incomingValue);
			// Both sides changed the feature to different values, which is a conflict. Features
			// handled earlier in the loop have already been set on the merge result when this
			// returns false.
			if (outgoingChanged && incomingChanged && !same(outgoingValue, incomingValue)) {
				return false;
			}
			if (outgoingChanged) {
				Object value = outgoingValue;
				// A contained object can have only one container. Setting the outgoing object
				// directly would move it out of the outgoing item, so a copy is set instead.
				if (feature instanceof EReference && ((EReference) feature).isContainment() && value != null) {
					value = feature.isMany() ? EcoreUtil.copyAll((Collection) value) : EcoreUtil.copy((EObject) value);
				}
				m.eSet(feature, value);
			}
		}
		return true;
	}

	/**
	 * EObjects and lists are compared structurally through EcoreUtil.equals. Other values use
	 * equals, and null equals only null.
	 */
	private static boolean same(Object a, Object b) {
		if (a instanceof EObject && b instanceof EObject) {
			return EcoreUtil.equals((EObject) a, (EObject) b);
		}
		if (a instanceof java.util.List && b instanceof java.util.List) {
			return EcoreUtil.equals((java.util.List) a, (java.util.List) b);
		}
		return a == null ? b == null : a.equals(b);
	}
}
