package com.ibm.team.process.internal.service.web;

import com.ibm.icu.text.Collator;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.ProcessDefinitionTranslation;
import com.ibm.team.process.internal.common.TranslationEntry;
import com.ibm.team.process.internal.common.rest.ContributorDTO;
import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.PagedMembersDTO;
import com.ibm.team.process.internal.common.rest.ProcessAreaDTO;
import com.ibm.team.process.internal.common.rest.ProcessDefinitionDTO;
import com.ibm.team.process.internal.common.rest.ProcessRoleDTO;
import com.ibm.team.process.internal.common.rest.ProjectLinkDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.rest.TeamAreaDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.util.AbstractProcess;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ProcessWebUIService extends AbstractService implements IProcessWebUIService, IServiceContext {

	private List processDefinitionsToDTOs(List processDefinitionHandleList) throws TeamRepositoryException {
    	IProcessDefinitionHandle[] processDefinitionHandles = (IProcessDefinitionHandle[])processDefinitionHandleList.toArray(new IProcessDefinitionHandle[processDefinitionHandleList.size()]);
        ProcessDefinitionTranslation[] processDefinitionTranslations = getProcessDefinitionTranslationService().fetchWithTranslations(processDefinitionHandles);
        // Only the first client locale is used to build the display names of supported locales.
        Locale clientLocale = (Locale)getClientLocales().nextElement();
        List processDefinitionDTOs = new ArrayList();
        for(int i = 0; i < processDefinitionTranslations.length; i++){
        	ProcessDefinitionDTO processDefDTO = RestFactory.eINSTANCE.createProcessDefinitionDTO();
        	List internalTranslationEntries = processDefinitionTranslations[i].getInternalTranslationEntries();
        	Iterator iterator = internalTranslationEntries.iterator();
        	while (iterator.hasNext()){
               TranslationEntry entry = (TranslationEntry)iterator.next();
               // The entry tagged "defaultLocale" supplies the untranslated name and summary;
               // every other entry adds one element to each of four parallel lists, so index i in
               // supportedLocales, displayableLocales, translatedNames and translatedSummaries
               // refers to the same translation.
               if ("defaultLocale".equals(entry.getLocale())){ //$NON-NLS-1$
            	   processDefDTO.setDefaultName(entry.getName());
            	   processDefDTO.setDefaultSummary(entry.getSummary());
               } else {
            	   // Locale codes are sent in lowercase with hyphens, so "pt_BR" becomes "pt-br",
            	   // while the display name is built from the original underscore form.
            	   String locale = entry.getLocale().toLowerCase().replace("_", "-"); //$NON-NLS-1$ //$NON-NLS-2$
            	   processDefDTO.getSupportedLocales().add(locale);
            	   processDefDTO.getDisplayableLocales().add(stringToLocale(entry.getLocale(), "_").getDisplayName(clientLocale)); //$NON-NLS-1$
            	   processDefDTO.getTranslatedNames().add(entry.getName());
            	   processDefDTO.getTranslatedSummaries().add(entry.getSummary());
               }
        	}  
        	IProcessDefinition processDefinition = processDefinitionTranslations[i].getProcessDefinition();
        	processDefDTO.setName(processDefinition.getName());
        	processDefDTO.setItemId(processDefinition.getItemId().getUuidValue());
        	processDefDTO.setStateId(processDefinition.getStateId().getUuidValue());
        	processDefDTO.setProcessId(processDefinition.getProcessId());
        	IDescription processDescription = processDefinition.getDescription();
        	if (processDescription != null){
        		processDefDTO.setSummary(processDescription.getSummary());
        		IContent details = processDescription.getDetails();
        		if (details != null){
	            	ByteArrayOutputStream stream = new ByteArrayOutputStream();
					getContentService().retrieveContent(details, stream);
					try {
						// Stored details are decoded as UTF-8; the platform default charset is
						// only a fallback if UTF-8 cannot be named.
						processDefDTO.setDetails(stream.toString("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						processDefDTO.setDetails(stream.toString());
					}
        		}
        	}
        	processDefinitionDTOs.add(processDefDTO);
        }
		return processDefinitionDTOs;
	}

	private ContributorDTO contribToDTO(IContributor contrib, boolean addTeamAreas) throws TeamRepositoryException {
		return contribToDTO(contrib, null, null, addTeamAreas);
    }

	private ContributorDTO contribToDTO(IContributor contrib, IServerProcess serverProcess, IProcessArea processArea) throws TeamRepositoryException {
			return contribToDTO(contrib, serverProcess, processArea, false);
	}

	private ContributorDTO contribToDTO(IContributor contrib, IServerProcess serverProcess, IProcessArea processArea, boolean addTeamAreas) throws TeamRepositoryException {
		ContributorDTO contribDTO = RestFactory.eINSTANCE.createContributorDTO();
		contribDTO.setName(contrib.getName());
		contribDTO.setEmailAddress(contrib.getEmailAddress());
		contribDTO.setUserId(contrib.getUserId());
		contribDTO.setItemId(contrib.getItemId().getUuidValue());
		contribDTO.setArchived(contrib.isArchived());

		addRolesToContribDTO(contribDTO, contrib, serverProcess,
				processArea);
		if (addTeamAreas) {
			// Team areas are looked up with only the name property requested, which is all that is
			// copied into each DTO.
			ITeamArea[] teamAreas = getProcessService().findTeamAreas(contrib, null, new String[] { "name" }); //$NON-NLS-1$
			for (ITeamArea teamArea : teamAreas) {
				ProcessAreaDTO teamAreaDTO = RestFactory.eINSTANCE.createProcessAreaDTO();
				teamAreaDTO.setItemId(teamArea.getItemId().getUuidValue());
				teamAreaDTO.setName(teamArea.getName());
				contribDTO.getProcessAreas().add(teamAreaDTO);
			}
		}
		return contribDTO;
	}

	private void addRolesToContribDTO(ContributorDTO contribDTO,
			IContributorHandle contrib, IServerProcess serverProcess,
			IProcessArea processArea) throws TeamRepositoryException {
		// Roles are only listed when a process is given; the two-argument overloads pass null, so
		// contributors built through them carry no roles.
		if (serverProcess != null) {
			IRole[] availableRoles = serverProcess.getRoles(processArea);
			IRole[] roles = processArea.getRoleAssignments(contrib, availableRoles);
			if (roles != null) {
				for (int j = 0; j < roles.length; j++) {
					IRole aRole = roles[j];
					ProcessRoleDTO roleDTO = createRoleDTO(aRole);
					contribDTO.getProcessRoles().add(roleDTO);
				}
			}
			// The default role is appended to every contributor's role list after the explicitly
			// assigned roles, even when none are assigned or the assignment lookup returns null.
			contribDTO.getProcessRoles().add(createRoleDTO(AbstractProcess.fgDefaultRole));
		}
	}

	private ProcessRoleDTO createRoleDTO(IRole aRole) {
		ProcessRoleDTO roleDTO = RestFactory.eINSTANCE.createProcessRoleDTO();
		roleDTO.setDescription(aRole.getDescription());
		roleDTO.setId(aRole.getId());
		setRoleLabelInDTO(roleDTO, aRole);
		roleDTO.setCardinality(aRole.getCardinality());
		return roleDTO;
	}

	private ProjectLinkDTO projectLinkToDTO(IProjectLink projectLink) throws TeamRepositoryException{
		ProjectLinkDTO projectLinkDTO = RestFactory.eINSTANCE.createProjectLinkDTO();
		projectLinkDTO.setLabel(projectLink.getLabel());
		projectLinkDTO.setLinkType(projectLink.getLinkType());
		projectLinkDTO.setTargetConsumerRegistryURL(projectLink.getTargetConsumerRegistryUrl());
		projectLinkDTO.setTargetURL(projectLink.getTargetUrl());
        projectLinkDTO.setTargetServicesURL(projectLink.getTargetServicesUrl());
		projectLinkDTO.setItemId(projectLink.getItemId().getUuidValue());
		return projectLinkDTO;
	}

	private void setRoleLabelInDTO(ProcessRoleDTO roleDTO, IRole role) {
		// IRole2 offers a readable role name; older roles fall back to their id as label.
		if (role instanceof IRole2) {
			roleDTO.setLabel(((IRole2) role).getRoleName());
		} else {
			roleDTO.setLabel(role.getId());
		}
	}

	/**
	 * Sorts the given list in place and returns the same list for chaining.
	 */
	private List sortContribDTOs(List contributors) {
        // Sorting uses a locale-aware collator for the first server-side client locale, so names
        // order as the user's language expects rather than by raw character codes.
        final Collator collator = Collator.getInstance((Locale)ClientMessages.getLocales().nextElement());
		Collections.sort(contributors, new Comparator() {
			public int compare(Object o1, Object o2) {
				ContributorDTO a = (ContributorDTO) o1;
				ContributorDTO b = (ContributorDTO) o2;

				return collator.compare(a.getName(), b.getName());
			}
		});
		return contributors;
	}

	private List sortProjectLinkDTOs(List projectLinks) {
        final Collator collator = Collator.getInstance((Locale)ClientMessages.getLocales().nextElement());
		Collections.sort(projectLinks, new Comparator() {
			public int compare(Object o1, Object o2) {
				ProjectLinkDTO a = (ProjectLinkDTO) o1;
				ProjectLinkDTO b = (ProjectLinkDTO) o2;

				return collator.compare(a.getLabel(), b.getLabel());
			}
		});
		return projectLinks;
	}

	public TeamAreaDTO getTeamAreaByUUID(IProcessRestService.ParmsUUID teamAreaId) throws TeamRepositoryException {
		ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaId.uuid), null);
		ITeamArea teamArea = (ITeamArea) getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);

		// Integer.MAX_VALUE as the member limit asks getMembersPaged for one page holding every
		// member.
		return teamAreaToDTO(teamArea, Integer.MAX_VALUE);
	}

	public TeamAreaDTO getTeamAreaByUUIDWithLimitedMembers(ParmsProcessAreaWithLimits parms) throws TeamRepositoryException {
		ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);
		ITeamArea teamArea = (ITeamArea) getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);

		return teamAreaToDTO(teamArea, parms.maxMembers);
	}

	private TeamAreaDTO teamAreaToDTO(ITeamArea teamArea, int maxMembers) throws TeamRepositoryException {
		TeamAreaDTO teamAreaDTO = RestFactory.eINSTANCE.createTeamAreaDTO();
		// The access time records when this DTO was assembled on the server.
		teamAreaDTO.setAccessTime(new Timestamp(System.currentTimeMillis()));

		IServerProcess serverProcess = getProcessServerService().getServerProcess(teamArea);
		teamAreaDTO.setItemId(teamArea.getItemId().getUuidValue());
		teamAreaDTO.setStateId(teamArea.getStateId().getUuidValue());
		teamAreaDTO.setName(teamArea.getName());
		teamAreaDTO.setArchived(teamArea.isArchived());

		// store our team area properties
		IDescription teamAreaDescription = teamArea.getDescription();
		if (teamAreaDescription != null) {
			teamAreaDTO.setSummary(teamAreaDescription.getSummary());
			IContent details = teamAreaDescription.getDetails();
			if (details != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				getContentService().retrieveContent(details, stream);
				try {
					// Unlike the process definition conversion, a team area with no description or
					// no details gets empty strings rather than unset fields.
					teamAreaDTO.setDescription(stream.toString("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					teamAreaDTO.setDescription(stream.toString());
				}
			} else {
				teamAreaDTO.setDescription(""); //$NON-NLS-1$
			}
		} else {
			teamAreaDTO.setSummary(""); //$NON-NLS-1$
			teamAreaDTO.setDescription(""); //$NON-NLS-1$
		}
		String licenseInfo = getProcessAuthoringLicenses();
		teamAreaDTO.setLicenseInformation(licenseInfo);
		if (teamArea.getProcessContentPath() != null)
			teamAreaDTO.setContentPath(teamArea.getProcessContentPath());
		// process document
		ProcessDefinitionDTO processDefDTO = RestFactory.eINSTANCE.createProcessDefinitionDTO();
		// roles
		IRole[] roles = getDefinedRoles(teamArea);
		// Roles defined on this team area are added first with true, then roles of the parent area
		// with false, so the flag tells the client which roles are local and which are inherited.
		addProcessRoles(processDefDTO.getRoles(), roles, true);
		IRole[] inheritedRoles = getInheritedRoles(teamArea);
		addProcessRoles(processDefDTO.getRoles(), inheritedRoles, false);

		teamAreaDTO.setProcessDTO(processDefDTO);
		teamAreaDTO.setProcessHierarchy(getHierarchyForTeamObj(teamArea));

		// store our membership
		for (IContributorHandle curHandle : teamArea.getMembers()) {
			teamAreaDTO.getMemberIds().add(curHandle.getItemId().getUuidValue());
		}

		// A value of zero or less skips member paging entirely, leaving members and result token
		// unset while memberIds below is still filled from every handle.
		if (maxMembers > 0) {
			ParmsGetMembers params = new ParmsGetMembers();
			params.processAreaItemId = teamArea.getItemId().getUuidValue();
			params.pageSize = maxMembers;
			PagedMembersDTO result = getMembersPaged(params);
			teamAreaDTO.getMembers().addAll(result.getMembers().getElements());
			teamAreaDTO.setResultToken(result.getResultToken());
		}

		// get the admins
		IContributorHandle[] admins = teamArea.getAdministrators();
		List adminDTOs = new ArrayList();
		for (IContributorHandle curHandle : admins) {
			IContributor admin = (IContributor)getRepoItemService().fetchItem(curHandle, IRepositoryItemService.COMPLETE);
			// Admins are converted with the team area's process so each carries its roles in this
			// area.
			adminDTOs.add(contribToDTO(admin, serverProcess, teamArea));
		}
		teamAreaDTO.getAdmins().addAll(sortContribDTOs(adminDTOs));

		// if development line - what is the label
		IDevelopmentLine developmentLine = getProcessServerService().getDevelopmentLine(teamArea);
		if (developmentLine != null) {
			DevelopmentLineDTO developmentLineDTO = RestFactory.eINSTANCE.createDevelopmentLineDTO();
			developmentLineDTO.setItemId(developmentLine.getItemId().getUuidValue());
			developmentLineDTO.setLabel(developmentLine.getLabel());
			developmentLineDTO.setArchived(developmentLine.isArchived());
			IDescription desc = developmentLine.getDescription();

			if (desc != null) {
				developmentLineDTO.setSummary(desc.getSummary());
				IContent details = desc.getDetails();
				if (details != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					getContentService().retrieveContent(details, stream);
					try {
						developmentLineDTO.setDescription(stream.toString("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						developmentLineDTO.setDescription(stream.toString());
					}
				} else {
					developmentLineDTO.setDescription(""); //$NON-NLS-1$
				}
			} else {
				// A development line without a description gets an empty summary but no
				// description value.
				developmentLineDTO.setSummary(""); //$NON-NLS-1$
			}
			// is it the project's timeline
			IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
			IDevelopmentLineHandle projectTimeline = projectArea.getProjectDevelopmentLine();
			// Items are matched by UUID string, because the project's development line is only a
			// handle here; a project with no timeline set marks every line as not the project
			// timeline.
			if (projectTimeline != null && projectTimeline.getItemId().getUuidValue().equals(developmentLineDTO.getItemId())) {
				developmentLineDTO.setProjectTimeline(true);
			} else {
				developmentLineDTO.setProjectTimeline(false);
			}
			teamAreaDTO.setDevelopmentLine(developmentLineDTO);
		}

		return teamAreaDTO;
	}

	private IRole[] getInheritedRoles(ITeamArea teamArea) throws TeamRepositoryException {
		IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
		ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
		// A team area with no parent team in the hierarchy sits directly under the project area,
		// whose roles are then used as the inherited ones.
		ITeamAreaHandle parentTeamAreaHandle = hierarchy.getParent(teamArea);
		IProcessArea parentArea;
		if (parentTeamAreaHandle == null) {
			// the parent is the project area
			parentArea = projectArea;
		} else {
			parentArea = (IProcessArea) getRepoItemService().fetchItem(parentTeamAreaHandle, IRepositoryItemService.COMPLETE);
		}
		return getProcessServerService().getServerProcess(parentArea).getRoles(parentArea);
	}

	private List getHierarchyChildren(ITeamAreaHierarchy hierarchy, ITeamAreaHandle teamAreaHandle) throws TeamRepositoryException {

		List processAreaDTOList = new ArrayList();
		Set children = hierarchy.getChildren(teamAreaHandle);
		for (Iterator childIterator = children.iterator(); childIterator.hasNext();) {

			ITeamAreaHandle childHandle = (ITeamAreaHandle) childIterator.next();
			ITeamArea childTeamArea = (ITeamArea) getRepoItemService().fetchItem(childHandle, IRepositoryItemService.COMPLETE);
			ProcessAreaDTO processAreaDTO = RestFactory.eINSTANCE.createProcessAreaDTO();
			processAreaDTO.setItemId(childTeamArea.getItemId().getUuidValue());
			processAreaDTO.setName(childTeamArea.getName());
			// Recurses through every descendant, fetching each team area in full, so the cost
			// grows with the size of the subtree.
			processAreaDTO.getChildren().addAll(getHierarchyChildren(hierarchy, childHandle));
			processAreaDTO.setArchived(childTeamArea.isArchived());
			processAreaDTOList.add(processAreaDTO);
		}
		return processAreaDTOList;
	}

	public ProcessAreaDTO getProjectHierarchy(IProcessRestService.ParmsUUID projectAreaId) throws TeamRepositoryException {
		IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaId.uuid), null);
		IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		return getProjectObjHierarchy(projectArea);
	}

	private ProcessAreaDTO getProjectObjHierarchy(IProjectArea projectArea) throws TeamRepositoryException {
		// project area - this would just be a ProjectAreaDTO but we need
		// children
		ProcessAreaDTO processAreaDTO = RestFactory.eINSTANCE.createProcessAreaDTO();
		processAreaDTO.setItemId(projectArea.getItemId().getUuidValue());
		processAreaDTO.setName(projectArea.getName());
		processAreaDTO.setArchived(projectArea.isArchived());
		processAreaDTO.setInitialized(projectArea.isInitialized());

		// Then we have teamAreas & children
		ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
		// Only root team areas are attached directly to the project node; deeper levels come from
		// getHierarchyChildren.
		for (Iterator rootTeamIterator = hierarchy.getRoots().iterator(); rootTeamIterator.hasNext();) {
			ITeamAreaHandle teamHandle = (ITeamAreaHandle) rootTeamIterator.next();

			ITeamArea teamArea = (ITeamArea) getRepoItemService().fetchItem(teamHandle, IRepositoryItemService.COMPLETE);
			ProcessAreaDTO teamAreaDTO = RestFactory.eINSTANCE.createProcessAreaDTO();
			teamAreaDTO.setItemId(teamArea.getItemId().getUuidValue());
			teamAreaDTO.setName(teamArea.getName());
			teamAreaDTO.setArchived(teamArea.isArchived());

			teamAreaDTO.getChildren().addAll(getHierarchyChildren(hierarchy, teamHandle));

			processAreaDTO.getChildren().add(teamAreaDTO);
		}

		return processAreaDTO;
	}

	/**
	 * Returns the items of the given page and of all pages following it.
	 *
	 * @param page
	 * @return List of all items in the pages
	 * @throws TeamRepositoryException
	 */
	private List getAllItemsForPages(IItemQueryPage page) throws TeamRepositoryException {
		// The initial capacity is the query's total result size, a sizing hint only; the list
		// still grows if more items arrive.
		List results = new ArrayList(page.getResultSize());
		for (;;) {
			IItemHandle[] handles = (IItemHandle[]) page.getItemHandles().toArray(new IItemHandle[page.getItemHandles().size()]);
			// Permission-aware fetch returns only the items the caller may read, so the result can
			// hold fewer items than the page had handles.
			IFetchResult fetchResult = ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItemsPermissionAware(handles, IRepositoryItemService.COMPLETE);
			results.addAll(fetchResult.getRetrievedItems());
			if (!page.hasNext()) {
				break;
			}
			// Later pages are requested with Integer.MAX_VALUE as the page size, so everything
			// after the first page comes back in one fetch and the loop normally ends on the
			// second pass.
			page = (IItemQueryPage) getQueryService().fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
		}
		return results;
	}

}
