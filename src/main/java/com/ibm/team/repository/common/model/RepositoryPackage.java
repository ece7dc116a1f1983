/*
 * Builds the repository's EMF metamodel in the private constructor of its single instance: the
 * UUID and Timestamp data types, the abstract hierarchy of ItemHandle, Item, ManagedItem,
 * Auditable, SimpleItem and UnmanagedItem with their handles, the concrete item classes and the
 * plain data objects, and finally registers the package in the global EPackage registry under
 * eNS_URI. Many classes and features are kept in final fields and returned by getters, while the
 * licence classes live only in the classifier list and their getters find them by name.
 * handleClassFor and itemClassFor map between an item class and its handle class through the
 * "Handle" suffix, in this or any other package.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.UUID;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The repository's model package, built in code. Every handle class is named as its item class
 * with the suffix "Handle", and each item class has its handle class among its direct supertypes.
 * Transient features describe a copy in memory and are not stored with the item.
 */
public class RepositoryPackage extends ModelPackage {

	/**
	 * Namespace URI of the package; also the key the constructor registers it under, the
	 * annotation source ItemType reads for the configuration-aware mark, and the namespace given
	 * to IItemType.IRegistry for this package's item types.
	 */
	public static final String eNS_URI = "com.ibm.team.repository"; //$NON-NLS-1$

	/**
	 * Single instance, built when this class is initialized; the constructor makes every class and
	 * feature before returning, so all getters answer once this field is set.
	 */
	public static final RepositoryPackage eINSTANCE = new RepositoryPackage();

	/**
	 * Joins an item class name to its handle class name; handleClassFor and itemClassFor only work
	 * for handle classes named this way, and the dynamic handle classes below build their names
	 * from it.
	 */
	private static final String HANDLE_SUFFIX = "Handle"; //$NON-NLS-1$

	/**
	 * Data type for UUID values, shared by itemId, stateId, contextId, the predecessors,
	 * internalId, contentId, the identity id and contributorUUID.
	 */
	private final EDataType uuid;

	/**
	 * Abstract root of every handle and item class; its itemId and stateId are stored, not
	 * transient.
	 */
	private final EClass itemHandle;
	private final EAttribute itemHandleItemId;
	private final EAttribute itemHandleStateId;

	/**
	 * Abstract Item class; contextId and modified are stored, while workingCopy, complete and
	 * redactedCopy are transient.
	 */
	private final EClass item;
	private final EAttribute itemContextId;
	private final EAttribute itemModified;
	private final EReference itemModifiedBy;
	private final EAttribute itemWorkingCopy;
	private final EAttribute itemComplete;
	private final EAttribute itemRedactedCopy;

	/**
	 * Transient newItem flag of ManagedItem; ItemType.createItem sets it to true on every new item
	 * that is not unmanaged.
	 */
	private final EAttribute managedItemNewItem;

	/**
	 * Auditable stores predecessor, while its workingCopyPredecessor is transient.
	 */
	private final EClass auditableHandle;
	private final EClass auditable;
	private final EAttribute auditablePredecessor;
	private final EAttribute auditableWorkingCopyPredecessor;

	/**
	 * Unlike Auditable's, the predecessor of SimpleItem is transient, so it is not stored with the
	 * item.
	 */
	private final EClass simpleItemHandle;
	private final EClass simpleItem;
	private final EAttribute simpleItemPredecessor;

	private final EClass unmanagedItemHandle;
	private final EClass unmanagedItem;

	private final EClass repositoryRootHandle;
	private final EClass repositoryRoot;

	private final EClass contributorHandle;
	private final EClass contributor;
	private final EAttribute contributorUserId;
	private final EAttribute contributorName;
	private final EAttribute contributorEmailAddress;
	private final EAttribute contributorArchived;
	private final EReference contributorDetails;

	private final EClass contributorDetailsHandle;
	private final EClass contributorDetailsClass;
	private final EReference contributorDetailsPhoto;

	private final EClass externalUser;
	private final EAttribute externalUserUserIds;
	private final EAttribute externalUserFullNames;
	private final EAttribute externalUserEmailAddresses;
	private final EClass externalGroup;
	private final EAttribute externalGroupName;
	private final EAttribute externalGroupDescription;

	private final EClass contributorRecordHandle;
	private final EClass contributorRecord;
	private final EReference contributorRecordIdentities;
	private final EClass contributorIdentity;
	private final EAttribute contributorIdentityId;

	/**
	 * Feature of the abstract Helper class, which is kept in no field; the class is reached
	 * through this feature's containing class.
	 */
	private final EAttribute helperInternalId;

	private final EClass content;
	private final EAttribute contentContentId;

	private final EClass jpiMapping;
	private final EAttribute jpiMappingJpi;
	private final EAttribute jpiMappingUrl;

	private final EClass mappingEvent;
	private final EReference mappingEventURLChanges;
	private final EAttribute urlChangeEventOldURL;
	private final EAttribute urlChangeEventNewURL;
	private final EClass oauthConsumerRegistration;

	private final EClass changeEvent;
	private final EClass changeEventHandle;

	private final EClass diagnosticTestResultDTO;
	private final EClass nodeDiagnosticTestResultDTO;

	private final EClass licenseLeaseDTO;

	/**
	 * Runs once, for eINSTANCE. Each createEClass adds its class to this package's classifiers at
	 * once, so a supertype must be made before any class that extends it, and a reference can only
	 * be typed by a class already made.
	 */
	private RepositoryPackage() {
		// Passes the shared factory, so objects of these classes are created through
		// RepositoryFactory.eINSTANCE.
		super(eNS_URI, RepositoryFactory.eINSTANCE);
		setName("repository"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("repository"); //$NON-NLS-1$
		// The UUID data type comes first because the first class's itemId and stateId need it.
		uuid = EcoreFactory.eINSTANCE.createEDataType();
		uuid.setName("UUID"); //$NON-NLS-1$
		uuid.setInstanceClass(UUID.class);
		getEClassifiers().add(uuid);

		// the base of all items and handles
		itemHandle = createEClass("ItemHandle", ItemHandle.class, true); //$NON-NLS-1$
		// Every createEAttribute call in this constructor passes an EDataType, so Java picks the
		// private overload below: the last argument is the transient flag, not ModelPackage's
		// many-valued flag, and false here means itemId is stored and single-valued.
		itemHandleItemId = createEAttribute(itemHandle, "itemId", uuid, false); //$NON-NLS-1$
		itemHandleStateId = createEAttribute(itemHandle, "stateId", uuid, false); //$NON-NLS-1$

		item = createEClass("Item", Item.class, true, itemHandle); //$NON-NLS-1$
		itemContextId = createEAttribute(item, "contextId", uuid, false); //$NON-NLS-1$
		itemModified = createEAttribute(item, "modified", EcorePackage.Literals.EDATE, false); //$NON-NLS-1$
		// Transient; ItemType.createItem sets it to true on each new item.
		itemWorkingCopy = createEAttribute(item, "workingCopy", EcorePackage.Literals.EBOOLEAN, true); //$NON-NLS-1$
		itemComplete = createEAttribute(item, "complete", EcorePackage.Literals.EBOOLEAN, true); //$NON-NLS-1$
		// With this default an item whose complete flag was never set reads as complete.
		itemComplete.setDefaultValueLiteral("true"); //$NON-NLS-1$
		itemRedactedCopy = createEAttribute(item, "redactedCopy", EcorePackage.Literals.EBOOLEAN, true); //$NON-NLS-1$

		// ManagedItemHandle and ManagedItem stay in locals; they remain reachable as supertypes of
		// the classes that extend them, and only newItem has its own getter.
		EClass managedItemHandle = createEClass("ManagedItemHandle", ManagedItemHandle.class, true, itemHandle); //$NON-NLS-1$
		// Each item class lists its item supertype first and its handle class second, so an item
		// is also an instance of its own handle class.
		EClass managedItem = createEClass("ManagedItem", ManagedItem.class, true, item, managedItemHandle); //$NON-NLS-1$
		managedItemNewItem = createEAttribute(managedItem, "newItem", EcorePackage.Literals.EBOOLEAN, true); //$NON-NLS-1$

		auditableHandle = createEClass("AuditableHandle", AuditableHandle.class, true, managedItemHandle); //$NON-NLS-1$
		auditable = createEClass("Auditable", Auditable.class, true, managedItem, auditableHandle); //$NON-NLS-1$
		auditablePredecessor = createEAttribute(auditable, "predecessor", uuid, false); //$NON-NLS-1$
		// Transient, while the predecessor above is stored.
		auditableWorkingCopyPredecessor = createEAttribute(auditable, "workingCopyPredecessor", uuid, true); //$NON-NLS-1$

		simpleItemHandle = createEClass("SimpleItemHandle", SimpleItemHandle.class, true, managedItemHandle); //$NON-NLS-1$
		simpleItem = createEClass("SimpleItem", SimpleItem.class, true, managedItem, simpleItemHandle); //$NON-NLS-1$
		// Passing true makes this predecessor transient, unlike Auditable's.
		simpleItemPredecessor = createEAttribute(simpleItem, "predecessor", uuid, true); //$NON-NLS-1$

		unmanagedItemHandle = createEClass("UnmanagedItemHandle", UnmanagedItemHandle.class, true, itemHandle); //$NON-NLS-1$
		// UnmanagedItem adds no features and does not extend ManagedItem, so it has no newItem;
		// ItemType.isUnmanaged tests for it as a supertype.
		unmanagedItem = createEClass("UnmanagedItem", UnmanagedItem.class, true, item, unmanagedItemHandle); //$NON-NLS-1$

		// the item types of this package
		repositoryRootHandle = createEClass("RepositoryRootHandle", RepositoryRootHandle.class, false, simpleItemHandle); //$NON-NLS-1$
		// First concrete class, with abstract set to false; RepositoryRoot inherits everything
		// from SimpleItem and adds no feature of its own.
		repositoryRoot = createEClass("RepositoryRoot", RepositoryRoot.class, false, simpleItem, repositoryRootHandle); //$NON-NLS-1$

		contributorHandle = createEClass("ContributorHandle", ContributorHandle.class, false, auditableHandle); //$NON-NLS-1$
		contributor = createEClass("Contributor", Contributor.class, false, auditable, contributorHandle); //$NON-NLS-1$
		// modifiedBy belongs to the abstract Item class but is added only here, because its type
		// ContributorHandle has just been made; it is single-valued and non-containment.
		itemModifiedBy = createEReference(item, "modifiedBy", contributorHandle, false, false); //$NON-NLS-1$
		contributorUserId = createEAttribute(contributor, "userId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		contributorName = createEAttribute(contributor, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		contributorEmailAddress = createEAttribute(contributor, "emailAddress", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		contributorArchived = createEAttribute(contributor, "archived", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		contributorDetailsHandle = createEClass("ContributorDetailsHandle", ContributorDetailsHandle.class, false, auditableHandle); //$NON-NLS-1$
		contributorDetailsClass = createEClass("ContributorDetails", ContributorDetails.class, false, auditable, contributorDetailsHandle); //$NON-NLS-1$
		// details points to the handle of a ContributorDetails item, not to the item itself, and
		// is non-containment.
		contributorDetails = createEReference(contributor, "details", contributorDetailsHandle, false, false); //$NON-NLS-1$

		// users and groups of a user registry, as the registry answers them
		externalUser = createEClass("ExternalUser", ExternalUser.class, false); //$NON-NLS-1$
		// The private createEAttribute always makes single-valued attributes, so each of the three
		// ExternalUser lists is made many-valued by raising its upper bound right after.
		externalUserUserIds = createEAttribute(externalUser, "userIds", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		externalUserUserIds.setUpperBound(EAttribute.UNBOUNDED_MULTIPLICITY);
		externalUserFullNames = createEAttribute(externalUser, "fullNames", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		externalUserFullNames.setUpperBound(EAttribute.UNBOUNDED_MULTIPLICITY);
		externalUserEmailAddresses = createEAttribute(externalUser, "emailAddresses", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		externalUserEmailAddresses.setUpperBound(EAttribute.UNBOUNDED_MULTIPLICITY);
		// ExternalUser and ExternalGroup have no supertypes, so they are plain data objects and
		// not items.
		externalGroup = createEClass("ExternalGroup", ExternalGroup.class, false); //$NON-NLS-1$
		externalGroupName = createEAttribute(externalGroup, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		externalGroupDescription = createEAttribute(externalGroup, "description", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$

		contributorIdentity = createEClass("ContributorIdentity", ContributorIdentity.class, false); //$NON-NLS-1$
		contributorIdentityId = createEAttribute(contributorIdentity, "id", uuid, false); //$NON-NLS-1$
		contributorRecordHandle = createEClass("ContributorRecordHandle", ContributorRecordHandle.class, false, auditableHandle); //$NON-NLS-1$
		contributorRecord = createEClass("ContributorRecord", ContributorRecord.class, false, auditable, contributorRecordHandle); //$NON-NLS-1$
		// identities is a containment list, so each ContributorIdentity belongs to the record that
		// holds it.
		contributorRecordIdentities = createEReference(contributorRecord, "identities", contributorIdentity, true, true); //$NON-NLS-1$

		// the base of the objects an item contains
		EClass helper = createEClass("Helper", null, true); //$NON-NLS-1$
		// Helper has a null instance class, which leaves it a dynamic EMF class, and it is
		// abstract; only its internalId feature is kept.
		helperInternalId = createEAttribute(helper, "internalId", uuid, false); //$NON-NLS-1$

		content = createEClass("Content", Content.class, false); //$NON-NLS-1$
		contentContentId = createEAttribute(content, "contentId", uuid, false); //$NON-NLS-1$
		// The other Content attributes are made without keeping their features; contentId is the
		// one Content feature with a getter.
		createEAttribute(content, "contentType", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(content, "characterEncoding", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(content, "rawLength", EcorePackage.Literals.ELONG, false); //$NON-NLS-1$
		createEAttribute(content, "lineDelimiter", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(content, "contentLength", EcorePackage.Literals.ELONG, false); //$NON-NLS-1$
		createEAttribute(content, "checksum", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		// photo is a single containment reference, so the Content belongs to the
		// ContributorDetails; it is added here because Content had to exist first.
		contributorDetailsPhoto = createEReference(contributorDetailsClass, "photo", content, true, false); //$NON-NLS-1$

		// JPIMapping and its handle have no instance class, so both are dynamic EMF classes;
		// building the name from HANDLE_SUFFIX keeps handleClassFor able to find the handle.
		EClass jpiMappingHandle = createEClass("JPIMapping" + HANDLE_SUFFIX, null, false, simpleItemHandle); //$NON-NLS-1$
		jpiMapping = createEClass("JPIMapping", null, false, simpleItem, jpiMappingHandle); //$NON-NLS-1$
		jpiMappingJpi = createEAttribute(jpiMapping, "jpi", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		jpiMappingUrl = createEAttribute(jpiMapping, "url", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$

		// URLChangeEvent is a dynamic data class kept only in a local; its two attributes have
		// getters, and the class is their containing class.
		EClass urlChangeEvent = createEClass("URLChangeEvent", null, false); //$NON-NLS-1$
		urlChangeEventOldURL = createEAttribute(urlChangeEvent, "oldURL", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		urlChangeEventNewURL = createEAttribute(urlChangeEvent, "newURL", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		EClass mappingEventHandle = createEClass("MappingEvent" + HANDLE_SUFFIX, null, false, simpleItemHandle); //$NON-NLS-1$
		mappingEvent = createEClass("MappingEvent", null, false, simpleItem, mappingEventHandle); //$NON-NLS-1$
		// urlChanges is a containment list, so each URLChangeEvent belongs to its MappingEvent.
		mappingEventURLChanges = createEReference(mappingEvent, "urlChanges", urlChangeEvent, true, true); //$NON-NLS-1$

		// the results of the diagnostics
		EDataType timestamp = EcoreFactory.eINSTANCE.createEDataType();
		// Data type for java.sql.Timestamp, shared by the diagnostic, lease and licence classes
		// below, so it is made before the first of them.
		timestamp.setName("Timestamp"); //$NON-NLS-1$
		timestamp.setInstanceClass(java.sql.Timestamp.class);
		getEClassifiers().add(timestamp);
		changeEventHandle = createEClass("ChangeEvent" + HANDLE_SUFFIX, null, false, simpleItemHandle); //$NON-NLS-1$
		// ChangeEvent has ChangeEvent as instance class, while its handle is dynamic.
		changeEvent = createEClass("ChangeEvent", ChangeEvent.class, false, simpleItem, changeEventHandle); //$NON-NLS-1$
		createEAttribute(changeEvent, "category", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(changeEvent, "description", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(changeEvent, "eventTime", EcorePackage.Literals.EDATE, false); //$NON-NLS-1$
		createEAttribute(changeEvent, "expiration", EcorePackage.Literals.EDATE, false); //$NON-NLS-1$
		createEReference(changeEvent, "author", contributorHandle, false, false); //$NON-NLS-1$
		// item points to the abstract ItemHandle, so a change event can refer to a handle of any
		// item class.
		createEReference(changeEvent, "item", itemHandle, false, false); //$NON-NLS-1$

		// The node result class is made before DiagnosticTestResultDTO so nodesResults can be
		// typed by it further down.
		nodeDiagnosticTestResultDTO = createEClass("NodeDiagnosticTestResultDTO", NodeDiagnosticTestResultDTO.class, false); //$NON-NLS-1$
		createEAttribute(nodeDiagnosticTestResultDTO, "nodeID", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		diagnosticTestResultDTO = createEClass("DiagnosticTestResultDTO", DiagnosticTestResultDTO.class, false); //$NON-NLS-1$
		// Four single-valued string attributes, created in this order.
		for (String name : new String[] { "id", "title", "description", "status" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			createEAttribute(diagnosticTestResultDTO, name, EcorePackage.Literals.ESTRING, false);
		}
		// The node result's status is added after the parent's string attributes; within each
		// class the features follow the order of these calls.
		createEAttribute(nodeDiagnosticTestResultDTO, "status", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		for (String name : new String[] { "nodeScopedTest", "disabled" }) { //$NON-NLS-1$ //$NON-NLS-2$
			createEAttribute(diagnosticTestResultDTO, name, EcorePackage.Literals.EBOOLEAN, false);
		}
		createEAttribute(diagnosticTestResultDTO, "invocationPeriod", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		// A never-set currentProgress reads as -1 rather than 0.
		createEAttribute(diagnosticTestResultDTO, "currentProgress", EcorePackage.Literals.EINT, false).setDefaultValueLiteral("-1"); //$NON-NLS-1$ //$NON-NLS-2$
		createEAttribute(diagnosticTestResultDTO, "nextInvocation", timestamp, false); //$NON-NLS-1$
		// The four shared attributes are created separately for each class, so each feature has
		// one owner and the two classes do not share feature objects.
		for (EClass dto : new EClass[] { diagnosticTestResultDTO, nodeDiagnosticTestResultDTO }) {
			createEAttribute(dto, "error", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
			createEAttribute(dto, "warning", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
			createEAttribute(dto, "executionTime", timestamp, false); //$NON-NLS-1$
			createEAttribute(dto, "executionDuration", EcorePackage.Literals.ELONG, false); //$NON-NLS-1$
		}
		// nodesResults is a containment list, so the node results belong to their
		// DiagnosticTestResultDTO.
		createEReference(diagnosticTestResultDTO, "nodesResults", nodeDiagnosticTestResultDTO, true, true); //$NON-NLS-1$
		// a floating licence leased to a contributor
		licenseLeaseDTO = createEClass("LicenseLeaseDTO", LicenseLeaseDTO.class, false); //$NON-NLS-1$
		// Five single-valued string attributes of LicenseLeaseDTO, in this order.
		for (String name : new String[] { "id", "licenseId", "licenseName", "userId", "userName" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			createEAttribute(licenseLeaseDTO, name, EcorePackage.Literals.ESTRING, false);
		}
		createEAttribute(licenseLeaseDTO, "contributorUUID", uuid, false); //$NON-NLS-1$
		createEAttribute(licenseLeaseDTO, "endDate", timestamp, false); //$NON-NLS-1$
		createEAttribute(licenseLeaseDTO, "counted", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		// licence keys, types, assignments, floating licence policies and leases, and the licence DTOs
		EClass licenseKeyHandle = createEClass("LicenseKeyHandle", LicenseKeyHandle.class, false, simpleItemHandle); //$NON-NLS-1$
		// The licence classes are kept only in locals and this package's classifier list; their
		// getters find them again with getEClassifier, so each name string here must match the
		// string in its getter.
		EClass licenseKey = createEClass("LicenseKey", LicenseKey.class, false, simpleItem, licenseKeyHandle); //$NON-NLS-1$
		EClass licenseTypeHandle = createEClass("LicenseTypeHandle", LicenseTypeHandle.class, false, simpleItemHandle); //$NON-NLS-1$
		EClass licenseType = createEClass("LicenseType", LicenseType.class, false, simpleItem, licenseTypeHandle); //$NON-NLS-1$
		EClass licenseAssignmentHandle = createEClass("LicenseAssignmentHandle", LicenseAssignmentHandle.class, false, simpleItemHandle); //$NON-NLS-1$
		EClass licenseAssignment = createEClass("LicenseAssignment", LicenseAssignment.class, false, simpleItem, licenseAssignmentHandle); //$NON-NLS-1$
		EClass floatingLicensePolicyHandle = createEClass("FloatingLicensePolicyHandle", FloatingLicensePolicyHandle.class, false, simpleItemHandle); //$NON-NLS-1$
		EClass floatingLicensePolicy = createEClass("FloatingLicensePolicy", FloatingLicensePolicy.class, false, simpleItem, floatingLicensePolicyHandle); //$NON-NLS-1$
		EClass floatingLicenseLeaseHandle = createEClass("FloatingLicenseLeaseHandle", FloatingLicenseLeaseHandle.class, false, simpleItemHandle); //$NON-NLS-1$
		EClass floatingLicenseLease = createEClass("FloatingLicenseLease", FloatingLicenseLease.class, false, simpleItem, floatingLicenseLeaseHandle); //$NON-NLS-1$
		// LicensePurchase and the classes after it have no item supertype and are data objects.
		EClass licensePurchase = createEClass("LicensePurchase", LicensePurchase.class, false); //$NON-NLS-1$
		EClass externalLicenseCheckout = createEClass("ExternalLicenseCheckout", ExternalLicenseCheckout.class, false); //$NON-NLS-1$
		// TokenCheckout extends ExternalLicenseCheckout, so a lease's externalCheckout may hold
		// either, and it adds a count.
		EClass tokenCheckout = createEClass("TokenCheckout", TokenCheckout.class, false, externalLicenseCheckout); //$NON-NLS-1$
		EClass contributorLicenseTypeDTO = createEClass("ContributorLicenseTypeDTO", ContributorLicenseTypeDTO.class, false); //$NON-NLS-1$
		EClass serverLicenseTypeDTO = createEClass("ServerLicenseTypeDTO", ServerLicenseTypeDTO.class, false); //$NON-NLS-1$
		EClass usedLicenseInfoDTO = createEClass("UsedLicenseInfoDTO", UsedLicenseInfoDTO.class, false); //$NON-NLS-1$
		EClass floatingSetupStatusDTO = createEClass("FloatingSetupStatusDTO", FloatingSetupStatusDTO.class, false); //$NON-NLS-1$
		EClass licenseOperationCheckDTO = createEClass("LicenseOperationCheckDTO", LicenseOperationCheckDTO.class, false); //$NON-NLS-1$
		EClass licenseAssignmentResultDTO = createEClass("LicenseAssignmentResultDTO", LicenseAssignmentResultDTO.class, false); //$NON-NLS-1$
		EClass licensesInfoDTO = createEClass("LicensesInfoDTO", LicensesInfoDTO.class, false); //$NON-NLS-1$
		EClass licensesInfo2DTO = createEClass("LicensesInfo2DTO", LicensesInfo2DTO.class, false); //$NON-NLS-1$
		// Every licence class exists before this point, so the features below can refer to any of
		// them.
		createEAttribute(licenseKey, "id", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(licenseKey, "type", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		// content is a single containment reference, so the key's Content belongs to its
		// LicenseKey.
		createEReference(licenseKey, "content", content, true, false); //$NON-NLS-1$
		createEAttribute(licenseType, "id", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(licenseType, "used", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		// purchases is a containment list, so each LicensePurchase belongs to its LicenseType.
		createEReference(licenseType, "purchases", licensePurchase, true, true); //$NON-NLS-1$
		createEReference(licenseAssignment, "contributor", contributorHandle, false, false); //$NON-NLS-1$
		// Both assignment references point to handles and are non-containment.
		createEReference(licenseAssignment, "license", licenseTypeHandle, false, false); //$NON-NLS-1$
		createEAttribute(floatingLicensePolicy, "policyId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(floatingLicensePolicy, "activeLeases", EcorePackage.Literals.ELONG, false); //$NON-NLS-1$
		createEAttribute(floatingLicenseLease, "server", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(floatingLicenseLease, "userId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(floatingLicenseLease, "operationId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(floatingLicenseLease, "repoRootId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(floatingLicenseLease, "application", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(floatingLicenseLease, "startDate", timestamp, false); //$NON-NLS-1$
		createEAttribute(floatingLicenseLease, "expirationDate", timestamp, false); //$NON-NLS-1$
		createEReference(floatingLicenseLease, "policy", floatingLicensePolicyHandle, false, false); //$NON-NLS-1$
		// externalCheckout is a single containment reference, unlike policy, which points to a
		// handle.
		createEReference(floatingLicenseLease, "externalCheckout", externalLicenseCheckout, true, false); //$NON-NLS-1$
		createEAttribute(licensePurchase, "id", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(licensePurchase, "purchased", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(externalLicenseCheckout, "data", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(externalLicenseCheckout, "provider", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(externalLicenseCheckout, "expirationDate", timestamp, false); //$NON-NLS-1$
		createEAttribute(tokenCheckout, "count", EcorePackage.Literals.ELONG, false); //$NON-NLS-1$
		createEAttribute(contributorLicenseTypeDTO, "id", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(contributorLicenseTypeDTO, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(contributorLicenseTypeDTO, "productName", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(contributorLicenseTypeDTO, "maxContributors", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(contributorLicenseTypeDTO, "usedContributors", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(contributorLicenseTypeDTO, "used", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(contributorLicenseTypeDTO, "total", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(contributorLicenseTypeDTO, "free", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(contributorLicenseTypeDTO, "disabledReason", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(contributorLicenseTypeDTO, "countedInServerLimit", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(contributorLicenseTypeDTO, "floating", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(contributorLicenseTypeDTO, "default", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		// keys is a containment list typed by ContributorLicenseTypeDTO itself, so these objects
		// can nest inside one another.
		createEReference(contributorLicenseTypeDTO, "keys", contributorLicenseTypeDTO, true, true); //$NON-NLS-1$
		createEAttribute(serverLicenseTypeDTO, "id", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(serverLicenseTypeDTO, "name", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(serverLicenseTypeDTO, "maxContributors", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(serverLicenseTypeDTO, "usedContributors", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(serverLicenseTypeDTO, "expirationTime", EcorePackage.Literals.EDATE, false); //$NON-NLS-1$
		createEAttribute(usedLicenseInfoDTO, "totalUsedCount", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(usedLicenseInfoDTO, "countedActiveLeases", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		// activeLeases is a containment list, so each LicenseLeaseDTO belongs to its
		// UsedLicenseInfoDTO.
		createEReference(usedLicenseInfoDTO, "activeLeases", licenseLeaseDTO, true, true); //$NON-NLS-1$
		createEAttribute(floatingSetupStatusDTO, "server", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(floatingSetupStatusDTO, "client", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(floatingSetupStatusDTO, "serverURL", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(floatingSetupStatusDTO, "connectionError", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(licenseOperationCheckDTO, "operationId", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(licenseOperationCheckDTO, "allowed", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEAttribute(licenseAssignmentResultDTO, "status", EcorePackage.Literals.EINT, false); //$NON-NLS-1$
		createEAttribute(licenseAssignmentResultDTO, "message", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		// LicensesInfoDTO's two references are non-containment, so they do not own the objects
		// they list.
		createEReference(licensesInfoDTO, "serverLicense", serverLicenseTypeDTO, false, false); //$NON-NLS-1$
		createEReference(licensesInfoDTO, "types", contributorLicenseTypeDTO, false, true); //$NON-NLS-1$
		createEReference(licensesInfo2DTO, "serverLicense", serverLicenseTypeDTO, false, false); //$NON-NLS-1$
		createEReference(licensesInfo2DTO, "types", contributorLicenseTypeDTO, false, true); //$NON-NLS-1$
		createEReference(licensesInfo2DTO, "floatingLicenseTypes", contributorLicenseTypeDTO, false, true); //$NON-NLS-1$
		// operationCheckResults is the only containment reference of LicensesInfo2DTO;
		// serverLicense, types and floatingLicenseTypes are non-containment.
		createEReference(licensesInfo2DTO, "operationCheckResults", licenseOperationCheckDTO, true, true); //$NON-NLS-1$
		// the OAuth consumers the server knows; string extensions are key and value entries
		EClass stringExtensionEntry = createEClass("StringExtensionEntry", null, false); //$NON-NLS-1$
		// StringExtensionEntry is a dynamic key and value class, shared by
		// OAuthConsumerRegistration and ChangeEvent.
		createEAttribute(stringExtensionEntry, "key", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEAttribute(stringExtensionEntry, "value", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		EClass oauthConsumerRegistrationHandle = createEClass("OAuthConsumerRegistration" + HANDLE_SUFFIX, null, false, simpleItemHandle); //$NON-NLS-1$
		oauthConsumerRegistration = createEClass("OAuthConsumerRegistration", null, false, simpleItem, oauthConsumerRegistrationHandle); //$NON-NLS-1$
		// secretType is a plain string attribute, so the model does not restrict it to the
		// OAuthSecretType names.
		for (String name : new String[] { "key", "secret", "secretType", "name", "preAuthorizedUser" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			createEAttribute(oauthConsumerRegistration, name, EcorePackage.Literals.ESTRING, false);
		}
		createEAttribute(oauthConsumerRegistration, "trusted", EcorePackage.Literals.EBOOLEAN, false); //$NON-NLS-1$
		createEReference(oauthConsumerRegistration, "stringExtensions", stringExtensionEntry, true, true); //$NON-NLS-1$
		// ChangeEvent gets more features here because StringExtensionEntry only now exists; they
		// follow its earlier features in its feature list.
		createEAttribute(changeEvent, "title", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$
		createEReference(changeEvent, "stringExtensions", stringExtensionEntry, true, true); //$NON-NLS-1$
		// processArea points to the abstract AuditableHandle and is non-containment.
		createEReference(changeEvent, "processArea", auditableHandle, false, false); //$NON-NLS-1$

		// Registration comes last, so a lookup of eNS_URI in the global registry finds the
		// finished package.
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	/**
	 * The registration of an OAuth consumer: key, secret, secretType (an {@link OAuthSecretType}
	 * name), name, trusted, preAuthorizedUser (a user id) and stringExtensions.
	 */
	public EClass getOAuthConsumerRegistration() {
		// The class has no instance class, so its objects are dynamic and their features are read
		// and set through eGet and eSet.
		return oauthConsumerRegistration;
	}

	/**
	 * Adds the abstract flag to ModelPackage's createEClass; every createEClass call in the
	 * constructor passes a boolean third argument and so goes through this overload.
	 */
	private EClass createEClass(String name, Class<?> instanceClass, boolean isAbstract, EClass... superTypes) {
		EClass eClass = createEClass(name, instanceClass, superTypes);
		eClass.setAbstract(isAbstract);
		return eClass;
	}

	/**
	 * The cast to EClassifier makes this call resolve to the static ModelPackage method instead of
	 * back to this one, which would recurse without end.
	 */
	private EAttribute createEAttribute(EClass owner, String name, EDataType type, boolean isTransient) {
		EAttribute attribute = createEAttribute(owner, name, (EClassifier) type, false);
		attribute.setTransient(isTransient);
		return attribute;
	}

	/**
	 * The handle class of an item class of any model package, or null if it has none.
	 */
	public static EClass handleClassFor(EClass itemClass) {
		// Looks up the item class name plus the suffix in the item class's own package: for
		// Contributor this finds ContributorHandle. It gives null when no classifier has that name
		// or it is not a class, which makes the ItemType constructor throw.
		EClassifier handleClass = itemClass.getEPackage().getEClassifier(itemClass.getName() + HANDLE_SUFFIX);
		return handleClass instanceof EClass ? (EClass) handleClass : null;
	}

	/**
	 * The item class of a handle class of any model package; any other class is returned as it is.
	 */
	public static EClass itemClassFor(EClass eClass) {
		String name = eClass.getName();
		// A name without the suffix, such as Contributor or ExternalUser, is returned unchanged.
		if (!name.endsWith(HANDLE_SUFFIX)) {
			return eClass;
		}
		// Cutting the suffix from ContributorHandle gives Contributor; if that name is missing or
		// is not a class, the given class is returned instead.
		EClassifier itemClass = eClass.getEPackage().getEClassifier(name.substring(0, name.length() - HANDLE_SUFFIX.length()));
		return itemClass instanceof EClass ? (EClass) itemClass : eClass;
	}

	public EClass getItemHandle() {
		return itemHandle;
	}

	public EAttribute getItemHandle_ItemId() {
		return itemHandleItemId;
	}

	public EAttribute getItemHandle_StateId() {
		return itemHandleStateId;
	}

	public EClass getItem() {
		return item;
	}

	public EAttribute getItem_ContextId() {
		return itemContextId;
	}

	public EAttribute getItem_Modified() {
		return itemModified;
	}

	public EReference getItem_ModifiedBy() {
		return itemModifiedBy;
	}

	public EAttribute getItem_WorkingCopy() {
		// The feature ItemType.createItem sets to true on new items.
		return itemWorkingCopy;
	}

	public EAttribute getItem_Complete() {
		return itemComplete;
	}

	public EAttribute getItem_RedactedCopy() {
		return itemRedactedCopy;
	}

	public EAttribute getManagedItem_NewItem() {
		// The feature ItemType.createItem sets on items that are not unmanaged.
		return managedItemNewItem;
	}

	public EClass getAuditableHandle() {
		return auditableHandle;
	}

	public EClass getAuditable() {
		return auditable;
	}

	public EAttribute getAuditable_Predecessor() {
		return auditablePredecessor;
	}

	public EAttribute getAuditable_WorkingCopyPredecessor() {
		return auditableWorkingCopyPredecessor;
	}

	public EClass getSimpleItemHandle() {
		return simpleItemHandle;
	}

	public EClass getSimpleItem() {
		return simpleItem;
	}

	public EAttribute getSimpleItem_Predecessor() {
		return simpleItemPredecessor;
	}

	public EClass getUnmanagedItemHandle() {
		return unmanagedItemHandle;
	}

	public EClass getUnmanagedItem() {
		return unmanagedItem;
	}

	public EClass getRepositoryRootHandle() {
		return repositoryRootHandle;
	}

	public EClass getRepositoryRoot() {
		return repositoryRoot;
	}

	public EClass getContributorHandle() {
		return contributorHandle;
	}

	public EClass getContributor() {
		return contributor;
	}

	public EAttribute getContributor_UserId() {
		return contributorUserId;
	}

	public EAttribute getContributor_Name() {
		return contributorName;
	}

	public EAttribute getContributor_EmailAddress() {
		return contributorEmailAddress;
	}

	public EAttribute getContributor_Archived() {
		return contributorArchived;
	}

	public EReference getContributor_Details() {
		return contributorDetails;
	}

	public EClass getContributorDetailsHandle() {
		return contributorDetailsHandle;
	}

	public EClass getContributorDetails() {
		// Returns the ContributorDetails item class; the Contributor's reference to it is returned
		// by getContributor_Details.
		return contributorDetailsClass;
	}

	public EReference getContributorDetails_Photo() {
		return contributorDetailsPhoto;
	}

	public EClass getExternalUser() {
		return externalUser;
	}

	public EAttribute getExternalUser_UserIds() {
		return externalUserUserIds;
	}

	public EAttribute getExternalUser_FullNames() {
		return externalUserFullNames;
	}

	public EAttribute getExternalUser_EmailAddresses() {
		return externalUserEmailAddresses;
	}

	public EClass getExternalGroup() {
		return externalGroup;
	}

	public EAttribute getExternalGroup_Name() {
		return externalGroupName;
	}

	public EAttribute getExternalGroup_Description() {
		return externalGroupDescription;
	}

	public EClass getContributorRecordHandle() {
		return contributorRecordHandle;
	}

	public EClass getContributorRecord() {
		return contributorRecord;
	}

	public EReference getContributorRecord_Identities() {
		return contributorRecordIdentities;
	}

	public EClass getContributorIdentity() {
		return contributorIdentity;
	}

	public EAttribute getContributorIdentity_Id() {
		return contributorIdentityId;
	}

	public EAttribute getHelper_InternalId() {
		// The Helper class itself has no getter; it is this feature's containing class.
		return helperInternalId;
	}

	public EClass getContent() {
		return content;
	}

	public EAttribute getContent_ContentId() {
		return contentContentId;
	}

	public EClass getChangeEventHandle() {
		return changeEventHandle;
	}

	public EClass getChangeEvent() {
		return changeEvent;
	}

	public EClass getJPIMapping() {
		return jpiMapping;
	}

	public EAttribute getJPIMapping_Jpi() {
		return jpiMappingJpi;
	}

	public EAttribute getJPIMapping_Url() {
		return jpiMappingUrl;
	}

	public EClass getMappingEvent() {
		return mappingEvent;
	}

	public EReference getMappingEvent_URLChanges() {
		return mappingEventURLChanges;
	}

	public EClass getDiagnosticTestResultDTO() {
		return diagnosticTestResultDTO;
	}

	public EClass getNodeDiagnosticTestResultDTO() {
		return nodeDiagnosticTestResultDTO;
	}

	public EClass getLicenseLeaseDTO() {
		return licenseLeaseDTO;
	}

	public EClass getLicenseKey() {
		// Found by name among this package's classifiers; the cast gives null if no classifier has
		// this name and throws if the name belongs to a data type.
		return (EClass) getEClassifier("LicenseKey"); //$NON-NLS-1$
	}

	public EClass getLicenseKeyHandle() {
		return (EClass) getEClassifier("LicenseKeyHandle"); //$NON-NLS-1$
	}

	public EClass getLicenseType() {
		return (EClass) getEClassifier("LicenseType"); //$NON-NLS-1$
	}

	public EClass getLicenseTypeHandle() {
		return (EClass) getEClassifier("LicenseTypeHandle"); //$NON-NLS-1$
	}

	public EClass getLicenseAssignment() {
		return (EClass) getEClassifier("LicenseAssignment"); //$NON-NLS-1$
	}

	public EClass getLicenseAssignmentHandle() {
		return (EClass) getEClassifier("LicenseAssignmentHandle"); //$NON-NLS-1$
	}

	public EClass getFloatingLicensePolicy() {
		return (EClass) getEClassifier("FloatingLicensePolicy"); //$NON-NLS-1$
	}

	public EClass getFloatingLicensePolicyHandle() {
		return (EClass) getEClassifier("FloatingLicensePolicyHandle"); //$NON-NLS-1$
	}

	public EClass getFloatingLicenseLease() {
		return (EClass) getEClassifier("FloatingLicenseLease"); //$NON-NLS-1$
	}

	public EClass getFloatingLicenseLeaseHandle() {
		return (EClass) getEClassifier("FloatingLicenseLeaseHandle"); //$NON-NLS-1$
	}

	public EClass getLicensePurchase() {
		return (EClass) getEClassifier("LicensePurchase"); //$NON-NLS-1$
	}

	public EClass getExternalLicenseCheckout() {
		return (EClass) getEClassifier("ExternalLicenseCheckout"); //$NON-NLS-1$
	}

	public EClass getTokenCheckout() {
		return (EClass) getEClassifier("TokenCheckout"); //$NON-NLS-1$
	}

	public EClass getContributorLicenseTypeDTO() {
		return (EClass) getEClassifier("ContributorLicenseTypeDTO"); //$NON-NLS-1$
	}

	public EClass getServerLicenseTypeDTO() {
		return (EClass) getEClassifier("ServerLicenseTypeDTO"); //$NON-NLS-1$
	}

	public EClass getUsedLicenseInfoDTO() {
		return (EClass) getEClassifier("UsedLicenseInfoDTO"); //$NON-NLS-1$
	}

	public EClass getFloatingSetupStatusDTO() {
		return (EClass) getEClassifier("FloatingSetupStatusDTO"); //$NON-NLS-1$
	}

	public EClass getLicenseOperationCheckDTO() {
		return (EClass) getEClassifier("LicenseOperationCheckDTO"); //$NON-NLS-1$
	}

	public EClass getLicenseAssignmentResultDTO() {
		return (EClass) getEClassifier("LicenseAssignmentResultDTO"); //$NON-NLS-1$
	}

	public EClass getLicensesInfoDTO() {
		return (EClass) getEClassifier("LicensesInfoDTO"); //$NON-NLS-1$
	}

	public EClass getLicensesInfo2DTO() {
		// Same name lookup as the other licence getters, so it depends on the name string used in
		// the constructor.
		return (EClass) getEClassifier("LicensesInfo2DTO"); //$NON-NLS-1$
	}

	public EAttribute getURLChangeEvent_OldURL() {
		// The URLChangeEvent class has no getter of its own; it is this feature's containing class
		// and the type of getMappingEvent_URLChanges.
		return urlChangeEventOldURL;
	}

	public EAttribute getURLChangeEvent_NewURL() {
		return urlChangeEventNewURL;
	}
}
