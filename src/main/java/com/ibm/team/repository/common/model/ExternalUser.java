package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IExternalUser;

import org.eclipse.emf.ecore.EObject;

/**
 * The model of a user of a user registry.
 */
public interface ExternalUser extends IExternalUser, EObject {
}
