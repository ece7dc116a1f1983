package com.ibm.team.links.common.factory;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.internal.LinksPackage;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.repository.common.IItemHandle;

/**
 * Makes the references of links.
 */
public interface IReferenceFactory {

	IReferenceFactory INSTANCE = new IReferenceFactory() {
		public IItemReference createReferenceToItem(IItemHandle item, String comment, String extraInfo) {
			// The package factory makes a Reference for the reference class.
			Reference reference = (Reference) LinksPackage.eINSTANCE.getEFactoryInstance().create(LinksPackage.eINSTANCE.getReference());
			// These feature names must match those LinksPackage defines. The URI is left unset
			// because this reference points at an item.
			reference.eSet(reference.eClass().getEStructuralFeature("referencedItem"), item); //$NON-NLS-1$
			reference.eSet(reference.eClass().getEStructuralFeature("comment"), comment); //$NON-NLS-1$
			reference.eSet(reference.eClass().getEStructuralFeature("extraInfo"), extraInfo); //$NON-NLS-1$
			return reference;
		}
	};

	/**
	 * @param comment the text the reference shows, or null
	 * @param extraInfo data of the link's kind, or null
	 */
	IItemReference createReferenceToItem(IItemHandle item, String comment, String extraInfo);
}
