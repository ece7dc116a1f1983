/*
 * Builds instances of the repository package's classes. create rejects classes from another
 * package and abstract ones, lets createInstance pick an implementation, then checks that the
 * result implements the class's Java interface. A class with its own interface is matched by
 * identity to a dedicated implementation; the rest fall back to the implementation for their kind
 * of item or handle, or to ModelObjectImpl. Every typed creator routes through create except the
 * reconcile report, which is not an EMF object.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicensePurchase;
import com.ibm.team.repository.common.model.ExternalLicenseCheckout;
import com.ibm.team.repository.common.model.TokenCheckout;
import com.ibm.team.repository.common.model.ContributorLicenseTypeDTO;
import com.ibm.team.repository.common.model.ServerLicenseTypeDTO;
import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;
import com.ibm.team.repository.common.model.FloatingSetupStatusDTO;
import com.ibm.team.repository.common.model.LicenseOperationCheckDTO;
import com.ibm.team.repository.common.model.LicenseAssignmentResultDTO;
import com.ibm.team.repository.common.model.LicensesInfoDTO;
import com.ibm.team.repository.common.model.LicensesInfo2DTO;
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

	/**
	 * Reflective creation by EClass uses the mapping below instead of EFactoryImpl's default.
	 */
	@Override
	public EObject create(EClass eClass) {
		// Without this check createInstance's fallbacks would build an abstract or foreign class;
		// for example, an abstract subclass of SimpleItem would become a SimpleItemImpl.
		if (eClass.getEPackage() != getEPackage() || eClass.isAbstract()) {
			throw new IllegalArgumentException(NLS.bind("The class {0} is not a concrete class of this package", eClass.getName())); //$NON-NLS-1$
		}
		// The result is never null, because createInstance's last branch is the ModelObjectImpl
		// fallback.
		EObject result = createInstance(eClass);
		// A null instance class, as for a purely dynamic class, skips the check. Otherwise a class
		// whose interface has no exact branch below gets a kind-level implementation that lacks
		// that interface, and the error is raised here rather than as a ClassCastException in a
		// typed creator.
		Class<?> instanceClass = eClass.getInstanceClass();
		if (instanceClass != null && !instanceClass.isInstance(result)) {
			throw new IllegalArgumentException(NLS.bind("No implementation of {0}", instanceClass.getName())); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Exact matches come first, so a class with its own interface never reaches the kind-based
	 * fallbacks. The comparison is by identity with the EClass objects of
	 * RepositoryPackage.eINSTANCE, so only those very objects select a dedicated implementation.
	 */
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
		if (eClass == p.getLicenseKey()) {
			return new LicenseKeyImpl(eClass);
		}
		if (eClass == p.getLicenseKeyHandle()) {
			return new LicenseKeyHandleImpl(eClass);
		}
		if (eClass == p.getLicenseType()) {
			return new LicenseTypeImpl(eClass);
		}
		if (eClass == p.getLicenseTypeHandle()) {
			return new LicenseTypeHandleImpl(eClass);
		}
		if (eClass == p.getLicenseAssignment()) {
			return new LicenseAssignmentImpl(eClass);
		}
		if (eClass == p.getLicenseAssignmentHandle()) {
			return new LicenseAssignmentHandleImpl(eClass);
		}
		if (eClass == p.getFloatingLicensePolicy()) {
			return new FloatingLicensePolicyImpl(eClass);
		}
		if (eClass == p.getFloatingLicensePolicyHandle()) {
			return new FloatingLicensePolicyHandleImpl(eClass);
		}
		if (eClass == p.getFloatingLicenseLease()) {
			return new FloatingLicenseLeaseImpl(eClass);
		}
		if (eClass == p.getFloatingLicenseLeaseHandle()) {
			return new FloatingLicenseLeaseHandleImpl(eClass);
		}
		if (eClass == p.getLicensePurchase()) {
			return new LicensePurchaseImpl(eClass);
		}
		if (eClass == p.getExternalLicenseCheckout()) {
			return new ExternalLicenseCheckoutImpl(eClass);
		}
		if (eClass == p.getTokenCheckout()) {
			return new TokenCheckoutImpl(eClass);
		}
		if (eClass == p.getContributorLicenseTypeDTO()) {
			return new ContributorLicenseTypeDTOImpl(eClass);
		}
		if (eClass == p.getServerLicenseTypeDTO()) {
			return new ServerLicenseTypeDTOImpl(eClass);
		}
		if (eClass == p.getUsedLicenseInfoDTO()) {
			return new UsedLicenseInfoDTOImpl(eClass);
		}
		if (eClass == p.getFloatingSetupStatusDTO()) {
			return new FloatingSetupStatusDTOImpl(eClass);
		}
		if (eClass == p.getLicenseOperationCheckDTO()) {
			return new LicenseOperationCheckDTOImpl(eClass);
		}
		if (eClass == p.getLicenseAssignmentResultDTO()) {
			return new LicenseAssignmentResultDTOImpl(eClass);
		}
		if (eClass == p.getLicensesInfoDTO()) {
			return new LicensesInfoDTOImpl(eClass);
		}
		if (eClass == p.getLicensesInfo2DTO()) {
			return new LicensesInfo2DTOImpl(eClass);
		}
		// In the kind fallbacks isSuperTypeOf is also true for the class itself, and the first
		// match wins. A class with more than one of these bases gets the earliest, and items are
		// tried before handles. Example: a concrete class whose only listed base is UnmanagedItem
		// fails the Auditable and SimpleItem tests and becomes an UnmanagedItemImpl.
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
		// Anything else, such as a helper class outside the item and handle hierarchies, becomes a
		// plain ModelObjectImpl; create's interface check still applies to it.
		return new ModelObjectImpl(eClass);
	}

	/**
	 * Each typed creator goes through create, so the package, abstract and interface checks run
	 * before the cast. The cast can only fail if the class has no instance class and the chosen
	 * implementation lacks the interface.
	 */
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

	/**
	 * This is built with new instead of create: ReconcileReportImpl has no EClass, so none of
	 * create's checks or ModelObjectImpl's behaviour apply, and each call returns a fresh object.
	 */
	public ReconcileReport createReconcileReport() {
		return new ReconcileReportImpl();
	}

	public RepositoryRootHandle createRepositoryRootHandle() {
		return (RepositoryRootHandle) create(RepositoryPackage.eINSTANCE.getRepositoryRootHandle());
	}

	/**
	 * The licence creators below take the same route; LicensePurchase, for example, reaches
	 * LicensePurchaseImpl through its exact branch above.
	 */
	public LicensePurchase createLicensePurchase() {
		return (LicensePurchase) create(RepositoryPackage.eINSTANCE.getLicensePurchase());
	}

	public ExternalLicenseCheckout createExternalLicenseCheckout() {
		return (ExternalLicenseCheckout) create(RepositoryPackage.eINSTANCE.getExternalLicenseCheckout());
	}

	public TokenCheckout createTokenCheckout() {
		return (TokenCheckout) create(RepositoryPackage.eINSTANCE.getTokenCheckout());
	}

	public ContributorLicenseTypeDTO createContributorLicenseTypeDTO() {
		return (ContributorLicenseTypeDTO) create(RepositoryPackage.eINSTANCE.getContributorLicenseTypeDTO());
	}

	public ServerLicenseTypeDTO createServerLicenseTypeDTO() {
		return (ServerLicenseTypeDTO) create(RepositoryPackage.eINSTANCE.getServerLicenseTypeDTO());
	}

	public UsedLicenseInfoDTO createUsedLicenseInfoDTO() {
		return (UsedLicenseInfoDTO) create(RepositoryPackage.eINSTANCE.getUsedLicenseInfoDTO());
	}

	public FloatingSetupStatusDTO createFloatingSetupStatusDTO() {
		return (FloatingSetupStatusDTO) create(RepositoryPackage.eINSTANCE.getFloatingSetupStatusDTO());
	}

	public LicenseOperationCheckDTO createLicenseOperationCheckDTO() {
		return (LicenseOperationCheckDTO) create(RepositoryPackage.eINSTANCE.getLicenseOperationCheckDTO());
	}

	public LicenseAssignmentResultDTO createLicenseAssignmentResultDTO() {
		return (LicenseAssignmentResultDTO) create(RepositoryPackage.eINSTANCE.getLicenseAssignmentResultDTO());
	}

	public LicensesInfoDTO createLicensesInfoDTO() {
		return (LicensesInfoDTO) create(RepositoryPackage.eINSTANCE.getLicensesInfoDTO());
	}

	public LicensesInfo2DTO createLicensesInfo2DTO() {
		return (LicensesInfo2DTO) create(RepositoryPackage.eINSTANCE.getLicensesInfo2DTO());
	}
}
