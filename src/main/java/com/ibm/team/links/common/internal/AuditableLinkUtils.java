package com.ibm.team.links.common.internal;

import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.Reference;

/**
 * Makes auditable links.
 */
public class AuditableLinkUtils {

	public static final AuditableLinkUtils INSTANCE = new AuditableLinkUtils();

	private AuditableLinkUtils() {
	}

	/**
	 * @return a new link of the given name from the source to the target, which it contains
	 */
	public AuditableLink createLink(String name, Reference source, Reference target) {
		// Source and target are containment features, so each reference moves into this link and
		// out of any link that held it before.
		AuditableLink link = (AuditableLink) AuditableLink.ITEM_TYPE.createItem();
		link.eSet(link.eClass().getEStructuralFeature("name"), name); //$NON-NLS-1$
		link.eSet(link.eClass().getEStructuralFeature("sourceRef"), source); //$NON-NLS-1$
		link.eSet(link.eClass().getEStructuralFeature("targetRef"), target); //$NON-NLS-1$
		return link;
	}
}
