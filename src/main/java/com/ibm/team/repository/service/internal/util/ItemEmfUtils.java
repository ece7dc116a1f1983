package com.ibm.team.repository.service.internal.util;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Helpers over the EMF objects of items.
 */
public final class ItemEmfUtils {

	private ItemEmfUtils() {
	}

	/**
	 * A deep copy that keeps only what is stored with an item: transient features are left out, at
	 * every depth. Objects referenced but not contained (such as the handles an item holds) are
	 * copied too, so the copy shares nothing with the original.
	 */
	public static EObject copyPersistent(EObject original) {
		PersistentCopier copier = new PersistentCopier();
		EObject copy = copier.copy(original);
		copier.copyReferences();
		return copy;
	}

	private static class PersistentCopier extends EcoreUtil.Copier {

		private static final long serialVersionUID = 1L;

		@Override
		protected void copyAttribute(EAttribute eAttribute, EObject eObject, EObject copyEObject) {
			if (!eAttribute.isTransient()) {
				super.copyAttribute(eAttribute, eObject, copyEObject);
			}
		}

		@Override
		protected void copyContainment(EReference eReference, EObject eObject, EObject copyEObject) {
			if (!eReference.isTransient()) {
				super.copyContainment(eReference, eObject, copyEObject);
			}
		}

		@Override
		protected void copyReference(EReference eReference, EObject eObject, EObject copyEObject) {
			if (eReference.isTransient() || !eObject.eIsSet(eReference)) {
				return;
			}
			Object value = eObject.eGet(eReference);
			if (eReference.isMany()) {
				@SuppressWarnings("unchecked")
				java.util.List<Object> target = (java.util.List<Object>) copyEObject.eGet(eReference);
				for (Object element : (java.util.List<?>) value) {
					target.add(referenced((EObject) element));
				}
			} else {
				copyEObject.eSet(eReference, referenced((EObject) value));
			}
		}

		/**
		 * The copy of a referenced object: its copy in this tree, or a copy of its own.
		 */
		private EObject referenced(EObject referenced) {
			if (referenced == null) {
				return null;
			}
			EObject copy = get(referenced);
			return copy != null ? copy : copyPersistent(referenced);
		}
	}
}
