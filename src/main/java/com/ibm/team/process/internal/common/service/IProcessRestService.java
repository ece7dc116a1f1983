/*
 * Declares the process web UI's REST calls, one method each, paired with final parameter-wrapper
 * classes nested below whose public fields hold that call's inputs. Wrappers are often shared:
 * ParmsUUID serves eight calls that need only an item id, and the development-line, iteration and
 * extension wrappers each serve two. Paged reads return a ResultSetDTO holding a count and a list
 * of elements; other reads return a DTO or an array of DTOs. The post calls return a DTO, a String
 * or nothing, and every method declares TeamRepositoryException.
 */
package com.ibm.team.process.internal.common.service;

import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.process.internal.common.rest.IterationDTO;
import com.ibm.team.process.internal.common.rest.IterationTypeDTO;
import com.ibm.team.process.internal.common.rest.LPAProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.ProcessAreaDTO;
import com.ibm.team.process.internal.common.rest.ProcessDefinitionDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderDTO;
import com.ibm.team.process.internal.common.rest.ProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.RemoteEnterpriseProcessStatusDTO;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.rest.TeamAreaDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * The process REST calls: each takes one public-field parameter wrapper, filled from the
 * request's parameters by name, and returns DTOs or plain strings.
 */
public interface IProcessRestService {

	/**
	 * One of four calls returning a paged ResultSetDTO, with getProjectAreasPaged, getContributors
	 * and getProcessDefinitions. Its wrapper types pageNum and pageSize as int, so unset values
	 * read 0.
	 */
	ResultSetDTO getMembersWithReadAccess(ParmsGetMembersWithReadAccess parms) throws TeamRepositoryException;

	ProcessAreaDTO[] getProcessAreasForUser(ParmsGetProcessAreasForUser parms) throws TeamRepositoryException;

	/**
	 * ParmsUUID carries a single uuid and is shared by eight calls here, so the method chosen, not
	 * the wrapper, decides what kind of item that uuid must name.
	 */
	ProcessAreaDTO getHierarchyForTeamArea(ParmsUUID parms) throws TeamRepositoryException;

	ProjectAreaDTO[] getAllProjectAreas(ParmsGetAllProjectAreas parms) throws TeamRepositoryException;

	ResultSetDTO getProjectAreasPaged(ParmsGetProjectAreasPaged parms) throws TeamRepositoryException;

	ProcessDefinitionDTO getProcessDefinitionById(ParmsGetProcessDefinitionById parms) throws TeamRepositoryException;

	ProjectAreaDTO getProjectAreaByUUID(ParmsUUID parms) throws TeamRepositoryException;

	TeamAreaDTO getTeamAreaByUUID(ParmsUUID parms) throws TeamRepositoryException;

	ProcessAreaDTO getProjectHierarchy(ParmsUUID parms) throws TeamRepositoryException;

	/**
	 * ParmsGetContributors types pageNum and pageSize as Integer, as does
	 * ParmsGetProcessDefinitions, so either may be null and must be checked before unboxing.
	 */
	ResultSetDTO getContributors(ParmsGetContributors parms) throws TeamRepositoryException;

	ProcessDefinitionDTO[] getAllProcessDefinitions(ParmsGetAllProcessDefinitions parms) throws TeamRepositoryException;

	ResultSetDTO getProcessDefinitions(ParmsGetProcessDefinitions parms) throws TeamRepositoryException;

	DevelopmentLineDTO[] getProjectDevelopmentLines(ParmsGetDevelopmentLines parms) throws TeamRepositoryException;

	/**
	 * Shares ParmsGetDevelopmentLines with getProjectDevelopmentLines but returns one DTO instead
	 * of an array.
	 */
	DevelopmentLineDTO getTeamAreaDevelopmentLine(ParmsGetDevelopmentLines parms) throws TeamRepositoryException;

	IterationTypeDTO[] getIterationTypes(ParmsGetIterationTypes parms) throws TeamRepositoryException;

	IterationDTO[] getTeamAreaIterations(ParmsGetIterations parms) throws TeamRepositoryException;

	/**
	 * getTeamAreaIterations and getIterations take the same wrapper and return the same array
	 * type; only the method called separates them.
	 */
	IterationDTO[] getIterations(ParmsGetIterations parms) throws TeamRepositoryException;

	ProcessDefinitionDTO postProcessDefinition(ParmsPostProcessDefinition parms) throws TeamRepositoryException;

	/**
	 * postProjectArea and postTeamArea return a plain String, not a DTO, unlike
	 * postProcessDefinition.
	 */
	String postProjectArea(ParmsPostProjectArea parms) throws TeamRepositoryException;

	/**
	 * Both extension calls take ParmsGetExtensions: an int context plus an owning application key
	 * and a process area item id.
	 */
	ExtensionDTO[] getPermissionExtensions(ParmsGetExtensions parms) throws TeamRepositoryException;

	ExtensionDTO[] getOperationBehaviorExtensions(ParmsGetExtensions parms) throws TeamRepositoryException;

	String postTeamArea(ParmsPostTeamArea parms) throws TeamRepositoryException;

	void postDeployPredefinedProcessDefinitions(ParmsPostPredefinedProcessDefinitions parms) throws TeamRepositoryException;

	/**
	 * Archiving and unarchiving use two wrapper classes with the same itemType and uuid fields, so
	 * a value built for one must be copied field by field into the other.
	 */
	void postArchiveProcessItem(ParmsArchiveProcessItem parms) throws TeamRepositoryException;

	void postUnarchiveProcessArea(ParmsUnarchiveProcessArea parms) throws TeamRepositoryException;

	void postInitializeProjectArea(ParmsUUID parms) throws TeamRepositoryException;

	void postGenerateTeamInvitations(ParmsGenerateTeamInvitations parms) throws TeamRepositoryException;

	ProcessDefinitionDTO postDeleteProcessDefinition(ParmsUUID parms) throws TeamRepositoryException;

	ProcessProviderDTO[] getAllProcessProviders(ParmsGetAllProcessProviders parms) throws TeamRepositoryException;

	String getEmailSubjectAndBody(ParmsGetEmailSubjectAndBody parms) throws TeamRepositoryException;

	LPAProjectAreaDTO[] getLPAContainingProjectAreaUrl(ParmsUUID parms) throws TeamRepositoryException;

	String getApplication(ParmsGetApplication parms) throws TeamRepositoryException;

	RemoteEnterpriseProcessStatusDTO getRemoteEnterpriseProcessUpdateStatus(ParmsUUID parms) throws TeamRepositoryException;


	/**
	 * Classes nested in an interface are implicitly public and static, so callers create them
	 * without an enclosing instance; any field left unset keeps Java's default of 0, false or
	 * null.
	 */
	final class ParmsArchiveProcessItem implements IParameterWrapper {
		public int itemType;
		public String uuid;
	}

	final class ParmsGenerateTeamInvitations implements IParameterWrapper {
		public String cc;
		public String jsonInvitees;
		public String message;
		public String projectAreaUuid;
		public String subject;
		public String teamAreaUuid;
	}

	final class ParmsGetAllProcessDefinitions implements IParameterWrapper {
		public String owningApplicationKey;
	}

	final class ParmsGetAllProcessProviders implements IParameterWrapper {
		public String owningApplicationKey;
	}

	/**
	 * Nothing here stops hideArchivedProjects and onlyArchivedProjects from both being true, so an
	 * implementation must decide that combination.
	 */
	final class ParmsGetAllProjectAreas implements IParameterWrapper {
		public boolean hideArchivedProjects;
		public String nameFilter;
		public boolean onlyArchivedProjects;
		public String owningApplicationKey;
		public String userId;
	}

	final class ParmsGetApplication implements IParameterWrapper {
		public String owningApplicationKey;
	}

	final class ParmsGetContributors implements IParameterWrapper {
		public String filterOutUsers;
		public boolean hideAdminGuest;
		public boolean hideArchivedUsers;
		public boolean hideUnassigned;
		public Integer pageNum;
		public Integer pageSize;
		public String searchField;
		public String searchTerm;
	}

	/**
	 * processAreaContext also appears in ParmsGetIterationTypes, as an int alongside a String item
	 * id.
	 */
	final class ParmsGetDevelopmentLines implements IParameterWrapper {
		public boolean includeArchived;
		public int processAreaContext;
		public String uuid;
	}

	/**
	 * Invitees arrive here as a String array, while ParmsGenerateTeamInvitations carries them in
	 * the single jsonInvitees string.
	 */
	final class ParmsGetEmailSubjectAndBody implements IParameterWrapper {
		public String[] invitees;
		public String processAreaId;
		public String repositoryUrl;
	}

	final class ParmsGetExtensions implements IParameterWrapper {
		public int context;
		public String owningApplicationKey;
		public String processAreaItemId;
	}

	final class ParmsGetIterationTypes implements IParameterWrapper {
		public boolean includeArchived;
		public int processAreaContext;
		public String processAreaItemId;
	}

	final class ParmsGetIterations implements IParameterWrapper {
		public boolean includeArchived;
		public String uuid;
	}

	final class ParmsGetMembersWithReadAccess implements IParameterWrapper {
		public int pageNum;
		public int pageSize;
		public String projectAreaItemId;
		public String searchTerm;
	}

	final class ParmsGetProcessAreasForUser implements IParameterWrapper {
		public String itemId;
		public String userId;
	}

	final class ParmsGetProcessDefinitionById implements IParameterWrapper {
		public String definitionId;
	}

	final class ParmsGetProcessDefinitions implements IParameterWrapper {
		public String owningApplicationKey;
		public Integer pageNum;
		public Integer pageSize;
	}

	final class ParmsGetProjectAreasPaged implements IParameterWrapper {
		public String nameFilter;
		public String owningApplicationKey;
		public int pageNum;
		public int pageSize;
	}

	final class ParmsPostPredefinedProcessDefinitions implements IParameterWrapper {
		public String owningApplicationKey;
	}

	final class ParmsPostProcessDefinition implements IParameterWrapper {
		public String id;
		public String itemId;
		public String name;
		public String stateId;
		public String summary;
	}

	/**
	 * The json-prefixed fields arrive as undecoded strings, some single and some as arrays, and
	 * this wrapper parses none of them; the remaining fields are plain settings.
	 */
	final class ParmsPostProjectArea implements IParameterWrapper {
		public String contentPath;
		public String description;
		public String internalProcessProviderUUID;
		public String internalRemoteProcessProviderUrl;
		/**
		 * isProcessProvider and the other boolean fields below are primitives, so each reads false
		 * unless set.
		 */
		public boolean isProcessProvider;
		public String itemId;
		public String jsonAdmins;
		public String[] jsonDevelopmentLineBehavior;
		public String[] jsonDevelopmentLinePermissions;
		public String[] jsonIterationBehavior;
		public String[] jsonIterationPermissions;
		public String[] jsonIterationTypeBehavior;
		public String[] jsonIterationTypePermissions;
		public String[] jsonIterationTypes;
		public String[] jsonIterations;
		public String jsonLinks;
		public String jsonMembers;
		public String[] jsonOsgiBasedConfigurationData;
		public String[] jsonProjectConfigurationBehavior;
		public String[] jsonProjectConfigurationPermissions;
		public String jsonRoles;
		public String[] jsonTeamConfigurationBehavior;
		public String[] jsonTeamConfigurationPermissions;
		public String[] jsonTimelines;
		public boolean memberVisible;
		/**
		 * These two arrays are independent; nothing in the wrapper keeps the same member out of
		 * both.
		 */
		public String[] membersToGiveReadAccess;
		public String[] membersToRemoveReadAccess;
		public String name;
		public String owningApplicationKey;
		public String processLocale;
		public String processUuid;
		public boolean publicVisible;
		public boolean removeRemoteProcessConsumers;
		public boolean specificUserVisible;
		public String stateId;
		public String summary;
	}

	/**
	 * Carries the iteration, iteration type and team configuration behaviour and permission arrays
	 * that ParmsPostProjectArea also has. It adds developmentLineUuid and jsonParentProcessArea,
	 * which that wrapper lacks.
	 */
	final class ParmsPostTeamArea implements IParameterWrapper {
		public String contentPath;
		public String description;
		public String developmentLineUuid;
		public String itemId;
		public String jsonAdmins;
		public String[] jsonIterationBehavior;
		public String[] jsonIterationPermissions;
		public String[] jsonIterationTypeBehavior;
		public String[] jsonIterationTypePermissions;
		public String jsonMembers;
		public String jsonParentProcessArea;
		public String jsonRoles;
		public String[] jsonTeamConfigurationBehavior;
		public String[] jsonTeamConfigurationPermissions;
		public String name;
		public String stateId;
		public String summary;
	}

	final class ParmsUUID implements IParameterWrapper {
		public String uuid;
	}

	final class ParmsUnarchiveProcessArea implements IParameterWrapper {
		public int itemType;
		public String uuid;
	}

}
