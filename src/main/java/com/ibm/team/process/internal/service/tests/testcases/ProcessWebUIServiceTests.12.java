package com.ibm.team.process.internal.service.tests.testcases;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.rest.OperationBehaviorConfigurationDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.IProcessInternalServerService;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.Map;

@Secure
public class ProcessWebUIServiceTests extends AbstractProcessServerTest {

    /**
     * Sets a process specification on the project area, then expects its two operation behavior
     * entries in order: the operation first, then its precondition.
     */
    public void testGetOperationBehaviorForProjectContext() throws Exception {
        setupDefaultProjectArea();
        // The specification file is chosen by test name, so renaming a test needs a matching file.
        setProcessSpecification(fProjectArea, createContentFromFile(constructTestFilePath(getTestName())));
        IProcessWebUIService.ParmsGetConfiguration parms = new IProcessWebUIService.ParmsGetConfiguration();
        parms.processAreaContext = 1;
        parms.processAreaItemId = fProjectArea.getItemId().getUuidValue();
        parms.context = 1;
        // The role id comes from getName(), so the roles in the test file must match the test
        // name.
        parms.roleId = getName();

        OperationBehaviorConfigurationDTO[] behavior = getProcessWebUIService().getOperationBehavior(parms);

        assertNotNull(behavior);
        assertEquals(2, behavior.length);
        assertEquals("com.ibm.team.process.internal.service.web.tests.project.operation", behavior[0].getId());
        // Only the suffix is checked because the returned id carries a prefix in front of the
        // precondition id.
        assertTrue(behavior[1].getId().endsWith("com.ibm.team.process.internal.service.web.tests.project.operation.precondition"));
    
        assertEquals("Precondition", behavior[1].getName());        
    }
    
    /**
     * Same check as the project case, but the behavior comes from a customization on the first
     * team area.
     */
    public void testGetOperationBehaviorForTeamContext() throws Exception {
        setupDefaultProjectArea();
        ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)fProjectArea.getTeamAreas().get(0);
        ITeamArea teamArea = forceGetTeamArea(teamAreaHandle);     
        // A customization, not a full specification, is set because the area is a team area.
        setProcessCustomization(teamArea, createContentFromFile(constructTestFilePath(getTestName())));
        IProcessWebUIService.ParmsGetConfiguration parms = new IProcessWebUIService.ParmsGetConfiguration();
        parms.processAreaItemId = teamArea.getItemId().getUuidValue();
        parms.processAreaContext = 2;
        parms.context = 2;
        parms.roleId = getName();

        OperationBehaviorConfigurationDTO[] behavior = getProcessWebUIService().getOperationBehavior(parms);

        assertNotNull(behavior);
        assertEquals(2, behavior.length);
        assertEquals("com.ibm.team.process.internal.service.web.tests.operation", behavior[0].getId());
        assertTrue(behavior[1].getId().endsWith("com.ibm.team.process.internal.service.web.tests.operation.followup"));
      
        assertEquals("Follow-up Action", behavior[1].getName());        
    }
    
    /**
     * The project area takes its process from a remote provider, so the lookup is done by
     * providerUrl and not by item id.
     */
    public void testGetOperationBehaviorForRemoteProvider() throws Exception {
        IProjectArea provider = createProcessProvider();
        try {
            provider = setProcessSpecification(provider, createContentFromFile(constructTestFilePath(getTestName())));
            String providerUrl = PublicProcessAreaURIHelper.makeProjectAreasURI(provider,((IProcessInternalServerService)getService(IProcessInternalServerService.class)).getServiceContext());
            // Calls to the provider URL on this same server need the friend entry, so it is added
            // before the project area points at the provider.
            addFriendToSelf();
            setupDefaultProjectArea();
            // A working copy is needed because saved items cannot be changed directly; the saved
            // result is reassigned.
            fProjectArea = (IProjectArea)fProjectArea.getWorkingCopy();
            ((ProjectArea)fProjectArea).setRemoteProcessProviderUrl(providerUrl);
            fProjectArea = (IProjectArea)getProcessService().saveProcessItem(fProjectArea).getFirstClientItem();
            // The provider cache is filled in the background, so the query must wait for it or the
            // behavior list could be empty.
            waitForProviderCacheToGetInitialized(((ProjectArea)fProjectArea).getRemoteProcessProvider());
           
            IProcessWebUIService.ParmsGetConfiguration parms = new IProcessWebUIService.ParmsGetConfiguration();
            parms.processAreaContext = 1;
            parms.processProviderUrl = providerUrl;
            parms.context = 6;

            OperationBehaviorConfigurationDTO[] behavior = getProcessWebUIService().getOperationBehavior(parms);

            assertNotNull(behavior);
            assertEquals(2, behavior.length);
            assertEquals("com.ibm.team.process.internal.service.web.tests.project.operation", behavior[0].getId());
            assertTrue(behavior[1].getId().endsWith("com.ibm.team.process.internal.service.web.tests.project.operation.precondition"));
        
            assertEquals("Precondition", behavior[1].getName());        
                
        } finally {
           // The provider is deleted in finally so a failed assertion does not leave it behind for
           // other tests.
           getProcessService().deleteProcessItem(provider, true);   
        }
    }
    
    
    /**
     * Posting the same timeline twice, first as the project timeline and then not, must toggle
     * only the project development line and never create a new predecessor state, since no
     * timeline field changes.
     */
    public void testPostProjectAreaTimelinesWithNoChange() throws Exception {
        IProcessDefinition definition = createProcessDefinition(getTestName(), constructProcessSpecificationFileName(), constructProcessStateFileName());
        fProjectArea = createProjectArea(getTestName(), getTestName(), definition);        
        IItemsResponse response = getProcessService().saveProcessItem(fProjectArea);
        fProjectArea = (IProjectArea)response.getFirstClientItem();
        
        // A freshly saved project area has a timeline but no project development line; the first
        // post is what sets it.
        assertNull(fProjectArea.getProjectDevelopmentLine());
        
        IItem items[] = getRepoItemService().fetchItems(fProjectArea.getDevelopmentLines(), IRepositoryItemService.COMPLETE);
        assertEquals(1, items.length);
        IDevelopmentLine timeline = (IDevelopmentLine)items[0];
        
        IProcessRestService.ParmsPostProjectArea postParms = new IProcessRestService.ParmsPostProjectArea();
        postParms.itemId = fProjectArea.getItemId().getUuidValue();
        // The current state ids of the project area and timeline are sent so the server can tell
        // whether they changed since they were read.
        postParms.stateId = fProjectArea.getStateId().getUuidValue();
        JSONObject newTimelineObject = new JSONObject();
        newTimelineObject.put("itemId", timeline.getItemId().getUuidValue());
        newTimelineObject.put("stateId", timeline.getStateId().getUuidValue());
        newTimelineObject.put("id", timeline.getId());
        newTimelineObject.put("name", timeline.getName());
        newTimelineObject.put("startDate", timeline.getStartDate());
        newTimelineObject.put("endDate", timeline.getEndDate());
        newTimelineObject.put("archived", timeline.isArchived());
        newTimelineObject.put("projectTimeline", true);
        // An empty currentIterationItemId and an empty iteration list mean the timeline keeps no
        // current iteration and no iterations are posted for it.
        newTimelineObject.put("currentIterationItemId", "");
        newTimelineObject.put("iterations", new JSONArray());
        postParms.jsonTimelines = new String[] {newTimelineObject.toString()};
        getProcessWebUIService().postProjectArea(postParms);
        
        
        // Refetched after each post, as later posts must carry the new state ids; reusing the
        // stale area would send outdated stateIds.
        fProjectArea = (IProjectArea)getRepoItemService().fetchItem(fProjectArea, IRepositoryItemService.COMPLETE);
        items = getRepoItemService().fetchItems(fProjectArea.getDevelopmentLines(), IRepositoryItemService.COMPLETE);
        assertEquals(1, items.length);
        timeline = (IDevelopmentLine)items[0];
        assertEquals(timeline.getItemId(), fProjectArea.getProjectDevelopmentLine().getItemId());
        // Marking a timeline as the project timeline is stored on the project area, so the
        // timeline itself keeps no predecessor state.
        assertNull(timeline.getPredecessorState());
        
        // A new parms object is built so the second post carries the state ids read after the
        // first one.
        postParms = new IProcessRestService.ParmsPostProjectArea();
        postParms.itemId = fProjectArea.getItemId().getUuidValue();
        postParms.stateId = fProjectArea.getStateId().getUuidValue();
        newTimelineObject = new JSONObject();
        newTimelineObject.put("itemId", timeline.getItemId().getUuidValue());
        newTimelineObject.put("stateId", timeline.getStateId().getUuidValue());
        newTimelineObject.put("id", timeline.getId());
        newTimelineObject.put("name", timeline.getName());
        newTimelineObject.put("startDate", timeline.getStartDate());
        newTimelineObject.put("endDate", timeline.getEndDate());
        newTimelineObject.put("archived", timeline.isArchived());
        newTimelineObject.put("projectTimeline", false);
        newTimelineObject.put("currentIterationItemId", "");
        newTimelineObject.put("iterations", new JSONArray());
        postParms.jsonTimelines = new String[] {newTimelineObject.toString()};
        getProcessWebUIService().postProjectArea(postParms);
       
        fProjectArea = (IProjectArea)getRepoItemService().fetchItem(fProjectArea, IRepositoryItemService.COMPLETE);
        items = getRepoItemService().fetchItems(fProjectArea.getDevelopmentLines(), IRepositoryItemService.COMPLETE);
        assertEquals(1, items.length);
        timeline = (IDevelopmentLine)items[0];
        // Sending projectTimeline false clears the project development line again.
        assertNull(fProjectArea.getProjectDevelopmentLine());
        assertNull(timeline.getPredecessorState());
    }
    
    /**
     * Setting a current iteration changes the timeline item itself, so a predecessor state must
     * exist afterwards, unlike the no-change case.
     */
    public void testPostProjectAreaTimelinesWithCurrentIterationChange() throws Exception {
        IProcessDefinition definition = createProcessDefinition(getTestName(), constructProcessSpecificationFileName(), constructProcessStateFileName());
        fProjectArea = createProjectArea(getTestName(), getTestName(), definition);        
        IItemsResponse response = getProcessService().saveProcessItem(fProjectArea);
        fProjectArea = (IProjectArea)response.getFirstClientItem();
        
        IItem items[] = getRepoItemService().fetchItems(fProjectArea.getDevelopmentLines(), IRepositoryItemService.COMPLETE);
        assertEquals(1, items.length);
        IDevelopmentLine timeline = (IDevelopmentLine)items[0];
        IIterationHandle[] iteration = timeline.getIterations();
        // The process definition used here is expected to give the timeline exactly one iteration.
        assertEquals(1, iteration.length);
        
        IProcessRestService.ParmsPostProjectArea postParms = new IProcessRestService.ParmsPostProjectArea();
        postParms.itemId = fProjectArea.getItemId().getUuidValue();
        postParms.stateId = fProjectArea.getStateId().getUuidValue();
        JSONObject newTimelineObject = new JSONObject();
        newTimelineObject.put("itemId", timeline.getItemId().getUuidValue());
        newTimelineObject.put("stateId", timeline.getStateId().getUuidValue());
        newTimelineObject.put("id", timeline.getId());
        newTimelineObject.put("name", timeline.getName());
        newTimelineObject.put("startDate", timeline.getStartDate());
        newTimelineObject.put("endDate", timeline.getEndDate());
        newTimelineObject.put("archived", timeline.isArchived());
        newTimelineObject.put("projectTimeline", false);
        newTimelineObject.put("currentIterationItemId", iteration[0].getItemId().getUuidValue());
        JSONArray iterations = new JSONArray();
        // The iteration must also be listed in the timeline's iterations, or the current iteration
        // would point outside the timeline.
        iterations.add(0,iteration[0].getItemId().getUuidValue());
        newTimelineObject.put("iterations", iterations);
        postParms.jsonTimelines = new String[] {newTimelineObject.toString()};
        getProcessWebUIService().postProjectArea(postParms);
        
        
        fProjectArea = (IProjectArea)getRepoItemService().fetchItem(fProjectArea, IRepositoryItemService.COMPLETE);
        items = getRepoItemService().fetchItems(fProjectArea.getDevelopmentLines(), IRepositoryItemService.COMPLETE);
        assertEquals(1, items.length);
        timeline = (IDevelopmentLine)items[0];
        assertEquals(timeline.getCurrentIteration().getItemId(), iteration[0].getItemId());
        assertNotNull(timeline.getPredecessorState());
        
 
    }
    
    /**
     * This definition starts with no timelines; "new" in place of item and state ids asks the
     * server to create the timeline.
     */
    public void testPostProjectAreaNewTimeline() throws Exception {
        IProcessDefinition definition = createProcessDefinition(getTestName(), constructProcessSpecificationFileName(), constructProcessStateFileName());
        fProjectArea = createProjectArea(getTestName(), getTestName(), definition);        
        IItemsResponse response = getProcessService().saveProcessItem(fProjectArea);
        fProjectArea = (IProjectArea)response.getFirstClientItem();
        
        IItem[] items = getRepoItemService().fetchItems(fProjectArea.getDevelopmentLines(), IRepositoryItemService.COMPLETE);
        assertEquals(0, items.length);
        
        IProcessRestService.ParmsPostProjectArea postParms = new IProcessRestService.ParmsPostProjectArea();
        postParms.itemId = fProjectArea.getItemId().getUuidValue();
        postParms.stateId = fProjectArea.getStateId().getUuidValue();
        JSONObject newTimelineObject = new JSONObject();
        newTimelineObject.put("itemId", "new");
        newTimelineObject.put("stateId", "new");
        newTimelineObject.put("id", getTestName() + ".id" );
        newTimelineObject.put("name", getTestName() + ".label");
        // Empty dates leave the new timeline without start or end date.
        newTimelineObject.put("startDate", "");
        newTimelineObject.put("endDate", "");
        newTimelineObject.put("archived", false);
        newTimelineObject.put("projectTimeline", false);
        newTimelineObject.put("currentIterationItemId", "");
        newTimelineObject.put("iterations", new JSONArray());
        postParms.jsonTimelines = new String[] {newTimelineObject.toString()};
        getProcessWebUIService().postProjectArea(postParms);
        
        
        fProjectArea = (IProjectArea)getRepoItemService().fetchItem(fProjectArea, IRepositoryItemService.COMPLETE);
        items = getRepoItemService().fetchItems(fProjectArea.getDevelopmentLines(), IRepositoryItemService.COMPLETE);
        assertEquals(1, items.length);
        IDevelopmentLine timeline =  (IDevelopmentLine)items[0];
        // A newly created timeline has no earlier state, so no predecessor state is expected.
        assertNull(timeline.getPredecessorState());
        
 
    }
    
    /**
     * Renaming the timeline changes the item, so a predecessor state is expected, while the count
     * of timelines stays at one.
     */
    public void testPostProjectAreaTimelinesWithChange() throws Exception {
        IProcessDefinition definition = createProcessDefinition(getTestName(), constructProcessSpecificationFileName(), constructProcessStateFileName());
        fProjectArea = createProjectArea(getTestName(), getTestName(), definition);        
        IItemsResponse response = getProcessService().saveProcessItem(fProjectArea);
        fProjectArea = (IProjectArea)response.getFirstClientItem();
        
        IItem items[] = getRepoItemService().fetchItems(fProjectArea.getDevelopmentLines(), IRepositoryItemService.COMPLETE);
        assertEquals(1, items.length);
        IDevelopmentLine timeline = (IDevelopmentLine)items[0];
        
        IProcessRestService.ParmsPostProjectArea postParms = new IProcessRestService.ParmsPostProjectArea();
        postParms.itemId = fProjectArea.getItemId().getUuidValue();
        postParms.stateId = fProjectArea.getStateId().getUuidValue();
        JSONObject newTimelineObject = new JSONObject();
        newTimelineObject.put("itemId", timeline.getItemId().getUuidValue());
        newTimelineObject.put("stateId", timeline.getStateId().getUuidValue());
        newTimelineObject.put("id", timeline.getId());
        newTimelineObject.put("name", timeline.getName() + ".new");
        newTimelineObject.put("startDate", timeline.getStartDate());
        newTimelineObject.put("endDate", timeline.getEndDate());
        newTimelineObject.put("archived", timeline.isArchived());
        newTimelineObject.put("projectTimeline", true);
        newTimelineObject.put("currentIterationItemId", "");
        newTimelineObject.put("iterations", new JSONArray());
        postParms.jsonTimelines = new String[] {newTimelineObject.toString()};
        getProcessWebUIService().postProjectArea(postParms);
                
        fProjectArea = (IProjectArea)getRepoItemService().fetchItem(fProjectArea, IRepositoryItemService.COMPLETE);
        items = getRepoItemService().fetchItems(fProjectArea.getDevelopmentLines(), IRepositoryItemService.COMPLETE);
        assertEquals(1, items.length);
        timeline = (IDevelopmentLine)items[0];
        assertNotNull(timeline.getPredecessorState());        
    }
    
    /**
     * Returns two timeline payloads, the target first and the source second. The target lists the
     * moved iteration and takes over the source's current iteration; the source is sent with an
     * empty iteration list and no current iteration, so the iteration ends up only under the
     * target.
     */
    private String[] toTimelineConfigurationString(IDevelopmentLine newTimeline, IDevelopmentLine orginalTimeline, IIteration iteration) throws TeamRepositoryException {
        JSONObject newTimelineObject = new JSONObject();
        newTimelineObject.put("itemId", newTimeline.getItemId().getUuidValue());
        newTimelineObject.put("stateId", newTimeline.getStateId().getUuidValue());
        newTimelineObject.put("id", newTimeline.getId());
        newTimelineObject.put("name", newTimeline.getName());
        newTimelineObject.put("startDate", newTimeline.getStartDate());
        newTimelineObject.put("endDate", newTimeline.getEndDate());
        newTimelineObject.put("archived", newTimeline.isArchived());
        // projectTimeline is true only when the project area already has a project development
        // line with the same item id; with none set, both entries send false.
        newTimelineObject.put("projectTimeline",
                fProjectArea.getProjectDevelopmentLine() == null ? false : fProjectArea.getProjectDevelopmentLine().getItemId().getUuidValue().equals(newTimeline.getItemId().getUuidValue()));
        // An empty string stands for "no current iteration", matching what the tests below send
        // when none is chosen.
        newTimelineObject.put("currentIterationItemId", orginalTimeline.getCurrentIteration() == null ? "" : orginalTimeline.getCurrentIteration().getItemId().getUuidValue());
        JSONArray iterations = new JSONArray();
        iterations.add(0,iteration.getItemId().getUuidValue());
        newTimelineObject.put("iterations", iterations);
        
        JSONObject orginalTimelineObject = new JSONObject();
        orginalTimelineObject.put("itemId", orginalTimeline.getItemId().getUuidValue());
        orginalTimelineObject.put("stateId", orginalTimeline.getStateId().getUuidValue());
        orginalTimelineObject.put("id", orginalTimeline.getId());
        orginalTimelineObject.put("name", orginalTimeline.getName());
        orginalTimelineObject.put("startDate", orginalTimeline.getStartDate());
        orginalTimelineObject.put("endDate", orginalTimeline.getEndDate());
        orginalTimelineObject.put("archived", orginalTimeline.isArchived());
        orginalTimelineObject.put("projectTimeline",
                fProjectArea.getProjectDevelopmentLine() == null ? false : fProjectArea.getProjectDevelopmentLine().getItemId().getUuidValue().equals(orginalTimeline.getItemId().getUuidValue()));
        orginalTimelineObject.put("currentIterationItemId", "");
        orginalTimelineObject.put("iterations", new JSONArray());
        return new String[] { newTimelineObject.toString(), orginalTimelineObject.toString()};
    }
    
    /**
     * Builds the iteration payload for moving one iteration from orginalTimeline to newTimeline.
     * contextId and originalContextId join the timeline id and the iteration id with the same
     * separator, so the two differ only in the timeline part; both ids must be set for the move to
     * be described.
     */
    private static String[] toIterationConfigurationString(IDevelopmentLine newTimeline, IDevelopmentLine orginalTimeline, IIteration iteration) {
        JSONObject configurationObject = new JSONObject();
        configurationObject.put("contextId", newTimeline.getId() + "~#_~#" + iteration.getId());
        configurationObject.put("originalContextId", orginalTimeline.getId() + "~#_~#" + iteration.getId());
        configurationObject.put("itemId", iteration.getItemId().getUuidValue());
        configurationObject.put("stateId", iteration.getStateId().getUuidValue());
        configurationObject.put("id", iteration.getId());
        configurationObject.put("name", iteration.getName());
        configurationObject.put("startDate", iteration.getStartDate());
        configurationObject.put("endDate", iteration.getEndDate());
        configurationObject.put("hasDeliverable", iteration.hasDeliverable());
        configurationObject.put("archived", iteration.isArchived());
        // An iteration without a type is sent with the fixed "none" type id instead of a null item
        // id.
        configurationObject.put("iterationTypeItemId", iteration.getIterationType()  == null ? "com.ibm.team.process.internal.iteration.type.none" : iteration.getIterationType().getItemId().getUuidValue());
        configurationObject.put("timelineItemId", newTimeline.getItemId().getUuidValue());
        // A new timeline may have no state id yet, so null is passed through rather than
        // dereferenced.
        configurationObject.put("timelineStateId", newTimeline.getStateId() == null ? null : newTimeline.getStateId().getUuidValue());
        // The parent of a top-level iteration is its timeline, so the parent ids copy the values
        // just put under timelineItemId and timelineStateId. These two puts must come after those
        // keys are set, or get returns nothing.
        configurationObject.put("parentItemId",configurationObject.get("timelineItemId"));
        configurationObject.put("parentStateId", configurationObject.get("timelineStateId"));
        configurationObject.put("iterations", new JSONArray());
        return new String[] {configurationObject.toString()};
    }
    
    /**
     * Expects exactly one timeline with iterations and one without; with more timelines the last
     * one of each kind seen wins, and if either kind is missing the asserts below fail.
     */
    private IProcessRestService.ParmsPostProjectArea generateParmsPostProjectAreaforIterationInProcessSpecification() throws Exception {
        IDevelopmentLine newTimeline = null;
        IDevelopmentLine orginalTimeline = null;
        IIteration iteration = null;
        IDevelopmentLineHandle[] devLines =  fProjectArea.getDevelopmentLines();
        // The timeline holding an iteration is the source; the one without iterations is the move target.
        for (IItem item : getRepoItemService().fetchItems(devLines, IRepositoryItemService.COMPLETE)) {
            IDevelopmentLine devLine = ((IDevelopmentLine)item);
            IIterationHandle[] iterationHandles = devLine.getIterations();
            if (iterationHandles.length > 0 ) {
                // Only the first iteration of the source timeline is moved.
                iteration = (IIteration) getRepoItemService().fetchItem(iterationHandles[0], IRepositoryItemService.COMPLETE);
                orginalTimeline = devLine;
            } else {
                newTimeline = devLine;
            }
        }
        
        assertNotNull(iteration);
        assertNotNull(orginalTimeline);
        assertNotNull(newTimeline);
        
        IProcessRestService.ParmsPostProjectArea postParms = new IProcessRestService.ParmsPostProjectArea();
        postParms.itemId = fProjectArea.getItemId().getUuidValue();
        postParms.stateId = fProjectArea.getStateId().getUuidValue();
        postParms.jsonTimelines = toTimelineConfigurationString(newTimeline, orginalTimeline, iteration);
        postParms.jsonIterations = toIterationConfigurationString(newTimeline, orginalTimeline, iteration);
        
        return postParms;
        
    }
    
    /**
     * Moving an iteration between timelines must leave the compiled process XML byte-for-byte
     * unchanged, so its text is captured before the post and compared after a fresh fetch.
     */
    public void testPostProjectAreaMoveIterationInProcessSpecificationNoSpecifcationChange() throws Exception {
        IProcessDefinition definition = createProcessDefinition(getTestName(), constructProcessSpecificationFileName(), constructProcessStateFileName());
        fProjectArea = createProjectArea(getTestName(), getTestName(), definition);        
        IItemsResponse response = getProcessService().saveProcessItem(fProjectArea);
        fProjectArea = (IProjectArea)response.getFirstClientItem();

        Map data = fProjectArea.getProcessData();
        // The compiled specification is read from the process data map under this key; if the key
        // were absent the cast would yield null and createStringFromContent would get no content.
        IContent customization = (IContent)data.get("com.ibm.team.internal.process.40.compiled.xml");

        String orginalSpecificationXML = createStringFromContent(customization);
        
        IProcessRestService.ParmsPostProjectArea postParms = generateParmsPostProjectAreaforIterationInProcessSpecification();
        
        getProcessWebUIService().postProjectArea(postParms);
        
        
        // The project area is fetched again because the post runs on the server and the local copy
        // still holds the old process data.
        fProjectArea = (IProjectArea)getRepoItemService().fetchItem(fProjectArea, IRepositoryItemService.COMPLETE);
        
        
        data = fProjectArea.getProcessData();
        customization = (IContent)data.get("com.ibm.team.internal.process.40.compiled.xml");

        String currentSpecificationXML = createStringFromContent(customization);
    assertEquals(orginalSpecificationXML, currentSpecificationXML);
    }
    

}
