/*
 * Declares the process service's remote operations on process items: saving, importing and
 * exporting definitions, deleting, archiving, initializing areas, team invitations, lookups of
 * areas, iterations and definitions, and project area updates. Operations that save or deploy
 * declare ProcessDataValidationException alongside TeamRepositoryException, so callers can handle
 * a validation failure apart from repository errors. Save-like operations answer with an
 * IItemsResponse, while invitation generation and archiving answer with an IObjectsResponse. Only
 * isOslcCoreEnabled and getTitleForRemoteServer declare no checked exception.
 */
package com.ibm.team.process.internal.common.service;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.CurrentIterationInfo;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import java.util.Set;

/**
 * The process service: saves, validates, deletes, archives, initializes and finds process items.
 */
public interface IProcessService {

	IItemsResponse saveProcessItem(IProcessItem newItem) throws ProcessDataValidationException, TeamRepositoryException;

	/**
	 * Array form of saveProcessItem, answering with a single IItemsResponse for the whole array
	 * rather than one per item.
	 */
	IItemsResponse saveProcessItems(IProcessItem[] newItems) throws ProcessDataValidationException, TeamRepositoryException;

	/**
	 * Same signature as saveProcessItem apart from the boolean overrideVersionCheck parameter;
	 * saveProcessItemsWithOverride below pairs with saveProcessItems in the same way.
	 */
	IItemsResponse saveProcessItemWithOverride(IProcessItem newItem, boolean overrideVersionCheck) throws ProcessDataValidationException, TeamRepositoryException;

	IItemsResponse saveProcessItemsWithOverride(IProcessItem[] newItems, boolean overrideVersionCheck) throws ProcessDataValidationException, TeamRepositoryException;

	/**
	 * Takes the same IProcessItem array as saveProcessItems and declares the same two exceptions,
	 * so callers handle it the same way.
	 */
	IItemsResponse saveProcessDefinitionImport(IProcessItem[] newItems) throws ProcessDataValidationException, TeamRepositoryException;

	IContent exportProcessDefinitionWithParticipants(String processDefinitionId) throws TeamRepositoryException;

	/**
	 * Takes the definition as IContent rather than as items, and, unlike
	 * saveProcessDefinitionImport, declares only TeamRepositoryException.
	 */
	IItemsResponse saveProcessDefinitionImportWithParticipants(IContent processDefinitionZipFileContent, String processAreaId, String processDefinitionName, boolean forceProcessAreaDeletion, String gourpMembersAndRolesApplicationId) throws TeamRepositoryException;

	/**
	 * The boolean recursively is the only control over the extent of the deletion, and the result
	 * is an IItemChangeReport, not an IItemsResponse.
	 */
	IItemChangeReport deleteProcessItem(IProcessItemHandle processItemHandle, boolean recursively) throws TeamRepositoryException;

	/**
	 * Several lookups take a String[] properties argument next to their key, and this is one of
	 * them; findProcessDefinitionByUniqueProcessId takes a single id instead of the processId and
	 * owningApplicationKey pair.
	 */
	IProcessDefinition findProcessDefinition(String processId, String owningApplicationKey, String[] properties) throws TeamRepositoryException;

	IProcessDefinition findProcessDefinitionByUniqueProcessId(String uniqueProcessId, String[] properties) throws TeamRepositoryException;

	IItemsResponse initializeProjectArea(IProjectArea area, IOperationConfigurationInfo info) throws TeamRepositoryException;

	IItemsResponse acceptTeamInvitation(ITeamArea area) throws TeamRepositoryException;

	IObjectsResponse generateTeamInvitation(String subject, String text, String cc, IContributorHandle[] recipientHandles, IProcessAreaHandle area) throws TeamRepositoryException;

	/**
	 * Differs from generateTeamInvitation only in the trailing boolean
	 * isAlwaysIncludeEclipseConnection; the recipients parameter has the same type under a
	 * different name.
	 */
	IObjectsResponse generateTeamInvitation2(String subject, String text, String cc, IContributorHandle[] recipients, IProcessAreaHandle area, boolean isAlwaysIncludeEclipseConnection) throws TeamRepositoryException;

	IObjectsResponse archiveProcessItem(IProcessItem processItem) throws TeamRepositoryException;

	IObjectsResponse unarchiveProcessItem(IProcessItem processItem) throws TeamRepositoryException;

	IIteration[] getCurrentIterations(IDevelopmentLineHandle handle) throws TeamRepositoryException;

	/**
	 * Takes the same development line handle as getCurrentIterations but answers with
	 * CurrentIterationInfo records instead of IIteration items.
	 */
	CurrentIterationInfo[] getCurrentIterationsInfo(IDevelopmentLineHandle handle) throws TeamRepositoryException;

	IProcessAttachment getProcessAttachment(IProcessContainerHandle containerHandle, String attachmentPath) throws TeamRepositoryException;

	IProcessExtensionData getProcessExtensions(String owningApplicationKey, String projectUUID) throws TeamRepositoryException;

	ITeamArea[] findTeamAreaHierarchies(IContributor user, IProcessAreaHandle parent, String[] properties) throws TeamRepositoryException;

	ITeamArea[] findTeamAreas(IContributor user, IProjectAreaHandle projectAreaHandle, String[] properties) throws TeamRepositoryException;

	IProcessArea findProcessArea(String areaURI, String[] properties) throws TeamRepositoryException;

	IProcessArea[] findProcessAreas(IContributor user, IProjectAreaHandle projectAreaHandle, String[] properties) throws TeamRepositoryException;

	/**
	 * Takes a separate properties array for each of three levels: project area, development lines
	 * and iterations. The result is one flat IProcessItem array.
	 */
	IProcessItem[] fetchCompleteIterationStructure(IProjectAreaHandle projectAreaHandle, String[] projectAreaProperties, String[] developmentLineProperties, String[] iterationProperties) throws TeamRepositoryException;

	IItemsResponse createProcessDefinitionFromProjectArea(IProjectAreaHandle projectAreaHandle, String newDefinitionName, String newProcessId, String summary) throws TeamRepositoryException;

	IContributor[] findAdministratorsFor(IProcessAreaHandle areaHandle) throws TeamRepositoryException;

	IProcessDefinition[] deployPredefinedProcessDefinitions(String owningApplicationKey, String[] processIds) throws ProcessDataValidationException, TeamRepositoryException;

	IProjectArea[] getAllProcessProviders() throws TeamRepositoryException;

	String getURIForProcessArea(IProcessAreaHandle processArea) throws TeamRepositoryException;

	String generateEmailSubjectAndBody(String processAreaId, String repositoryUrl) throws TeamRepositoryException;

	String generateEmailSubjectAndBodyWithInvitees(String processAreaId, String repositoryUrl, String[] invitees) throws TeamRepositoryException;

	String getTeamInvitationFromGenerator(IProcessArea processArea, boolean isReplaceVariables) throws TeamRepositoryException;

	/**
	 * The boxed Boolean return type admits null, so a caller that unboxes the result should
	 * account for that; isProjectAreaUpdateable has the same return type.
	 */
	Boolean isOslcCoreEnabled();

	IContributor[] fetchMembersSortedByUserName(IProcessArea processArea, int maximumMembers) throws TeamRepositoryException;

	String getTitleForRemoteServer(String remoteServerId);

	/**
	 * Answers with raw bytes, leaving it to the caller to interpret the data for the given
	 * participant id.
	 */
	byte[] getTemplatizationData(IProcessDefinitionHandle handle, String templatizationParticipantId) throws TeamRepositoryException;

	IIterationType[] getInheritedIterationTypes( IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException;

	void resetChangeEventQueue() throws TeamRepositoryException;

	Set<String> getTemplateIDsForProjectAreaUpdate() throws TeamRepositoryException;

	IProjectArea[] getUpdateableProjectAreas(IProjectAreaHandle[] projectAreaHandles) throws TeamRepositoryException;

	Boolean isProjectAreaUpdateable(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException;

	/**
	 * The fully qualified return type is the same IProjectArea that is imported above;
	 * getUpdateableProjectAreas takes the same handle array.
	 */
	com.ibm.team.process.common.IProjectArea[] updateProjectAreas( IProjectAreaHandle[] projectAreas) throws TeamRepositoryException;

	IContributorHandle[] getContributorsWithRole(IContributorHandle[] contributorHandles, IProcessAreaHandle projectAreaHandle, String[] roleIDs) throws TeamRepositoryException;

	ITeamArea enableTeamAreaReadAccessContext(ITeamAreaHandle teamAreaHandle, String client) throws TeamRepositoryException;

	ITeamArea disableTeamAreaReadAccessContext(ITeamAreaHandle teamAreaHandle, String client) throws TeamRepositoryException;

	/**
	 * The read-access context calls are keyed by team area and client string together, and enable
	 * and disable both answer with the resulting ITeamArea.
	 */
	boolean isTeamAreaReadAccessContextEnabled(ITeamAreaHandle teamAreaHandle, String client) throws TeamRepositoryException;
}
