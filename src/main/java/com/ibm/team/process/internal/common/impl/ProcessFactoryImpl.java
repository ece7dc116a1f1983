/*
 * Creates instances of the process package's classes for EMF. create first checks that the class
 * is concrete and belongs to this package, and hands map-entry classes to EMF's default factory.
 * Otherwise it compares the class by identity against the package's classes to pick the item,
 * handle or model object implementation. The typed create methods call create with their class and
 * cast the result.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.internal.common.CurrentIterationInfo;
import com.ibm.team.process.internal.common.ProcessFactory;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.RemoteProcessConsumerEntry;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;
import com.ibm.team.repository.common.util.NLS;

import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the process package, each class with its own implementation; map
 * entries are EMF's own.
 */
public class ProcessFactoryImpl extends EFactoryImpl implements ProcessFactory {

	@Override
	public EObject create(EClass eClass) {
		// Rejects classes from other packages and abstract classes with IllegalArgumentException
		// before any instance is built; the message names the class.
		if (eClass.getEPackage() != getEPackage() || eClass.isAbstract()) {
			throw new IllegalArgumentException(NLS.bind("The class {0} is not a concrete class of this package", eClass.getName())); //$NON-NLS-1$
		}
		// Classes whose instance class is Map.Entry are left to EFactoryImpl, which builds EMF's
		// own entry objects for them.
		if (eClass.getInstanceClass() == Map.Entry.class) {
			return super.create(eClass);
		}
		// Each EClass is a distinct object of the package, so the order of these identity tests
		// does not change the result. A new class needs its own test here, or it falls through to
		// ModelObjectImpl.
		ProcessPackage p = ProcessPackage.eINSTANCE;
		if (eClass == p.getProjectArea()) {
			return new ProjectAreaImpl(eClass);
		}
		if (eClass == p.getProjectAreaHandle()) {
			return new ProjectAreaHandleImpl(eClass);
		}
		if (eClass == p.getTeamArea()) {
			return new TeamAreaImpl(eClass);
		}
		if (eClass == p.getTeamAreaHandle()) {
			return new TeamAreaHandleImpl(eClass);
		}
		if (eClass == p.getProcessDefinition()) {
			return new ProcessDefinitionImpl(eClass);
		}
		if (eClass == p.getProcessDefinitionHandle()) {
			return new ProcessDefinitionHandleImpl(eClass);
		}
		if (eClass == p.getProcessProviderCacheItem()) {
			return new ProcessProviderCacheItemImpl(eClass);
		}
		if (eClass == p.getProcessProviderCacheItemHandle()) {
			return new ProcessProviderCacheItemHandleImpl(eClass);
		}
		if (eClass == p.getDevelopmentLine()) {
			return new DevelopmentLineImpl(eClass);
		}
		if (eClass == p.getDevelopmentLineHandle()) {
			return new DevelopmentLineHandleImpl(eClass);
		}
		if (eClass == p.getIteration()) {
			return new IterationImpl(eClass);
		}
		if (eClass == p.getIterationHandle()) {
			return new IterationHandleImpl(eClass);
		}
		if (eClass == p.getIterationType()) {
			return new IterationTypeImpl(eClass);
		}
		if (eClass == p.getIterationTypeHandle()) {
			return new IterationTypeHandleImpl(eClass);
		}
		if (eClass == p.getProcessAttachment()) {
			return new ProcessAttachmentImpl(eClass);
		}
		if (eClass == p.getProcessAttachmentHandle()) {
			return new ProcessAttachmentHandleImpl(eClass);
		}
		if (eClass == p.getReadAccessList()) {
			return new ReadAccessListImpl(eClass);
		}
		if (eClass == p.getReadAccessListHandle()) {
			return new ReadAccessListHandleImpl(eClass);
		}
		if (eClass == p.getProjectLink()) {
			return new ProjectLinkImpl(eClass);
		}
		if (eClass == p.getProjectLinkHandle()) {
			return new ProjectLinkHandleImpl(eClass);
		}
		if (eClass == p.getAccessGroup()) {
			return new AccessGroupImpl(eClass);
		}
		if (eClass == p.getAccessGroupHandle()) {
			return new AccessGroupHandleImpl(eClass);
		}
		if (eClass == p.getProcessChangeEventCheck()) {
			return new ProcessChangeEventCheckImpl(eClass);
		}
		if (eClass == p.getProcessChangeEventCheckHandle()) {
			return new ProcessChangeEventCheckHandleImpl(eClass);
		}
		if (eClass == p.getProcessDescription()) {
			return new ProcessDescriptionImpl(eClass);
		}
		if (eClass == p.getTeamDataRecord()) {
			return new TeamDataRecordImpl(eClass);
		}
		if (eClass == p.getRemoteProcessConsumerEntry()) {
			return new RemoteProcessConsumerEntryImpl(eClass);
		}
		if (eClass == p.getCurrentIterationInfo()) {
			return new CurrentIterationInfoImpl(eClass);
		}
		// Fallback for any concrete class of this package that has no test above.
		return new ModelObjectImpl(eClass);
	}

	public CurrentIterationInfo createCurrentIterationInfo() {
		// Goes through create, so the result is a CurrentIterationInfoImpl and the cast holds.
		return (CurrentIterationInfo) create(ProcessPackage.eINSTANCE.getCurrentIterationInfo());
	}

	public RemoteProcessConsumerEntry createRemoteProcessConsumerEntry() {
		return (RemoteProcessConsumerEntry) create(ProcessPackage.eINSTANCE.getRemoteProcessConsumerEntry());
	}
}
