/*
 * Stores the state of a configuration. Each accessor reads or writes one feature of
 * VvcmodelPackage through eGet and eSet, and references are kept as handles.
 */
package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.impl.AuditableImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;

import java.sql.Timestamp;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of a configuration.
 */
public class ConfigurationImpl extends AuditableImpl implements Configuration {

	public ConfigurationImpl(EClass eClass) {
		super(eClass);
	}

	public String getId() {
		return (String) eGet(VvcmodelPackage.eINSTANCE.getConfiguration_Id());
	}

	public void setId(String value) {
		eSet(VvcmodelPackage.eINSTANCE.getConfiguration_Id(), value);
	}

	public ConfigurationType getType() {
		return (ConfigurationType) eGet(VvcmodelPackage.eINSTANCE.getConfiguration_Type());
	}

	public void setType(ConfigurationType value) {
		eSet(VvcmodelPackage.eINSTANCE.getConfiguration_Type(), value);
	}

	/**
	 * Returns whatever setParent stored, which is a handle and not a full configuration.
	 */
	public ConfigurationHandle getFullParent() {
		return (ConfigurationHandle) eGet(VvcmodelPackage.eINSTANCE.getConfiguration_Parent());
	}

	public void setParent(ConfigurationHandle parent) {
		// Builds a new handle from the parent's item type and item id, with null as the second
		// argument. As a result, the stored reference never holds the object that was passed in,
		// even when that object is a full Configuration. A null parent clears the reference.
		eSet(VvcmodelPackage.eINSTANCE.getConfiguration_Parent(), parent == null ? null : parent.getItemType().createItemHandle(parent.getItemId(), null));
	}

	/**
	 * Returns the list EMF holds for this many-valued reference, so changes made to it change the
	 * dependents.
	 */
	public List getDependents() {
		return (List) eGet(VvcmodelPackage.eINSTANCE.getConfiguration_Dependents());
	}

	public boolean isArchived() {
		// Unboxes the stored Boolean. Archived, immutable and the creation time are stored in the
		// same way as the other features.
		return ((Boolean) eGet(VvcmodelPackage.eINSTANCE.getConfiguration_Archived())).booleanValue();
	}

	public void setArchived(boolean value) {
		eSet(VvcmodelPackage.eINSTANCE.getConfiguration_Archived(), Boolean.valueOf(value));
	}

	public void setImmutable(boolean value) {
		eSet(VvcmodelPackage.eINSTANCE.getConfiguration_Immutable(), Boolean.valueOf(value));
	}

	public void setCreationTime(Timestamp value) {
		eSet(VvcmodelPackage.eINSTANCE.getConfiguration_CreationTime(), value);
	}
}
