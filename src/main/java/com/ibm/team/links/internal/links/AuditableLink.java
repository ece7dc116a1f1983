package com.ibm.team.links.internal.links;

import com.ibm.team.links.common.internal.LinksPackage;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A link of a name from a source reference to a target reference, kept with its history.
 */
public class AuditableLink extends AuditableImpl {

	/**
	 * Looked up by the same name and namespace as ILink.ITEM_TYPE, since getAuditableLink and
	 * getLink return the same class.
	 */
	public static final IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(LinksPackage.eINSTANCE.getAuditableLink().getName(), LinksPackage.eNS_URI);

	public AuditableLink(EClass eClass) {
		super(eClass);
	}

	public String getName() {
		// Each getter finds its feature by name on every call, so the names must match those in
		// LinksPackage.
		return (String) eGet(eClass().getEStructuralFeature("name")); //$NON-NLS-1$
	}

	public Reference getSourceRef() {
		return (Reference) eGet(eClass().getEStructuralFeature("sourceRef")); //$NON-NLS-1$
	}

	public Reference getTargetRef() {
		return (Reference) eGet(eClass().getEStructuralFeature("targetRef")); //$NON-NLS-1$
	}
}
