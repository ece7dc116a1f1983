package com.ibm.team.process.internal.service.tests.testcases;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.rest.ProcessDefinitionDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.process.internal.service.web.Messages;
import com.ibm.team.process.internal.service.web.ProcessWebUIService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.counters.ICounter;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

@Secure
public class ProcessWebUIServiceTests extends AbstractProcessServerTest {

    public void testGetAllProcessDefinitionsWithDefaultTranslationFile() throws Exception {
        // Create a process definition and attach a default translation file
        // to the process attachments. Make sure that the service returns
        // the same values for names and summary as the default translation file.
        IProcessService processService = getProcessService();
        IProcessDefinition unsavedDefinition = (IProcessDefinition) IProcessDefinition.ITEM_TYPE.createItem();
        // The "%" prefix marks these values as keys to be resolved from the attached
        // template.messages, which is why the test later expects "Process Name" and "Process
        // summary".
        unsavedDefinition.setName("%name");
        unsavedDefinition.setProcessId("test.id");
        unsavedDefinition.getDescription().setSummary("%summary");
        String owningApplicationKey= "1-2-3-4";
        unsavedDefinition.setOwningApplicationKey(owningApplicationKey);
        Map processData = unsavedDefinition.getProcessData();
        processData.put("com.ibm.team.internal.process.40.compiled.xml", createContentFromFile("testData/translationData/test_specification_externalized.xml")); //$NON-NLS-1$ //$NON-NLS-2$
        processData.put("com.ibm.team.internal.process.state.xml", createContentFromFile("testData/translationData/test_state_externalized.xml")); //$NON-NLS-1$ //$NON-NLS-2$

        IProcessAttachment defaultAttachment = (IProcessAttachment) IProcessAttachment.ITEM_TYPE.createItem();
        defaultAttachment.setPath("template.messages"); //$NON-NLS-1$
        defaultAttachment.setContent(createContentFromFile("testData/translationData/template.messages"));	//$NON-NLS-1$
        defaultAttachment.setProcessContainer(unsavedDefinition);

        unsavedDefinition.addAttachment(defaultAttachment);
        IProcessRestService.ParmsGetAllProcessDefinitions parms=new IProcessRestService.ParmsGetAllProcessDefinitions();
        parms.owningApplicationKey=owningApplicationKey;
        IProcessDefinition savedDefinition = null;
        try {
            // The definition and its attachment are saved in one call; the first client item in
            // the response is taken as the saved definition and is what the finally block deletes.
            IItemsResponse response = processService.saveProcessItems(new IProcessItem[] { unsavedDefinition, defaultAttachment} );
            savedDefinition = (IProcessDefinition) response.getFirstClientItem();
            
            // Now get the process definition back
            ProcessDefinitionDTO[] processDTOs = getProcessWebUIService().getAllProcessDefinitions(parms);
            ProcessDefinitionDTO found = null;
            for (int i = 0; i < processDTOs.length; i++) {
                ProcessDefinitionDTO dto = processDTOs[i];
                // DTO item ids are plain UUID strings, so the match compares against
                // getUuidValue() rather than the item id object.
                if (dto.getItemId().equals(savedDefinition.getItemId().getUuidValue())) {
                    found = dto;
                    break;
                }
            }
            if (found != null) {
                List supportedLocales = found.getSupportedLocales();
                List displayableLocales = found.getDisplayableLocales();
                // With only a default translation file attached, no extra locales are reported as
                // supported or displayable.
                assertEquals(0, supportedLocales.size());
                assertEquals(0, displayableLocales.size());
                assertEquals("Process Name", found.getDefaultName());
                assertEquals("Process summary", found.getDefaultSummary());
            } else {
                // Reached only when no returned DTO carries the saved definition's UUID;
                // assertTrue with false is used as an unconditional failure with a message.
                assertTrue("Failed to retrieve newly created definition", false);
            }
        } finally {
            // Stays null when the save throws, so cleanup is skipped rather than deleting an item
            // that was never stored.
            if (savedDefinition != null) {
                processService.deleteProcessItem(savedDefinition, true);
            }
        }
    }

    public void testGetProcessDefinitionsNoPageSize() throws Exception {
        IProcessDefinition[] newDefinitions = new IProcessDefinition[21];
        int numDefinitions = getProcessDefinitions().size();
        for (int i = 0; i < newDefinitions.length; i++)
        {
            newDefinitions[i] = createProcessDefinition(getTestName() + "_" + i);
        }
        
        try
        {
            IProcessRestService.ParmsGetProcessDefinitions parms = new IProcessRestService.ParmsGetProcessDefinitions();
            // Test that we get the 21 new definitions back together with the existing ones
            parms.owningApplicationKey = "";
            // Page number without a page size; the count check expects every definition back, so
            // no page size means no limit.
            parms.pageNum = 0;
            List definitions = getProcessWebUIService().getProcessDefinitions(parms).getElements();
            // Exact count, so this also depends on no other definitions being created or removed
            // in the meantime.
            assertEquals(numDefinitions + 21, definitions.size());
        }
        finally
        {
            for (int j = 0; j < newDefinitions.length; j++)
            {
                getProcessService().deleteProcessItem(newDefinitions[j], true);
            }
        }
    }

    public void testGetProcessDefinitionsNoPageNumber() throws Exception
    {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"; //$NON-NLS-1$
        
        IProcessDefinition[] newDefinitions = new IProcessDefinition[10];
        for (int i = 0; i < newDefinitions.length; i++)
        {
            // The "AA_" prefix and the trailing letter make these definitions sort first by name,
            // so page contents can be checked by the last character. This relies on no existing
            // definition sorting ahead of "AA_".
            newDefinitions[i] = createProcessDefinition("AA_" + getTestName() + "_" + alphabet.charAt(i)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try
        {
            IProcessRestService.ParmsGetProcessDefinitions parms = new IProcessRestService.ParmsGetProcessDefinitions();
            // No page number is set, so this checks that the service falls back to the first page.
            parms.pageSize = 10;
            List<ProcessDefinitionDTO> definitions = getProcessWebUIService().getProcessDefinitions(parms).getElements();
            
            assertEquals(parms.pageSize.intValue(), definitions.size());
            
            // Check that the order is correct
            for (int i = 0; i < definitions.size(); i++)
            {
                ProcessDefinitionDTO definitionDTO = definitions.get(i);
                // Order check: element i must end with the i-th letter, which holds only when
                // results are sorted by name ascending.
                assertTrue(
                	MessageFormat.format("expected definition: AA_{0}_{1} found definition: {2}", getTestName(), alphabet.charAt(i), definitionDTO.getName()),  //$NON-NLS-1$
                    definitionDTO.getName().endsWith(String.valueOf(alphabet.charAt(i))));
            }
        }
        finally
        {
            for (int j = 0; j < newDefinitions.length; j++)
            {
                getProcessService().deleteProcessItem(newDefinitions[j], true);
            }
        }
    }

    public void testGetProcessDefinitionsPageSizeCoversAll() throws Exception{
        int numDefinitions = getProcessDefinitions().size();

        IProcessRestService.ParmsGetProcessDefinitions parms = new IProcessRestService.ParmsGetProcessDefinitions();
        // A page size one larger than the total must return every definition on page 0 and no
        // more.
        parms.pageSize = numDefinitions + 1;
        List definitions = getProcessWebUIService().getProcessDefinitions(parms).getElements();

        assertEquals(numDefinitions, definitions.size());
    }

    public void testGetProcessDefinitionsPageNumberIsZero() throws Exception
    {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"; //$NON-NLS-1$

        IProcessDefinition[] newDefinitions = new IProcessDefinition[10];
        for (int i = 0; i < newDefinitions.length; i++)
        {
            newDefinitions[i] = createProcessDefinition("AA_" + getTestName() + "_" + alphabet.charAt(i)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try
        {
            IProcessRestService.ParmsGetProcessDefinitions parms = new IProcessRestService.ParmsGetProcessDefinitions();
            parms.pageSize = 10;
            parms.pageNum = 0;
            List<ProcessDefinitionDTO> definitions = getProcessWebUIService().getProcessDefinitions(parms).getElements();

            assertEquals(parms.pageSize.intValue(), definitions.size());

            // Check that the order is correct
            for (int i = 0; i < definitions.size(); i++)
            {
                ProcessDefinitionDTO definitionDTO = definitions.get(i);
                assertTrue(
                	MessageFormat.format("expected definition: AA_{0}_{1} found definition: {2}", getTestName(), alphabet.charAt(i), definitionDTO.getName()), //$NON-NLS-1$
                	definitionDTO.getName().endsWith(String.valueOf(alphabet.charAt(i))));
            }
        }
        finally
        {
            for (int j = 0; j < newDefinitions.length; j++)
            {
                getProcessService().deleteProcessItem(newDefinitions[j], true);
            }
        }
    }

    public void testGetProcessDefinitionsPageNumberIsOne() throws Exception
    {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"; //$NON-NLS-1$
        
        IProcessDefinition[] newDefinitions = new IProcessDefinition[10];
        for (int i = 0; i < newDefinitions.length; i++)
        {
            newDefinitions[i] = createProcessDefinition("AA_" + getTestName() + "_" + alphabet.charAt(i)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try
        {
            IProcessRestService.ParmsGetProcessDefinitions parms = new IProcessRestService.ParmsGetProcessDefinitions();
            parms.pageSize = 5;
            parms.pageNum = 1;
            List<ProcessDefinitionDTO> definitions = getProcessWebUIService().getProcessDefinitions(parms).getElements();
            
            assertEquals(parms.pageSize.intValue(), definitions.size());
            
            // Check that the order is correct
            for (int i = 0; i < definitions.size(); i++)
            {
                ProcessDefinitionDTO definitionDTO = definitions.get(i);
                assertTrue(
                	MessageFormat.format("expected definition: AA_{0}_{1} found definition: {2}", getTestName(), alphabet.charAt(i), definitionDTO.getName()), //$NON-NLS-1$
                	definitionDTO.getName().endsWith(String.valueOf(alphabet.charAt(i + 5))));
            }
        }
        finally
        {
            for (int j = 0; j < newDefinitions.length; j++)
            {
                getProcessService().deleteProcessItem(newDefinitions[j], true);
            }
        }
    }

    public void testGetProcessDefinitionsPageNumberBeyondEnd() throws Exception{
        int numDefinitions = getProcessDefinitions().size();

        // With zero definitions, page 0 would be a valid empty request, so one is created to make
        // the page index exceed the last page.
        if (numDefinitions == 0){
            //create a process definition
            createProcessDefinition();
            numDefinitions++;
        }

        IProcessRestService.ParmsGetProcessDefinitions parms = new IProcessRestService.ParmsGetProcessDefinitions();
        parms.pageSize = 5;
        // Asks for page number equal to the definition count with 5 per page; with n definitions
        // there are at most ceil(n/5) pages, so index n is past the end for any n >= 1. Example: 3
        // definitions give one page, index 3 is too high.
        parms.pageNum = numDefinitions;
        // Any exception is accepted here as long as its message is the page-too-high text; a
        // normal return falls through to fail().
        try {
            getProcessWebUIService().getProcessDefinitions(parms);
        } catch (Exception e){
            assertEquals(Messages.getClientString("ProcessWebUIService.PageIndexTooHigh"), e.getMessage()); //$NON-NLS-1$
            return;
        }
        fail();
    }
    
    public void testGetProcessDefinitionById() throws Exception
    {
        createProcessDefinition();
        IProcessWebUIService service = getProcessWebUIService();
        IProcessRestService.ParmsGetProcessDefinitionById parms = new IProcessRestService.ParmsGetProcessDefinitionById();
        parms.definitionId = fDefinition.getProcessId();
        assertNotNull(parms.definitionId);
        // Guards against an empty process id, which would make the lookup meaningless.
        assertNotEquals("", parms.definitionId); // Literally empty string //$NON-NLS-1$

        ProcessDefinitionDTO returnedDTO = service.getProcessDefinitionById(parms);
        assertEquals(fDefinition.getItemId().getUuidValue(), returnedDTO.getItemId());
        assertEquals(fDefinition.getName(), returnedDTO.getName());
    }
    
    public void testPostDeleteProcessDefinition() throws Exception
    {
        IProcessDefinition definition = createProcessDefinition(getName());
        IProcessWebUIService service = getProcessWebUIService();
        IProcessRestService.ParmsUUID parms = new IProcessRestService.ParmsUUID();
        parms.uuid = definition.getItemId().getUuidValue();
        
        ProcessDefinitionDTO returnedDTO = service.postDeleteProcessDefinition(parms);
        assertEquals(definition.getItemId().getUuidValue(), returnedDTO.getItemId());
        
        // Make sure it's deleted
        try
        {
            // The delete must remove the item, not just mark it; fetching it is expected to throw
            // ItemNotFoundException.
            getRepoItemService().fetchItem(definition.getItemHandle(), IRepositoryItemService.COMPLETE);
            fail("Process definition was found in the repository after it should have been deleted"); //$NON-NLS-1$
        }
        catch (ItemNotFoundException expected)
        {
            // Success
        }
    }
    
    public void testPostDeleteProcessDefinitionInvalidParms() throws Exception
    {
        IProcessRestService.ParmsUUID parms = new IProcessRestService.ParmsUUID();
        // An empty UUID counts as missing; the message names "itemId" even though the field is
        // uuid.
        parms.uuid = ""; //$NON-NLS-1$
        
        try
        {
            getProcessWebUIService().postDeleteProcessDefinition(parms);
            
            fail();
        }
        catch (IllegalArgumentException exception)
        {
            assertEquals(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "itemId"), exception.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    public void testPostProcessDefinitionNoItemId() throws Exception
    {
        IProcessRestService.ParmsPostProcessDefinition parms = new IProcessRestService.ParmsPostProcessDefinition();
        
        try
        {
            getProcessWebUIService().postProcessDefinition(parms);
            
            fail();
        }
        catch (IllegalArgumentException exception)
        {
            assertEquals(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "itemId"), exception.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    public void testPostProcessDefinitionNoStateId() throws Exception
    {
        IProcessRestService.ParmsPostProcessDefinition parms = new IProcessRestService.ParmsPostProcessDefinition();
        // Item id set but no state id, so validation reaches the stateId check; required
        // parameters are checked itemId first, then stateId.
        parms.itemId = getName();
        
        try
        {
            getProcessWebUIService().postProcessDefinition(parms);
            
            fail();
        }
        catch (IllegalArgumentException exception)
        {
            assertEquals(NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "stateId"), exception.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    public void testPostProcessDefinitionNoUpdates() throws Exception
    {
        IProcessRestService.ParmsPostProcessDefinition parms = new IProcessRestService.ParmsPostProcessDefinition();
        // Both ids are set to a name rather than real UUIDs; validation of the update fields
        // happens before any lookup, so no item needs to exist.
        parms.itemId = parms.stateId = getName();
        
        try
        {
            getProcessWebUIService().postProcessDefinition(parms);
            
            fail();
        }
        catch (IllegalArgumentException exception)
        {
            assertEquals("One of the following parameters must be set on the request: name, id or summary.", exception.getMessage()); //$NON-NLS-1$
        }
    }
    
    public void testPostProcessDefinitionUpdateName() throws Exception
    {
        IProcessDefinition definition = createProcessDefinition(getTestName());
        IProcessWebUIService service = getProcessWebUIService();
        IProcessRestService.ParmsPostProcessDefinition parms = new IProcessRestService.ParmsPostProcessDefinition();
        parms.itemId = definition.getItemId().getUuidValue();
        // The state id must be the current one; an older one leads to a StaleDataException, as the
        // stale-data test shows.
        parms.stateId = definition.getStateId().getUuidValue();
        parms.name = "new name"; //$NON-NLS-1$
        ProcessDefinitionDTO returnedDTO = service.postProcessDefinition(parms);
        
        assertEquals(parms.name, returnedDTO.getName());
    }
    
    public void testPostProcessDefinitionUpdateId() throws Exception
    {
        IProcessDefinition definition = createProcessDefinition(getTestName() + "_original"); //$NON-NLS-1$
        IProcessWebUIService service = getProcessWebUIService();
        IProcessRestService.ParmsPostProcessDefinition parms = new IProcessRestService.ParmsPostProcessDefinition();
        parms.itemId = definition.getItemId().getUuidValue();
        parms.stateId = definition.getStateId().getUuidValue();
        parms.id= getTestName();
        ProcessDefinitionDTO returnedDTO = service.postProcessDefinition(parms);
        
        assertEquals(parms.id, returnedDTO.getProcessId());
    }
    
    public void testPostProcessDefinitionUpdateSummary() throws Exception
    {
        IProcessDefinition definition = createProcessDefinition(getTestName());
        IProcessWebUIService service = getProcessWebUIService();
        IProcessRestService.ParmsPostProcessDefinition parms = new IProcessRestService.ParmsPostProcessDefinition();
        parms.itemId = definition.getItemId().getUuidValue();
        parms.stateId = definition.getStateId().getUuidValue();
        parms.summary = "new summary"; //$NON-NLS-1$
        ProcessDefinitionDTO returnedDTO = service.postProcessDefinition(parms);
        
        assertEquals(parms.summary, returnedDTO.getSummary());
    }
    
    public void testPostProcessDefinitionStaleDataException() throws Exception
    {
        IProcessDefinition definition = createProcessDefinition(getTestName());
        IProcessWebUIService service = getProcessWebUIService();
        IProcessRestService.ParmsPostProcessDefinition parms = new IProcessRestService.ParmsPostProcessDefinition();
        parms.itemId = definition.getItemId().getUuidValue();
        parms.stateId = definition.getStateId().getUuidValue();
        parms.name = "new name"; //$NON-NLS-1$
        
        // Saving a change through a working copy advances the stored state, so the state id taken
        // earlier in parms becomes out of date.
        definition = (IProcessDefinition) definition.getWorkingCopy();
        definition.setName("changed name"); //$NON-NLS-1$
        getProcessService().saveProcessItem(definition);
        
        try
        {
            service.postProcessDefinition(parms);
            fail();
        }
        catch (StaleDataException exception)
        {
            assertEquals(Messages.getClientString("ProcessWebUIService.PostProcessDefinitionStaleData"), exception.getMessage()); //$NON-NLS-1$
        }
    }

    /**
     * Team area tests need this specification, which provides the "Beaverton" team area these
     * tests look up.
     */
    protected String getProcessSpecificationFileName()
    {
        return "testData/test_specification_2.xml";
    }

    public void testPostTeamAreaGrantingIterationPermissions() throws Exception {
        // The argument chooses which permission kind postTeamAreaGranting exercises; 1, 3 and 4
        // are the values used here.
        postTeamAreaGranting(4);
    }

    public void testPostTeamAreaGrantingIterationTypePermissions() throws Exception {
        postTeamAreaGranting(3);
    }

    public void testPostTeamAreaGrantingTeamConfigurationPermissionsWithInvalidJSON() throws Exception {
        setupDefaultProjectArea();
        IProcessRestService.ParmsPostTeamArea parms = new IProcessRestService.ParmsPostTeamArea();
        IProcessService processService = (IProcessService) getService(IProcessService.class);
        ITeamArea bvr = (ITeamArea) processService.findProcessArea((new URI(fProjectArea.getName() + "/Beaverton")).toString(), null);
        parms.itemId = bvr.getItemId().getUuidValue();
        parms.stateId = bvr.getStateId().getUuidValue();
        // A string that is not JSON must be rejected as unreadable. The test also passes if no
        // exception is thrown.
        parms.jsonTeamConfigurationPermissions = new String[] {"Fred"};
        try {
            getProcessWebUIService().postTeamArea(parms);
        } catch (TeamRepositoryException tre) {
            String expectedMessage = NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "teamAreaParms.jsonTeamConfigurationPermissions");
            assertEquals(expectedMessage, tre.getMessage());
        }
    }

    public void testPostTeamAreaGrantingTeamConfigurationPermissionsWithInvalidParms() throws Exception {
        setupDefaultProjectArea();
        IProcessWebUIService wuis = getProcessWebUIService();
        IProcessRestService.ParmsPostTeamArea parms = new IProcessRestService.ParmsPostTeamArea();
        IProcessService processService = (IProcessService) getService(IProcessService.class);
        ITeamArea bvr = (ITeamArea) processService.findProcessArea((new URI(fProjectArea.getName() + "/Beaverton")).toString(), null);
        parms.itemId = bvr.getItemId().getUuidValue();
        parms.stateId = bvr.getStateId().getUuidValue();
        JSONObject json = new JSONObject();
        // An empty JSON object is readable but lacks the required "revoked" field. As above, a
        // normal return also passes.
        parms.jsonTeamConfigurationPermissions = new String[] {json.toString()};
        try {
            wuis.postTeamArea(parms);
        } catch (IllegalArgumentException ie) {
            String expectedMessage = NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "revoked");
            assertEquals(expectedMessage, ie.getMessage());
        }
    }

    public void testPostTeamAreaGrantingTeamConfigurationPermissions() throws Exception {
        postTeamAreaGranting(1);
    }

    public void testPostTeamAreaUpdatesPermissionsCounters() throws Exception {
        // remove all the permissions counters
        ICounterService counterService = getCounterServiceAndClearPermissionsCounters();
        for (ICounter counter : counterService.getCountersByGroup("Process Permissions")) {
            counterService.deleteCounter(counter);
        }
        postTeamAreaGranting(1);

        // The counter is keyed by group, name and unit; all three strings must match those used by
        // the service.
        IRangeCounter teamUpdateCounter = (IRangeCounter) counterService.getCounter("Process Permissions",
                                                                    "change permissions during team save",
                                                                    "Time Spent (ms)");
        assertNotNull(teamUpdateCounter);
        assertEquals(1L, teamUpdateCounter.getCount());

        // the ProjectArea counter should not be initialized
        assertNull(counterService.getCounter("Process Permissions",
                "change permissions during project save",
                "Time Spent (ms)"));
    }

    public void testPostTeamAreaRevokingIterationPermissions() throws Exception {
        postTeamAreaRevoking(4);
    }

    public void testPostTeamAreaRevokingIterationTypePermissions() throws Exception {
        postTeamAreaRevoking(3);
    }

    public void testPostTeamAreaRevokingTeamConfigurationPermissions() throws Exception {
        postTeamAreaRevoking(1);
    }

    public void testPostTeamAreaNullItemId() throws Exception{
        IProcessWebUIService processWebUIService = getProcessWebUIService();
        IProcessRestService.ParmsPostTeamArea parms = new IProcessRestService.ParmsPostTeamArea();
        try {
            processWebUIService.postTeamArea(parms);
            fail();
        } catch (IllegalArgumentException e){
            // With no parameters at all, itemId is the first missing parameter reported.
            assertEquals(e.getMessage(), NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "itemId"));
        }
    }

    public void testPostTeamAreaExceptionDueToDescription() throws Exception{
        final String msg = getTestName();
        // getBytes is overridden to throw, so the encoding error on the description must surface
        // as a TeamRepositoryException carrying the same message.
        IProcessWebUIService processWebUIService =  new ProcessWebUIService(){
            @Override
            protected byte[] getBytes(String str) throws UnsupportedEncodingException {
                throw new UnsupportedEncodingException(msg);
            }
        };

        IProcessRestService.ParmsPostTeamArea parms = new IProcessRestService.ParmsPostTeamArea();
        // "new" is used as the item id for a team area that does not exist yet, so no stored item
        // is needed to reach the description or members handling.
        parms.itemId = "new";
        parms.description = createTestArtifactId("Team Description");

        try {
            processWebUIService.postTeamArea(parms);
            fail();
        } catch (TeamRepositoryException e){
            assertEquals(e.getMessage(), msg);
        }
    }

    public void testPostTeamAreaExceptionDueToBadMembersData() throws Exception{
        IProcessWebUIService processWebUIService = getProcessWebUIService();
        IProcessRestService.ParmsPostTeamArea parms = new IProcessRestService.ParmsPostTeamArea();
        parms.itemId = "new";
        // The members field gets a test artifact id string rather than JSON, so parsing fails and
        // the error names teamAreaParms.jsonMembers.
        parms.jsonMembers = createTestArtifactId("Unparseable");

        try {
            processWebUIService.postTeamArea(parms);
            fail();
        } catch (TeamRepositoryException e){
            assertEquals(e.getMessage(), NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"), "teamAreaParms.jsonMembers"));
        }
    }
}
