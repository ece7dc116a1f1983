package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessAreaHandle;

import com.ibm.team.process.internal.common.AccessGroup;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an item of type AccessGroup.
 */
public class AccessGroupImpl extends AuditableImpl implements AccessGroup {

	public AccessGroupImpl(EClass eClass) {
		super(eClass);
	}

	public String getName() {
		return (String) eGet(ProcessPackage.eINSTANCE.getAccessGroup_Name());
	}

	public void setName(String value) {
		eSet(ProcessPackage.eINSTANCE.getAccessGroup_Name(), value);
	}

	public UUID getGroupContextId() {
		return (UUID) eGet(ProcessPackage.eINSTANCE.getAccessGroup_GroupContextId());
	}

	public void setGroupContextId(UUID value) {
		eSet(ProcessPackage.eINSTANCE.getAccessGroup_GroupContextId(), value);
	}

	public String getOwningApplicationKey() {
		return (String) eGet(eClass().getEStructuralFeature("owningApplicationKey")); //$NON-NLS-1$
	}

	public void setOwningApplicationKey(String value) {
		eSet(eClass().getEStructuralFeature("owningApplicationKey"), value); //$NON-NLS-1$
	}

	/**
	 * The contexts are kept as "itemId:TYPE" entries separated by commas.
	 */
	public void add(IProcessAreaHandle processArea, IAccessGroup.ReadAccessContextType type) {
		String entry = processArea.getItemId().getUuidValue() + ':' + type.name();
		String contexts = (String) eGet(eClass().getEStructuralFeature("contexts")); //$NON-NLS-1$
		if (contexts == null || contexts.length() == 0) {
			contexts = entry;
		} else if (!java.util.Arrays.asList(contexts.split(",")).contains(entry)) { //$NON-NLS-1$
			contexts = contexts + ',' + entry;
		}
		eSet(eClass().getEStructuralFeature("contexts"), contexts); //$NON-NLS-1$
	}
}
