/*
 * Declares the server operations behind the process web UI and adds them to IProcessRestService:
 * permission and operation-behavior configuration, paged membership, process provider containers,
 * access groups, configuration data, team invitations and inherited permissions. Most operations
 * take a single Parms holder, a nested final class implementing IParameterWrapper whose public
 * fields carry the request values. They return a DTO, a DTO array, a ResultSetDTO page or a
 * String. Four operations take no argument, and all except getMailerServiceStatus and
 * getServiceContext can fail with TeamRepositoryException. Some holders are shared:
 * ParmsGetConfiguration is the argument of three configuration reads.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.internal.common.rest.AccessGroupDTO;
import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.process.internal.common.rest.InheritedPermissionsDTO;
import com.ibm.team.process.internal.common.rest.OperationBehaviorConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PagedMembersDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationsForRoleDTO;
import com.ibm.team.process.internal.common.rest.PermissionsScopesForRoleDTO;
import com.ibm.team.process.internal.common.rest.ProcessAreaDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderContainerDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderContainerInfoDTO;
import com.ibm.team.process.internal.common.rest.ProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.RemoteEnterpriseProcessStatusDTO;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.rest.TeamAreaDTO;
import com.ibm.team.process.internal.common.rest.TeamInvitationVariableDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public interface IProcessWebUIService extends IProcessRestService
{
    //
    // Permissions
    //

    PermissionConfigurationDTO[] getPermissions(ParmsGetConfiguration parms) throws TeamRepositoryException;

    /**
     * Takes its page position from pageNum and pageSize in ParmsGetMembers, together with a
     * requestToken, and returns one PagedMembersDTO page rather than the whole member list.
     */
    PagedMembersDTO getMembersPaged(ParmsGetMembers parms) throws TeamRepositoryException;

    /**
     * Both WithLimitedMembers lookups share ParmsProcessAreaWithLimits, so a project area and a
     * team area are requested with the same processAreaItemId and maxMembers pair.
     */
    ProjectAreaDTO getProjectAreaByUUIDWithLimitedMembers(ParmsProcessAreaWithLimits parms)
            throws TeamRepositoryException;

    TeamAreaDTO getTeamAreaByUUIDWithLimitedMembers(ParmsProcessAreaWithLimits parms) throws TeamRepositoryException;

    /**
     * Takes no argument and declares no checked exception, so unlike most operations here a caller
     * needs no TeamRepositoryException handling.
     */
    String getMailerServiceStatus();

    //
    // Process data provider containers
    //

    ProcessProviderContainerDTO[] getProcessProviderContainers(ParmsGetProcessProviderContainers parms)
            throws TeamRepositoryException;
    
    ProcessProviderContainerInfoDTO getProcessProviderContainerInfo(ParmsGetProcessProviderContainerInfo parms) throws TeamRepositoryException;

    //
    // Access groups
    //

    ResultSetDTO getAccessGroupsPaged(ParmsGetAccessGroupsPaged parms) throws TeamRepositoryException;

    /**
     * Both access-group listings return a ResultSetDTO. The paged one takes archive and
     * private-group flags, while this one takes a maxResults bound that defaults to 250.
     */
    ResultSetDTO getAvailableAccessGroups(ParmsGetAvailableAccessGroups parms) throws TeamRepositoryException;

    AccessGroupDTO postAccessGroup(ParmsPostAccessGroup parms) throws TeamRepositoryException;

    /**
     * Archive and restore each take only an itemId and answer with a String rather than the
     * updated AccessGroupDTO.
     */
    String postArchiveAccessGroup(ParmsArchiveAccessGroup parms) throws TeamRepositoryException;

    String postRestoreAccessGroup(ParmsRestoreAccessGroup parms) throws TeamRepositoryException;

    AccessGroupDTO getAccessGroupByUUID(ParmsGetAccessGroup parms) throws TeamRepositoryException;

    //
    // Remote enterprise process status
    //
    RemoteEnterpriseProcessStatusDTO getRemoteEnterpriseProcessUpdateStatus(ParmsUUID parms)
            throws TeamRepositoryException;

    //
    // Misc
    //
    String getConfigurationData(ParmsGetConfigData parms) throws TeamRepositoryException;
    
    String getConfigurationDataDeclarations() throws TeamRepositoryException;
    
    ProcessAreaDTO[] getProcessAreaHierarchiesWithApplicationContext(ParmsGetProcessAreaHierarchies parms)
            throws TeamRepositoryException;

    String getApplicationPublisher(ParmsGetApplicationPublisher parms) throws TeamRepositoryException;
	
	ResultSetDTO getTeamAreasForUsers(ParmsGetTeamAreasForUsers parms) throws TeamRepositoryException;

    /**
     * getOperationBehavior and getPermissionsForAllRoles reuse the ParmsGetConfiguration holder
     * from getPermissions, so a field added to or removed from that holder affects all three
     * operations.
     */
    OperationBehaviorConfigurationDTO[] getOperationBehavior(ParmsGetConfiguration parms) throws TeamRepositoryException;

    ExtensionDTO[] getOperationBehaviorExtensions(ParmsGetExtensions parms) throws TeamRepositoryException;


    PermissionConfigurationsForRoleDTO[] getPermissionsForAllRoles(ParmsGetConfiguration parms) throws TeamRepositoryException;

    PermissionsScopesForRoleDTO[] getConfiguredPermissionsScopes(ParmsGetConfiguredPermissionsScopes parms) throws TeamRepositoryException;

	TeamInvitationVariableDTO[] getTeamInvitationPredefinedVariables() throws TeamRepositoryException;
	
	 /**
	  * One of the two operations with no checked exception; it hands back the IServiceContext
	  * itself rather than a DTO.
	  */
	 IServiceContext getServiceContext();
	 
	 String getTeamInvitationFromGenerator(ParmsGetTeamInvitationFromGenerator parms) throws TeamRepositoryException;
	 
    InheritedPermissionsDTO getInheritedPermissions(ParmsGetInheritedPermissions parms) throws TeamRepositoryException;
    
	 DevelopmentLineDTO getTeamAreaDevelopmentLine(ParmsGetDevelopmentLines parms) throws TeamRepositoryException;

    /**
     * Shared holder for the three configuration reads. processAreaContext and context are plain
     * ints here, with no constants declared for them, unlike ParmsGetConfiguredPermissionsScopes.
     */
    final class ParmsGetConfiguration implements IParameterWrapper
    {
        /**
         * Adds no members to AbstractConfigurationReader.Context; it only gives that type a name
         * inside this holder.
         */
        static public interface Context extends AbstractConfigurationReader.Context
        {}

        public String processAreaItemId;
        public int processAreaContext;
        public int context;
        public String contextId;
        public String roleId;
        public String owningApplicationKey;
        public String processProviderUrl;
    }

    final class ParmsGetMembers implements IParameterWrapper
    {
        public String processAreaItemId;
        public int pageNum;
        public int pageSize;
        public String requestToken;
    }

    static final class ParmsProcessAreaWithLimits implements IParameterWrapper
    {
        public String processAreaItemId;
        public int maxMembers;
    }

    static final class ParmsGetProcessProviderContainers implements IParameterWrapper
    {
        public String filter;
    }
    
    static final class ParmsGetProcessProviderContainerInfo implements IParameterWrapper
    {
        public String owningApplicationKey;
        public String providerRootServicesUrl;
    }

    static final class ParmsGetAccessGroupsPaged implements IParameterWrapper
    {
        public int pageNum;
        public int pageSize;
        public String owningApplicationKey;
        /**
         * With these defaults, archived groups are not hidden, results are not limited to archived
         * groups, and private groups are hidden.
         */
        public boolean hideArchived = false;
        public boolean onlyArchived = false;
        public boolean hidePrivateGroup = true;
        public String nameFilter;
    }

    static final class ParmsGetAvailableAccessGroups implements IParameterWrapper
    {
        public String owningApplicationKey;
        public String nameFilter;
        /**
         * Holds 250 unless the caller sets another limit.
         */
        public int maxResults = 250;
    }

    static final class ParmsPostAccessGroup implements IParameterWrapper
    {
        public String itemId;
        public String stateId;
        public String owningApplicationKey;
        public String name;
        public String description;
        /**
         * Starts false, so a group is posted as non-private unless the caller sets it.
         */
        public boolean privateGroup = false;
        public String[] members;
    }

    static final class ParmsArchiveAccessGroup implements IParameterWrapper
    {
        public String itemId;
    }

    static final class ParmsRestoreAccessGroup implements IParameterWrapper
    {
        public String itemId;
    }

    static final class ParmsGetAccessGroup implements IParameterWrapper
    {
        public String itemId;
        /**
         * Starts false, so a caller that wants the members returned must set it.
         */
        public boolean includeMembers = false;
    }

    static final class ParmsGetConfigData implements IParameterWrapper
    {
        public String projectAreaUUID;
        public String[] configurationDataIds;
    }

    static final class ParmsGetProcessAreaHierarchies implements IParameterWrapper
    {
        public String owningApplicationKey;
        public String applicationRootServicesUrl;
        public boolean includeArchived;
    }

    static final class ParmsGetApplicationPublisher implements IParameterWrapper
    {
        public String owningApplicationKey;
    }
	
	static final class ParmsGetTeamAreasForUsers implements IParameterWrapper
    {
        public String[] userItemIds;
    }

    static final class ParmsGetConfiguredPermissionsScopes implements IParameterWrapper
    {
        /**
         * Values meant for processAreaContext, and the only constants declared in any holder here;
         * the other holders with a processAreaContext field use bare ints.
         */
        public static final int PROJECT = 1;
        public static final int TEAM = 2;
        public int processAreaContext;
        public String processAreaItemId;
    }

    static final class ParmsGetTeamInvitationFromGenerator implements IParameterWrapper
    {
    	public String processAreaItemId;
        /**
         * Unlike the holders that carry a processAreaContext int, this one marks a team area with
         * a boolean.
         */
        public boolean isTeamArea;
    }

    static final class ParmsGetInheritedPermissions implements IParameterWrapper
    {
        public String processAreaItemId;
        public int processAreaContext;
        public String roleId;
        public String owningApplicationKey;
        public String operationId;
        /**
         * The four activeScope arrays are independent fields; nothing in this holder ties their
         * lengths together, so any index pairing between them is up to the caller and the
         * implementation.
         */
        public int[] activeScopeContexts;
        public String[] activeScopeContextIds; 
        public boolean[] activeScopePermissionDefined;
        public boolean[] activeScopePermissionFinal;
    }
}
