package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.DiagnosticTestResultDTO;
import com.ibm.team.repository.common.model.LicenseLeaseDTO;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.ExternalGroup;
import com.ibm.team.repository.common.model.ExternalUser;
import com.ibm.team.repository.common.model.NodeDiagnosticTestResultDTO;
import com.ibm.team.repository.common.model.ReconcileReport;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.model.RepositoryRootHandle;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the repository package. A class with its own Java interface gets its own
 * implementation; the other classes get the implementation of their kind of item, handle or
 * helper.
 */
public class RepositoryFactoryImpl extends EFactoryImpl implements RepositoryFactory {

	@Override
	public EObject create(EClass eClass) {
		if (eClass.getEPackage() != getEPackage() || eClass.isAbstract()) {
			throw new IllegalArgumentException(NLS.bind("The class {0} is not a concrete class of this package", eClass.getName())); //$NON-NLS-1$
		}
		EObject result = createInstance(eClass);
		Class<?> instanceClass = eClass.getInstanceClass();
		if (instanceClass != null && !instanceClass.isInstance(result)) {
			throw new IllegalArgumentException(NLS.bind("No implementation of {0}", instanceClass.getName())); //$NON-NLS-1$
		}
		return result;
	}

	private EObject createInstance(EClass eClass) {
		RepositoryPackage p = RepositoryPackage.eINSTANCE;
		if (eClass == p.getRepositoryRoot()) {
			return new RepositoryRootImpl(eClass);
		}
		if (eClass == p.getRepositoryRootHandle()) {
			return new RepositoryRootHandleImpl(eClass);
		}
		if (eClass == p.getContributor()) {
			return new ContributorImpl(eClass);
		}
		if (eClass == p.getContributorHandle()) {
			return new ContributorHandleImpl(eClass);
		}
		if (eClass == p.getContributorRecord()) {
			return new ContributorRecordImpl(eClass);
		}
		if (eClass == p.getContributorRecordHandle()) {
			return new ContributorRecordHandleImpl(eClass);
		}
		if (eClass == p.getContributorIdentity()) {
			return new ContributorIdentityImpl(eClass);
		}
		if (eClass == p.getContributorDetails()) {
			return new ContributorDetailsImpl(eClass);
		}
		if (eClass == p.getContributorDetailsHandle()) {
			return new ContributorDetailsHandleImpl(eClass);
		}
		if (eClass == p.getExternalUser()) {
			return new ExternalUserImpl(eClass);
		}
		if (eClass == p.getExternalGroup()) {
			return new ExternalGroupImpl(eClass);
		}
		if (eClass == p.getDiagnosticTestResultDTO()) {
			return new DiagnosticTestResultDTOImpl(eClass);
		}
		if (eClass == p.getNodeDiagnosticTestResultDTO()) {
			return new NodeDiagnosticTestResultDTOImpl(eClass);
		}
		if (eClass == p.getLicenseLeaseDTO()) {
			return new LicenseLeaseDTOImpl(eClass);
		}
		if (eClass == p.getChangeEventHandle()) {
			return new ChangeEventHandleImpl(eClass);
		}
		if (eClass == p.getChangeEvent()) {
			return new ChangeEventImpl(eClass);
		}
		if (eClass == p.getContent()) {
			return new ContentImpl(eClass);
		}
		if (p.getAuditable().isSuperTypeOf(eClass)) {
			return new AuditableImpl(eClass);
		}
		if (p.getSimpleItem().isSuperTypeOf(eClass)) {
			return new SimpleItemImpl(eClass);
		}
		if (p.getUnmanagedItem().isSuperTypeOf(eClass)) {
			return new UnmanagedItemImpl(eClass);
		}
		if (p.getAuditableHandle().isSuperTypeOf(eClass)) {
			return new AuditableHandleImpl(eClass);
		}
		if (p.getSimpleItemHandle().isSuperTypeOf(eClass)) {
			return new SimpleItemHandleImpl(eClass);
		}
		if (p.getUnmanagedItemHandle().isSuperTypeOf(eClass)) {
			return new UnmanagedItemHandleImpl(eClass);
		}
		return new ModelObjectImpl(eClass);
	}

	public ContributorIdentity createContributorIdentity() {
		return (ContributorIdentity) create(RepositoryPackage.eINSTANCE.getContributorIdentity());
	}

	public ExternalUser createExternalUser() {
		return (ExternalUser) create(RepositoryPackage.eINSTANCE.getExternalUser());
	}

	public ExternalGroup createExternalGroup() {
		return (ExternalGroup) create(RepositoryPackage.eINSTANCE.getExternalGroup());
	}

	public LicenseLeaseDTO createLicenseLeaseDTO() {
		return (LicenseLeaseDTO) create(RepositoryPackage.eINSTANCE.getLicenseLeaseDTO());
	}

	public DiagnosticTestResultDTO createDiagnosticTestResultDTO() {
		return (DiagnosticTestResultDTO) create(RepositoryPackage.eINSTANCE.getDiagnosticTestResultDTO());
	}

	public NodeDiagnosticTestResultDTO createNodeDiagnosticTestResultDTO() {
		return (NodeDiagnosticTestResultDTO) create(RepositoryPackage.eINSTANCE.getNodeDiagnosticTestResultDTO());
	}

	public RepositoryRoot createRepositoryRoot() {
		return (RepositoryRoot) create(RepositoryPackage.eINSTANCE.getRepositoryRoot());
	}

	public ReconcileReport createReconcileReport() {
		return new ReconcileReportImpl();
	}

	public RepositoryRootHandle createRepositoryRootHandle() {
		return (RepositoryRootHandle) create(RepositoryPackage.eINSTANCE.getRepositoryRootHandle());
	}
}
