package com.ibm.team.process.internal.service.tests.testcases;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.RemoteProcessConsumerEntry;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.customization.IterationTypeConfiguration;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;
import com.ibm.team.process.internal.common.model.specification.DevelopmentLineConfiguration;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.TeamConfigurationElement;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.tests.ProcessSpecificationModelTests;
import com.ibm.team.process.internal.common.tests.TeamCustomizationModelTests;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.process.internal.service.web.Messages;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Secure
@SuppressWarnings("nls")
public class ProcessWebUIServiceTests extends AbstractProcessServerTest {

    /**
     * Adds numberOfLinks links to the default project area, saves them together with the area,
     * then posts a "remove" list with every link id and expects none to remain. With numberOfLinks
     * 3 the links get suffixes 0, 1 and 2, for example "someLinkType0".
     */
    private void postProjectAreaWithLinksRemove(boolean addLinks, int numberOfLinks) throws Exception {

        setupDefaultProjectArea();

        String linkType = "someLinkType";
        String linkLabel = "newLink";
        String targetUrl = "someUrl";
        String targetServicesUrl = targetUrl;

        List itemsToSave = new ArrayList();
        fProjectArea = (IProjectArea) fProjectArea.getWorkingCopy();
        // The project area working copy must be saved in the same call as the new links, because
        // each link points back to it.
        itemsToSave.add(fProjectArea);

        for (int i = 0; i < numberOfLinks; i++) {
            IProjectLink newProjectLink = (IProjectLink) IProjectLink.ITEM_TYPE.createItem();
            newProjectLink.setLinkType(linkType + i);
            newProjectLink.setLabel(linkLabel + i);
            newProjectLink.setTargetUrl(targetUrl + i);
            newProjectLink.setTargetServicesUrl(targetServicesUrl + i);
            newProjectLink.setProjectArea(fProjectArea);
            fProjectArea.addProjectLink(newProjectLink);
            itemsToSave.add(newProjectLink);
        }

        getProcessService().saveProcessItems((IProcessItem[])itemsToSave.toArray(new IProcessItem[itemsToSave.size()]));

        JSONArray removed = new JSONArray();
        // Fetched again so the links and the state id are the saved ones; the post below needs the
        // current state id.
        fProjectArea = forceGetProjectArea(fProjectArea);
        IProjectLinkHandle[] projectLinks = fProjectArea.getProjectLinks();
        assertEquals("Incorrect number of links", numberOfLinks, projectLinks.length);

        for (int i = 0; i < numberOfLinks; i++) {
            removed.add(projectLinks[i].getItemId().getUuidValue());
        }
        JSONObject jsonLinks = new JSONObject();
        jsonLinks.put("remove", removed);

        IProcessRestService.ParmsPostProjectArea parms = new IProcessRestService.ParmsPostProjectArea();
        parms.itemId = fProjectArea.getItemId().getUuidValue();
        parms.stateId = fProjectArea.getStateId().getUuidValue();
        parms.jsonLinks = jsonLinks.toString();

        IProcessWebUIService service = getProcessWebUIService();
        String uuid = service.postProjectArea(parms);
        // postProjectArea returns the project area's item id as a UUID string; a handle is built
        // from it to fetch the updated area.
        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);

        fProjectArea = forceGetProjectArea(projectAreaHandle);
        projectLinks = fProjectArea.getProjectLinks();
        assertEquals("incorrect number of project links", 0, projectLinks.length);
    }

    private void postTeamAreaRevoking(int changeType) throws Exception {
        postTeamAreaRevoking(changeType, null, null);
    }

    /**
     * Puts team_customization2.xml on the Beaverton team area first, so the revoke has an existing
     * contributor permission for the save-sync-rule operation to remove.
     */
    private void postTeamAreaRevoking(int changeType, String explanation, Boolean finalFlag) throws Exception {
        setupDefaultProjectArea();
        ITeamArea bvr = (ITeamArea) ((IProcessService) getService(IProcessService.class)).findProcessArea(
                new URI(fProjectArea.getName() + "/Beaverton").toString(), null);
        bvr = (ITeamArea) setProcessCustomization(bvr, createContentFromFile("testData/team_customization2.xml"));
        
        String roleId = "contributor";
        String id = "development";
        String iterationId = "development";
        ConfigurationPath iterationPath = new ConfigurationPath(iterationId);
        String operationId = "com.ibm.team.interop.server.saveSyncRule";
        postTeamArea(false, changeType, id, roleId, operationId, iterationPath, "", explanation, finalFlag);
    }

    private void postTeamAreaGranting(int changeType) throws Exception { 
        postTeamAreaGranting(changeType, null, null);
    }
    
    private void postTeamAreaGranting(int changeType, String explanation, Boolean finalFlag) throws Exception {
        setupDefaultProjectArea();
        String roleId = "default";
        String id = "default";
        String operationId = "test.fake.operation";
        String actionPath = "any";
        String iterationId = "development2";
        String iterationId2 = "development3";
        String iterationId3 = "development4";
        // The three iteration ids are joined with the literal separator shown into one nested
        // iteration path.
        ConfigurationPath iterationPath = new ConfigurationPath(iterationId + "~#_~#" + iterationId2 + "~#_~#" + iterationId3);
        postTeamArea(true, changeType, id, roleId, operationId, iterationPath, actionPath, explanation, finalFlag);
    }

    private TeamCustomizationModel postTeamArea(boolean grant, int changeType, String id, String roleId, String operationId,
            ConfigurationPath iterationPath, String actionPath, String explanation, Boolean finalFlag) throws Exception {
        IProcessRestService.ParmsPostTeamArea parms = new IProcessRestService.ParmsPostTeamArea();
        // The team area is looked up by its path under the project area name, so the project area
        // must already be set up.
        ITeamArea bvr = (ITeamArea) ((IProcessService) getService(IProcessService.class)).findProcessArea(
                new URI(fProjectArea.getName() + "/Beaverton").toString(), null);
        parms.itemId = bvr.getItemId().getUuidValue();
        parms.stateId = bvr.getStateId().getUuidValue();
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
        operationChanges.put(operationId, changes);
        roleToOperations.put(roleId, operationChanges);

        // The same permissionChanges object goes under "granted" or "revoked"; configureParms
        // fills it in later, so it must be put here by reference before the call.
        if (grant) {
            changed.put("granted", permissionChanges);
        } else {
            changed.put("revoked", permissionChanges);
        }

        // operationChange is already nested inside roleToOperations, so adding "final" and
        // "explanation" here still reaches the posted JSON, because configureParms serialises it
        // afterwards.
        if (finalFlag != null) {
            operationChange.put("final", finalFlag);
        }

        if (explanation != null) {
            operationChange.put("explanation", explanation);
        }

        // changeType picks both which parms field carries the change and how roleToOperations is
        // nested; the same code is used later to read the permissions back, so the two switches
        // must stay in step.
        configureParms(changeType, parms, changed, permissionChanges, roleToOperations, id, iterationPath.toString());

        IProcessWebUIService service = getProcessWebUIService();
        String uuid = service.postTeamArea(parms);

        bvr = forceGetTeamArea(uuid);
        // A successful post must save a new state of the team area, so the state id sent in has to
        // differ from the one read back.
        assertNotEquals(parms.stateId, bvr.getStateId().getUuidValue());
        Map data = bvr.getProcessData();
        // The team customization is stored as XML content under this process data key and is
        // parsed again to check the permission change.
        IContent customization = (IContent) data.get("com.ibm.team.internal.process.settings.xml");
        String customizationXML = createStringFromContent(customization);

        TeamCustomizationModel model = createTeamCustomizationModel(customizationXML);
        PermissionsElement permissions = getPermissions(changeType, id, iterationPath, model);

        if (grant) {
            TeamCustomizationModelTests.assertCorrectActionGranted(roleId, operationId, actionPath, permissions);
        } else {
            TeamCustomizationModelTests.assertActionsRevoked(roleId, operationId, permissions);
        }
        return model;
    }

    /**
     * Reads back the permissions element that the matching changeType wrote to; returns null for a
     * code outside 0 to 4. Code 0 casts to ProcessSpecificationModel, so it only works on
     * project-area models.
     */
    private PermissionsElement getPermissions(int changeType, String id, ConfigurationPath iterationPath, AbstractModel model) {
        PermissionsElement permissions = null;
        switch (changeType) {
        case 0:
            permissions = ((ProcessSpecificationModel) model).getProjectConfiguration().getPermissions();
            break;
        case 1:
            permissions = model.getTeamConfiguration().getPermissions();
            break;
        case 2:
            DevelopmentLineConfiguration developmentLineConfiguration = ((TeamConfigurationElement) model.getTeamConfiguration())
                    .getDevelopmentLineConfiguration(id);
            permissions = developmentLineConfiguration.getPermissions();
            break;
        case 3:
            IterationTypeConfiguration iterationTypeConfiguration = model.getTeamConfiguration().getIterationTypeConfiguration(id);
            permissions = iterationTypeConfiguration.getPermissions();
            break;
        case 4:
            // Iteration permissions are looked up differently in a team customization, which has
            // no development line id, than in a process specification, which needs the id.
            if (model instanceof TeamCustomizationModel) {
                permissions = TeamCustomizationModelTests.getIterationPermissions(iterationPath, model);
            } else {
                permissions = ProcessSpecificationModelTests.getIterationPermissions(id, iterationPath, model);
            }
            break;        
        }
        return permissions;
    }

    public void testPostProjectAreaRevokingProjectConfigurationPermissions() throws Exception {
        postProjectAreaRevoking(0);
    }
    
    public void testPostProjectAreaRevokingTeamConfigurationPermissions() throws Exception {
        postProjectAreaRevoking(1);
    }
    
    private void postProjectAreaRevoking(int changeType) throws Exception {
        postProjectAreaRevoking(changeType, null, null);
    }
    
    private void postProjectAreaRevoking(int changeType, String explanation, Boolean finalFlag) throws Exception {

        String roleId = "default";
        String id = "default";
        String iterationId = "project_phase_1";
        String iterationId2 = "milestone_1";
        String iterationId3 = "milestone_phase_1";
        // Same nesting as in postTeamAreaGranting: phase, then milestone, then milestone phase.
        ConfigurationPath iterationPath = new ConfigurationPath(iterationId + "~#_~#" + iterationId2 + "~#_~#" + iterationId3);
        String operationId = "com.ibm.team.process.service.testProjectOperation";
        postProjectArea(false, changeType, id, roleId, operationId, iterationPath, "", explanation, finalFlag);
    }

    /**
     * changeType codes: 0 project configuration, 1 team configuration, 2 development line, 3
     * iteration type, 4 iteration. Codes 0 and 1 nest roles directly under "rolesToOperations", 2
     * and 3 key them by id under "idToRolesToOperations", and 4 keys them by development line id
     * and then by iteration path string.
     */
    private void configureParms(int changeType, IProcessRestService.ParmsPostProjectArea parms, JSONObject change,
            JSONObject permissionChanges, JSONObject roleToOperations, String id, String iterationPath) {
        switch (changeType) {
        case 0:
            permissionChanges.put("rolesToOperations", roleToOperations);
            parms.jsonProjectConfigurationPermissions = new String[] { change.toString() };
            break;
        case 1:
            permissionChanges.put("rolesToOperations", roleToOperations);
            // Code 1 sends an empty project-configuration array next to the team-configuration
            // change, so only the team configuration is posted as changed.
            parms.jsonProjectConfigurationPermissions = new String[] {};
            parms.jsonTeamConfigurationPermissions = new String[] { change.toString() };
            break;
        case 2:
            JSONObject idToRoleToOperations = new JSONObject();
            idToRoleToOperations.put(id, roleToOperations);
            permissionChanges.put("idToRolesToOperations", idToRoleToOperations);
            parms.jsonDevelopmentLinePermissions = new String[] { change.toString() };
            break;
        case 3:
            idToRoleToOperations = new JSONObject();
            idToRoleToOperations.put(id, roleToOperations);
            permissionChanges.put("idToRolesToOperations", idToRoleToOperations);
            // Code 3 sends an empty development-line array next to the iteration-type change, in
            // the same way code 1 empties the project-configuration array.
            parms.jsonDevelopmentLinePermissions = new String[] {};
            parms.jsonIterationTypePermissions = new String[] { change.toString() };
            break;
        case 4:
            JSONObject devLineToIterationPaths = new JSONObject();
            JSONObject iterationPathsToRoleToOperations = new JSONObject();
            iterationPathsToRoleToOperations.put(iterationPath, roleToOperations);
            devLineToIterationPaths.put(id, iterationPathsToRoleToOperations);
            permissionChanges.put("developmentLineToIterationPaths", devLineToIterationPaths);
            parms.jsonIterationPermissions = new String[] { change.toString() };
            break;
        }
    }

    /**
     * The team-area variant handles only codes 1, 3 and 4; for any other code no permission field
     * is set and the post carries no permission change.
     */
    private void configureParms(int changeType, IProcessRestService.ParmsPostTeamArea parms, JSONObject change,
            JSONObject permissionChanges, JSONObject roleToOperations, String id, String iterationPath) {
        switch (changeType) {
        case 1:
            permissionChanges.put("rolesToOperations", roleToOperations);
            // The iteration-type array is sent empty next to the team-configuration change.
            parms.jsonIterationTypePermissions = new String[] {};
            parms.jsonTeamConfigurationPermissions = new String[] { change.toString() };
            break;
        case 3:
            JSONObject idToRoleToOperations = new JSONObject();
            idToRoleToOperations.put(id, roleToOperations);
            permissionChanges.put("idToRolesToOperations", idToRoleToOperations);
            parms.jsonIterationTypePermissions = new String[] { change.toString() };
            break;
        case 4:
            JSONObject devLineToIterationPaths = new JSONObject();
            JSONObject iterationPathsToRoleToOperations = new JSONObject();
            iterationPathsToRoleToOperations.put(iterationPath, roleToOperations);
            devLineToIterationPaths.put(id, iterationPathsToRoleToOperations);
            permissionChanges.put("developmentLineToIterationPaths", devLineToIterationPaths);
            parms.jsonIterationPermissions = new String[] { change.toString() };
            break;
        }
    }

    /**
     * An empty JSON object carries neither "granted" nor "revoked"; the expected message names
     * "revoked" as the missing parameter.
     */
    public void testPostProjectAreaGrantingProjectConfigurationPermissionsWithInvalidParms() throws Exception {

        setupDefaultProjectArea();
        IProcessWebUIService service = getProcessWebUIService();
        IProcessRestService.ParmsPostProjectArea parms = new IProcessRestService.ParmsPostProjectArea();
        parms.itemId = fProjectArea.getItemId().getUuidValue();
        parms.stateId = fProjectArea.getStateId().getUuidValue();
        JSONObject empty = new JSONObject();

        parms.jsonProjectConfigurationPermissions = new String[] { empty.toString() };
        try {
            service.postProjectArea(parms);
        } catch (IllegalArgumentException exception) {
            String message = NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), "revoked");
            assertEquals(message, exception.getMessage());
        }
    }

    public void testPostProjectAreaGrantingProjectConfigurationPermissionsWithInvalidJSON() throws Exception {
        
        setupDefaultProjectArea();
        IProcessRestService.ParmsPostProjectArea parms = new IProcessRestService.ParmsPostProjectArea();
        parms.itemId = fProjectArea.getItemId().getUuidValue();
        parms.stateId = fProjectArea.getStateId().getUuidValue();

        // A string that is not JSON; the expected message names the parameter that could not be
        // read.
        parms.jsonProjectConfigurationPermissions = new String[] { "Fred" };
        try {
            getProcessWebUIService().postProjectArea(parms);
        } catch (TeamRepositoryException exception) {
            String message = NLS.bind(Messages.getClientString("ProcessWebUIService.UnreadableParameter"),
                    "projectAreaParms.jsonProjectConfigurationPermissions");
            assertEquals(message, exception.getMessage());
        }
    }

    /**
     * Archives an iteration, gives it an iteration type, archives that type, then posts the
     * iteration as not archived; the type must come back unarchived as well.
     */
    public void testPostProjectAreaUnarchivesIterationType() throws Exception {

        setupDefaultProjectArea(false);

        IDevelopmentLineHandle devLineHandle = fProjectArea.getDevelopmentLines()[0];
        IDevelopmentLine devLine = (IDevelopmentLine) getRepoItemService().fetchItem(devLineHandle, IRepositoryItemService.COMPLETE);

        IIterationHandle iterationHandle = devLine.getIterations()[0];
        IIteration iteration = (IIteration) getRepoItemService().fetchItem(iterationHandle, IRepositoryItemService.COMPLETE);
        getProcessService().archiveProcessItem(iteration);

        // Fetched again after archiving so the working copy has the archived state id before the
        // type is set.
        iteration = (IIteration) getRepoItemService().fetchItem(iterationHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();

        IIterationTypeHandle[] allTypes = fProjectArea.getIterationTypes();
        assertTrue(allTypes.length > 0);

        iteration.setIterationType(allTypes[0]);
        iteration = (IIteration) getProcessService().saveProcessItem(iteration).getFirstClientItem();

        IIterationTypeHandle iterationTypeHandle = iteration.getIterationType();
        assertNotNull(iterationTypeHandle);
        IIterationType type = (IIterationType) getRepoItemService().fetchItem(iterationTypeHandle, IRepositoryItemService.COMPLETE)
                .getWorkingCopy();
        getProcessService().archiveProcessItem(type);

        JSONObject jsonIteration = new JSONObject();
        jsonIteration.put("itemId", iteration.getItemId().getUuidValue());
        assertNotNull(iteration.getStateId());
        jsonIteration.put("stateId", iteration.getStateId().getUuidValue());
        jsonIteration.put("timelineItemId", devLine.getItemId().getUuidValue());
        jsonIteration.put("timelineStateId", devLine.getStateId().getUuidValue());
        jsonIteration.put("iterationTypeItemId", type.getItemId().getUuidValue());
        jsonIteration.put("id", iteration.getId());
        // Both contextId and originalContextId are the development line id followed by the
        // iteration id, so the post treats the iteration as unmoved.
        ConfigurationPath path = new ConfigurationPath(devLine.getId()).append(iteration.getId());
        jsonIteration.put("contextId", path.toString());
        jsonIteration.put("originalContextId", path.toString());
        jsonIteration.put("name", iteration.getName());
        jsonIteration.put("hasDeliverable", iteration.hasDeliverable());
        jsonIteration.put("archived", false);
        jsonIteration.put("parentItemId", devLine.getItemId().getUuidValue());
        jsonIteration.put("parentStateId", devLine.getStateId().getUuidValue());
        // Sent as true only when this iteration is the development line's current one.
        jsonIteration.put("current", devLine.getCurrentIteration().getItemId().getUuidValue()
                .equals(iteration.getItemId().getUuidValue()));
        IIterationHandle[] children = iteration.getChildren();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < children.length; i++) {
            jsonArray.add(children[i].getItemId().getUuidValue());
        }
        jsonIteration.put("iterations", jsonArray);

        IProcessRestService.ParmsPostProjectArea parms = new IProcessRestService.ParmsPostProjectArea();
        parms.itemId = fProjectArea.getItemId().getUuidValue();
        parms.stateId = fProjectArea.getStateId().getUuidValue();

        parms.jsonIterations = new String[] { jsonIteration.toString() };

        getProcessWebUIService().postProjectArea(parms);

        type = (IIterationType) getRepoItemService().fetchItem(type, IRepositoryItemService.COMPLETE);
        assertFalse(type.isArchived());
    }

    /**
     * The project area must first be made a process provider with one remote consumer; the second
     * post turns the provider flag off and asks for consumers to be removed.
     */
    public void testPostProjectAreaRemovesRemoteProcessConsumers() throws Exception {

        addFriendToSelf();
        fProjectArea = (IProjectArea) createProcessProvider().getWorkingCopy();
        
        RemoteProcessConsumerEntry consumer = ProcessPackage.eINSTANCE.getProcessFactory().createRemoteProcessConsumerEntry();
        consumer.setCacheUrl(getRepositoryURL() + "/test");
        ((ProjectArea) fProjectArea).addRemoteProcessConsumer(consumer);
        fProjectArea = (IProjectArea) getProcessService().saveProcessItem(fProjectArea).getFirstClientItem();
        
        IProcessRestService.ParmsPostProjectArea parms = new IProcessRestService.ParmsPostProjectArea();
        parms.itemId = fProjectArea.getItemId().getUuidValue();
        parms.stateId = fProjectArea.getStateId().getUuidValue();
        // Posting with isProcessProvider true and no removal flag must leave the one consumer in
        // place.
        parms.isProcessProvider = true;
        getProcessWebUIService().postProjectArea(parms);
        fProjectArea = (IProjectArea) getRepoItemService().fetchItem(fProjectArea, IRepositoryItemService.COMPLETE);
        assertEquals(1, ((ProjectArea) fProjectArea).getRemoteProcessConsumers().size());

        // Each post saves a new state, so the state id has to be taken from the refetched area
        // before posting again.
        parms.stateId = fProjectArea.getStateId().getUuidValue();
        parms.isProcessProvider = false;
        parms.removeRemoteProcessConsumers = true;
        getProcessWebUIService().postProjectArea(parms);
        fProjectArea = (IProjectArea) getRepoItemService().fetchItem(fProjectArea, IRepositoryItemService.COMPLETE);
        assertEquals(0, ((ProjectArea) fProjectArea).getRemoteProcessConsumers().size());
    }

}
