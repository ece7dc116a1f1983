package com.ibm.team.process.internal.service.tests.testcases;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.internal.common.Iteration;
import com.ibm.team.process.internal.common.model.settings.OperationPermissionsConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsRoleElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.rest.IterationDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.tests.ProcessSpecificationModelTests;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.counters.ICounter;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

@Secure
public class ProcessWebUIServiceTests extends AbstractProcessServerTest {
    /**
     * Test basic web ui get iterations, don't include archived ones
     * @throws Exception 
     */
    public void testGetIterationsForTeamAreaIncludeArchivedFalse() throws Exception {
        // The spec and state files are looked up by test name, so each iteration test reads its
        // own process layout.
        IProcessDefinition processDef =this.createProcessDefinition(
                this.getTestName(), constructProcessSpecificationFileName(), constructProcessStateFileName());
        
        IProjectArea projectArea = this.createProjectArea(this.getTestName(), this.getTestName(), processDef);
        
        IItemsResponse response = this.getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();
        // A project area has no development lines or iterations until it is initialized.
        this.assertEmptyProjectArea(projectArea);
        
        // initialize the project area so that its iterations are created
        // it creates two iterations by default
        response = this.getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // mark the last iteration as archived
        IDevelopmentLineHandle[] devLines = projectArea.getDevelopmentLines();
        // Only the first development line is used. The team area below is rooted on it, so its
        // iterations are the ones the web UI returns.
        IDevelopmentLine devLine = (IDevelopmentLine) this.getRepoItemService().fetchItem(
                devLines[0],
                IRepositoryItemService.COMPLETE);
        
        IIterationHandle[] iterationHandles = devLine.getIterations();
        // The last iteration is archived, so with two iterations index 0 stays active and index 1
        // becomes archived.
        Iteration iteration = (Iteration) this.getRepoItemService().fetchItem(
                iterationHandles[iterationHandles.length - 1],
                IRepositoryItemService.COMPLETE);
        
        IObjectsResponse objResponse = this.getProcessService().archiveProcessItem(iteration);
        // Severity 0 means the archive operation reported no problem; later assertions rely on the
        // archive having taken effect.
        assertEquals(0, objResponse.getOperationReport().getSeverity());
        
        // make a team area rooted on the development line
        projectArea = (IProjectArea) projectArea.getWorkingCopy();
        ITeamArea teamArea = this.createTeamArea(projectArea, this.getTestName(), this.getTestName());
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        hierarchy.addRoot(teamArea, devLines[0]);
        // The project area and the team area are saved together, because the hierarchy in the
        // project area refers to the new team area.
        this.getProcessService().saveProcessItems(new IProcessItem[]{projectArea, teamArea});
        
        // call web ui to get iterations for team area uuid
        IProcessRestService.ParmsGetIterations parms = new IProcessRestService.ParmsGetIterations();
        parms.uuid = teamArea.getItemId().getUuidValue();
        // With includeArchived false, only iterations that are not archived are expected back.
        parms.includeArchived = false;
        IterationDTO[] iterations = this.getProcessWebUIService().getTeamAreaIterations(parms);
        
        // Of the two default iterations one was archived, so exactly one should remain.
        assertEquals(1, iterations.length);
        
        // make sure the non-archived iteration got returned
        assertEquals("testGetIterationsForTeamAreaIncludeArchivedFalse.id_0", iterations[0].getId());
        assertEquals("testGetIterationsForTeamAreaIncludeArchivedFalse.label_0", iterations[0].getLabel());
        assertFalse(iterations[0].isArchived());
    }
    
    /**
     * Test basic web ui get iterations, include archived ones
     * @throws Exception 
     */
    public void testGetIterationsForTeamAreaIncludeArchived() throws Exception {
        IProcessDefinition processDef =this.createProcessDefinition(
                this.getTestName(), constructProcessSpecificationFileName(), constructProcessStateFileName());
        
        IProjectArea projectArea = this.createProjectArea(this.getTestName(), this.getTestName(), processDef);
        
        IItemsResponse response = this.getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();
        this.assertEmptyProjectArea(projectArea);
        
        // initialize the project area so that its iterations are created
        // it creates two iterations by default
        response = this.getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // mark the last iteration as archived
        IDevelopmentLineHandle[] devLines = projectArea.getDevelopmentLines();
        IDevelopmentLine devLine = (IDevelopmentLine) this.getRepoItemService().fetchItem(
                devLines[0],
                IRepositoryItemService.COMPLETE);
        
        IIterationHandle[] iterationHandles = devLine.getIterations();
        Iteration iteration = (Iteration) this.getRepoItemService().fetchItem(
                iterationHandles[iterationHandles.length - 1],
                IRepositoryItemService.COMPLETE);
        
        IObjectsResponse objResponse = this.getProcessService().archiveProcessItem(iteration);
        assertEquals(0, objResponse.getOperationReport().getSeverity());
        
        // make a team area rooted on the development line
        projectArea = (IProjectArea) projectArea.getWorkingCopy();
        ITeamArea teamArea = this.createTeamArea(projectArea, this.getTestName(), this.getTestName());
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        hierarchy.addRoot(teamArea, devLines[0]);
        this.getProcessService().saveProcessItems(new IProcessItem[]{projectArea, teamArea});
        
        // call web ui to get iterations for team area uuid
        IProcessRestService.ParmsGetIterations parms = new IProcessRestService.ParmsGetIterations();
        parms.uuid = teamArea.getItemId().getUuidValue();
        // With includeArchived true, archived iterations are returned as well, still in
        // development line order.
        parms.includeArchived = true;
        IterationDTO[] iterations = this.getProcessWebUIService().getTeamAreaIterations(parms);
        
        // Both default iterations come back: index 0 active and index 1 archived.
        assertEquals(2, iterations.length);
        
        // make sure both the non-archived and the archived iteration got returned
        assertEquals("testGetIterationsForTeamAreaIncludeArchived.id_0", iterations[0].getId());
        assertEquals("testGetIterationsForTeamAreaIncludeArchived.label_0", iterations[0].getLabel());
        assertFalse(iterations[0].isArchived());
        
        assertEquals("testGetIterationsForTeamAreaIncludeArchived.id_1", iterations[1].getId());
        assertEquals("testGetIterationsForTeamAreaIncludeArchived.label_1", iterations[1].getLabel());
        assertTrue(iterations[1].isArchived());
    }
    
    /**
     * Test getting iterations, including archived nested iterations
     * @throws Exception 
     */
    public void testGetIterationsForTeamAreaIncludeArchivedNestedIterations() throws Exception {
        IProcessDefinition processDef =this.createProcessDefinition(
                this.getTestName(), constructProcessSpecificationFileName(), constructProcessStateFileName());
        
        IProjectArea projectArea = this.createProjectArea(this.getTestName(), this.getTestName(), processDef);
        
        IItemsResponse response = this.getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();
        this.assertEmptyProjectArea(projectArea);
        
        // initialize the project area so that its iterations are created
        response = this.getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // mark the last iteration as archived
        IDevelopmentLineHandle[] devLines = projectArea.getDevelopmentLines();
        IDevelopmentLine devLine = (IDevelopmentLine) this.getRepoItemService().fetchItem(
                devLines[0],
                IRepositoryItemService.COMPLETE);
        
        IIterationHandle[] iterationHandles = devLine.getIterations();
        // This process layout has a single top-level iteration with one child. The last handle is
        // therefore that top-level iteration, and archiving it is checked against the child below.
        Iteration iteration = (Iteration) this.getRepoItemService().fetchItem(
                iterationHandles[iterationHandles.length - 1],
                IRepositoryItemService.COMPLETE);
        
        IObjectsResponse objResponse = this.getProcessService().archiveProcessItem(iteration);
        assertEquals(0, objResponse.getOperationReport().getSeverity());
        
        // make a team area rooted on the development line
        projectArea = (IProjectArea) projectArea.getWorkingCopy();
        ITeamArea teamArea = this.createTeamArea(projectArea, this.getTestName(), this.getTestName());
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        hierarchy.addRoot(teamArea, devLines[0]);
        this.getProcessService().saveProcessItems(new IProcessItem[]{projectArea, teamArea});
        
        // call web ui to get iterations for team area uuid
        IProcessRestService.ParmsGetIterations parms = new IProcessRestService.ParmsGetIterations();
        parms.uuid = teamArea.getItemId().getUuidValue();
        parms.includeArchived = true;
        IterationDTO[] iterations = this.getProcessWebUIService().getTeamAreaIterations(parms);
        
        // Only the top-level iteration appears in the array. Its children are reached through
        // getIterations on the DTO.
        assertEquals(1, iterations.length);

        assertEquals("testGetIterationsForTeamAreaIncludeArchivedNestedIterations.id", iterations[0].getId());
        assertEquals("testGetIterationsForTeamAreaIncludeArchivedNestedIterations.label", iterations[0].getLabel());
        assertTrue(iterations[0].isArchived());
        List nestedIterations = iterations[0].getIterations();
        assertEquals(1, nestedIterations.size());
        IterationDTO nestedIterationDTO = (IterationDTO) nestedIterations.get(0);
        assertEquals("testGetIterationsForTeamAreaIncludeArchivedNestedIterations.nested.id", nestedIterationDTO.getId());
        assertEquals("testGetIterationsForTeamAreaIncludeArchivedNestedIterations.nested.label", nestedIterationDTO.getLabel());
        // The nested iteration is reported as archived even though only its parent was passed to
        // archiveProcessItem.
        assertTrue(nestedIterationDTO.isArchived());
    }
    
    /**
     * construct the process specification file name used for this test
     * @return the process specification file name associated with this test
     */
    private String constructProcessSpecificationFileName() {
        // The resulting name has the form "<testName>.spec".
        return constructTestFilePath(getTestName() + ".spec");
    }
    
    /**
     * construct the process state file name used for this test
     * @return the process state file name associated with this test
     */
    private String constructProcessStateFileName() {
        return constructTestFilePath(getTestName() + ".state");
    }

	public void testCreateProjectArea() throws Exception {
		IProcessDefinition definition = this.createProcessDefinition();
		IProcessWebUIService service = this.getProcessWebUIService();
		
		// Create parameter block
		IProcessRestService.ParmsPostProjectArea parms = new IProcessRestService.ParmsPostProjectArea();
		// The itemId "new" asks postProjectArea to create a project area instead of updating an
		// existing one.
		parms.itemId = "new";
		parms.description = "Project Description";
		parms.name        = "Project Name";
		parms.summary     = "Project Summary";
		// The new project area is bound to the process definition created above, identified by its
		// UUID string.
		parms.processUuid = definition.getItemId().getUuidValue();

		IProjectArea projectArea  = null;
		try
		{
			String uuid = service.postProjectArea(parms);
			// postProjectArea returns only the UUID string, so a handle is built from it to fetch
			// the saved item.
			IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
			
			projectArea = forceGetProjectArea(projectAreaHandle);

			assertNotNull(projectArea);
			assertEquals(parms.name, projectArea.getName());

			IDescription desc = projectArea.getDescription();
			assertNotNull(desc);
			assertEquals(parms.summary, desc.getSummary());
			
			IContent details = desc.getDetails();
			assertNotNull(details);
			
            ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
            // The description is stored as content. Both sides are turned into UTF-8 bytes so the
            // comparison covers the stored text and not object identity.
            resultStream.write(parms.description.getBytes("UTF-8"));


            ByteArrayOutputStream descStream = new ByteArrayOutputStream();
            this.getContentService().retrieveContent(desc.getDetails(), descStream);
			
			assertTrue("The description value was not assigned correctly", resultStream.toString("UTF-8").equals(descStream.toString("UTF-8")));
		}
		finally 
		{
			// The project area is deleted even when an assertion fails, but only if it was
			// fetched.
			if ( projectArea != null)
			    this.getProcessService().deleteProcessItem(projectArea, true);
		}
	}
	
	public void testPostProjectAreaGrantingProjectConfigurationPermissions() throws Exception
	{
		// changeType 0 edits the project configuration permissions; 1 to 4 target team
		// configuration, development line, iteration type and iteration respectively.
		postProjectAreaGranting(0);
	}
	
    public void testPostProjectAreaUpdatesPermissionsCounters() throws Exception
    {
        // Permission counters are cleared first, so a count of 1 below comes only from this single
        // post.
        ICounterService counterService = getCounterServiceAndClearPermissionsCounters();
        postProjectAreaGranting(0);
        IRangeCounter projectUpdateCounter = (IRangeCounter) counterService.getCounter("Process Permissions","change permissions during project save", "Time Spent (ms)");
        assertNotNull(projectUpdateCounter);
        // A single project save that changes permissions should record exactly one timing sample.
        assertEquals(1,projectUpdateCounter.getCount());
        // checking that the team save counter stays null tells if the two types of counters get switched up
        assertNull(counterService.getCounter("Process Permissions","change permissions during team save", "Time Spent (ms)"));
    }

    private ICounterService getCounterServiceAndClearPermissionsCounters() {
        // All counters in the "Process Permissions" group are deleted, so tests that read them see
        // no samples left from earlier tests.
        ICounterService counterService = (ICounterService) getService(ICounterService.class);
        ICounter[] countersByGroup = counterService.getCountersByGroup("Process Permissions");
        for (ICounter counter : countersByGroup)
        {
            counterService.deleteCounter(counter);
        }
        return counterService;
    }


    public void testPostProjectAreaPermissionsCountersPermissionsNotChanged() throws Exception
    {
        ICounterService counterService = getCounterServiceAndClearPermissionsCounters();
        // This post only adds a link and changes no permissions, so neither permission counter
        // should be created.
        postProjectAreaWithLinks(true, 1);
        
        assertNull(counterService.getCounter("Process Permissions","change permissions during project save", "Time Spent (ms)"));
        assertNull(counterService.getCounter("Process Permissions","change permissions during team save", "Time Spent (ms)"));
    }
    
    public void testPostProjectAreaGrantingWithExplanationProjectConfigurationPermissions() throws Exception
    {
        String explanation = "explanation is";
        // The explanation is sent with the granted operation and should come back as that
        // operation's description in the compiled specification.
        ProcessSpecificationModel model = postProjectAreaGranting(0,explanation, false);
        PermissionsRoleElement roleElement = ProcessSpecificationModelTests.assertRole("default", (PermissionsElement)model.getProjectConfiguration().getPermissions());
        OperationPermissionsConfiguration operation = 
            ProcessSpecificationModelTests.assertOperation("test.fake.operation", roleElement);
        assertEquals("operation explanation is incorrect", explanation, operation.getDescription());
    }
    
    public void testPostProjectAreaGrantingSettingFinalProjectConfigurationPermissions() throws Exception
    {
        // The final flag is sent as true; postProjectArea then runs the usual grant assertions.
        postProjectAreaGranting(0, null, true);
    }
    
	public void testPostProjectAreaGrantingTeamConfigurationPermissions() throws Exception
	{
		postProjectAreaGranting(1);
	}

	public void testPostProjectAreaGrantingDevelopmentLinePermissions() throws Exception
	{
		postProjectAreaGranting(2);
	}
	public void testPostProjectAreaGrantingIterationTypePermissions() throws Exception
	{
		postProjectAreaGranting(3);
	}
	public void testPostProjectAreaGrantingIterationPermissions() throws Exception
	{
		postProjectAreaGranting(4);
	}

	public void testPostProjectAreaRevokingDevelopmentLinePermissions() throws Exception
	{
		// Revoking is exercised only for development line, iteration type and iteration, types 2
		// to 4.
		postProjectAreaRevoking(2);
	}
	public void testPostProjectAreaRevokingIterationTypePermissions() throws Exception
	{
		postProjectAreaRevoking(3);
	}
	public void testPostProjectAreaRevokingIterationPermissions() throws Exception
	{
		postProjectAreaRevoking(4);
	}
	
    public void testPostProjectAreaAddingLinks() throws Exception
    {
        postProjectAreaWithLinks(true, 3);
    }
    
    public void testPostProjectAreaAddingLink() throws Exception
    {
        postProjectAreaWithLinks(true, 1);
    }
    
    public void testPostProjectAreaRemovingLinks() throws Exception
    {
        // The removal tests pass false as the add flag, with one link or with several.
        postProjectAreaWithLinksRemove(false, 3);
    }
    
    public void testPostProjectAreaRemovingLink() throws Exception
    {
        postProjectAreaWithLinksRemove(false, 1);
    }

    private void postProjectAreaGranting(int changeType) throws Exception
	{
		// Null explanation and null final flag mean neither key is put into the operation change.
		postProjectAreaGranting(changeType,null, null);
	}
	
	private ProcessSpecificationModel postProjectAreaGranting(int changeType, String explanation, Boolean finalFlag) throws Exception
	{
		String roleId = "default";
		String id = "default";
		String operationId = "test.fake.operation";
		String actionPath = "any";
		String iterationId = "development2";
		String iterationId2 = "development3";
		String iterationId3 = "development4";
		
		// The three iteration ids are joined with the "~#_~#" separator into one nested path,
		// "development2~#_~#development3~#_~#development4". The innermost id names the target
		// iteration.
		ConfigurationPath iterationPath = new ConfigurationPath(iterationId + "~#_~#" + iterationId2 + "~#_~#" + iterationId3);
		
		// This helper always grants. Revocation goes through postProjectArea with grant set to
		// false.
		return postProjectArea(true, changeType, id, roleId, operationId, iterationPath, actionPath, explanation, finalFlag);
	}
	
	private ProcessSpecificationModel postProjectArea(boolean grant, int changeType, String id, String roleId, String operationId, ConfigurationPath iterationPath, String actionPath, String explanation, Boolean finalFlag)
	throws Exception
	{
		// Each post starts from the default project area. Its itemId and stateId identify the item
		// and state being updated.
		setupDefaultProjectArea();
		// Create parameter block
		IProcessRestService.ParmsPostProjectArea parms = new IProcessRestService.ParmsPostProjectArea();
		parms.itemId = this.fProjectArea.getItemId().getUuidValue();
		parms.stateId = this.fProjectArea.getStateId().getUuidValue();
		
		// The request forms a chain: role id maps to operation id, which maps to a list of
		// changes, each holding action paths.
		JSONObject changed = new JSONObject();
		JSONObject permissionChanges = new JSONObject();
		JSONArray rolesArray = new JSONArray();
		rolesArray.add(roleId);
		
		JSONObject roleToOperations = new JSONObject();
		
		JSONObject operationChanges = new JSONObject();
		
		JSONObject operationChange = new JSONObject();
		
		JSONArray rolePaths = new JSONArray();
		rolePaths.add(actionPath);
		operationChange.put("actionPaths", rolePaths);
		
		JSONArray changes = new JSONArray();
		changes.add(operationChange);
		
		operationChanges.put(operationId,changes);
		roleToOperations.put(roleId, operationChanges);
		
		
		if (grant)
		{
			// The same permissionChanges object is put under either "granted" or "revoked".
			// configureParms receives it together with roleToOperations, so it must be filled
			// there for the change to have any effect.
			changed.put("granted",permissionChanges);
		}
		else
		{
			changed.put("revoked", permissionChanges);
		}
		// The optional keys are added only when given, so a null leaves the server default in
		// place.
		if (finalFlag != null)
		    operationChange.put("final", finalFlag); 
		// Tests for the web UI process service: iteration listing for team areas, and project area
		// creation and updates through postProjectArea.
		if (explanation != null)
		    operationChange.put("explanation", explanation);
		
		// changeType selects which configuration (project, team, development line, iteration type
		// or iteration) the change is placed under. id and the path string locate it.
		this.configureParms(changeType, parms, changed, permissionChanges, roleToOperations, id, iterationPath.toString());
		
		String uuid = this.getProcessWebUIService().postProjectArea(parms);
		
		IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
		// The project area is fetched again after the post, because the compiled specification in
		// the process data is produced by the save.
		this.fProjectArea = forceGetProjectArea(projectAreaHandle);
		
		Map data = this.fProjectArea.getProcessData();
		// The compiled process XML is read from the process data under this key. The permissions
		// are checked there rather than in the request.
		IContent specification = (IContent) data.get("com.ibm.team.internal.process.40.compiled.xml");
		String specificationXML = createStringFromContent(specification);
		ProcessSpecificationModel model = this.createProcessSpecificationModel(specificationXML);
		// The permissions are read from the same configuration that configureParms targeted, so
		// grant and check always address the same place.
		PermissionsElement permissions = this.getPermissions(changeType, id, iterationPath, model);

		if (grant)
			ProcessSpecificationModelTests.assertCorrectActionGranted(roleId, operationId, actionPath, permissions);
		else
			ProcessSpecificationModelTests.assertActionsRevoked(roleId, operationId, permissions);
		return model;
	}

    private void postProjectAreaWithLinks(boolean addLinks, int numberOfLinks) throws Exception
    {
        setupDefaultProjectArea();
        // Create parameter block
        IProcessRestService.ParmsPostProjectArea parms = new IProcessRestService.ParmsPostProjectArea();
        parms.itemId = this.fProjectArea.getItemId().getUuidValue();
        parms.stateId = this.fProjectArea.getStateId().getUuidValue();
        
        JSONArray added = new JSONArray();

        String linkType = "someLinkType";
        String linkLabel = "newLink";
        String targetUrl = "someUrl";
        String targetServicesUrl = targetUrl;

        // An index suffix makes every field unique, for example "someLinkType0", "newLink0",
        // "someUrl0". A swapped or reordered link then fails the assertions.
        for (int i=0 ; i < numberOfLinks; i++)
        {
            JSONObject link = new JSONObject();
            link.put("linkType", linkType+i);
            link.put("label", linkLabel + i);
            link.put("targetUrl", targetUrl + i);
            link.put("targetServicesUrl",targetServicesUrl+i);
            added.add(link);
        }
        JSONObject jsonLinks = new JSONObject();
        jsonLinks.put("add", added);
        // Links are sent as a JSON string of the form {"add":[...]}, separate from the permission
        // changes.
        parms.jsonLinks =  jsonLinks.toString();
        String uuid = this.getProcessWebUIService().postProjectArea(parms);
        
        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
        this.fProjectArea = forceGetProjectArea(projectAreaHandle);
        
        IProjectLinkHandle[] projectLinks = this.fProjectArea.getProjectLinks();
        // The link count must equal numberOfLinks. This also assumes the default project area
        // starts with no links.
        assertEquals("incorrect number of project links",numberOfLinks,projectLinks.length);
        
        for(int i=0; i<numberOfLinks ; i++){
            // Links are expected back in the order they were added, so index i is compared with
            // the values sent at index i.
            IProjectLink projectLink = (IProjectLink) getRepoItemService().fetchItem(projectLinks[i],null);
            assertEquals("Incorrect link type", linkType+i, projectLink.getLinkType());
            assertEquals("incorrect link label", linkLabel+i, projectLink.getLabel());
            assertEquals("incorrect link target url",targetUrl+i, projectLink.getTargetUrl());
            assertEquals("incorrect link target services url",targetServicesUrl+i, projectLink.getTargetServicesUrl());
        }
    }
}
