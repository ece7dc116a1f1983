package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * A reference from an item to stored content.
 */
public class ContentImpl extends ModelObjectImpl implements Content {

	public ContentImpl(EClass eClass) {
		super(eClass);
	}

	public UUID getContentId() {
		return (UUID) eGet(RepositoryPackage.eINSTANCE.getContent_ContentId());
	}
}
