/*
 * Builds a DTO for an EClass of RestPackage by comparing it, by identity, against each of the
 * package's 27 EClasses and calling the matching DTO class's constructor with that EClass. The
 * typed createXxx methods fetch their own EClass from RestPackage.eINSTANCE and downcast what the
 * generic create returns. The single instance eINSTANCE is handed to RestPackage when the package
 * is constructed, so the two singletons refer to each other.
 */
package com.ibm.team.process.internal.common.rest;

import com.ibm.team.repository.common.util.NLS;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the process REST package.
 */
public class RestFactory extends EFactoryImpl {

	/**
	 * Built without reading RestPackage, which matters because the RestPackage constructor reads
	 * this field: when RestPackage loads first, its initializer triggers this class's initializer,
	 * and a read of RestPackage.eINSTANCE at that point would see null.
	 */
	public static final RestFactory eINSTANCE = new RestFactory();

	/**
	 * Each test compares by reference, so an EClass with the same name taken from another package,
	 * or any copy, matches nothing and reaches the exception at the end; the first matching test
	 * returns.
	 */
	@Override
	public EObject create(EClass eClass) {
		// Read on each call rather than stored in a field, so the factory can exist before
		// RestPackage has finished its own construction; the first call here triggers RestPackage
		// initialization if it has not run yet.
		RestPackage p = RestPackage.eINSTANCE;
		if (eClass == p.getAccessGroupDTO()) {
			return new AccessGroupDTO(eClass);
		}
		if (eClass == p.getAccessGroupMemberDTO()) {
			return new AccessGroupMemberDTO(eClass);
		}
		if (eClass == p.getContributorDTO()) {
			return new ContributorDTO(eClass);
		}
		if (eClass == p.getDevelopmentLineDTO()) {
			return new DevelopmentLineDTO(eClass);
		}
		if (eClass == p.getExtensionDTO()) {
			return new ExtensionDTO(eClass);
		}
		if (eClass == p.getInheritedPermissionsDTO()) {
			return new InheritedPermissionsDTO(eClass);
		}
		if (eClass == p.getIterationDTO()) {
			return new IterationDTO(eClass);
		}
		if (eClass == p.getIterationTypeDTO()) {
			return new IterationTypeDTO(eClass);
		}
		if (eClass == p.getLPAProjectAreaDTO()) {
			return new LPAProjectAreaDTO(eClass);
		}
		if (eClass == p.getOperationBehaviorConfigurationDTO()) {
			return new OperationBehaviorConfigurationDTO(eClass);
		}
		if (eClass == p.getPagedMembersDTO()) {
			return new PagedMembersDTO(eClass);
		}
		if (eClass == p.getPermissionConfigurationDTO()) {
			return new PermissionConfigurationDTO(eClass);
		}
		if (eClass == p.getPermissionConfigurationsForRoleDTO()) {
			return new PermissionConfigurationsForRoleDTO(eClass);
		}
		if (eClass == p.getPermissionsScopeDTO()) {
			return new PermissionsScopeDTO(eClass);
		}
		if (eClass == p.getPermissionsScopesForRoleDTO()) {
			return new PermissionsScopesForRoleDTO(eClass);
		}
		if (eClass == p.getProcessAreaDTO()) {
			return new ProcessAreaDTO(eClass);
		}
		if (eClass == p.getProcessDefinitionDTO()) {
			return new ProcessDefinitionDTO(eClass);
		}
		if (eClass == p.getProcessProviderContainerDTO()) {
			return new ProcessProviderContainerDTO(eClass);
		}
		if (eClass == p.getProcessProviderContainerInfoDTO()) {
			return new ProcessProviderContainerInfoDTO(eClass);
		}
		if (eClass == p.getProcessProviderDTO()) {
			return new ProcessProviderDTO(eClass);
		}
		if (eClass == p.getProcessRoleDTO()) {
			return new ProcessRoleDTO(eClass);
		}
		if (eClass == p.getProjectAreaDTO()) {
			return new ProjectAreaDTO(eClass);
		}
		if (eClass == p.getProjectLinkDTO()) {
			return new ProjectLinkDTO(eClass);
		}
		if (eClass == p.getRemoteEnterpriseProcessStatusDTO()) {
			return new RemoteEnterpriseProcessStatusDTO(eClass);
		}
		if (eClass == p.getResultSetDTO()) {
			return new ResultSetDTO(eClass);
		}
		if (eClass == p.getTeamAreaDTO()) {
			return new TeamAreaDTO(eClass);
		}
		if (eClass == p.getTeamInvitationVariableDTO()) {
			return new TeamInvitationVariableDTO(eClass);
		}
		// Reached for any EClass not tested above. Once the package is built its getters are
		// non-null, so a null eClass also falls through every test and then fails with a
		// NullPointerException on getName instead of this exception.
		throw new IllegalArgumentException(NLS.bind("The class {0} is not a concrete class of this package", eClass.getName())); //$NON-NLS-1$
	}

	/**
	 * Each typed creator passes its own EClass to create, so the downcast always matches the
	 * branch taken. Adding a DTO takes a new EClass in RestPackage, a branch in create and a
	 * creator here; without the branch, create throws for it.
	 */
	public AccessGroupDTO createAccessGroupDTO() {
		return (AccessGroupDTO) create(RestPackage.eINSTANCE.getAccessGroupDTO());
	}

	public AccessGroupMemberDTO createAccessGroupMemberDTO() {
		return (AccessGroupMemberDTO) create(RestPackage.eINSTANCE.getAccessGroupMemberDTO());
	}

	public ContributorDTO createContributorDTO() {
		return (ContributorDTO) create(RestPackage.eINSTANCE.getContributorDTO());
	}

	public DevelopmentLineDTO createDevelopmentLineDTO() {
		return (DevelopmentLineDTO) create(RestPackage.eINSTANCE.getDevelopmentLineDTO());
	}

	public ExtensionDTO createExtensionDTO() {
		return (ExtensionDTO) create(RestPackage.eINSTANCE.getExtensionDTO());
	}

	public InheritedPermissionsDTO createInheritedPermissionsDTO() {
		return (InheritedPermissionsDTO) create(RestPackage.eINSTANCE.getInheritedPermissionsDTO());
	}

	public IterationDTO createIterationDTO() {
		return (IterationDTO) create(RestPackage.eINSTANCE.getIterationDTO());
	}

	public IterationTypeDTO createIterationTypeDTO() {
		return (IterationTypeDTO) create(RestPackage.eINSTANCE.getIterationTypeDTO());
	}

	public LPAProjectAreaDTO createLPAProjectAreaDTO() {
		return (LPAProjectAreaDTO) create(RestPackage.eINSTANCE.getLPAProjectAreaDTO());
	}

	public OperationBehaviorConfigurationDTO createOperationBehaviorConfigurationDTO() {
		return (OperationBehaviorConfigurationDTO) create(RestPackage.eINSTANCE.getOperationBehaviorConfigurationDTO());
	}

	public PagedMembersDTO createPagedMembersDTO() {
		return (PagedMembersDTO) create(RestPackage.eINSTANCE.getPagedMembersDTO());
	}

	public PermissionConfigurationDTO createPermissionConfigurationDTO() {
		return (PermissionConfigurationDTO) create(RestPackage.eINSTANCE.getPermissionConfigurationDTO());
	}

	public PermissionConfigurationsForRoleDTO createPermissionConfigurationsForRoleDTO() {
		return (PermissionConfigurationsForRoleDTO) create(RestPackage.eINSTANCE.getPermissionConfigurationsForRoleDTO());
	}

	public PermissionsScopeDTO createPermissionsScopeDTO() {
		return (PermissionsScopeDTO) create(RestPackage.eINSTANCE.getPermissionsScopeDTO());
	}

	public PermissionsScopesForRoleDTO createPermissionsScopesForRoleDTO() {
		return (PermissionsScopesForRoleDTO) create(RestPackage.eINSTANCE.getPermissionsScopesForRoleDTO());
	}

	public ProcessAreaDTO createProcessAreaDTO() {
		return (ProcessAreaDTO) create(RestPackage.eINSTANCE.getProcessAreaDTO());
	}

	public ProcessDefinitionDTO createProcessDefinitionDTO() {
		return (ProcessDefinitionDTO) create(RestPackage.eINSTANCE.getProcessDefinitionDTO());
	}

	public ProcessProviderContainerDTO createProcessProviderContainerDTO() {
		return (ProcessProviderContainerDTO) create(RestPackage.eINSTANCE.getProcessProviderContainerDTO());
	}

	public ProcessProviderContainerInfoDTO createProcessProviderContainerInfoDTO() {
		return (ProcessProviderContainerInfoDTO) create(RestPackage.eINSTANCE.getProcessProviderContainerInfoDTO());
	}

	public ProcessProviderDTO createProcessProviderDTO() {
		return (ProcessProviderDTO) create(RestPackage.eINSTANCE.getProcessProviderDTO());
	}

	public ProcessRoleDTO createProcessRoleDTO() {
		return (ProcessRoleDTO) create(RestPackage.eINSTANCE.getProcessRoleDTO());
	}

	public ProjectAreaDTO createProjectAreaDTO() {
		return (ProjectAreaDTO) create(RestPackage.eINSTANCE.getProjectAreaDTO());
	}

	public ProjectLinkDTO createProjectLinkDTO() {
		return (ProjectLinkDTO) create(RestPackage.eINSTANCE.getProjectLinkDTO());
	}

	public RemoteEnterpriseProcessStatusDTO createRemoteEnterpriseProcessStatusDTO() {
		return (RemoteEnterpriseProcessStatusDTO) create(RestPackage.eINSTANCE.getRemoteEnterpriseProcessStatusDTO());
	}

	/**
	 * The members reference of PagedMembersDTO is typed to the ResultSetDTO class and is
	 * single-valued, so the object placed there has to be one built by this creator.
	 */
	public ResultSetDTO createResultSetDTO() {
		return (ResultSetDTO) create(RestPackage.eINSTANCE.getResultSetDTO());
	}

	public TeamAreaDTO createTeamAreaDTO() {
		return (TeamAreaDTO) create(RestPackage.eINSTANCE.getTeamAreaDTO());
	}

	public TeamInvitationVariableDTO createTeamInvitationVariableDTO() {
		return (TeamInvitationVariableDTO) create(RestPackage.eINSTANCE.getTeamInvitationVariableDTO());
	}

}
