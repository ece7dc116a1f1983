package com.ibm.team.process.internal.service.tests.testcases;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.settings.OperationPermissionsConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionsRoleElement;
import com.ibm.team.process.internal.common.rest.ContributorDTO;
import com.ibm.team.process.internal.common.rest.ProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.tests.ProcessSpecificationModelTests;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.process.internal.service.web.Messages;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.internal.counters.ICounterService;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Map;

@Secure
public class ProcessWebUIServiceTests extends AbstractProcessServerTest
{
    public void testPostTeamAreaExceptionDueToBadAdminData() throws Exception
    {   
        IProcessWebUIService ps = getProcessWebUIService();
        IProcessRestService.ParmsPostTeamArea input = new IProcessRestService.ParmsPostTeamArea();
        input.itemId = "new";
        // A unique artifact id is not valid JSON, so parsing the admins parameter fails before any
        // team area is created; the message names the offending parameter.
        input.jsonAdmins = createTestArtifactId("Unparseable");
        
        try
        {
            ps.postTeamArea(input);
            fail();
        }
        catch(TeamRepositoryException e)
        {
            assertEquals(e.getMessage(), NLS.bind(
                Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "teamAreaParms.jsonAdmins"));   //$NON-NLS-2$          
        }
    }
        
    public void testPostTeamAreaExceptionDueToBadParentProcessArea() throws Exception
    {   
        IProcessWebUIService ps = getProcessWebUIService();
        IProcessRestService.ParmsPostTeamArea input = new IProcessRestService.ParmsPostTeamArea();
        input.itemId = "new";
        // As with the admins test, an unparseable parent makes the post fail and the message names
        // jsonParentProcessArea.
        input.jsonParentProcessArea = createTestArtifactId("Unparseable");
        
        try
        {
            ps.postTeamArea(input);
            fail();
        }
        catch(TeamRepositoryException e)
        {
            assertEquals(e.getMessage(), NLS.bind(
                Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "teamAreaParms.jsonParentProcessArea"));   //$NON-NLS-2$          
        }
    }       
    
    public void testPostTeamAreaCreateTeamAreaUnderProjectArea() throws Exception
    {
        IProcessRestService.ParmsPostTeamArea parms = new IProcessRestService.ParmsPostTeamArea();

        setupDefaultProjectArea();
        IProcessWebUIService ps = getProcessWebUIService();
        
        parms.itemId = "new";
        parms.description = "Team Description";
        parms.name = "Team Name";
        parms.summary = "Team Summary";
        // The first development line of the default project area is used because a team area must
        // be tied to a development line of its project.
        parms.developmentLineUuid = fProjectArea.getDevelopmentLines()[0].getItemId().getUuidValue();
        
        // The parent is named by its type and item id in JSON; type projectArea makes the new team
        // area a direct child of the project area.
        parms.jsonParentProcessArea = 
                "{ " + 
                "\"type\": \"projectArea\", " +
                "\"itemId\": \"" + fProjectArea.getItemId().getUuidValue() + "\" }";   //$NON-NLS-2$
                
        parms.contentPath = createTestArtifactId("contentPath");
         
        ITeamArea teamarea = null;
        try
        {
            String uuid = ps.postTeamArea(parms);
            
            teamarea = forceGetTeamArea(uuid);
            
            assertNotNull(teamarea); 
            
            assertEquals(parms.name, teamarea.getName());
            assertEquals(parms.contentPath, teamarea.getProcessContentPath());
            IDescription desc = teamarea.getDescription();
            assertNotNull(desc);
            assertEquals(parms.summary, desc.getSummary());
            IContent content = desc.getDetails();
            assertNotNull(content);
            
            // Verify description value
            ByteArrayOutputStream target = new ByteArrayOutputStream();
            // The description is stored as content rather than a string, so it is compared
            // byte-for-byte as UTF-8 after retrieval.
            target.write(parms.description.getBytes("UTF-8"));  //$NON-NLS-2$
            ByteArrayOutputStream source = new ByteArrayOutputStream();
            getContentService().retrieveContent(desc.getDetails(), source);
            assertTrue("The description value was not assigned correctly", target.toString("UTF-8").equals(source.toString("UTF-8")));  //$NON-NLS-2$  //$NON-NLS-2$           
       }
        finally
        {
            // The created team area is deleted even when an assertion fails so that later tests
            // see the same default project area.
            if (teamarea != null)
            {
                getProcessService().deleteProcessItem(teamarea, true);
            }
        }
    }
    
    public void testPostTeamAreaCreateTeamAreaUnderTeamArea() throws Exception
    {
        IProcessRestService.ParmsPostTeamArea parms = new IProcessRestService.ParmsPostTeamArea();

        setupDefaultProjectArea();
        IProcessWebUIService ps = getProcessWebUIService();
        
        parms.itemId = "new";
        parms.description = "Team Description";
        parms.name = "Team Name";
        parms.summary = "Team Summary";
        parms.developmentLineUuid = fProjectArea.getDevelopmentLines()[0].getItemId().getUuidValue();
        
        // Type teamArea with the first existing team area's id nests the new team area under that
        // team area.
        parms.jsonParentProcessArea = 
                "{ " + 
                "\"type\": \"teamArea\", " +
                "\"itemId\": \"" + ((ITeamAreaHandle) fProjectArea.getTeamAreas().get(0)).getItemId().getUuidValue() + "\" }";   //$NON-NLS-2$
                
        parms.contentPath = createTestArtifactId("contentPath");
         
        ITeamArea teamarea = null;
        try
        {
            String uuid = ps.postTeamArea(parms);
            
            teamarea = forceGetTeamArea(uuid);
            
            assertNotNull(teamarea); 
            
            assertEquals(parms.name, teamarea.getName());
            assertEquals(parms.contentPath, teamarea.getProcessContentPath());
            IDescription desc = teamarea.getDescription();
            assertNotNull(desc);
            assertEquals(parms.summary, desc.getSummary());
            IContent content = desc.getDetails();
            assertNotNull(content);
            
            // Verify description value
            ByteArrayOutputStream target = new ByteArrayOutputStream();
            target.write(parms.description.getBytes("UTF-8"));  //$NON-NLS-2$
            ByteArrayOutputStream source = new ByteArrayOutputStream();
            getContentService().retrieveContent(desc.getDetails(), source);
            assertTrue("The description value was not assigned correctly", target.toString("UTF-8").equals(source.toString("UTF-8")));  //$NON-NLS-2$  //$NON-NLS-2$           
       }
        finally
        {
            if (teamarea != null)
            {
                getProcessService().deleteProcessItem(teamarea, true);
            }
        }
    }    
    
    public void testPostTeamAreaModifyDevelopmentLineOnly() throws Exception
    {
        setupDefaultProjectArea();
        IProcessService processService = 
                (IProcessService) getService(IProcessService.class);
         
        ITeamArea existingTeamArea = (ITeamArea) 
        processService.findProcessArea((new URI(fProjectArea.getName() + 
                "/" + "Beaverton")).toString(), null);  //$NON-NLS-2$
        
        IProcessRestService.ParmsPostTeamArea parms = new IProcessRestService.ParmsPostTeamArea();
        parms.itemId = existingTeamArea.getItemId().getUuidValue();
        parms.stateId = existingTeamArea.getStateId().getUuidValue();
        parms.developmentLineUuid = fProjectArea.getDevelopmentLines()[0].getItemId().getUuidValue();
        
        IProcessWebUIService ps = getProcessWebUIService();
        String uuid = ps.postTeamArea(parms);
        
        ITeamArea updatedteamArea = forceGetTeamArea(uuid);
        assertNotNull(updatedteamArea);
        
        // This reads the state id from the handle fetched before the post, not from the updated
        // area, so it only confirms the stored stateId was echoed back; a change of development
        // line alone is not checked for a new state.
        String updatedStateId = existingTeamArea.getStateId().getUuidValue();
        assertEquals(parms.itemId, uuid);
        assertEquals(parms.stateId, updatedStateId);
    }    
    
    public void testPostTeamAreaModifyDevelopmentLineAndSummary() throws Exception
    {
        setupDefaultProjectArea();
        IProcessService processService = 
                (IProcessService) getService(IProcessService.class);
         
        ITeamArea existingTeamArea = (ITeamArea) 
        processService.findProcessArea((new URI(fProjectArea.getName() + 
                "/" + "Beaverton")).toString(), null);  //$NON-NLS-2$
        
        IProcessRestService.ParmsPostTeamArea parms = new IProcessRestService.ParmsPostTeamArea();
        parms.summary = createTestArtifactId("summary");
        
        parms.itemId = existingTeamArea.getItemId().getUuidValue();
        parms.stateId = existingTeamArea.getStateId().getUuidValue();
        parms.developmentLineUuid = fProjectArea.getDevelopmentLines()[0].getItemId().getUuidValue();
        
        IProcessWebUIService ps = getProcessWebUIService();
        String uuid = ps.postTeamArea(parms);
        
        ITeamArea updatedTteamArea = forceGetTeamArea(uuid);
        assertNotNull(updatedTteamArea);
        
        String updatedStateId = updatedTteamArea.getStateId().getUuidValue();
        assertEquals(parms.itemId, uuid);
        // Changing the summary must produce a new state id, unlike the development-line-only case
        // above, which compares against the pre-post handle.
        assertNotEquals(parms.stateId, updatedStateId);
    }

    /**
     * Posts an explanation for the saveSyncRule operation of the default role
     * on a team area without customization and checks that it is stored.
     * @throws Exception
     */
    public void testPostTeamAreaSettingExplanationWhenNotPreviouslyConfigured() throws Exception{
        setupDefaultProjectArea();
        String roleId = "default"; //$NON-NLS-2$
        String id = "development"; //$NON-NLS-2$
        String iterationId = "development"; //$NON-NLS-2$
        ConfigurationPath iterationPath = new ConfigurationPath(iterationId);
        String operationId = "com.ibm.team.interop.server.saveSyncRule";
        String explanation = "BOOM"; //$NON-NLS-2$
        // The first flag selects whether the operation is also granted; with false no action path
        // is given, so only the explanation is posted.
        TeamCustomizationModel updatedCust = postTeamArea(false,1, id, roleId, operationId,iterationPath,"",explanation,null);
        PermissionsRoleElement permissions =  ProcessSpecificationModelTests.assertRole(roleId, updatedCust.getPermissions());
        OperationPermissionsConfiguration  permission = ProcessSpecificationModelTests.assertOperation(operationId,permissions);
        String errorMsg = "operation explanation is incorrect"; //$NON-NLS-2$
        assertEquals(errorMsg, explanation, permission.getDescription());
    }

    /**
     * Grants the saveSyncRule operation to the default role and posts an
     * explanation for it on a team area without customization, then checks
     * that the explanation is stored.
     * @throws Exception
     */
    public void testPostTeamAreaSettingExplanationAndGrantingWhenNotPreviouslyConfigured() throws Exception{
        setupDefaultProjectArea();
        String roleId = "default"; //$NON-NLS-2$
        String id = "development"; //$NON-NLS-2$
        String iterationId = "development"; //$NON-NLS-2$
        ConfigurationPath iterationPath = new ConfigurationPath(iterationId);
        String operationId = "com.ibm.team.interop.server.saveSyncRule";
        String explanation = "BOOM"; //$NON-NLS-2$
        String actionPath = "any";
        // Granting needs an action path; "any" grants every action of the operation along with the
        // explanation.
        TeamCustomizationModel updatedCust = postTeamArea(true,1, id, roleId, operationId,iterationPath,actionPath,explanation,null);

        PermissionsRoleElement permissions =  ProcessSpecificationModelTests.assertRole(roleId, updatedCust.getPermissions());
        OperationPermissionsConfiguration  permission = ProcessSpecificationModelTests.assertOperation(operationId,permissions);
        String errorMsg = "operation explanation is incorrect"; //$NON-NLS-2$
        assertEquals(errorMsg, explanation, permission.getDescription());
    }
    
    /**
     * Posts an explanation for the saveSyncRule operation of the contributor role
     * on a team area that already has a team customization, and checks that it is stored.
     * @throws Exception
     */
    public void testPostTeamAreaSettingExplanation() throws Exception{
        setupDefaultProjectArea();
        ITeamArea teamArea = (ITeamArea) ((IProcessService) getService(IProcessService.class)).findProcessArea(
                (new URI(fProjectArea.getName() + "/" + "Beaverton")).toString(),  //$NON-NLS-2$
                null);
        IContent folder = createContentFromFile("testData/team_customization2.xml"); //$NON-NLS-2$
        // The customization file gives the team area existing permissions, so this covers updating
        // a configured area instead of creating the first customization.
        teamArea = (ITeamArea) setProcessCustomization(teamArea, folder);
        
        String roleId = "contributor"; //$NON-NLS-2$
        String id = "development"; //$NON-NLS-2$
        String iterationId = "development"; //$NON-NLS-2$
        ConfigurationPath iterationPath = new ConfigurationPath(iterationId);
        String operationId = "com.ibm.team.interop.server.saveSyncRule";
        String explanation = "BOOM"; //$NON-NLS-2$
        TeamCustomizationModel updatedCust = postTeamArea(false,1, id, roleId, operationId,iterationPath,"",explanation,null);
        PermissionsRoleElement permissions =  ProcessSpecificationModelTests.assertRole(roleId, updatedCust.getPermissions());
        OperationPermissionsConfiguration  permission = ProcessSpecificationModelTests.assertOperation(operationId,permissions);
        String errorMsg = "operation explanation is incorrect"; //$NON-NLS-2$
        assertEquals(errorMsg, explanation, permission.getDescription());
    }
    
    /**
     * Grants the saveSyncRule operation to the contributor role and posts an
     * explanation for it on a team area that already has a team customization,
     * then checks that the explanation is stored.
     * @throws Exception
     */
    public void testPostTeamAreaSettingExplanationAndGranting() throws Exception{
        setupDefaultProjectArea();
        ITeamArea teamArea = (ITeamArea) ((IProcessService) getService(IProcessService.class)).findProcessArea(
                (new URI(fProjectArea.getName() + "/" + "Beaverton")).toString(),  //$NON-NLS-2$
                null);
        IContent folder = createContentFromFile("testData/team_customization2.xml"); //$NON-NLS-2$
        teamArea = (ITeamArea) setProcessCustomization(teamArea, folder);
        
        String roleId = "contributor"; //$NON-NLS-2$
        String id = "development"; //$NON-NLS-2$
        String iterationId = "development"; //$NON-NLS-2$
        ConfigurationPath iterationPath = new ConfigurationPath(iterationId);
        String operationId = "com.ibm.team.interop.server.saveSyncRule";
        String explanation = "BOOM"; //$NON-NLS-2$
        String actionPath = "any";
        TeamCustomizationModel updatedCust = postTeamArea(true,1, id, roleId, operationId,iterationPath,actionPath,explanation,null);

        PermissionsRoleElement permissions =  ProcessSpecificationModelTests.assertRole(roleId, updatedCust.getPermissions());
        OperationPermissionsConfiguration  permission = ProcessSpecificationModelTests.assertOperation(operationId,permissions);
        String errorMsg = "operation explanation is incorrect"; //$NON-NLS-2$
        assertEquals(errorMsg, explanation, permission.getDescription());
    }
    
    /**
     * Posts the final flag for the saveSyncRule operation of the contributor role
     * on a team area that already has a team customization.
     * @throws Exception
     */
    public void testPostTeamAreaSettingFinal() throws Exception{
        setupDefaultProjectArea();
        ITeamArea teamArea = (ITeamArea) ((IProcessService) getService(IProcessService.class)).findProcessArea(
                (new URI(fProjectArea.getName() + "/" + "Beaverton")).toString(),  //$NON-NLS-2$
                null);
        IContent folder = createContentFromFile("testData/team_customization2.xml"); //$NON-NLS-2$
        teamArea = (ITeamArea) setProcessCustomization(teamArea, folder);
        
        String roleId = "contributor"; //$NON-NLS-2$
        String id = "development"; //$NON-NLS-2$
        String iterationId = "development"; //$NON-NLS-2$
        ConfigurationPath iterationPath = new ConfigurationPath(iterationId);
        String operationId = "com.ibm.team.interop.server.saveSyncRule";
        // Only the final flag is posted; no explanation is passed, so nothing is checked beyond
        // the post succeeding.
        postTeamArea(false,1, id, roleId, operationId,iterationPath,"",null,true);
    }
    
    /**
     * Posts the final flag for the saveSyncRule operation of the default role
     * on a team area without customization.
     * @throws Exception
     */
    public void testPostTeamAreaSettingFinalWhenNotPreviouslyConfigured() throws Exception{
        setupDefaultProjectArea();
        String roleId = "default"; //$NON-NLS-2$
        String id = "development"; //$NON-NLS-2$
        String iterationId = "development"; //$NON-NLS-2$
        ConfigurationPath iterationPath = new ConfigurationPath(iterationId);
        String operationId = "com.ibm.team.interop.server.saveSyncRule"; //$NON-NLS-2$
        // Same as the configured case but on an area with no customization, so the post must
        // create one to hold the final flag.
        postTeamArea(false,1, id, roleId, operationId,iterationPath,"",null,true);
    }

    public void testPostTeamAreaAddingRoleWhenNotCustomized() throws Exception
    {
        setupDefaultProjectArea();
        
        IProcessRestService.ParmsPostTeamArea parms = new IProcessRestService.ParmsPostTeamArea();
        ITeamArea teamArea = (ITeamArea) ((IProcessService) getService(IProcessService.class)).findProcessArea(
                (new URI(fProjectArea.getName() + "/" + "Beaverton")).toString(),  //$NON-NLS-2$
                null);
        
        // The permissions counters are cleared first so that any counter seen after the post comes
        // from this save only.
        ICounterService counterService = getCounterServiceAndClearPermissionsCounters();

        parms.itemId = teamArea.getItemId().getUuidValue();
        parms.stateId = teamArea.getStateId().getUuidValue();

        JSONObject jsonRoles = new JSONObject();
        JSONArray jsonAddedRoles = new JSONArray();
        jsonRoles.put("definedRoles", jsonAddedRoles);
        JSONObject jsonAddedRole = new JSONObject();
        jsonAddedRole.put("id", "new_role");
        jsonAddedRole.put("label", "new_role");
        jsonAddedRole.put("cardinality", 1);
        jsonAddedRoles.add(jsonAddedRole);

        parms.jsonRoles = jsonRoles.toString();

        String uuid = getProcessWebUIService().postTeamArea(parms);
        teamArea = forceGetTeamArea(uuid);
        
        Map processData = teamArea.getProcessData();
        // The team customization is stored as raw XML content under this process data key and is
        // parsed back to check the added role.
        IContent content = (IContent)processData.get("com.ibm.team.internal.process.settings.xml");
        String xml = createStringFromContent(content);
        TeamCustomizationModel customization = createTeamCustomizationModel(xml);
        // The area had no customization before, so the posted role must be the only role
        // definition.
        assertTrue(customization.getRoleDefinitions() != null && customization.getRoleDefinitions().length == 1);
        assertEquals("new_role", customization.getRoleDefinitions()[0].getId());

        // Adding a role definition alone must not trigger the permission-change work during a
        // project or team save; a counter only exists once that work has run, so both stay null.
        assertNull(counterService.getCounter("Process Permissions", "change permissions during project save", "Time Spent (ms)"));   //$NON-NLS-2$//$NON-NLS-3$
        assertNull(counterService.getCounter("Process Permissions", "change permissions during team save", "Time Spent (ms)"));   //$NON-NLS-2$//$NON-NLS-3$
    }
    
    /**
     * Builds a path under the web UI service test data folder, e.g. "roles" gives
     * testData/processWebUIService/roles.xml.
     */
    private String constructTestFilePath(String fileName)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("testData/processWebUIService/");
        sb.append(fileName);
        sb.append(".xml");
        return sb.toString();
    }
    
    /**
     * Test the creation and retrieval of project areas scoped to an application
     */
    public void testCreateProjectAreaApplicationScoped() throws Exception
    {
        IProcessDefinition processDef = createProcessDefinition();
        IProcessWebUIService ps = getProcessWebUIService();
        String owningApplicationKey = "fc9c1cf7-c0e2-4dd8-926e-e987f1ddc7ca"; //$NON-NLS-2$
        
        // Save the count of areas not owned by app
        IProcessRestService.ParmsGetAllProjectAreas parmsGetAllProjectAreas = new IProcessRestService.ParmsGetAllProjectAreas();
        // The suffix guarantees a key no project area is owned by, so this count covers areas not
        // scoped to the application; it must rise by exactly one after the post.
        parmsGetAllProjectAreas.owningApplicationKey = owningApplicationKey + "_NotEqual";
        ProjectAreaDTO[] result = ps.getAllProjectAreas(parmsGetAllProjectAreas);
        int originalCount = result.length;
        
        IProcessRestService.ParmsPostProjectArea parms = new IProcessRestService.ParmsPostProjectArea();
        parms.itemId = "new";
        parms.description = "Project Description";
        parms.name = "Project Name";
        parms.summary = "Project Summary";
        parms.processUuid = processDef.getItemId().getUuidValue();
        parms.owningApplicationKey = owningApplicationKey;
        
        
        IProjectArea projectarea = null;
        try
        {
            String uuid = ps.postProjectArea(parms);
            
            IProjectAreaHandle handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
            projectarea = forceGetProjectArea(handle);
              
            assertNotNull(projectarea); 
            
            assertEquals(parms.name, projectarea.getName());
            IDescription desc = projectarea.getDescription();
            assertNotNull(desc);
            assertEquals(parms.summary, desc.getSummary());
            IContent content = desc.getDetails();
            assertNotNull(content);
            
            // Verify description value
            ByteArrayOutputStream target = new ByteArrayOutputStream();
            target.write(parms.description.getBytes("UTF-8"));  //$NON-NLS-2$
            ByteArrayOutputStream source = new ByteArrayOutputStream();
            getContentService().retrieveContent(desc.getDetails(), source);
            assertTrue("The description value was not assigned correctly", target.toString("UTF-8").equals(source.toString("UTF-8")));  //$NON-NLS-2$  //$NON-NLS-2$           
            
            parmsGetAllProjectAreas = new IProcessRestService.ParmsGetAllProjectAreas();
            parmsGetAllProjectAreas.owningApplicationKey = owningApplicationKey + "_NotEqual";
            result = ps.getAllProjectAreas(parmsGetAllProjectAreas);
            assertNotNull(result);
            // The application-scoped area is expected to show up in the query for a different
            // owning key, so areas owned by an application are still listed for other keys; a
            // strict filter would leave the count at originalCount.
            assertEquals(originalCount + 1, result.length); 
                   
            parmsGetAllProjectAreas.owningApplicationKey = owningApplicationKey;
            result = ps.getAllProjectAreas(parmsGetAllProjectAreas); 
            // Other runs may have left areas owned by the same key, so only a lower bound is
            // checked and the new uuid is looked for explicitly.
            assertTrue(result.length >= 1);
            boolean existed = false;
            for(ProjectAreaDTO dto : result)
            {
                if(dto.getItemId().equals(uuid)){
                    existed = true;
                    break;
                }
            }
            assertTrue(existed);    
              
       }
        finally
        {
            // The project area is removed even after a failed assertion so the unowned-area count
            // in later runs is not thrown off.
            if (projectarea != null)
            {
               getProcessService().deleteProcessItem(projectarea, true);
            }
        }
    }
    
    public void testGetContributorsWithSearchTerm() throws Exception {
        IProcessRestService.ParmsGetContributors params = new IProcessRestService.ParmsGetContributors();
        // The percent signs act as wildcards around the term, so any contributor whose name
        // contains it matches; at least two such contributors are expected to exist.
        params.searchTerm = "%TestJazzAdmin%";
        // A page size is required; the test with no page size expects an IllegalArgumentException.
        params.pageSize = 250 ;
        
        ResultSetDTO resultSet = getProcessWebUIService().getContributors(params);
        assertTrue(resultSet.getCount() >= 2);
        for (Object result : resultSet.getElements()) {
            assertTrue(((ContributorDTO)result).getName().contains("TestJazzAdmin"));
        }       
    }
    
    public void testGetContributorsWithIllegalInput() throws Exception {
        IProcessRestService.ParmsGetContributors params = new IProcessRestService.ParmsGetContributors();
        try 
        {
            // The parameters leave pageSize at its default, which the service rejects with the
            // IllegalPageSize message.
            getProcessWebUIService().getContributors(params);
            fail();
        } catch(IllegalArgumentException exception) {
            String message = Messages.getClientString("ProcessWebUIService.IllegalPageSize");
            assertEquals(message, exception.getMessage());
        }
    }
    
     /**
      * Checks that the project areas returned for a user id mark the area the user
      * is a member of as the user's own, and the uninitialized area as not.
      */
    public void testGetAllProjectAreasWithUserIdMemberOfProject() throws Exception {
        setupDefaultProjectArea(false);
        setupDefaultUnitializedProjectArea();
        
        IProcessRestService.ParmsGetAllProjectAreas params = new IProcessRestService.ParmsGetAllProjectAreas();
        params.userId = "TestJazzUser1";
        
        IContributorHandle userHandle =((IContributorService)
                getService(IContributorService.class)).fetchContributorByUserId(params.userId);
        
        // Process items are immutable once fetched; a working copy is needed to add a member, and
        // the saved copy replaces the field so later comparisons use the current state.
        fProjectArea = (IProjectArea) fProjectArea.getWorkingCopy();
        fProjectArea.addMember(userHandle);
        fProjectArea = (IProjectArea) getProcessService().saveProcessItem(fProjectArea)
                .getFirstClientItem();
        
        ProjectAreaDTO[] returnedAreas = getProcessWebUIService().getAllProjectAreas(params);
        
        // Both areas must appear even though the user is a member of only one, so the user id
        // marks ownership rather than filtering the list.
        assertTrue(returnedAreas.length > 0);
        boolean isDefaultProjectAreaFound = false;
        boolean isUninitializedProjectAreaFound = false;
        for (ProjectAreaDTO projectAreaDTO : returnedAreas) {
            if(projectAreaDTO.getName().equals(fProjectAreaName)) {
                isDefaultProjectAreaFound = true;
                assertEquals(fProjectArea.getItemId().getUuidValue(), projectAreaDTO.getItemId());
                // Membership in the default area marks it as the user's own, while the
                // uninitialized area, where the user was not added, must not be marked.
                assertTrue(projectAreaDTO.isMyProjectArea());
            }
            if(fUninitializedName.equals(projectAreaDTO.getName())) {
                isUninitializedProjectAreaFound = true;
                assertEquals(fUninitializedProjectArea.getItemId().getUuidValue(), projectAreaDTO.getItemId());
                assertFalse(projectAreaDTO.isMyProjectArea());
            }
        }
        
        assertTrue("fProjectArea not found in returned project areas!", isDefaultProjectAreaFound);
        assertTrue("Uninitialized project area not found in returned project areas!", isUninitializedProjectAreaFound);
    }
}
