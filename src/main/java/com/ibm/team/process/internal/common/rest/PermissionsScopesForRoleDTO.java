package com.ibm.team.process.internal.common.rest;

import java.util.List;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class PermissionsScopesForRoleDTO extends ModelObjectImpl {

	protected PermissionsScopesForRoleDTO(EClass eClass) {
		super(eClass);
	}

	public String getRoleId() {
		return (String) eGet(eClass().getEStructuralFeature("roleId")); //$NON-NLS-1$
	}

	public void setRoleId(String value) {
		eSet(eClass().getEStructuralFeature("roleId"), value); //$NON-NLS-1$
	}

	/**
	 * The feature key is "permissionScopes", not the class name's "PermissionsScopes"; the string
	 * must match the EClass as written.
	 */
	public List getPermissionScopes() {
		return (List) eGet(eClass().getEStructuralFeature("permissionScopes")); //$NON-NLS-1$
	}

}
