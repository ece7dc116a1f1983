/*
 * Stores the state of a version as features of VvcmodelPackage's version class. The configuration
 * reference is always kept as a new handle, and the creation time is converted back to a Timestamp
 * when it is read.
 */
package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.impl.AuditableImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;

import java.sql.Timestamp;
import java.util.Date;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of a version.
 */
public class VersionImpl extends AuditableImpl implements Version {

	public VersionImpl(EClass eClass) {
		super(eClass);
	}

	public void setConfiguration(ConfigurationHandle value) {
		// Stores a new handle made from the configuration's item type and item id, never the
		// object passed in. Null clears the reference.
		eSet(VvcmodelPackage.eINSTANCE.getVersion_Configuration(), value == null ? null : value.getItemType().createItemHandle(value.getItemId(), null));
	}

	public String getConcept() {
		return (String) eGet(VvcmodelPackage.eINSTANCE.getVersion_Concept());
	}

	public void setConcept(String value) {
		eSet(VvcmodelPackage.eINSTANCE.getVersion_Concept(), value);
	}

	public String getVersion() {
		return (String) eGet(VvcmodelPackage.eINSTANCE.getVersion_Version());
	}

	public void setVersion(String value) {
		eSet(VvcmodelPackage.eINSTANCE.getVersion_Version(), value);
	}

	public String getStorage() {
		return (String) eGet(VvcmodelPackage.eINSTANCE.getVersion_Storage());
	}

	public void setStorage(String value) {
		eSet(VvcmodelPackage.eINSTANCE.getVersion_Storage(), value);
	}

	public boolean isCurrent() {
		// Unboxes the stored Boolean, in the same way as isUnreferenced.
		return ((Boolean) eGet(VvcmodelPackage.eINSTANCE.getVersion_Current())).booleanValue();
	}

	public void setCurrent(boolean value) {
		eSet(VvcmodelPackage.eINSTANCE.getVersion_Current(), Boolean.valueOf(value));
	}

	public void setDeleted(boolean value) {
		eSet(VvcmodelPackage.eINSTANCE.getVersion_Deleted(), Boolean.valueOf(value));
	}

	public boolean isUnreferenced() {
		return ((Boolean) eGet(VvcmodelPackage.eINSTANCE.getVersion_Unreferenced())).booleanValue();
	}

	public void setUnreferenced(boolean value) {
		eSet(VvcmodelPackage.eINSTANCE.getVersion_Unreferenced(), Boolean.valueOf(value));
	}

	/**
	 * The time is stored as a date, so a state read back gives a new timestamp of it.
	 */
	public Timestamp getCreationTime() {
		Date time = (Date) eGet(VvcmodelPackage.eINSTANCE.getVersion_CreationTime());
		// A null value stays null, and a Timestamp set on this object comes back as the same
		// object with its nanoseconds intact. Any other Date is rebuilt from its milliseconds; for
		// example, a Date of 1000 ms becomes new Timestamp(1000).
		return time == null || time instanceof Timestamp ? (Timestamp) time : new Timestamp(time.getTime());
	}

	public void setCreationTime(Timestamp value) {
		// Stores the Timestamp as given. The getter above handles values that come back as plain
		// Dates.
		eSet(VvcmodelPackage.eINSTANCE.getVersion_CreationTime(), value);
	}
}
