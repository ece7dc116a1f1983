/*
 * Builds the process model's EMF package in code when the class is first initialized. The
 * constructor creates every class with its supertypes, then adds the attributes and references,
 * and finally registers the package under its namespace URI. Classes must all exist before any
 * feature, because features point at classes made later; for example, ProcessArea's projectArea
 * reference targets ProjectAreaHandle. The created classes and most features are kept in final
 * fields that the getters hand out unchanged. The factory given to the superclass comes from
 * ProcessFactory and is reached again through getProcessFactory.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IAccessGroupHandle;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.model.ModelPackage;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The process model package, built in code: the process items with their handle classes (named
 * as the item class with the suffix "Handle"), and the objects they contain.
 */
public class ProcessPackage extends ModelPackage {

	/**
	 * Used in three places: as the package namespace URI, as the key under which the constructor
	 * registers the package, and, in IProcessProviderCacheItem, as the namespace for the item type
	 * lookup.
	 */
	public static final String eNS_URI = "com.ibm.team.process"; //$NON-NLS-1$

	/**
	 * The only instance, since the constructor is private; because it is created at class
	 * initialization, the first use of ProcessPackage builds and registers the whole model.
	 */
	public static final ProcessPackage eINSTANCE = new ProcessPackage();

	/**
	 * Each field below is final and assigned exactly once in the constructor; the getters return
	 * these objects as they are and create nothing.
	 */
	private final EClass processItemHandle;
	private final EClass processItem;
	private final EClass processContainerHandle;
	private final EClass processContainer;
	private final EClass processAreaHandle;
	private final EClass processArea;
	private final EClass projectAreaHandle;
	private final EClass projectArea;
	private final EClass teamAreaHandle;
	private final EClass teamArea;
	private final EClass processDefinitionHandle;
	private final EClass processDefinition;
	private final EClass processProviderCacheItemHandle;
	private final EClass processProviderCacheItem;
	private final EClass developmentLineHandle;
	private final EClass developmentLine;
	private final EClass iterationHandle;
	private final EClass iteration;
	private final EClass iterationTypeHandle;
	private final EClass iterationType;
	private final EClass processAttachmentHandle;
	private final EClass processAttachment;
	private final EClass readAccessListHandle;
	private final EClass readAccessList;
	private final EClass projectLinkHandle;
	private final EClass projectLink;
	private final EClass accessGroupHandle;
	private final EClass accessGroup;
	private final EClass processChangeEventCheckHandle;
	private final EClass processChangeEventCheck;
	private final EClass processDescription;
	/**
	 * Features of ProcessItem. Every class derived from it inherits them, but AccessGroup and
	 * ProcessChangeEventCheck do not, because they derive straight from the repository's
	 * Auditable.
	 */
	private final EAttribute processItemName;
	private final EAttribute processItemLabel;
	private final EAttribute processItemArchived;
	private final EReference processItemDescription;
	/**
	 * Classes that are not items: they are created with no supertype and have no handle class.
	 */
	private final EClass teamDataRecord;
	private final EClass teamAreaHierarchyRecord;
	private final EClass currentIterationInfo;
	private final EClass remoteProcessConsumerEntry;
	private final EClass stringToContentMap;
	private final EClass stringToBooleanMap;
	private final EReference processContainerProcessData;
	private final EReference processContainerAttachments;
	private final EReference processAreaInternalAdmins;
	private final EReference processAreaContributors;
	private final EReference processAreaTeamDataRecords;
	private final EReference processAreaProjectArea;
	private final EAttribute processAreaMembersContextId;
	private final EAttribute processAreaSubHierarchyContextId;
	private final EAttribute processAreaUniqueName;
	private final EAttribute processAreaProcessContentPath;
	private final EAttribute projectAreaLocale;
	private final EAttribute projectAreaOwningApplicationKey;
	private final EAttribute projectAreaInitialized;
	private final EReference projectAreaProcessDefinition;
	private final EReference projectAreaDevelopmentLines;
	private final EReference projectAreaProjectDevelopmentLine;
	private final EReference projectAreaIterationTypes;
	private final EReference projectAreaProjectLinks;
	private final EReference projectAreaReadAccessList;
	private final EReference projectAreaTeamAreaHierarchy;
	private final EReference projectAreaInternalProcessProvider;
	private final EAttribute projectAreaRemoteProcessProviderUrl;
	private final EAttribute projectAreaInternalIsProcessProvider;
	private final EAttribute projectAreaInternalPublic;
	private final EAttribute projectAreaInternalVisibleToMembers;
	private final EAttribute projectAreaInternalVisibleToAccessList;
	private final EReference projectAreaBooleanExtensions;
	private final EAttribute processDefinitionProcessId;
	private final EAttribute processDefinitionUniqueProcessId;
	private final EAttribute processDefinitionOwningApplicationKey;
	private final EReference processProviderCacheItemIterationTypes;
	private final EAttribute developmentLineId;
	private final EAttribute developmentLineStartDate;
	private final EAttribute developmentLineEndDate;
	private final EReference developmentLineInternalProjectArea;
	private final EReference developmentLineIterations;
	private final EReference developmentLineCurrentIteration;
	private final EAttribute iterationId;
	private final EAttribute iterationStartDate;
	private final EAttribute iterationEndDate;
	private final EReference iterationInternalDevelopmentLine;
	private final EReference iterationParent;
	private final EReference iterationChildren;
	private final EReference iterationIterationType;
	private final EAttribute iterationHasDeliverable;
	private final EAttribute iterationTypeId;
	private final EReference iterationTypeProjectArea;
	private final EReference processAttachmentInternalOwningItem;
	private final EAttribute processAttachmentPath;
	private final EReference processAttachmentContent;
	private final EReference readAccessListInternalContributors;
	private final EReference readAccessListProjectArea;
	private final EAttribute projectLinkLinkType;
	private final EAttribute projectLinkTargetUrl;
	private final EReference projectLinkProjectArea;
	private final EAttribute projectLinkTargetServicesUrl;
	private final EAttribute projectLinkTargetConsumerRegistryUrl;
	private final EAttribute accessGroupName;
	private final EAttribute accessGroupGroupContextId;
	private final EAttribute processChangeEventCheckNextCheckTime;
	private final EAttribute processDescriptionSummary;
	private final EReference processDescriptionDetails;
	private final EReference teamDataRecordContributor;
	private final EAttribute teamDataRecordKey;
	private final EAttribute teamDataRecordValue;
	private final EAttribute teamDataRecordValue2;
	private final EReference teamAreaHierarchyRecordTeamArea;
	private final EReference teamAreaHierarchyRecordParent;
	private final EReference teamAreaHierarchyRecordDevelopmentLine;
	private final EReference currentIterationInfoIteration;
	private final EReference currentIterationInfoIterationType;
	private final EAttribute stringToContentMapKey;
	private final EReference stringToContentMapValue;
	private final EAttribute stringToBooleanMapKey;
	private final EAttribute stringToBooleanMapValue;

	private ProcessPackage() {
		// Reading ProcessFactory.eINSTANCE here initializes that constant before the superclass
		// receives it; getProcessFactory later expects this same factory back as a ProcessFactory.
		super(eNS_URI, ProcessFactory.eINSTANCE);
		setName("process"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("process"); //$NON-NLS-1$
		// The repository package supplies Auditable and AuditableHandle as supertypes, and
		// ContributorHandle and Content as reference targets.
		RepositoryPackage r = RepositoryPackage.eINSTANCE;
		// The repository's UUID data type is found by name and typed by a cast, which throws
		// ClassCastException if that classifier is not a data type; it types membersContextId,
		// subHierarchyContextId and groupContextId.
		EDataType uuid = (EDataType) r.getEClassifier("UUID"); //$NON-NLS-1$

		// The first six classes form three item/handle pairs and are the only abstract ones, so
		// ProcessItem, ProcessContainer and ProcessArea are never made directly. Each item lists
		// its item supertype first and its own handle class second: ProcessArea is both a
		// ProcessContainer and a ProcessAreaHandle, and ProcessAreaHandle is itself a
		// ProcessContainerHandle.
		processItemHandle = createEClass("ProcessItemHandle", IProcessItemHandle.class, true, r.getAuditableHandle()); //$NON-NLS-1$
		processItem = createEClass("ProcessItem", IProcessItem.class, true, r.getAuditable(), processItemHandle); //$NON-NLS-1$
		processContainerHandle = createEClass("ProcessContainerHandle", IProcessContainerHandle.class, true, processItemHandle); //$NON-NLS-1$
		processContainer = createEClass("ProcessContainer", IProcessContainer.class, true, processItem, processContainerHandle); //$NON-NLS-1$
		processAreaHandle = createEClass("ProcessAreaHandle", IProcessAreaHandle.class, true, processContainerHandle); //$NON-NLS-1$
		processArea = createEClass("ProcessArea", ProcessArea.class, true, processContainer, processAreaHandle); //$NON-NLS-1$
		// The concrete pairs follow the same pattern: each handle extends the handle of its parent
		// kind, and each item extends both the parent item and its own handle. ProjectArea and
		// TeamArea share ProcessArea as their parent.
		projectAreaHandle = createEClass("ProjectAreaHandle", IProjectAreaHandle.class, false, processAreaHandle); //$NON-NLS-1$
		projectArea = createEClass("ProjectArea", ProjectArea.class, false, processArea, projectAreaHandle); //$NON-NLS-1$
		teamAreaHandle = createEClass("TeamAreaHandle", ITeamAreaHandle.class, false, processAreaHandle); //$NON-NLS-1$
		teamArea = createEClass("TeamArea", TeamArea.class, false, processArea, teamAreaHandle); //$NON-NLS-1$
		processDefinitionHandle = createEClass("ProcessDefinitionHandle", IProcessDefinitionHandle.class, false, processContainerHandle); //$NON-NLS-1$
		processDefinition = createEClass("ProcessDefinition", ProcessDefinition.class, false, processContainer, processDefinitionHandle); //$NON-NLS-1$
		processProviderCacheItemHandle = createEClass("ProcessProviderCacheItemHandle", IProcessProviderCacheItemHandle.class, false, processContainerHandle); //$NON-NLS-1$
		processProviderCacheItem = createEClass("ProcessProviderCacheItem", ProcessProviderCacheItem.class, false, processContainer, processProviderCacheItemHandle); //$NON-NLS-1$
		// Development lines, iterations, iteration types, attachments, read access lists and
		// project links extend ProcessItem but not ProcessContainer. They get name, label,
		// archived and description, but not processData or attachments.
		developmentLineHandle = createEClass("DevelopmentLineHandle", IDevelopmentLineHandle.class, false, processItemHandle); //$NON-NLS-1$
		developmentLine = createEClass("DevelopmentLine", DevelopmentLine.class, false, processItem, developmentLineHandle); //$NON-NLS-1$
		iterationHandle = createEClass("IterationHandle", IIterationHandle.class, false, processItemHandle); //$NON-NLS-1$
		iteration = createEClass("Iteration", Iteration.class, false, processItem, iterationHandle); //$NON-NLS-1$
		iterationTypeHandle = createEClass("IterationTypeHandle", IIterationTypeHandle.class, false, processItemHandle); //$NON-NLS-1$
		iterationType = createEClass("IterationType", IterationType.class, false, processItem, iterationTypeHandle); //$NON-NLS-1$
		processAttachmentHandle = createEClass("ProcessAttachmentHandle", IProcessAttachmentHandle.class, false, processItemHandle); //$NON-NLS-1$
		processAttachment = createEClass("ProcessAttachment", ProcessAttachment.class, false, processItem, processAttachmentHandle); //$NON-NLS-1$
		readAccessListHandle = createEClass("ReadAccessListHandle", ReadAccessListHandle.class, false, processItemHandle); //$NON-NLS-1$
		readAccessList = createEClass("ReadAccessList", ReadAccessList.class, false, processItem, readAccessListHandle); //$NON-NLS-1$
		projectLinkHandle = createEClass("ProjectLinkHandle", IProjectLinkHandle.class, false, processItemHandle); //$NON-NLS-1$
		projectLink = createEClass("ProjectLink", ProjectLink.class, false, processItem, projectLinkHandle); //$NON-NLS-1$
		// AccessGroup and ProcessChangeEventCheck skip the process hierarchy and take the
		// repository's Auditable classes directly, so they get none of the ProcessItem features;
		// AccessGroup declares its own name and archived further down.
		accessGroupHandle = createEClass("AccessGroupHandle", IAccessGroupHandle.class, false, r.getAuditableHandle()); //$NON-NLS-1$
		accessGroup = createEClass("AccessGroup", AccessGroup.class, false, r.getAuditable(), accessGroupHandle); //$NON-NLS-1$
		processChangeEventCheckHandle = createEClass("ProcessChangeEventCheckHandle", ProcessChangeEventCheckHandle.class, false, r.getAuditableHandle()); //$NON-NLS-1$
		processChangeEventCheck = createEClass("ProcessChangeEventCheck", ProcessChangeEventCheck.class, false, r.getAuditable(), processChangeEventCheckHandle); //$NON-NLS-1$
		// The remaining seven classes get no supertype. They are the objects that items hold, such
		// as descriptions, records and map entries.
		processDescription = createEClass("ProcessDescription", ProcessDescription.class, false); //$NON-NLS-1$
		teamDataRecord = createEClass("TeamDataRecord", TeamDataRecord.class, false); //$NON-NLS-1$
		// The only class here created without an instance class; every other class is bound to a
		// Java type.
		teamAreaHierarchyRecord = createEClass("TeamAreaHierarchyRecord", null, false); //$NON-NLS-1$
		currentIterationInfo = createEClass("CurrentIterationInfo", CurrentIterationInfo.class, false); //$NON-NLS-1$
		remoteProcessConsumerEntry = createEClass("RemoteProcessConsumerEntry", RemoteProcessConsumerEntry.class, false); //$NON-NLS-1$
		// Both map classes use Map.Entry as their instance class and get a key attribute and a
		// value feature below. EMF treats a class of that shape as a map entry, so the references
		// to them, processData and booleanExtensions, hold string-keyed maps.
		stringToContentMap = createEClass("StringToContentMap", Map.Entry.class, false); //$NON-NLS-1$
		stringToBooleanMap = createEClass("StringToBooleanMap", Map.Entry.class, false); //$NON-NLS-1$

		// From here on, each feature names its owner class, which is why every class had to exist
		// first. For references, the first flag is true exactly when the target is not a handle
		// class (descriptions, records, map entries, content). The second flag is true for the
		// plural-named features and for processData and teamAreaHierarchy.
		processItemName = createEAttribute(processItem, "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		processItemLabel = createEAttribute(processItem, "label", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		processItemArchived = createEAttribute(processItem, "archived", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		processItemDescription = createEReference(processItem, "description", processDescription, true, false); //$NON-NLS-1$
		processContainerProcessData = createEReference(processContainer, "processData", stringToContentMap, true, true); //$NON-NLS-1$
		processContainerAttachments = createEReference(processContainer, "attachments", processAttachmentHandle, false, true); //$NON-NLS-1$
		// Admins and contributors are both lists of ContributorHandle. Every ProcessArea, team or
		// project alike, also carries one projectArea handle.
		processAreaInternalAdmins = createEReference(processArea, "internalAdmins", r.getContributorHandle(), false, true); //$NON-NLS-1$
		processAreaContributors = createEReference(processArea, "contributors", r.getContributorHandle(), false, true); //$NON-NLS-1$
		processAreaTeamDataRecords = createEReference(processArea, "teamDataRecords", teamDataRecord, true, true); //$NON-NLS-1$
		processAreaProjectArea = createEReference(processArea, "projectArea", projectAreaHandle, false, false); //$NON-NLS-1$
		processAreaMembersContextId = createEAttribute(processArea, "membersContextId", uuid); //$NON-NLS-1$
		processAreaSubHierarchyContextId = createEAttribute(processArea, "subHierarchyContextId", uuid); //$NON-NLS-1$
		processAreaUniqueName = createEAttribute(processArea, "uniqueName", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		processAreaProcessContentPath = createEAttribute(processArea, "processContentPath", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		projectAreaLocale = createEAttribute(projectArea, "locale", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		projectAreaOwningApplicationKey = createEAttribute(projectArea, "owningApplicationKey", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		// A project area's owningApplicationKey has the default literal "unassigned"; process
		// definitions get the same default further down, while AccessGroup's owningApplicationKey
		// is given none.
		projectAreaOwningApplicationKey.setDefaultValueLiteral("unassigned"); //$NON-NLS-1$
		projectAreaInitialized = createEAttribute(projectArea, "initialized", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		projectAreaProcessDefinition = createEReference(projectArea, "processDefinition", processDefinitionHandle, false, false); //$NON-NLS-1$
		projectAreaDevelopmentLines = createEReference(projectArea, "developmentLines", developmentLineHandle, false, true); //$NON-NLS-1$
		// Besides its list of developmentLines, a project area holds one projectDevelopmentLine, a
		// handle of the same DevelopmentLineHandle type.
		projectAreaProjectDevelopmentLine = createEReference(projectArea, "projectDevelopmentLine", developmentLineHandle, false, false); //$NON-NLS-1$
		projectAreaIterationTypes = createEReference(projectArea, "iterationTypes", iterationTypeHandle, false, true); //$NON-NLS-1$
		projectAreaProjectLinks = createEReference(projectArea, "projectLinks", projectLinkHandle, false, true); //$NON-NLS-1$
		projectAreaReadAccessList = createEReference(projectArea, "readAccessList", readAccessListHandle, false, false); //$NON-NLS-1$
		// teamAreaHierarchy holds TeamAreaHierarchyRecord objects themselves rather than handles.
		// Each record links a team area to a parent team area and a development line, features
		// that are defined near the end.
		projectAreaTeamAreaHierarchy = createEReference(projectArea, "teamAreaHierarchy", teamAreaHierarchyRecord, true, true); //$NON-NLS-1$
		// An internal process provider is another project area, held by handle. A remote provider
		// is described instead by the URL attribute and a remoteProcessProvider reference to a
		// ProcessProviderCacheItemHandle.
		projectAreaInternalProcessProvider = createEReference(projectArea, "internalProcessProvider", projectAreaHandle, false, false); //$NON-NLS-1$
		projectAreaRemoteProcessProviderUrl = createEAttribute(projectArea, "remoteProcessProviderUrl", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		// Not kept in a field, so no getter of this package returns it. The same holds for the
		// other features below that are created without assignment, such as referenceCount,
		// uniqueId, cacheUrl and the cache item's status attributes.
		createEReference(projectArea, "remoteProcessProvider", processProviderCacheItemHandle, false, false); //$NON-NLS-1$
		// These four project area flags are typed EBOOLEAN, the primitive boolean, so unlike the
		// values of booleanExtensions they cannot hold null.
		projectAreaInternalIsProcessProvider = createEAttribute(projectArea, "internalIsProcessProvider", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		projectAreaInternalPublic = createEAttribute(projectArea, "internalPublic", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		projectAreaInternalVisibleToMembers = createEAttribute(projectArea, "internalVisibleToMembers", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		projectAreaInternalVisibleToAccessList = createEAttribute(projectArea, "internalVisibleToAccessList", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		// booleanExtensions keeps further flags as string keys mapped to Boolean objects, through
		// StringToBooleanMap entries.
		projectAreaBooleanExtensions = createEReference(projectArea, "booleanExtensions", stringToBooleanMap, true, true); //$NON-NLS-1$
		processDefinitionProcessId = createEAttribute(processDefinition, "processId", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		processDefinitionUniqueProcessId = createEAttribute(processDefinition, "uniqueProcessId", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		processDefinitionOwningApplicationKey = createEAttribute(processDefinition, "owningApplicationKey", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		processDefinitionOwningApplicationKey.setDefaultValueLiteral("unassigned"); //$NON-NLS-1$
		// A cache item keeps its own list of iteration type handles, separate from a project
		// area's iterationTypes.
		processProviderCacheItemIterationTypes = createEReference(processProviderCacheItem, "iterationTypes", iterationTypeHandle, false, true); //$NON-NLS-1$
		createEAttribute(processProviderCacheItem, "referenceCount", EcorePackage.Literals.EINT); //$NON-NLS-1$
		// Development lines and iterations share one shape: a string id, start and end dates typed
		// EDate (java.util.Date), and one handle back to their owner.
		developmentLineId = createEAttribute(developmentLine, "id", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		developmentLineStartDate = createEAttribute(developmentLine, "startDate", EcorePackage.Literals.EDATE); //$NON-NLS-1$
		developmentLineEndDate = createEAttribute(developmentLine, "endDate", EcorePackage.Literals.EDATE); //$NON-NLS-1$
		developmentLineInternalProjectArea = createEReference(developmentLine, "internalProjectArea", projectAreaHandle, false, false); //$NON-NLS-1$
		// A development line lists its top-level iterations and names one current iteration. Both
		// are IterationHandle references, and nothing in this model ties the current one to the
		// list.
		developmentLineIterations = createEReference(developmentLine, "iterations", iterationHandle, false, true); //$NON-NLS-1$
		developmentLineCurrentIteration = createEReference(developmentLine, "currentIteration", iterationHandle, false, false); //$NON-NLS-1$
		iterationId = createEAttribute(iteration, "id", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		iterationStartDate = createEAttribute(iteration, "startDate", EcorePackage.Literals.EDATE); //$NON-NLS-1$
		iterationEndDate = createEAttribute(iteration, "endDate", EcorePackage.Literals.EDATE); //$NON-NLS-1$
		iterationInternalDevelopmentLine = createEReference(iteration, "internalDevelopmentLine", developmentLineHandle, false, false); //$NON-NLS-1$
		// Iterations form a tree through one parent handle and a list of child handles of the same
		// type. This package does not declare the two as opposites of each other, so setting one
		// side does not set the other.
		iterationParent = createEReference(iteration, "parent", iterationHandle, false, false); //$NON-NLS-1$
		iterationChildren = createEReference(iteration, "children", iterationHandle, false, true); //$NON-NLS-1$
		iterationIterationType = createEReference(iteration, "iterationType", iterationTypeHandle, false, false); //$NON-NLS-1$
		iterationHasDeliverable = createEAttribute(iteration, "hasDeliverable", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		iterationTypeId = createEAttribute(iterationType, "id", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		iterationTypeProjectArea = createEReference(iterationType, "projectArea", projectAreaHandle, false, false); //$NON-NLS-1$
		// An attachment points back to its owning container by handle, but holds its content
		// object directly, since Content is not a handle class.
		processAttachmentInternalOwningItem = createEReference(processAttachment, "internalOwningItem", processContainerHandle, false, false); //$NON-NLS-1$
		processAttachmentPath = createEAttribute(processAttachment, "path", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		processAttachmentContent = createEReference(processAttachment, "content", r.getContent(), true, false); //$NON-NLS-1$
		// The read access list is a separate item holding contributor handles and a handle back to
		// its project area, which in turn refers to the list through readAccessList.
		readAccessListInternalContributors = createEReference(readAccessList, "internalContributors", r.getContributorHandle(), false, true); //$NON-NLS-1$
		readAccessListProjectArea = createEReference(readAccessList, "projectArea", projectAreaHandle, false, false); //$NON-NLS-1$
		projectLinkLinkType = createEAttribute(projectLink, "linkType", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		projectLinkTargetUrl = createEAttribute(projectLink, "targetUrl", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		projectLinkProjectArea = createEReference(projectLink, "projectArea", projectAreaHandle, false, false); //$NON-NLS-1$
		projectLinkTargetServicesUrl = createEAttribute(projectLink, "targetServicesUrl", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		// uniqueId sits between the URL attributes of a project link without a field, so only the
		// other four project link features have getters.
		createEAttribute(projectLink, "uniqueId", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		projectLinkTargetConsumerRegistryUrl = createEAttribute(projectLink, "targetConsumerRegistryUrl", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		// Because AccessGroup does not extend ProcessItem, it gets its own name attribute here,
		// distinct from ProcessItem's name.
		accessGroupName = createEAttribute(accessGroup, "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		accessGroupGroupContextId = createEAttribute(accessGroup, "groupContextId", uuid); //$NON-NLS-1$
		createEAttribute(accessGroup, "owningApplicationKey", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		createEAttribute(accessGroup, "contexts", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		createEAttribute(processDescription, "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		// ProjectArea gets a second ProcessDescription reference, processDescription, besides the
		// description it inherits from ProcessItem.
		createEReference(projectArea, "processDescription", processDescription, true, false); //$NON-NLS-1$
		createEAttribute(remoteProcessConsumerEntry, "cacheUrl", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		// A project area contains a list of remote consumer entries, each of which carries only a
		// cacheUrl string.
		createEReference(projectArea, "remoteProcessConsumers", remoteProcessConsumerEntry, true, true); //$NON-NLS-1$
		createEAttribute(processProviderCacheItem, "statusCode", EcorePackage.Literals.EINT); //$NON-NLS-1$
		createEAttribute(processProviderCacheItem, "statusMessage", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		createEAttribute(accessGroup, "description", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		createEAttribute(accessGroup, "archived", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		createEAttribute(accessGroup, "privateGroup", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		// Typed EDate, so the check time is held as a java.util.Date.
		processChangeEventCheckNextCheckTime = createEAttribute(processChangeEventCheck, "nextCheckTime", EcorePackage.Literals.EDATE); //$NON-NLS-1$
		processDescriptionSummary = createEAttribute(processDescription, "summary", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		processDescriptionDetails = createEReference(processDescription, "details", r.getContent(), true, false); //$NON-NLS-1$
		// A team data record ties one contributor handle to a string key and two string values.
		teamDataRecordContributor = createEReference(teamDataRecord, "contributor", r.getContributorHandle(), false, false); //$NON-NLS-1$
		teamDataRecordKey = createEAttribute(teamDataRecord, "key", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		teamDataRecordValue = createEAttribute(teamDataRecord, "value", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		teamDataRecordValue2 = createEAttribute(teamDataRecord, "value2", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		// Only value2 is given a default literal; key and value get none.
		teamDataRecordValue2.setDefaultValueLiteral(""); //$NON-NLS-1$
		// The only feature that TeamArea declares itself; it is not kept in a field.
		createEAttribute(teamArea, "readAccessContextClients", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		teamAreaHierarchyRecordTeamArea = createEReference(teamAreaHierarchyRecord, "teamArea", teamAreaHandle, false, false); //$NON-NLS-1$
		teamAreaHierarchyRecordParent = createEReference(teamAreaHierarchyRecord, "parent", teamAreaHandle, false, false); //$NON-NLS-1$
		teamAreaHierarchyRecordDevelopmentLine = createEReference(teamAreaHierarchyRecord, "developmentLine", developmentLineHandle, false, false); //$NON-NLS-1$
		// Each CurrentIterationInfo pairs one iteration handle with an iteration type handle.
		currentIterationInfoIteration = createEReference(currentIterationInfo, "iteration", iterationHandle, false, false); //$NON-NLS-1$
		currentIterationInfoIterationType = createEReference(currentIterationInfo, "iterationType", iterationTypeHandle, false, false); //$NON-NLS-1$
		stringToContentMapKey = createEAttribute(stringToContentMap, "key", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		stringToContentMapValue = createEReference(stringToContentMap, "value", r.getContent(), true, false); //$NON-NLS-1$
		stringToBooleanMapKey = createEAttribute(stringToBooleanMap, "key", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		// The map value uses EBOOLEAN_OBJECT, the boxed Boolean, so an entry may hold null, unlike
		// the primitive flags of ProjectArea.
		stringToBooleanMapValue = createEAttribute(stringToBooleanMap, "value", EcorePackage.Literals.EBOOLEAN_OBJECT); //$NON-NLS-1$

		// Registration comes last, so anything that finds the package through the global EMF
		// registry by eNS_URI sees it complete. A later put under the same URI would replace the
		// entry, but the private constructor runs only for eINSTANCE.
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	/**
	 * Delegates to the inherited three-argument createEClass, then marks the class abstract or
	 * concrete. The superTypes varargs may be empty, as they are for the non-item classes.
	 */
	private EClass createEClass(String name, Class<?> instanceClass, boolean isAbstract, EClass... superTypes) {
		EClass eClass = createEClass(name, instanceClass, superTypes);
		eClass.setAbstract(isAbstract);
		return eClass;
	}

	/**
	 * Every attribute in the constructor goes through this overload, so each one passes false as
	 * the last flag of the inherited method.
	 */
	private EAttribute createEAttribute(EClass owner, String name, EDataType type) {
		return createEAttribute(owner, name, type, false);
	}

	/**
	 * The cast relies on the factory handed to the superclass constructor,
	 * ProcessFactory.eINSTANCE.
	 */
	public ProcessFactory getProcessFactory() {
		return (ProcessFactory) getEFactoryInstance();
	}

	public EClass getProcessItemHandle() {
		return processItemHandle;
	}

	/**
	 * The abstract base of all process items except AccessGroup and ProcessChangeEventCheck.
	 */
	public EClass getProcessItem() {
		return processItem;
	}

	public EClass getProcessContainerHandle() {
		return processContainerHandle;
	}

	public EClass getProcessContainer() {
		return processContainer;
	}

	public EClass getProcessAreaHandle() {
		return processAreaHandle;
	}

	public EClass getProcessArea() {
		return processArea;
	}

	public EClass getProjectAreaHandle() {
		return projectAreaHandle;
	}

	public EClass getProjectArea() {
		return projectArea;
	}

	public EClass getTeamAreaHandle() {
		return teamAreaHandle;
	}

	public EClass getTeamArea() {
		return teamArea;
	}

	public EClass getProcessDefinitionHandle() {
		return processDefinitionHandle;
	}

	public EClass getProcessDefinition() {
		return processDefinition;
	}

	public EClass getProcessProviderCacheItemHandle() {
		return processProviderCacheItemHandle;
	}

	public EClass getProcessProviderCacheItem() {
		return processProviderCacheItem;
	}

	public EClass getDevelopmentLineHandle() {
		return developmentLineHandle;
	}

	public EClass getDevelopmentLine() {
		return developmentLine;
	}

	public EClass getIterationHandle() {
		return iterationHandle;
	}

	public EClass getIteration() {
		return iteration;
	}

	public EClass getIterationTypeHandle() {
		return iterationTypeHandle;
	}

	public EClass getIterationType() {
		return iterationType;
	}

	public EClass getProcessAttachmentHandle() {
		return processAttachmentHandle;
	}

	public EClass getProcessAttachment() {
		return processAttachment;
	}

	public EClass getReadAccessListHandle() {
		return readAccessListHandle;
	}

	public EClass getReadAccessList() {
		return readAccessList;
	}

	public EClass getProjectLinkHandle() {
		return projectLinkHandle;
	}

	public EClass getProjectLink() {
		return projectLink;
	}

	public EClass getAccessGroupHandle() {
		return accessGroupHandle;
	}

	public EClass getAccessGroup() {
		return accessGroup;
	}

	public EClass getProcessChangeEventCheckHandle() {
		return processChangeEventCheckHandle;
	}

	public EClass getProcessChangeEventCheck() {
		return processChangeEventCheck;
	}

	public EClass getProcessDescription() {
		return processDescription;
	}

	public EClass getTeamDataRecord() {
		return teamDataRecord;
	}

	public EClass getTeamAreaHierarchyRecord() {
		return teamAreaHierarchyRecord;
	}

	public EClass getRemoteProcessConsumerEntry() {
		return remoteProcessConsumerEntry;
	}

	public EClass getCurrentIterationInfo() {
		return currentIterationInfo;
	}

	public EClass getStringToContentMap() {
		return stringToContentMap;
	}

	public EClass getStringToBooleanMap() {
		return stringToBooleanMap;
	}

	/**
	 * Shared by all ProcessItem subclasses; AccessGroup's name is a separate feature, returned by
	 * getAccessGroup_Name.
	 */
	public EAttribute getProcessItem_Name() {
		return processItemName;
	}

	public EAttribute getProcessItem_Label() {
		return processItemLabel;
	}

	public EAttribute getProcessItem_Archived() {
		return processItemArchived;
	}

	public EReference getProcessItem_Description() {
		return processItemDescription;
	}

	/**
	 * A contained list of StringToContentMap entries, which map string keys to Content objects.
	 */
	public EReference getProcessContainer_ProcessData() {
		return processContainerProcessData;
	}

	public EReference getProcessContainer_Attachments() {
		return processContainerAttachments;
	}

	public EReference getProcessArea_InternalAdmins() {
		return processAreaInternalAdmins;
	}

	public EReference getProcessArea_Contributors() {
		return processAreaContributors;
	}

	public EReference getProcessArea_TeamDataRecords() {
		return processAreaTeamDataRecords;
	}

	public EReference getProcessArea_ProjectArea() {
		return processAreaProjectArea;
	}

	public EAttribute getProcessArea_MembersContextId() {
		return processAreaMembersContextId;
	}

	public EAttribute getProcessArea_SubHierarchyContextId() {
		return processAreaSubHierarchyContextId;
	}

	public EAttribute getProcessArea_UniqueName() {
		return processAreaUniqueName;
	}

	public EAttribute getProcessArea_ProcessContentPath() {
		return processAreaProcessContentPath;
	}

	public EAttribute getProjectArea_Locale() {
		return projectAreaLocale;
	}

	public EAttribute getProjectArea_OwningApplicationKey() {
		return projectAreaOwningApplicationKey;
	}

	public EAttribute getProjectArea_Initialized() {
		return projectAreaInitialized;
	}

	public EReference getProjectArea_ProcessDefinition() {
		return projectAreaProcessDefinition;
	}

	public EReference getProjectArea_DevelopmentLines() {
		return projectAreaDevelopmentLines;
	}

	public EReference getProjectArea_ProjectDevelopmentLine() {
		return projectAreaProjectDevelopmentLine;
	}

	public EReference getProjectArea_IterationTypes() {
		return projectAreaIterationTypes;
	}

	public EReference getProjectArea_ProjectLinks() {
		return projectAreaProjectLinks;
	}

	public EReference getProjectArea_ReadAccessList() {
		return projectAreaReadAccessList;
	}

	public EReference getProjectArea_TeamAreaHierarchy() {
		return projectAreaTeamAreaHierarchy;
	}

	/**
	 * Targets ProjectAreaHandle; a remote provider is reached through
	 * getProjectArea_RemoteProcessProviderUrl instead.
	 */
	public EReference getProjectArea_InternalProcessProvider() {
		return projectAreaInternalProcessProvider;
	}

	public EAttribute getProjectArea_RemoteProcessProviderUrl() {
		return projectAreaRemoteProcessProviderUrl;
	}

	public EAttribute getProjectArea_InternalIsProcessProvider() {
		return projectAreaInternalIsProcessProvider;
	}

	public EAttribute getProjectArea_InternalPublic() {
		return projectAreaInternalPublic;
	}

	public EAttribute getProjectArea_InternalVisibleToMembers() {
		return projectAreaInternalVisibleToMembers;
	}

	public EAttribute getProjectArea_InternalVisibleToAccessList() {
		return projectAreaInternalVisibleToAccessList;
	}

	/**
	 * Holds StringToBooleanMap entries, whose values are boxed Booleans.
	 */
	public EReference getProjectArea_BooleanExtensions() {
		return projectAreaBooleanExtensions;
	}

	public EAttribute getProcessDefinition_ProcessId() {
		return processDefinitionProcessId;
	}

	public EAttribute getProcessDefinition_UniqueProcessId() {
		return processDefinitionUniqueProcessId;
	}

	public EAttribute getProcessDefinition_OwningApplicationKey() {
		return processDefinitionOwningApplicationKey;
	}

	public EReference getProcessProviderCacheItem_IterationTypes() {
		return processProviderCacheItemIterationTypes;
	}

	public EAttribute getDevelopmentLine_Id() {
		return developmentLineId;
	}

	public EAttribute getDevelopmentLine_StartDate() {
		return developmentLineStartDate;
	}

	public EAttribute getDevelopmentLine_EndDate() {
		return developmentLineEndDate;
	}

	public EReference getDevelopmentLine_InternalProjectArea() {
		return developmentLineInternalProjectArea;
	}

	public EReference getDevelopmentLine_Iterations() {
		return developmentLineIterations;
	}

	/**
	 * A single IterationHandle, typed the same as the entries of getDevelopmentLine_Iterations.
	 */
	public EReference getDevelopmentLine_CurrentIteration() {
		return developmentLineCurrentIteration;
	}

	public EAttribute getIteration_Id() {
		return iterationId;
	}

	public EAttribute getIteration_StartDate() {
		return iterationStartDate;
	}

	public EAttribute getIteration_EndDate() {
		return iterationEndDate;
	}

	public EReference getIteration_InternalDevelopmentLine() {
		return iterationInternalDevelopmentLine;
	}

	public EReference getIteration_Parent() {
		return iterationParent;
	}

	/**
	 * The list side of the iteration tree; getIteration_Parent gives the single side.
	 */
	public EReference getIteration_Children() {
		return iterationChildren;
	}

	public EReference getIteration_IterationType() {
		return iterationIterationType;
	}

	public EAttribute getIteration_HasDeliverable() {
		return iterationHasDeliverable;
	}

	public EAttribute getIterationType_Id() {
		return iterationTypeId;
	}

	public EReference getIterationType_ProjectArea() {
		return iterationTypeProjectArea;
	}

	public EReference getProcessAttachment_InternalOwningItem() {
		return processAttachmentInternalOwningItem;
	}

	public EAttribute getProcessAttachment_Path() {
		return processAttachmentPath;
	}

	public EReference getProcessAttachment_Content() {
		return processAttachmentContent;
	}

	public EReference getReadAccessList_InternalContributors() {
		return readAccessListInternalContributors;
	}

	public EReference getReadAccessList_ProjectArea() {
		return readAccessListProjectArea;
	}

	public EAttribute getProjectLink_LinkType() {
		return projectLinkLinkType;
	}

	public EAttribute getProjectLink_TargetUrl() {
		return projectLinkTargetUrl;
	}

	public EReference getProjectLink_ProjectArea() {
		return projectLinkProjectArea;
	}

	public EAttribute getProjectLink_TargetServicesUrl() {
		return projectLinkTargetServicesUrl;
	}

	public EAttribute getProjectLink_TargetConsumerRegistryUrl() {
		return projectLinkTargetConsumerRegistryUrl;
	}

	public EAttribute getAccessGroup_Name() {
		return accessGroupName;
	}

	public EAttribute getAccessGroup_GroupContextId() {
		return accessGroupGroupContextId;
	}

	/**
	 * Typed EDate, while ProcessChangeEventCheck exposes the value as a Timestamp and accepts a
	 * Date.
	 */
	public EAttribute getProcessChangeEventCheck_NextCheckTime() {
		return processChangeEventCheckNextCheckTime;
	}

	public EAttribute getProcessDescription_Summary() {
		return processDescriptionSummary;
	}

	public EReference getProcessDescription_Details() {
		return processDescriptionDetails;
	}

	public EReference getTeamDataRecord_Contributor() {
		return teamDataRecordContributor;
	}

	public EAttribute getTeamDataRecord_Key() {
		return teamDataRecordKey;
	}

	public EAttribute getTeamDataRecord_Value() {
		return teamDataRecordValue;
	}

	/**
	 * The only team data record feature with a default literal.
	 */
	public EAttribute getTeamDataRecord_Value2() {
		return teamDataRecordValue2;
	}

	public EReference getTeamAreaHierarchyRecord_TeamArea() {
		return teamAreaHierarchyRecordTeamArea;
	}

	/**
	 * A TeamAreaHandle, the same type as getTeamAreaHierarchyRecord_TeamArea, so a record links
	 * one team area to another.
	 */
	public EReference getTeamAreaHierarchyRecord_Parent() {
		return teamAreaHierarchyRecordParent;
	}

	public EReference getTeamAreaHierarchyRecord_DevelopmentLine() {
		return teamAreaHierarchyRecordDevelopmentLine;
	}

	public EReference getCurrentIterationInfo_Iteration() {
		return currentIterationInfoIteration;
	}

	public EReference getCurrentIterationInfo_IterationType() {
		return currentIterationInfoIterationType;
	}

	public EAttribute getStringToContentMap_Key() {
		return stringToContentMapKey;
	}

	/**
	 * A contained Content object rather than a handle, as with attachment content and description
	 * details.
	 */
	public EReference getStringToContentMap_Value() {
		return stringToContentMapValue;
	}

	public EAttribute getStringToBooleanMap_Key() {
		return stringToBooleanMapKey;
	}

	/**
	 * Typed as the boxed Boolean, so a map entry's value may be null.
	 */
	public EAttribute getStringToBooleanMap_Value() {
		return stringToBooleanMapValue;
	}
}
