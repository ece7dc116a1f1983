package com.ibm.team.process.internal.common.rest;

import java.util.List;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class PermissionConfigurationsForRoleDTO extends ModelObjectImpl {

	protected PermissionConfigurationsForRoleDTO(EClass eClass) {
		super(eClass);
	}

	public String getRoleId() {
		return (String) eGet(eClass().getEStructuralFeature("roleId")); //$NON-NLS-1$
	}

	public void setRoleId(String value) {
		eSet(eClass().getEStructuralFeature("roleId"), value); //$NON-NLS-1$
	}

	/**
	 * Raw List with only a getter: callers change it in place and cast each element they read.
	 */
	public List getPermissions() {
		return (List) eGet(eClass().getEStructuralFeature("permissions")); //$NON-NLS-1$
	}

}
