package com.ibm.team.process.internal.service.tests.testcases;

import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderContainerInfoDTO;
import com.ibm.team.process.internal.common.rest.RemoteEnterpriseProcessStatusDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.service.IRemoteProcessProviderMatcherService;
import com.ibm.team.process.internal.common.util.XMLUtil;
import com.ibm.team.process.internal.service.IProcessInternalServerService;
import com.ibm.team.process.internal.service.RemoteProcessProviderMatcherService;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.process.internal.service.web.Messages;
import com.ibm.team.process.internal.service.web.ProcessWebUIService;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.tests.Secure;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("nls")
@Secure
public class ProcessWebUIServiceTests extends AbstractProcessServerTest
{
    /**
     * The "x" prefix keeps JUnit 3 from running this method, since only methods starting with
     * "test" are picked up. It builds its own ProcessWebUIService instead of using the registered
     * one, so the stub matcher can be bound into it.
     */
    public void xtestGetProcessProviderContainerInfoTypeCompatibilityMismatch() throws Exception
    {
        IProcessWebUIService.ParmsGetProcessProviderContainerInfo parms = new IProcessWebUIService.ParmsGetProcessProviderContainerInfo();
        parms.providerRootServicesUrl = getRepositoryURL() + "/rootservices";

        ProcessWebUIService fakeProcessWebUIService = new ProcessWebUIService();
        Map<String, Object> requiredServices = new HashMap<String, Object>();
        // The matcher is replaced with one whose product check always fails while the version
        // check keeps the real behaviour, so the only mismatch the service can report is the
        // application type one.
        requiredServices.put(IRemoteProcessProviderMatcherService.class.getName(), new RemoteProcessProviderMatcherService() {

            @Override
            public boolean versionMatches(String processProviderClientVersion, String processProviderServerVersion)
            {
                return super.versionMatches(processProviderClientVersion, processProviderServerVersion);
            }

            @Override
            public boolean productTypeMatches(String processProviderClientProductId, String processProviderServerProductId) {
                return false;
            }

        });
        // Binding must happen before the call below, otherwise the service has no matcher to
        // consult.
        fakeProcessWebUIService.bindRequiredServices(requiredServices);

        ProcessProviderContainerInfoDTO processProviderContainerInfo = fakeProcessWebUIService.getProcessProviderContainerInfo(parms);
        assertNotNull(processProviderContainerInfo.getStatusMessage());
        String messagePattern = Messages.getClientString("ProcessWebUIService.RemoteProcessProviderCompatibilityApplicationTypeMismatch"); //$NON-NLS-1$
        // The localized pattern is turned into a regex: each single quote (the message-format
        // escape) and each {n} placeholder becomes ".*", so the filled-in status message matches
        // whatever values were substituted. Only single-digit placeholders are covered; a {10}
        // would stay literal and the match would fail.
        messagePattern = messagePattern.replaceAll("'|\\{[0-9]\\}",".*");
        assertTrue(processProviderContainerInfo.getStatusMessage().matches(messagePattern));
        // On a type mismatch no providers service URL is expected, only the status message.
        assertNull(processProviderContainerInfo.getProvidersServiceUrl());
    }

    public void testGetRemoteEnterpriseProcessUpdateStatusSuccess() throws Exception
    {
        // Adding the repository as its own friend lets the consumer reach the provider on the same
        // server; the error test below omits this step and therefore expects status 4 instead of
        // 2.
        addFriendToSelf();
        IProjectArea processProvider = createProcessProvider();
        try
        {
            fProjectArea = createRemoteEnterpriseProcessConsumer(processProvider);
            // Polls every 500 ms for up to 15000 ms, i.e. 30 attempts, because the consumer's
            // cache update runs asynchronously after the project area is saved.
            for (int t = 0; t < 15000; t += 500)
            {
                IProcessRestService.ParmsUUID parms = new IProcessRestService.ParmsUUID();
                parms.uuid = fProjectArea.getItemId().getUuidValue();
                RemoteEnterpriseProcessStatusDTO result = getProcessWebUIService().getRemoteEnterpriseProcessUpdateStatus(parms);

                // update status 2 is INITIALIZED, 4 is ERROR
                if (result.getUpdateStatus() == 2)
                {
                    return;
                }
                else if (result.getUpdateStatus() == 4)
                {
                    fail(result.getErrorMessage());
                }

                Thread.sleep(500);
            }

            fail("Timed out waiting for successful cache update status");
        }
        finally
        {
            // The provider is deleted even when an assertion fails, so later tests do not see a
            // leftover project area. The consumer is kept in fProjectArea for the shared teardown.
            if (processProvider != null)
            {
                getProcessService().deleteProcessItem(processProvider, true);
            }
        }
    }

    /**
     * Same polling as the success test, but without the friend setup, so the update is expected to
     * end in ERROR. Reaching INITIALIZED is treated as a failure, not something to wait through.
     */
    public void testGetRemoteEnterpriseProcessUpdateStatusError() throws Exception
    {
        IProjectArea processProvider = createProcessProvider();
        try
        {
            fProjectArea = createRemoteEnterpriseProcessConsumer(processProvider);
            for (int t = 0; t < 15000; t += 500)
            {
                IProcessRestService.ParmsUUID parms = new IProcessRestService.ParmsUUID();
                parms.uuid = fProjectArea.getItemId().getUuidValue();
                RemoteEnterpriseProcessStatusDTO result = getProcessWebUIService().getRemoteEnterpriseProcessUpdateStatus(parms);

                // update status 4 is ERROR, 2 is INITIALIZED
                if (result.getUpdateStatus() == 4)
                {
                    return;
                }
                else if (result.getUpdateStatus() == 2)
                {
                    fail("Got INITIALIZED status, expected ERROR status");
                }

                Thread.sleep(500);
            }

            fail("Timed out waiting for cache update error status");
        }
        finally
        {
            if (processProvider != null)
            {
                getProcessService().deleteProcessItem(processProvider, true);
            }
        }
    }

    public void testGetConfigurationDataDeclarations() throws Exception {
        String retrievedConfigDataDeclarations = getProcessWebUIService().getConfigurationDataDeclarations();

        assertNotNull(retrievedConfigDataDeclarations);

        JSONObject jsonConfigDataDeclarations = JSONObject.parse(new StringReader(retrievedConfigDataDeclarations));
        assertTrue(jsonConfigDataDeclarations != null && !jsonConfigDataDeclarations.isEmpty());

        JSONArray jsonCategories = (JSONArray) jsonConfigDataDeclarations.get("categories");
        Iterator<?> iter = jsonCategories.iterator();
        String categoryName = null;
        while (iter.hasNext()) {
            JSONObject jsonCategory = (JSONObject) iter.next();
            // Picks out the category contributed by the test plug-in; other plug-ins may add their
            // own categories to the same list. If it is absent, categoryName stays null and the
            // assertion below fails.
            if (jsonCategory.get("id").equals("com.ibm.team.process.service.tests.configdata.category")) {
                categoryName = (String) jsonCategory.get("name");
                break;
            }
        }
        assertEquals("ConfigData", categoryName);

        JSONArray jsonConfigDataElements = (JSONArray) jsonConfigDataDeclarations.get("configurationDataElements");
        iter = jsonConfigDataElements.iterator();
        String configDataName = null;
        String configDataCategoryId = null;
        while (iter.hasNext()) {
            JSONObject jsonConfigDataElement = (JSONObject) iter.next();
            // Same lookup for the test's static configuration data element, which must also point
            // back to the test category.
            if (jsonConfigDataElement.get("id").equals("com.ibm.team.process.service.tests.staticConfigurationData.process")) {
                configDataName = (String) jsonConfigDataElement.get("name");
                configDataCategoryId = (String) jsonConfigDataElement.get("categoryId");
                break;
            }
        }
        assertEquals("ConfigurationDataForTest", configDataName);
        assertEquals("com.ibm.team.process.service.tests.configdata.category", configDataCategoryId);
    }

    /**
     * Turns the default project area into a consumer of the given provider by storing the
     * provider's project-areas URI on a working copy and saving it. The saved item is returned
     * because the working copy goes stale after the save.
     */
    private IProjectArea createRemoteEnterpriseProcessConsumer(IProjectArea processProvider) throws Exception
    {
        setupDefaultProjectArea();
        // A working copy is needed because the fetched item cannot be modified directly.
        fProjectArea = (IProjectArea) fProjectArea.getWorkingCopy();

        String providerUrl = PublicProcessAreaURIHelper.makeProjectAreasURI(processProvider, ((IProcessInternalServerService) getService(IProcessInternalServerService.class)).getServiceContext());
        ((ProjectArea) fProjectArea).setRemoteProcessProviderUrl(providerUrl);

        return (IProjectArea) getProcessService().saveProcessItem(fProjectArea).getFirstClientItem();

    }

    public void testGetConfigurationData() throws Exception {
        IProcessDefinition processDef = createProcessDefinition(getTestName(), constructProcessSpecificationFileName(), constructProcessStateFileName());
        IProjectArea projectArea = createProjectArea(getTestName(), getTestName(), processDef);
        getProcessService().saveProcessItem(projectArea);

        IProcessWebUIService.ParmsGetConfigData parms = new IProcessWebUIService.ParmsGetConfigData();
        parms.projectAreaUUID = projectArea.getItemId().getUuidValue();
        parms.configurationDataIds = new String[] {"com.ibm.team.workitem.configuration.workflowBinding", "com.ibm.team.workitem.configuration.approvalTracking"};

        String retrievedConfigData = getProcessWebUIService().getConfigurationData(parms);

        assertNotNull(retrievedConfigData);

        JSONArray jsonConfigData = JSONArray.parse(new StringReader(retrievedConfigData));
        // Exactly one entry per requested id is expected, with nothing extra and no duplicates.
        assertEquals(2, jsonConfigData.size());
        boolean isFoundWorkflowBinding = false;
        boolean isFoundApprovalTracking = false;
        Iterator<?> iter = jsonConfigData.iterator();
        while (iter.hasNext()) {
            JSONObject jsonConfigDataElem = (JSONObject) iter.next();
            String configDataId = (String) jsonConfigDataElem.get("configurationDataId");
            if ("com.ibm.team.workitem.configuration.workflowBinding".equals(configDataId)) {
                String configDataContent = (String) jsonConfigDataElem.get("configurationDataContent");
                // The workflow binding content in this test's process specification is the literal
                // text "transformto", and it is declared final.
                assertEquals("transformto", configDataContent);
                assertTrue(((Boolean) jsonConfigDataElem.get("isFinal")).booleanValue());
                assertFalse(((Boolean) jsonConfigDataElem.get("isInherited")).booleanValue());
                isFoundWorkflowBinding = true;
            } else if ("com.ibm.team.workitem.configuration.approvalTracking".equals(configDataId)) {
                String configDataContent = (String) jsonConfigDataElem.get("configurationDataContent");
                ConfigurationDataElement configElement = (ConfigurationDataElement) getProcessService().getServerProcess(projectArea).getProjectConfigurationData(configDataId);
                // Expected content is the server's stored element passed through the same XML
                // round trip, so formatting differences between toXML and the service's
                // serialization do not affect the comparison.
                assertEquals(XMLUtil.asXMLString(XMLMemento.createReadRoot(new StringReader(configElement.toXML(null, null)))), configDataContent);
                assertFalse(((Boolean) jsonConfigDataElem.get("isFinal")).booleanValue());
                assertFalse(((Boolean) jsonConfigDataElem.get("isInherited")).booleanValue());
                isFoundApprovalTracking = true;
            }
        }

        // Both ids must be seen; a size of 2 alone would also pass with a repeated id.
        assertTrue(isFoundWorkflowBinding && isFoundApprovalTracking);
    }

    public void testPostProjecAreaAddNewConfigurationData() throws Exception
    {
        setupDefaultProjectArea();
        IProcessRestService.ParmsPostProjectArea parms = new IProcessRestService.ParmsPostProjectArea();
        parms.itemId = fProjectArea.getItemId().getUuidValue();
        // The state id must belong to the current state of the project area, because
        // postProjectArea saves against that state.
        parms.stateId = fProjectArea.getStateId().getUuidValue();

        String configurationDataId1 = "com.ibm.team.process.configurationdata.example.id";
        String configurationDataText1 = "<configuration-data id=\"com.ibm.team.process.configurationdata.example.id\">\n\t<category type=\"category1\"/></configuration-data>";

        JSONObject json1 = new JSONObject();
        json1.put("configurationDataId", configurationDataId1);
        json1.put("configurationDataContent", configurationDataText1);
        json1.put("isFinal", false);
        json1.put("isDeleted", false);
        json1.put("isInherited", false);

        String configurationDataId2 = "com.ibm.team.process.configurationdata.example.id2";
        String configurationDataText2 = "<configuration-data id=\"com.ibm.team.process.configurationdata.example.id2\">\n\t<category type=\"category2\"/></configuration-data>";

        JSONObject json2 = new JSONObject();
        json2.put("configurationDataId", configurationDataId2);
        json2.put("configurationDataContent", configurationDataText2);
        json2.put("isFinal", false);
        json2.put("isDeleted", false);
        json2.put("isInherited", false);

        parms.jsonOsgiBasedConfigurationData = new String[] {json1.toString(), json2.toString()};
        String result = getProcessWebUIService().postProjectArea(parms);
        // postProjectArea returns the project area UUID as text; the item is fetched again so that
        // later lookups see the saved state.
        IProjectAreaHandle handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(result), null);
        fProjectArea = forceGetProjectArea(handle);

        ConfigurationDataElement elem = (ConfigurationDataElement) getProcessService().getServerProcess(fProjectArea).getProjectConfigurationData(configurationDataId1);
        assertNotNull(elem);
        String xmldata = elem.toXML("", "\n");
        assertTrue(xmldata.contains("category1"));

        elem = (ConfigurationDataElement) getProcessService().getServerProcess(fProjectArea).getProjectConfigurationData(configurationDataId2);
        assertNotNull(elem);
        xmldata = elem.toXML("", "\n");
        assertTrue(xmldata.contains("category2"));
    }

    public void testPostProjectAreaReplaceExistingConfigurationData() throws Exception
    {
        setupDefaultProjectArea();
        IProcessRestService.ParmsPostProjectArea parms = new IProcessRestService.ParmsPostProjectArea();
        parms.itemId = fProjectArea.getItemId().getUuidValue();
        parms.stateId = fProjectArea.getStateId().getUuidValue();

        String configurationDataId = "com.ibm.team.process.configurationdata.example.id";
        String configurationDataText = "<configuration-data id=\"com.ibm.team.process.configurationdata.example.id\">\n\t<category type=\"category1\"/></configuration-data>";

        JSONObject json = new JSONObject();
        json.put("configurationDataId", configurationDataId);
        json.put("configurationDataContent", configurationDataText);
        json.put("isFinal", false);
        json.put("isDeleted", false);
        json.put("isInherited", false);

        parms.jsonOsgiBasedConfigurationData = new String[] {json.toString()};

        String result = getProcessWebUIService().postProjectArea(parms);
        IProjectAreaHandle handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(result), null);
        fProjectArea = forceGetProjectArea(handle);

        ConfigurationDataElement elem = (ConfigurationDataElement) getProcessService().getServerProcess(fProjectArea).getProjectConfigurationData(configurationDataId);
        assertNotNull(elem);
        String xmldata = elem.toXML("", "\n");
        assertTrue(xmldata.contains("category1"));

        // New parameters are built from the refetched area, because the state id changed with the
        // first post and the old one would be rejected as out of date.
        parms = new IProcessRestService.ParmsPostProjectArea();
        parms.itemId = fProjectArea.getItemId().getUuidValue();
        parms.stateId = fProjectArea.getStateId().getUuidValue();

        String configurationDataText2 = "<configuration-data id=\"com.ibm.team.process.configurationdata.example.id\">\n\t<category type=\"category-new\"/></configuration-data>";
        json = new JSONObject();
        json.put("configurationDataId", configurationDataId);
        json.put("configurationDataContent", configurationDataText2);
        json.put("isFinal", false);
        json.put("isDeleted", false);
        json.put("isInherited", false);

        parms.jsonOsgiBasedConfigurationData = new String[] {json.toString()};

        result = getProcessWebUIService().postProjectArea(parms);
        handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(result), null);
        fProjectArea = forceGetProjectArea(handle);

        elem = (ConfigurationDataElement) getProcessService().getServerProcess(fProjectArea).getProjectConfigurationData(configurationDataId);
        assertNotNull(elem);
        xmldata = elem.toXML("", "\n");
        assertTrue(xmldata.contains("category-new"));
    }

    public void testPostProjectAreaDiscardExistingConfigurationData() throws Exception
    {
        setupDefaultProjectArea();
        IProcessRestService.ParmsPostProjectArea parms = new IProcessRestService.ParmsPostProjectArea();
        parms.itemId = fProjectArea.getItemId().getUuidValue();
        parms.stateId = fProjectArea.getStateId().getUuidValue();

        String configurationDataId = "com.ibm.team.process.configurationdata.example.id";
        String configurationDataText = "<configuration-data id=\"com.ibm.team.process.configurationdata.example.id\">\n\t<category type=\"category1\"/></configuration-data>";

        JSONObject json = new JSONObject();
        json.put("configurationDataId", configurationDataId);
        json.put("configurationDataContent", configurationDataText);
        json.put("isFinal", false);
        json.put("isDeleted", false);
        json.put("isInherited", false);

        parms.jsonOsgiBasedConfigurationData = new String[] {json.toString()};

        String result = getProcessWebUIService().postProjectArea(parms);
        IProjectAreaHandle handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(result), null);
        fProjectArea = forceGetProjectArea(handle);

        ConfigurationDataElement elem = (ConfigurationDataElement) getProcessService().getServerProcess(fProjectArea).getProjectConfigurationData(configurationDataId);
        assertNotNull(elem);
        String xmldata = elem.toXML("", "\n");
        assertTrue(xmldata.contains("category1"));

        parms = new IProcessRestService.ParmsPostProjectArea();
        parms.itemId = fProjectArea.getItemId().getUuidValue();
        parms.stateId = fProjectArea.getStateId().getUuidValue();

        json = new JSONObject();
        json.put("configurationDataId", configurationDataId);
        // With isDeleted set to true no content is sent; the entry only says which configuration
        // data id to remove from the project area.
        json.put("configurationDataContent", null);
        json.put("isFinal", false);
        json.put("isDeleted", true);
        json.put("isInherited", false);

        parms.jsonOsgiBasedConfigurationData = new String[] {json.toString()};

        result = getProcessWebUIService().postProjectArea(parms);
        handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(result), null);
        fProjectArea = forceGetProjectArea(handle);

        elem = (ConfigurationDataElement) getProcessService().getServerProcess(fProjectArea).getProjectConfigurationData(configurationDataId);
        // After the discard the project area no longer holds this configuration data at all, so
        // the lookup returns null.
        assertNull(elem);
    }

    public void testGetOperationBehaviorExtensionsForProjectContext() throws Exception
    {
        setupDefaultProjectArea();

        IProcessRestService.ParmsGetExtensions context = new IProcessRestService.ParmsGetExtensions();
        // context 1: project
        context.context = 1;
        context.processAreaItemId = fProjectArea.getItemId().getUuidValue();

        ExtensionDTO[] operationBehaviorDTOs = getProcessWebUIService().getOperationBehaviorExtensions(context);
        assertNotNull(operationBehaviorDTOs);
        // Only the test category's extensions are kept, so operations contributed by other
        // plug-ins do not change the counts asserted below.
        operationBehaviorDTOs = findExtensionsWithTestCategory(operationBehaviorDTOs);
        assertEquals(1, operationBehaviorDTOs.length);

        assertEquals(2, operationBehaviorDTOs[0].getItems().size());
        boolean foundOperation1 = false;
        boolean foundOperation2 = false;
        for(Object obj:operationBehaviorDTOs[0].getItems()){
        	ExtensionDTO projectOperation = (ExtensionDTO) obj;
        	if("com.ibm.team.process.internal.service.web.tests.project.operation".equals(projectOperation.getId())){
                foundOperation1 = true;
        		assertEquals("Process Rest Service Web Project Operation Test",projectOperation.getName());
                assertEquals("Test project operation for helping exercise the ProcessWebUIServiceTests.",projectOperation.getDescription());
                assertEquals(1,projectOperation.getContext());
                assertEquals(1, projectOperation.getItems().size());
                // The first child of an operation is its preconditions group, and the advisor is
                // its first entry. The id is checked with endsWith because the returned id carries
                // a prefix before the advisor id.
                ExtensionDTO preconditions = (ExtensionDTO) projectOperation.getItems().get(0);
                ExtensionDTO precondition = (ExtensionDTO) preconditions.getItems().get(0);
                assertTrue(precondition.getId().endsWith("com.ibm.team.process.internal.service.web.tests.project.operation.advisor"));
                assertEquals("Process Web UI Service Test Advisor",precondition.getName());
            }
        	else if("com.ibm.team.process.internal.service.web.tests.project.operation.2".equals(projectOperation.getId())){
                foundOperation2 = true;
            }
        }
        assertEquals(true,foundOperation1);
        assertEquals(true,foundOperation2);
    }

    public void testGetOperationBehaviorExtensionsForAllContext() throws Exception
    {
        setupDefaultProjectArea();

        IProcessRestService.ParmsGetExtensions context = new IProcessRestService.ParmsGetExtensions();
        // context 3: all; 1: project; 2: team
        context.context = 3;
        context.processAreaItemId = fProjectArea.getItemId().getUuidValue();

        ExtensionDTO[] operationBehaviorDTOs = getProcessWebUIService().getOperationBehaviorExtensions(context);
        assertNotNull(operationBehaviorDTOs);
        operationBehaviorDTOs = findExtensionsWithTestCategory(operationBehaviorDTOs);
        // With context 3 the test category shows up twice, once grouping project operations and
        // once grouping team operations. Each group is classified by the context of its first
        // operation.
        assertEquals(2, operationBehaviorDTOs.length);

        int numProjectOperations = 0;
        int numTeamOperations = 0;
        for (ExtensionDTO categoryDTO : operationBehaviorDTOs) {
            ExtensionDTO operationDTO = (ExtensionDTO) categoryDTO.getItems().get(0);
            if (1 == operationDTO.getContext()) {
                numProjectOperations++;
            } else if (2 == operationDTO.getContext()) {
                numTeamOperations++;
            }
        }

        assertEquals(1, numProjectOperations);
        assertEquals(1, numTeamOperations);
    }

    public void testGetOperationBehaviorExtensionsForTeamContext() throws Exception
    {
        setupDefaultProjectArea();

        IProcessRestService.ParmsGetExtensions context = new IProcessRestService.ParmsGetExtensions();
        // context 2: team
        context.context = 2;
        // Team context needs a team area id, so the default project area must have at least one
        // team area.
        context.processAreaItemId = ((ITeamAreaHandle) fProjectArea.getTeamAreas().get(0)).getItemId().getUuidValue();

        ExtensionDTO[] operationBehaviorDTOs = getProcessWebUIService().getOperationBehaviorExtensions(context);
        assertNotNull(operationBehaviorDTOs);
        operationBehaviorDTOs = findExtensionsWithTestCategory(operationBehaviorDTOs, "com.ibm.team.process.internal.service.tests.operation.category");

        assertEquals(1, operationBehaviorDTOs.length);
        assertEquals(2, operationBehaviorDTOs[0].getItems().size());

        ExtensionDTO operation = (ExtensionDTO) operationBehaviorDTOs[0].getItems().get(0);
        assertEquals("com.ibm.team.process.service.testOperation", operation.getId());
        assertEquals("Process Test Operation", operation.getName());
        assertEquals("Test operation.", operation.getDescription());
        assertEquals(2, operation.getContext());

        assertEquals(2, operation.getItems().size());
        // Index 1 holds the follow-up actions group; index 0 holds the preconditions group.
        ExtensionDTO followups = (ExtensionDTO) operation.getItems().get(1);
        ExtensionDTO followup = (ExtensionDTO) followups.getItems().get(0);
        assertTrue(followup.getId().endsWith("com.ibm.team.process.internal.service.tests.testParticipant"));
        // The expected name of the test participant is "zzTest Participant", including the "zz"
        // prefix.
        assertEquals("zzTest Participant", followup.getName());
    }

}
