package com.ibm.team.process.internal.service.web;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.IterationTypeDTO;
import com.ibm.team.process.internal.common.rest.ProcessDefinitionDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ProcessWebUIService extends AbstractService implements IProcessWebUIService, IServiceContext {

	private static final int MAX_PAGE_SIZE = 250 ;
	private static final int MAX_FILTER_USERS = 250 ;

	private static IItemQuery createAllProjectAreasQuery() {
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		return IItemQuery.FACTORY.newInstance(model);
	}
	
	private static IItemQuery createPredefinedProcessesQuery() {
		BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel processDefinitionQueryModel = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT ;
		IItemQuery processDefinitionQuery = IItemQuery.FACTORY.newInstance(processDefinitionQueryModel) ;
		return processDefinitionQuery ;
	}

	public ResultSetDTO getContributors(IProcessRestService.ParmsGetContributors parms) throws TeamRepositoryException {  
		// A null or negative page size is rejected before any query work; zero is allowed and
		// means the maximum page size.
		if (parms.pageSize == null || parms.pageSize < 0)
			throw new IllegalArgumentException(Messages.getClientString("ProcessWebUIService.IllegalPageSize")) ; //$NON-NLS-1$
		
		BaseContributorQueryModel.ContributorQueryModel contributorQueryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT; 
		
		IDataQuery query = IDataQuery.FACTORY.newInstance(contributorQueryModel); 
		query.select(contributorQueryModel.itemId(), contributorQueryModel.name());  
		
		IStringInputArg searchTerm = query.newStringArg();
		IPredicate namePredicate = contributorQueryModel.name()._ignoreCaseLike(searchTerm);  	
		IPredicate mailPredicate = contributorQueryModel.emailAddress()._ignoreCaseLike(searchTerm);  	
		IPredicate idPredicate = contributorQueryModel.userId()._ignoreCaseLike(searchTerm);  
		
		// Holds the query arguments in placeholder order; the first entry fills the one
		// search-term placeholder that is shared by the name, email and user id predicates.
		List argList = new ArrayList(); 
		argList.add(parms.searchTerm);
		
		IPredicate compositePredicate ;
		
		// Without a searchField, the term is matched against name, email and user id together; an
		// unknown field name is rejected instead of falling back to this.
		if (parms.searchField == null)
			compositePredicate = namePredicate._or(mailPredicate._or(idPredicate));
		else {
			if (parms.searchField.equals("name")) //$NON-NLS-1$
				compositePredicate = namePredicate ;
			else if (parms.searchField.equals("userId")) //$NON-NLS-1$
				compositePredicate = idPredicate ;
			else if (parms.searchField.equals("emailaddress")) //$NON-NLS-1$
				compositePredicate = mailPredicate ;
			else
				throw new IllegalArgumentException("The searchField field must be one of 'name', 'userId', or 'emailaddress'"); //$NON-NLS-1$
		} 
		
		if (parms.hideArchivedUsers) {
			IPredicate archivedPredicate = contributorQueryModel.archived()._isFalse(); 
			compositePredicate = compositePredicate._and(archivedPredicate); 
		}
		
		if (parms.hideAdminGuest) {
			// Each newStringArg adds a positional placeholder; the two values added to argList
			// below must follow the search term in this same order (ADMIN, then GUEST).
			IPredicate notAdmin = contributorQueryModel.userId()._notEq(query.newStringArg()); 
			IPredicate notGuest = contributorQueryModel.userId()._notEq(query.newStringArg()); 
			compositePredicate = compositePredicate._and(notAdmin._and(notGuest)); 
			argList.add("ADMIN"); //$NON-NLS-1$
			argList.add("GUEST"); //$NON-NLS-1$
		}

		if (parms.hideUnassigned) {
			// Created after any admin and guest placeholders, so "unassigned" must be appended
			// after those values.
			IPredicate notUnassigned = contributorQueryModel.userId()._notEq(query.newStringArg());
			compositePredicate = compositePredicate._and(notUnassigned);
			argList.add("unassigned"); //$NON-NLS-1$
		}

		if (parms.filterOutUsers != null) {
			try {
				List itemIdList = new ArrayList();
				List userIdList = new ArrayList();
				// An IOException while parsing the JSON is rethrown as a TeamRepositoryException
				// below.
				JSONArray filterArray = JSONArray.parse(new StringReader(parms.filterOutUsers));
				JSONObject[] filterObjects = (JSONObject[])filterArray.toArray(new JSONObject[filterArray.size()]);
				// Entries past the first 250 are ignored, so the query never gets more than 250
				// item-id and 250 user-id placeholders from this filter; an object with both keys
				// counts only as an itemId.
				for (int i = 0; i < filterObjects.length && i < MAX_FILTER_USERS; i++) {
					JSONObject filterObj = filterObjects[i];
					if (filterObj.containsKey("itemId")) //$NON-NLS-1$
						itemIdList.add(UUID.valueOf((String)filterObj.get("itemId"))); //$NON-NLS-1$
					else if (filterObj.containsKey("userId")) //$NON-NLS-1$
						userIdList.add(filterObj.get("userId")); //$NON-NLS-1$
				}
				if (itemIdList.size() > 0) {
					List iUuidArgs = new ArrayList();
					for (int i = 0; i < itemIdList.size(); i++) {
						iUuidArgs.add(query.newUUIDArg());
					}
					IPredicate itemIdFilter = contributorQueryModel.itemId()._in((IUUID[])iUuidArgs.toArray(new IUUID[iUuidArgs.size()]))._not();
					compositePredicate = compositePredicate._and(itemIdFilter);
					// Arguments bind to placeholders in the order the placeholders were created,
					// so these UUIDs must be appended in the same order as the newUUIDArg calls
					// above and after every earlier argument.
					argList.addAll(itemIdList);
				}
				if (userIdList.size() > 0) {
					List iStringInputArgs = new ArrayList();
					for (int i = 0; i < userIdList.size(); i++) {
						iStringInputArgs.add(query.newStringArg());
					}
					IPredicate userIdFilter = contributorQueryModel.userId()._in((IStringInputArg[])iStringInputArgs.toArray(new IStringInputArg[iStringInputArgs.size()]))._not();
					compositePredicate = compositePredicate._and(userIdFilter);
					// Appended after the item ids because the user-id placeholders were created
					// after the UUID placeholders.
					argList.addAll(userIdList);
				}
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		}

		ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO() ;
		
		IServerQueryService serverQueryService = getServerQueryService();
		query.orderByAscUsingLocale(contributorQueryModel.name());
		query.filter(compositePredicate);
		// A page size of zero means "no size given" and uses the maximum; larger requests are
		// capped, for example 1000 becomes 250.
		if (parms.pageSize == 0) {
			query.setResultLimit(MAX_PAGE_SIZE);
		}
		else {
			query.setResultLimit(Math.min(parms.pageSize, MAX_PAGE_SIZE));
		}
		IDataQueryResult contributorByNameResult = serverQueryService.queryData(query, argList.toArray());

		// Start index 0 keeps every row; the result limit set above already bounds how many
		// contributors are fetched, one repository fetch per row.
		IContributor[] contributors = fetchContributorInfo(contributorByNameResult, 0);
		// The count is the number of returned rows, not the total number of matching contributors.
		resultSet.setCount(contributors.length);
		for (IContributor curContrib : contributors) {
			resultSet.getElements().add(contribToDTO(curContrib, true));
		}
		return resultSet;
	}
	
	/**
	 * Rows before startIndex are read and dropped, so the returned array holds rows from
	 * startIndex onward. Column 0 must be the item id, which matches the select order used in
	 * getContributors.
	 */
	private IContributor[] fetchContributorInfo(IDataQueryResult 	queryResult, int	startIndex) throws TeamRepositoryException {
		List<IContributor> results = new ArrayList<IContributor>();
		int i = 0;
		while (queryResult.hasNext()) {
			IDataRow row = queryResult.nextDataRow();
			if (i >= startIndex) {
				IContributor currentContributor = null;
				UUID	contributorItemId = row.getUUID(0);
				IContributorHandle contributorHandle = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(contributorItemId, null);			
				currentContributor = (IContributor)getRepoItemService().fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
				results.add(currentContributor);
			}
			i++;
		}
		
		return results.toArray(new IContributor[results.size()]);
	}
	
	public ProcessDefinitionDTO[] getAllProcessDefinitions(IProcessRestService.ParmsGetAllProcessDefinitions parmsGetAllProcessDefinitions) throws TeamRepositoryException {

		// create a query for process definitions
		IItemQuery processDefinitionsQuery = createPredefinedProcessesQuery();
		
		// query the process definitions for the specified process application 
		String owningApplicationKey = parmsGetAllProcessDefinitions.owningApplicationKey;
		// The key is resolved before it is bound so that the query filters on the resolved value.
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey,this);
		IPredicate predicate = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT.owningApplicationKey()._eq(processDefinitionsQuery.newStringArg());
		processDefinitionsQuery.filter(predicate);
		
		int resultBatchSize = 20;
		IItemQueryPage processPage = (IItemQueryPage)getQueryService().queryItems(processDefinitionsQuery, new Object[] { owningApplicationKey }, resultBatchSize);

		// collect the handles of the first batch and any subsequent batches
		List processDefinitionHandles = new ArrayList();
		// Starts true so the first page, which was already fetched, is always collected before
		// hasNext is checked.
		boolean hasNext = true;
		while (hasNext) {
			
			// process items in the result
			processDefinitionHandles.addAll(processPage.getItemHandles());

			// next page
			hasNext = processPage.hasNext();
			if (hasNext) {
				// Each later batch continues from the server token and next start position, so the
				// whole result is collected 20 handles at a time.
				processPage = (IItemQueryPage)getQueryService().fetchPage(processPage.getToken(), processPage.getNextStartPosition(), resultBatchSize);
			}
		}

		List<ProcessDefinitionDTO> processDefDTOs = processDefinitionsToDTOs(processDefinitionHandles);
		
		ProcessDefinitionDTO[] rDtos = processDefDTOs.toArray(new ProcessDefinitionDTO[ processDefDTOs.size()]);
		return rDtos;
	}

	
	public ResultSetDTO getProcessDefinitions(IProcessRestService.ParmsGetProcessDefinitions parms) throws TeamRepositoryException {
		
		ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
		
		String owningApplicationKey = parms.owningApplicationKey;
		
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey,this);
		
		IProcessRestService.ParmsGetAllProcessDefinitions parm = new IProcessRestService.ParmsGetAllProcessDefinitions();
		parm.owningApplicationKey = owningApplicationKey;
		
		//if we don't have a page size, execute the traditional query, right through the whole list.
		Integer pageSize = parms.pageSize;
		// With no page size the full, unsorted list is returned, and the count is the number of
		// definitions.
		if (pageSize == null) {
			
			ProcessDefinitionDTO[] allDefinitions = getAllProcessDefinitions(parm);
			resultSet.setCount(allDefinitions.length);
			resultSet.getElements().addAll(Arrays.asList(allDefinitions));
			return resultSet;
		}

		//we have a page size, so let's page the results.
		//create the page query for the page size and query it.
		IItemQuery query = IItemQuery.FACTORY.newInstance(BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT);	
		IPredicate predicate = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT.owningApplicationKey()._eq(query.newStringArg());
		query.filter(predicate);
		query.orderByAscUsingLocale(BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT.name());

		IItemQueryPage processPage = (IItemQueryPage)getQueryService().queryItems(query, new Object[] { owningApplicationKey}, pageSize);
		// The count is the total number of matches, not the size of the page returned.
		resultSet.setCount(processPage.getResultSize());

		//if we're on the first page (or don't have a pageNum), there is no need to fetch the page to get started
		//otherwise, fetch the page into our current processPage reference so our subsequent tasks will execute them against our new page
		if (parms.pageNum == null || parms.pageNum == 0) {
			//if the result set is bigger than the page size, fetch the first page.
			if (processPage.getResultSize() > pageSize) {
				processPage = (IItemQueryPage)getQueryService().fetchPage(processPage.getToken(), 0, pageSize);
			}
			//else the processPage we have is already page 0 of the results
		} else if (parms.pageNum * pageSize >= processPage.getResultSize()) {
			throw new TeamRepositoryException(Messages.getClientString("ProcessWebUIService.PageIndexTooHigh")); //$NON-NLS-1$
		} else {
			// The start position is pageNum * pageSize, which is an item offset and not a page
			// index.
			processPage = (IItemQueryPage)getQueryService().fetchPage(processPage.getToken(), parms.pageNum * pageSize, pageSize);				
		}


		//create the dtos and add the the result set's elements
		List<ProcessDefinitionDTO> processDefDTOs = processDefinitionsToDTOs(processPage.getItemHandles());
		resultSet.getElements().addAll(processDefDTOs);

		//return the results!
		return resultSet;
	}
	
	public DevelopmentLineDTO[] getProjectDevelopmentLines(IProcessRestService.ParmsGetDevelopmentLines parms) throws TeamRepositoryException {
		LinkedList<DevelopmentLineDTO> developmentLineDTOs = new LinkedList<DevelopmentLineDTO>();
		
		IDevelopmentLineHandle selectedDevelopmentLineHandle = null;
		IProjectAreaHandle projectAreaHandle = null;
		// context 2: the item id names a team area
		if (parms.processAreaContext == 2) {
			// Get all development lines in the project containing the team
			ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
			ITeamArea teamArea = (ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
			// Used below only to mark the team's current timeline in the returned list.
			selectedDevelopmentLineHandle = getProcessServerService().getDevelopmentLine(teamArea);
			projectAreaHandle = teamArea.getProjectArea();
		} else {
			projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
		}
	
		IProjectArea projectArea = (IProjectArea)getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		IDevelopmentLineHandle developmentLineHandles[] = projectArea.getDevelopmentLines();
		IDevelopmentLineHandle projectTimeline = projectArea.getProjectDevelopmentLine();
		
		for (IDevelopmentLineHandle handle : developmentLineHandles) {
			// An archive check fetches the line once, and building the DTO fetches it again.
			if (parms.includeArchived || !isArchived(handle)) {
				DevelopmentLineDTO developmentLineDTO = createDevelopmentLineDTO(handle);
				developmentLineDTO.setCurrentSelectedTimeline(false);
				if ((parms.processAreaContext == 2) && selectedDevelopmentLineHandle != null &&
					handle.sameItemId(selectedDevelopmentLineHandle)) {
					// Indicate if this is the "current" timeline for this team
					developmentLineDTO.setCurrentSelectedTimeline(true);
				} 
				
				// The project timeline is moved to the front; all other lines keep the project's
				// order.
				if (projectTimeline != null && projectTimeline.getItemId().getUuidValue().equals(developmentLineDTO.getItemId())) {
					developmentLineDTO.setProjectTimeline(true);
					developmentLineDTOs.addFirst(developmentLineDTO);		
				} else {
					developmentLineDTO.setProjectTimeline(false);
					developmentLineDTOs.add(developmentLineDTO);		
				}
			}
		}
		
		return developmentLineDTOs.toArray(new DevelopmentLineDTO[ developmentLineDTOs.size()]);		
	}

	@Override
	public DevelopmentLineDTO getTeamAreaDevelopmentLine(IProcessRestService.ParmsGetDevelopmentLines parms) throws TeamRepositoryException {
		IDevelopmentLineHandle selectedDevelopmentLineHandle = null;
		if (parms.processAreaContext == 2) {
			// Get the assigned development line for the team area
			ITeamAreaHandle 		teamAreaHandle 	= 	(ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
			ITeamArea 				teamArea 		 	= 	(ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
			selectedDevelopmentLineHandle 					= 	getProcessServerService().getDevelopmentLine(teamArea);
			
			if (selectedDevelopmentLineHandle != null && (parms.includeArchived || !isArchived(selectedDevelopmentLineHandle))) {
				// fill in the DevelopmentLineDTO with the data from 'selectedDevelopmentLineHandle'
				return createDevelopmentLineDTO(selectedDevelopmentLineHandle);
			} 
		}
		// If nothing was found, was archived or the context was not a team area, an empty DTO is
		// returned instead of null.
		return RestFactory.eINSTANCE.createDevelopmentLineDTO();
	}
	
	private boolean isArchived(IDevelopmentLineHandle developmentLineHandle) throws TeamRepositoryException {
		IDevelopmentLine developmentLine = (IDevelopmentLine)getRepoItemService().fetchItem(developmentLineHandle, IRepositoryItemService.COMPLETE);
		return developmentLine.isArchived();
	}
	
	private DevelopmentLineDTO createDevelopmentLineDTO(IDevelopmentLineHandle handle) throws TeamRepositoryException {
		DevelopmentLineDTO developmentLineDTO = RestFactory.eINSTANCE.createDevelopmentLineDTO();
		IDevelopmentLine developmentLine = (IDevelopmentLine)getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		developmentLineDTO.setId(developmentLine.getId());
		developmentLineDTO.setItemId(developmentLine.getItemId().getUuidValue());
		developmentLineDTO.setStateId(developmentLine.getStateId().getUuidValue());
		developmentLineDTO.setLabel(developmentLine.getLabel());
		developmentLineDTO.setStartDate(developmentLine.getStartDate());
		developmentLineDTO.setEndDate(developmentLine.getEndDate());
		developmentLineDTO.setArchived(developmentLine.isArchived());
		IIterationHandle currentIterationHandle = developmentLine.getCurrentIteration();
		if (currentIterationHandle != null) {
			developmentLineDTO.setCurrentIterationItemId(currentIterationHandle.getItemId().getUuidValue());
		}
		IDescription desc = developmentLine.getDescription();
		if (desc != null) {
			developmentLineDTO.setSummary(desc.getSummary());
			IContent details = desc.getDetails();
			// Content is decoded as UTF-8, and the platform default charset is used only if UTF-8
			// is unsupported.
			if (details != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				getContentService().retrieveContent(details, stream);
				try {
					developmentLineDTO.setDescription(stream.toString("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					developmentLineDTO.setDescription(stream.toString());
				}
			}
			else {
				// Without details, the description is set to an empty string; without any
				// description, only the summary is set and the description is left unset.
				developmentLineDTO.setDescription(""); //$NON-NLS-1$
			}
		}
		else {
			developmentLineDTO.setSummary(""); //$NON-NLS-1$
		}
		return developmentLineDTO;
	}

	public IterationTypeDTO[] getIterationTypes(IProcessRestService.ParmsGetIterationTypes parms) throws TeamRepositoryException {
		List iterationTypeDTOs = new ArrayList();
		
		IProjectAreaHandle projectAreaHandle = null;
		// Iteration types always come from the project area, even when the id names a team area.
		if (parms.processAreaContext == 2) {
			ITeamAreaHandle 		teamAreaHandle 	= 	(ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);
			ITeamArea 				teamArea 		 = 	(ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
			projectAreaHandle = teamArea.getProjectArea();
			
		} else {
			projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);	
		}
		
		IProjectArea projectArea = (IProjectArea)getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
				
		for (IIterationTypeHandle handle : projectArea.getIterationTypes()) {
			IIterationType iterationType = (IIterationType)getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
			if (!iterationType.isArchived() || parms.includeArchived) {
				iterationTypeDTOs.add(toIterationTypeDTO(iterationType, true));
			}
		}
		
		//Inherited iteration types
		for (IIterationType iterationType : getProcessService().getInheritedIterationTypes(projectArea)) {
			if (!iterationType.isArchived() || parms.includeArchived) {
				iterationTypeDTOs.add(toIterationTypeDTO(iterationType, false));
			}
		}
		
		return (IterationTypeDTO[]) iterationTypeDTOs.toArray(new IterationTypeDTO[ iterationTypeDTOs.size()]);
	}

}
