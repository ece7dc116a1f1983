/*
 * Exposes one end of a link stored as an EMF model object. Each getter finds a feature of the
 * object's own EClass by name, so any EClass given to the constructor that declares
 * referencedItem, comment and extraInfo will work. The internal id is the exception: it goes
 * through the repository's shared Helper feature.
 */
package com.ibm.team.links.internal.links;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * An end of a link: a reference to an item, with a comment and data of the link's kind.
 */
public class Reference extends ModelObjectImpl implements IItemReference {

	public Reference(EClass eClass) {
		super(eClass);
	}

	/**
	 * True only when the referencedItem feature holds a value. A reference to something else
	 * leaves that feature null.
	 */
	public boolean isItemReference() {
		return getReferencedItem() != null;
	}

	public IItemHandle getReferencedItem() {
		return (IItemHandle) eGet(eClass().getEStructuralFeature("referencedItem")); //$NON-NLS-1$
	}

	public String getComment() {
		return (String) eGet(eClass().getEStructuralFeature("comment")); //$NON-NLS-1$
	}

	public String getExtraInfo() {
		return (String) eGet(eClass().getEStructuralFeature("extraInfo")); //$NON-NLS-1$
	}

	public UUID getInternalId() {
		return (UUID) eGet(RepositoryPackage.eINSTANCE.getHelper_InternalId());
	}

	public void setInternalId(UUID value) {
		eSet(RepositoryPackage.eINSTANCE.getHelper_InternalId(), value);
	}
}
