/*
 * Builds, once at class initialization, the EMF metamodel for the REST transfer objects: one
 * EClass per DTO, each created together with its Java class, followed by the attributes and
 * references that the DTO accessors read and write by name. The only instance, eINSTANCE, takes
 * RestFactory.eINSTANCE as its factory, and its constructor ends by registering the package under
 * eNS_URI in the global EPackage registry. RestFactory.create compares incoming EClasses against
 * the getters here, so each getter must keep returning the object the constructor built. Most list
 * features are typed EObject, while the single-valued references point at one specific DTO class.
 */
package com.ibm.team.process.internal.common.rest;

import com.ibm.team.repository.common.model.ModelPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The process REST model package, built in code: the transfer objects the process web UI
 * service hands out. A feature holding other DTOs is a plain reference, so one DTO may stand in
 * several lists (a member list and a result set).
 */
public class RestPackage extends ModelPackage {

	/**
	 * The same string serves as the namespace URI set on the package and as its key in
	 * EPackage.Registry, so code that looks the package up by URI must use this exact value.
	 */
	public static final String eNS_URI = "com.ibm.team.process.rest"; //$NON-NLS-1$

	/**
	 * Creating this instance runs the whole constructor during class initialization, registry
	 * insertion included; RestFactory.create reads this field on every call.
	 */
	public static final RestPackage eINSTANCE = new RestPackage();

	/**
	 * Each of these 27 fields is assigned once in the constructor and holds the EClass that
	 * RestFactory.create matches by reference and that a DTO built by the factory carries as its
	 * eClass().
	 */
	private final EClass accessGroupDTO;
	private final EClass accessGroupMemberDTO;
	private final EClass contributorDTO;
	private final EClass developmentLineDTO;
	private final EClass extensionDTO;
	private final EClass inheritedPermissionsDTO;
	private final EClass iterationDTO;
	private final EClass iterationTypeDTO;
	private final EClass lPAProjectAreaDTO;
	private final EClass operationBehaviorConfigurationDTO;
	private final EClass pagedMembersDTO;
	private final EClass permissionConfigurationDTO;
	private final EClass permissionConfigurationsForRoleDTO;
	private final EClass permissionsScopeDTO;
	private final EClass permissionsScopesForRoleDTO;
	private final EClass processAreaDTO;
	private final EClass processDefinitionDTO;
	private final EClass processProviderContainerDTO;
	private final EClass processProviderContainerInfoDTO;
	private final EClass processProviderDTO;
	private final EClass processRoleDTO;
	private final EClass projectAreaDTO;
	private final EClass projectLinkDTO;
	private final EClass remoteEnterpriseProcessStatusDTO;
	private final EClass resultSetDTO;
	private final EClass teamAreaDTO;
	private final EClass teamInvitationVariableDTO;

	/**
	 * Private, so eINSTANCE is the only instance. The order is fixed: package identity, then all
	 * EClasses, then their features, then registration. References typed to a DTO need their
	 * target EClass to exist already, and registering last means a registry lookup never finds the
	 * package with features still missing.
	 */
	private RestPackage() {
		// Reading RestFactory.eINSTANCE here loads RestFactory if needed; that class's initializer
		// does not read this package, so the value received is never null.
		super(eNS_URI, RestFactory.eINSTANCE);
		// The name and the prefix are both "rest", while the namespace URI is the eNS_URI string
		// that is also passed to the superclass above.
		setName("rest"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("rest"); //$NON-NLS-1$

		// Passes each DTO's name with its Java class to the inherited createEClass. All 27 are
		// created before any feature, so typed references further down, such as the members
		// reference of PagedMembersDTO, can name their target EClass.
		accessGroupDTO = createEClass("AccessGroupDTO", AccessGroupDTO.class); //$NON-NLS-1$
		accessGroupMemberDTO = createEClass("AccessGroupMemberDTO", AccessGroupMemberDTO.class); //$NON-NLS-1$
		contributorDTO = createEClass("ContributorDTO", ContributorDTO.class); //$NON-NLS-1$
		developmentLineDTO = createEClass("DevelopmentLineDTO", DevelopmentLineDTO.class); //$NON-NLS-1$
		extensionDTO = createEClass("ExtensionDTO", ExtensionDTO.class); //$NON-NLS-1$
		inheritedPermissionsDTO = createEClass("InheritedPermissionsDTO", InheritedPermissionsDTO.class); //$NON-NLS-1$
		iterationDTO = createEClass("IterationDTO", IterationDTO.class); //$NON-NLS-1$
		iterationTypeDTO = createEClass("IterationTypeDTO", IterationTypeDTO.class); //$NON-NLS-1$
		lPAProjectAreaDTO = createEClass("LPAProjectAreaDTO", LPAProjectAreaDTO.class); //$NON-NLS-1$
		operationBehaviorConfigurationDTO = createEClass("OperationBehaviorConfigurationDTO", OperationBehaviorConfigurationDTO.class); //$NON-NLS-1$
		pagedMembersDTO = createEClass("PagedMembersDTO", PagedMembersDTO.class); //$NON-NLS-1$
		permissionConfigurationDTO = createEClass("PermissionConfigurationDTO", PermissionConfigurationDTO.class); //$NON-NLS-1$
		permissionConfigurationsForRoleDTO = createEClass("PermissionConfigurationsForRoleDTO", PermissionConfigurationsForRoleDTO.class); //$NON-NLS-1$
		permissionsScopeDTO = createEClass("PermissionsScopeDTO", PermissionsScopeDTO.class); //$NON-NLS-1$
		permissionsScopesForRoleDTO = createEClass("PermissionsScopesForRoleDTO", PermissionsScopesForRoleDTO.class); //$NON-NLS-1$
		processAreaDTO = createEClass("ProcessAreaDTO", ProcessAreaDTO.class); //$NON-NLS-1$
		processDefinitionDTO = createEClass("ProcessDefinitionDTO", ProcessDefinitionDTO.class); //$NON-NLS-1$
		processProviderContainerDTO = createEClass("ProcessProviderContainerDTO", ProcessProviderContainerDTO.class); //$NON-NLS-1$
		processProviderContainerInfoDTO = createEClass("ProcessProviderContainerInfoDTO", ProcessProviderContainerInfoDTO.class); //$NON-NLS-1$
		processProviderDTO = createEClass("ProcessProviderDTO", ProcessProviderDTO.class); //$NON-NLS-1$
		processRoleDTO = createEClass("ProcessRoleDTO", ProcessRoleDTO.class); //$NON-NLS-1$
		projectAreaDTO = createEClass("ProjectAreaDTO", ProjectAreaDTO.class); //$NON-NLS-1$
		projectLinkDTO = createEClass("ProjectLinkDTO", ProjectLinkDTO.class); //$NON-NLS-1$
		remoteEnterpriseProcessStatusDTO = createEClass("RemoteEnterpriseProcessStatusDTO", RemoteEnterpriseProcessStatusDTO.class); //$NON-NLS-1$
		resultSetDTO = createEClass("ResultSetDTO", ResultSetDTO.class); //$NON-NLS-1$
		teamAreaDTO = createEClass("TeamAreaDTO", TeamAreaDTO.class); //$NON-NLS-1$
		teamInvitationVariableDTO = createEClass("TeamInvitationVariableDTO", TeamInvitationVariableDTO.class); //$NON-NLS-1$

		// Feature names here are the exact strings the DTO accessors pass to
		// getEStructuralFeature, so renaming on one side only leaves an accessor asking for a
		// feature its EClass does not have. The last argument is true only for the list-like
		// features, such as members, roles and the locale lists.
		createEAttribute(accessGroupDTO, "itemId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(accessGroupDTO, "stateId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(accessGroupDTO, "contextId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(accessGroupDTO, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		// Typed as EObject, so this list accepts objects of any EClass; nothing in this package
		// limits it to AccessGroupMemberDTO instances.
		createEReference(accessGroupDTO, "members", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		createEAttribute(accessGroupMemberDTO, "itemId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(accessGroupMemberDTO, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		// An EINT attribute, so eGet returns an Integer; an accessor for it has to unbox, as
		// RemoteEnterpriseProcessStatusDTO does for updateStatus.
		createEAttribute(accessGroupMemberDTO, "type", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(accessGroupMemberDTO, "contextType", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		// These three belong to accessGroupDTO even though they come after the
		// accessGroupMemberDTO features. An EClass keeps its features in the order they are added,
		// so on accessGroupDTO they follow members, while name-based accessors are unaffected by
		// that order.
		createEAttribute(accessGroupDTO, "description", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(accessGroupDTO, "archived", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(accessGroupDTO, "privateGroup", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(contributorDTO, "itemId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(contributorDTO, "userId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(contributorDTO, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(contributorDTO, "emailAddress", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(contributorDTO, "archived", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEReference(contributorDTO, "processAreas", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		createEReference(contributorDTO, "processRoles", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		createEAttribute(developmentLineDTO, "itemId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(developmentLineDTO, "stateId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(developmentLineDTO, "id", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(developmentLineDTO, "label", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(developmentLineDTO, "archived", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(developmentLineDTO, "summary", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(developmentLineDTO, "description", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(developmentLineDTO, "projectTimeline", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(developmentLineDTO, "currentSelectedTimeline", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		// EDATE attributes hold java.util.Date values, so the matching accessors cast to Date
		// rather than to String.
		createEAttribute(developmentLineDTO, "startDate", EcorePackage.Literals.EDATE, false); //$NON-NLS-1$
		createEAttribute(developmentLineDTO, "endDate", EcorePackage.Literals.EDATE, false); //$NON-NLS-1$
		createEAttribute(developmentLineDTO, "currentIterationItemId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(extensionDTO, "id", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(extensionDTO, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(extensionDTO, "description", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		// context is an int here, while contextId in other classes is a string; the two are
		// separate features with different Java types.
		createEAttribute(extensionDTO, "context", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEReference(extensionDTO, "items", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		createEAttribute(inheritedPermissionsDTO, "processAreaId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(inheritedPermissionsDTO, "processAreaName", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(inheritedPermissionsDTO, "processAreaContext", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(inheritedPermissionsDTO, "context", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(inheritedPermissionsDTO, "contextId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(inheritedPermissionsDTO, "finalInParent", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		// InheritedPermissionsDTO keeps its permissions as an EObject list next to plain-valued
		// fields describing the process area it inherits from; the model does not restrict which
		// DTO type the list holds.
		createEReference(inheritedPermissionsDTO, "permissions", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		createEAttribute(iterationDTO, "itemId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(iterationDTO, "stateId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(iterationDTO, "id", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(iterationDTO, "label", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(iterationDTO, "parentItemId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(iterationDTO, "startDate", EcorePackage.Literals.EDATE, false); //$NON-NLS-1$
		createEAttribute(iterationDTO, "endDate", EcorePackage.Literals.EDATE, false); //$NON-NLS-1$
		createEAttribute(iterationDTO, "archived", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(iterationDTO, "iterationTypeItemId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(iterationDTO, "hasDeliverable", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(iterationDTO, "current", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(iterationDTO, "completed", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(iterationDTO, "leaf", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		// Many-valued and typed EObject, so an IterationDTO can list other IterationDTOs, and
		// those can list further ones, nested to any depth.
		createEReference(iterationDTO, "iterations", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		createEAttribute(iterationTypeDTO, "itemId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(iterationTypeDTO, "stateId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(iterationTypeDTO, "id", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(iterationTypeDTO, "label", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(iterationTypeDTO, "archived", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(iterationTypeDTO, "summary", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(iterationTypeDTO, "defined", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(lPAProjectAreaDTO, "url", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(lPAProjectAreaDTO, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(operationBehaviorConfigurationDTO, "id", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(operationBehaviorConfigurationDTO, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(operationBehaviorConfigurationDTO, "description", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(operationBehaviorConfigurationDTO, "roleId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(operationBehaviorConfigurationDTO, "enabled", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		// The feature name is the string "final"; it is legal as an EMF feature name even though
		// it is a Java keyword, so a lookup by name works the same as for any other feature.
		createEAttribute(operationBehaviorConfigurationDTO, "final", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(pagedMembersDTO, "resultToken", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		// Unlike most references here, this one is single-valued and typed to resultSetDTO: a
		// PagedMembersDTO carries one ResultSetDTO, and that object's elements list is the
		// many-valued part. resultSetDTO has to exist already, which is why all EClasses are
		// created first.
		createEReference(pagedMembersDTO, "members", resultSetDTO, false); //$NON-NLS-1$
		createEAttribute(permissionConfigurationDTO, "id", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(permissionConfigurationDTO, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(permissionConfigurationDTO, "description", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(permissionConfigurationDTO, "enabled", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(permissionConfigurationsForRoleDTO, "roleId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEReference(permissionConfigurationsForRoleDTO, "permissions", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		createEAttribute(permissionsScopeDTO, "context", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(permissionsScopeDTO, "contextId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(permissionsScopesForRoleDTO, "roleId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEReference(permissionsScopesForRoleDTO, "permissionScopes", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		createEAttribute(processAreaDTO, "itemId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processAreaDTO, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processAreaDTO, "archived", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(processAreaDTO, "initialized", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEReference(processAreaDTO, "children", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		createEAttribute(processDefinitionDTO, "itemId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processDefinitionDTO, "defaultName", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processDefinitionDTO, "defaultSummary", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processDefinitionDTO, "stateId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processDefinitionDTO, "processId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processDefinitionDTO, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processDefinitionDTO, "summary", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processDefinitionDTO, "details", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEReference(processDefinitionDTO, "roles", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		// These four string features are many-valued, so each holds a list of strings instead of
		// one value; list position is the only structure the model gives them.
		createEAttribute(processDefinitionDTO, "supportedLocales", EcorePackage.Literals.ESTRING, true); //$NON-NLS-1$
		createEAttribute(processDefinitionDTO, "displayableLocales", EcorePackage.Literals.ESTRING, true); //$NON-NLS-1$
		createEAttribute(processDefinitionDTO, "translatedNames", EcorePackage.Literals.ESTRING, true); //$NON-NLS-1$
		createEAttribute(processDefinitionDTO, "translatedSummaries", EcorePackage.Literals.ESTRING, true); //$NON-NLS-1$
		createEAttribute(processProviderContainerDTO, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processProviderContainerDTO, "hostName", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processProviderContainerDTO, "rootServicesUrl", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processProviderContainerDTO, "local", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(processProviderContainerInfoDTO, "providersServiceUrl", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		// statusCode is EINT and is stored beside statusMessage; the model does not link the two
		// values.
		createEAttribute(processProviderContainerInfoDTO, "statusCode", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(processProviderContainerInfoDTO, "statusMessage", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processProviderDTO, "itemId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processProviderDTO, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processProviderDTO, "url", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processProviderDTO, "serverTitle", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processProviderDTO, "summary", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEReference(processProviderDTO, "roles", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		createEAttribute(processProviderDTO, "supportedLocales", EcorePackage.Literals.ESTRING, true); //$NON-NLS-1$
		createEAttribute(processProviderDTO, "displayableLocales", EcorePackage.Literals.ESTRING, true); //$NON-NLS-1$
		createEAttribute(processRoleDTO, "id", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processRoleDTO, "label", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processRoleDTO, "description", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(processRoleDTO, "defined", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(processRoleDTO, "cardinality", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "itemId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "stateId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "summary", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "description", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "accessTime", EcorePackage.Literals.EDATE, false); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "archived", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "initialized", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "publicVisible", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "memberVisible", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "specificUserVisible", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "webUrl", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "locale", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "internalIsProcessProvider", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "licenseInformation", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "contentPath", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		// The four single-valued references of ProjectAreaDTO are each typed to one DTO class
		// (process definition, remote status, provider and development line), while its members,
		// admins and projectLinks lists further down are typed EObject.
		createEReference(projectAreaDTO, "processDTO", processDefinitionDTO, false); //$NON-NLS-1$
		createEReference(projectAreaDTO, "remoteEnterpriseProcessStatus", remoteEnterpriseProcessStatusDTO, false); //$NON-NLS-1$
		createEReference(projectAreaDTO, "processProviderDTO", processProviderDTO, false); //$NON-NLS-1$
		createEReference(projectAreaDTO, "timeline", developmentLineDTO, false); //$NON-NLS-1$
		// memberIds is a string list kept as a feature separate from the members reference, and
		// the two have no opposite link, so setting one leaves the other unchanged.
		createEAttribute(projectAreaDTO, "memberIds", EcorePackage.Literals.ESTRING, true); //$NON-NLS-1$
		createEReference(projectAreaDTO, "members", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		createEReference(projectAreaDTO, "admins", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		createEReference(projectAreaDTO, "projectLinks", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		createEAttribute(projectAreaDTO, "myProjectArea", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		// resultToken also exists on pagedMembersDTO and teamAreaDTO; each is a distinct feature
		// of its own EClass, looked up by name on that class only.
		createEAttribute(projectAreaDTO, "resultToken", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(projectLinkDTO, "itemId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(projectLinkDTO, "label", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(projectLinkDTO, "linkType", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(projectLinkDTO, "targetURL", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(projectLinkDTO, "targetServicesURL", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(projectLinkDTO, "targetConsumerRegistryURL", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		// RemoteEnterpriseProcessStatusDTO.getUpdateStatus casts the stored value to Integer and
		// unboxes it, so this feature has to stay EINT for that getter to work.
		createEAttribute(remoteEnterpriseProcessStatusDTO, "updateStatus", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(remoteEnterpriseProcessStatusDTO, "errorMessage", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		// count is stored separately from elements, and nothing here ties the two together, so a
		// ResultSetDTO holding 3 elements can still report a count of 40.
		createEAttribute(resultSetDTO, "count", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEReference(resultSetDTO, "elements", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		createEAttribute(teamAreaDTO, "itemId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(teamAreaDTO, "stateId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(teamAreaDTO, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(teamAreaDTO, "summary", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(teamAreaDTO, "description", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(teamAreaDTO, "accessTime", EcorePackage.Literals.EDATE, false); //$NON-NLS-1$
		createEAttribute(teamAreaDTO, "archived", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(teamAreaDTO, "licenseInformation", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(teamAreaDTO, "contentPath", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		// TeamAreaDTO reuses the processDefinitionDTO and developmentLineDTO classes as targets,
		// and processHierarchy is a single ProcessAreaDTO whose own children list is typed
		// EObject.
		createEReference(teamAreaDTO, "processDTO", processDefinitionDTO, false); //$NON-NLS-1$
		createEReference(teamAreaDTO, "processHierarchy", processAreaDTO, false); //$NON-NLS-1$
		createEReference(teamAreaDTO, "developmentLine", developmentLineDTO, false); //$NON-NLS-1$
		createEAttribute(teamAreaDTO, "memberIds", EcorePackage.Literals.ESTRING, true); //$NON-NLS-1$
		createEReference(teamAreaDTO, "members", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		createEReference(teamAreaDTO, "admins", EcorePackage.Literals.EOBJECT, true); //$NON-NLS-1$
		createEAttribute(teamAreaDTO, "resultToken", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(teamInvitationVariableDTO, "variableKey", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(teamInvitationVariableDTO, "variableLabel", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(teamInvitationVariableDTO, "variableDescription", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$

		// Runs last, so code that fetches eNS_URI from the global registry gets a package whose
		// classes and features are complete. Registry is a Map, so a later put under the same URI
		// would replace this entry.
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	/**
	 * Forwards to the inherited five-argument createEReference with false inserted as its fourth
	 * argument, so every reference in this package is built with that flag off; the remaining
	 * arguments pass through unchanged.
	 */
	private void createEReference(EClass owner, String name, EClass type, boolean isMany) {
		createEReference(owner, name, type, false, isMany);
	}

	/**
	 * The constructor hands RestFactory.eINSTANCE to the superclass; the cast expects the
	 * package's factory to be of that type and throws ClassCastException if it is not.
	 */
	public RestFactory getRestFactory() {
		return (RestFactory) getEFactoryInstance();
	}

	/**
	 * Returns the EClass built in the constructor; RestFactory.create compares against this exact
	 * object, so it must not be rebuilt or swapped.
	 */
	public EClass getAccessGroupDTO() {
		return accessGroupDTO;
	}

	public EClass getAccessGroupMemberDTO() {
		return accessGroupMemberDTO;
	}

	public EClass getContributorDTO() {
		return contributorDTO;
	}

	public EClass getDevelopmentLineDTO() {
		return developmentLineDTO;
	}

	public EClass getExtensionDTO() {
		return extensionDTO;
	}

	public EClass getInheritedPermissionsDTO() {
		return inheritedPermissionsDTO;
	}

	public EClass getIterationDTO() {
		return iterationDTO;
	}

	public EClass getIterationTypeDTO() {
		return iterationTypeDTO;
	}

	public EClass getLPAProjectAreaDTO() {
		return lPAProjectAreaDTO;
	}

	public EClass getOperationBehaviorConfigurationDTO() {
		return operationBehaviorConfigurationDTO;
	}

	/**
	 * This is the owner of the one reference in the package typed to resultSetDTO, which the
	 * getter below returns.
	 */
	public EClass getPagedMembersDTO() {
		return pagedMembersDTO;
	}

	public EClass getPermissionConfigurationDTO() {
		return permissionConfigurationDTO;
	}

	public EClass getPermissionConfigurationsForRoleDTO() {
		return permissionConfigurationsForRoleDTO;
	}

	public EClass getPermissionsScopeDTO() {
		return permissionsScopeDTO;
	}

	public EClass getPermissionsScopesForRoleDTO() {
		return permissionsScopesForRoleDTO;
	}

	public EClass getProcessAreaDTO() {
		return processAreaDTO;
	}

	public EClass getProcessDefinitionDTO() {
		return processDefinitionDTO;
	}

	public EClass getProcessProviderContainerDTO() {
		return processProviderContainerDTO;
	}

	public EClass getProcessProviderContainerInfoDTO() {
		return processProviderContainerInfoDTO;
	}

	public EClass getProcessProviderDTO() {
		return processProviderDTO;
	}

	public EClass getProcessRoleDTO() {
		return processRoleDTO;
	}

	/**
	 * ProjectAreaDTO is the class with the most features here, including typed references to four
	 * other DTO classes and three EObject lists.
	 */
	public EClass getProjectAreaDTO() {
		return projectAreaDTO;
	}

	public EClass getProjectLinkDTO() {
		return projectLinkDTO;
	}

	public EClass getRemoteEnterpriseProcessStatusDTO() {
		return remoteEnterpriseProcessStatusDTO;
	}

	public EClass getResultSetDTO() {
		return resultSetDTO;
	}

	public EClass getTeamAreaDTO() {
		return teamAreaDTO;
	}

	/**
	 * Last of the 27 getters, one for each EClass field; each has a matching branch in
	 * RestFactory.create and a matching createXxx method there.
	 */
	public EClass getTeamInvitationVariableDTO() {
		return teamInvitationVariableDTO;
	}

}
