package com.ibm.team.process.internal.service.tests.testcases;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.InheritedPermissionsDTO;
import com.ibm.team.process.internal.common.rest.OperationBehaviorConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationDTO;
import com.ibm.team.process.internal.common.rest.TeamInvitationVariableDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.configdata.TeamInvitationPredefinedVariablesUtil;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.Map;

@Secure
public class ProcessWebUIServiceTests extends AbstractProcessServerTest {

	public void testPostProjectAreaMoveIterationInProcessSpecificationBadJSON() throws Exception {
		IProcessDefinition definition = createProcessDefinition(getTestName(),
				constructProcessSpecificationFileName(),
				constructProcessStateFileName());
		fProjectArea = createProjectArea(getTestName(), getTestName(), definition);
		IItemsResponse response = getProcessService().saveProcessItem(fProjectArea);
		fProjectArea = (IProjectArea) response.getFirstClientItem();

		IProcessRestService.ParmsPostProjectArea postParms = generateParmsPostProjectAreaforIterationInProcessSpecification();
		
		String[] jsonIterations = postParms.jsonIterations;
		// Appending the test name to the first iteration's JSON text leaves it malformed, so the
		// post has to fail with a TeamRepositoryException. This needs the generated parameters to
		// hold at least one iteration, or indexing [0] throws instead.
		jsonIterations[0] = jsonIterations[0]+getTestName();// Force exception with malformed JSON
		
		try {
			getProcessWebUIService().postProjectArea(postParms);
			// Reaching this line means the malformed JSON was accepted, and that fails the test.
			fail();
		} catch(TeamRepositoryException e) {
			// We should exit here.
		}
	}
	
	public void testPostProjectAreaMoveIterationInProcessSpecificationWithPreviousSepcification() throws Exception {
		IProcessDefinition definition = createProcessDefinition(getTestName(),
				constructProcessSpecificationFileName(),
				constructProcessStateFileName());
		fProjectArea = createProjectArea(getTestName(), getTestName(), definition);
		IItemsResponse response = getProcessService().saveProcessItem(fProjectArea);
		fProjectArea = (IProjectArea) response.getFirstClientItem();
		
		Map data = fProjectArea.getProcessData();
		// The compiled process specification is stored as IContent under this key in the process
		// data. Comparing its text before and after the post shows whether the post rewrote the
		// specification.
		IContent customization = (IContent) data.get("com.ibm.team.internal.process.40.compiled.xml");
		String orginalSpecificationXML = createStringFromContent(customization);
		
		IProcessRestService.ParmsPostProjectArea postParms = generateParmsPostProjectAreaforIterationInProcessSpecification();
		JSONObject jsonRoles = new JSONObject();
		JSONArray jsonAddedRoles = new JSONArray();
		jsonRoles.put("definedRoles", jsonAddedRoles);
		JSONObject jsonAddedRole = new JSONObject();
		jsonAddedRole.put("id", "new_role");
		jsonAddedRole.put("label", "new_role");
		jsonAddedRole.put("cardinality", Integer.valueOf(1));
		jsonAddedRoles.add(jsonAddedRole);
		// A single defined role is added on top of the iteration move. The specification is then
		// expected to hold exactly this one role.
		postParms.jsonRoles = jsonRoles.toString();
		
		getProcessWebUIService().postProjectArea(postParms);
		
		// The post saves on the server, so the local fProjectArea is stale until it is fetched
		// again. Reading the process data without this fetch would return the original XML and the
		// comparison would mean nothing.
		fProjectArea = (IProjectArea) getRepoItemService().fetchItem(fProjectArea, IRepositoryItemService.COMPLETE);
		data = fProjectArea.getProcessData();
		customization = (IContent) data.get("com.ibm.team.internal.process.40.compiled.xml");
		String currentSpecificationXML = createStringFromContent(customization);
		assertNotEquals(orginalSpecificationXML, currentSpecificationXML);
		
		ProcessSpecificationModel model = createProcessSpecificationModel(currentSpecificationXML);
		// This expects the posted role list to be the only role definition. A specification file
		// that already defines roles would break this count.
		assertTrue(model.getRoleDefinitions() != null  && model.getRoleDefinitions().length == 1);
		assertEquals("new_role", model.getRoleDefinitions()[0].getId());
	}
	
	public void testPostProjectAreaMoveIterationInProcessSpecificationWithSpecifcationChange() throws Exception {
		IProcessDefinition definition = createProcessDefinition(getTestName(),
				constructProcessSpecificationFileName(),
				constructProcessStateFileName());
		fProjectArea = createProjectArea(getTestName(), getTestName(), definition);
		IItemsResponse response = getProcessService().saveProcessItem(fProjectArea);
		fProjectArea = (IProjectArea) response.getFirstClientItem();
		
		Map data = fProjectArea.getProcessData();
		IContent customization = (IContent) data.get("com.ibm.team.internal.process.40.compiled.xml");
		String orginalSpecificationXML = createStringFromContent(customization);
		
		IProcessRestService.ParmsPostProjectArea postParms = generateParmsPostProjectAreaforIterationInProcessSpecification();
		
		// These are the unmodified generated parameters, so any difference in the stored XML comes
		// from the iteration move alone.
		getProcessWebUIService().postProjectArea(postParms);
		
		fProjectArea = (IProjectArea) getRepoItemService().fetchItem(fProjectArea, IRepositoryItemService.COMPLETE);
		data = fProjectArea.getProcessData();
		customization = (IContent) data.get("com.ibm.team.internal.process.40.compiled.xml");
		String currentSpecificationXML = createStringFromContent(customization);
		assertNotEquals(orginalSpecificationXML, currentSpecificationXML);
	}

	/**
	 * Builds the one-element JSON array that postProjectArea takes as
	 * jsonProjectConfigurationBehavior. The shape is contextId plus updated -> roleId ->
	 * operationId -> {configured, finalOp, preconditions, followup-actions}. The configured value
	 * decides the outcome: true adds or updates the operation's behavior, and false removes it, as
	 * the delete and update tests rely on. Each name array is read at the same index as its id
	 * array, so it must be at least as long or an ArrayIndexOutOfBoundsException is thrown. Empty
	 * id arrays give empty JSON arrays.
	 */
	private static String[] toBehaviorConfigurationString(String contextId,
														String roleId,
														String operationId,
														boolean configure,
														String[] preconditionIds, 
														String[] preconditionNames,
														String[] followUpIds,
														String[] followUpNames) {
		JSONObject configurationObject = new JSONObject();
		configurationObject.put("contextId", contextId);

		JSONObject updatedObject = new JSONObject();
		configurationObject.put("updated", updatedObject);

		JSONObject roleConfigurationObject = new JSONObject();
		updatedObject.put(roleId, roleConfigurationObject);

		JSONObject operationConfigurationObject = new JSONObject();
		roleConfigurationObject.put(operationId, operationConfigurationObject);

		operationConfigurationObject.put("configured", Boolean.valueOf(configure));
		// finalOp is always written as false, so none of these tests produce a final
		// configuration.
		operationConfigurationObject.put("finalOp", false);

		JSONArray preconditionsArray = new JSONArray();
		operationConfigurationObject.put("preconditions", preconditionsArray);

		for (int i = 0; i < preconditionIds.length; ++i) {
			JSONObject preconditionObject = new JSONObject();
			preconditionsArray.add(preconditionObject);
			preconditionObject.put("id", preconditionIds[i]);
			preconditionObject.put("name", preconditionNames[i]);
		}

		JSONArray followupActionsArray = new JSONArray();
		for (int i = 0; i < followUpIds.length; ++i) {
			JSONObject followupObject = new JSONObject();
			followupActionsArray.add(followupObject);
			followupObject.put("id", followUpIds[i]);
			followupObject.put("name", followUpNames[i]);
		}
		operationConfigurationObject.put("followup-actions", followupActionsArray);

		return new String[] { configurationObject.toString() };
	}

	public void testPostProjectAreaAddOperationBehaviorConfiguration() throws Exception {
		setupDefaultProjectArea();
		fProjectArea = setProcessSpecification(fProjectArea, createContentFromFile(constructTestFilePath(getTestName())));

		IProcessWebUIService.ParmsGetConfiguration getParms = new IProcessWebUIService.ParmsGetConfiguration();
		// Context 1 is used for the project area here. The inherited permissions test reports 1
		// for the project area and 2 for a team area.
		getParms.processAreaContext = 1;
		getParms.processAreaItemId = fProjectArea.getItemId().getUuidValue();
		getParms.context = 1;

		OperationBehaviorConfigurationDTO[] behavior = getProcessWebUIService().getOperationBehavior(getParms);

		// empty tree initially
		assertNotNull(behavior);
		// The test specification starts with no operation behavior, so a non-empty result here
		// points to the specification file and not to the post.
		assertEquals(0, behavior.length);

		String contextId = ""; // default context
		String roleId = "testPostProjectAreaAddOperationBehaviorConfiguration";
		String operationId = "com.ibm.team.process.service.testProjectOperation";
		String preconditionId = "com.ibm.team.process.internal.tests.testProjectParticipant";
		// A timestamp name differs on every run, so the later name assertion can only pass if this
		// post was actually written.
		String preconditionName = Long.toString(System.currentTimeMillis());

		IProcessRestService.ParmsPostProjectArea postParms = new IProcessRestService.ParmsPostProjectArea();
		postParms.itemId = fProjectArea.getItemId().getUuidValue();
		// The current state id is sent with the item id, so the post applies to the state just
		// saved by setProcessSpecification.
		postParms.stateId = fProjectArea.getStateId().getUuidValue();
		postParms.jsonProjectConfigurationBehavior = toBehaviorConfigurationString(
						contextId,
						roleId,
						operationId,
						true,
						new String[] { preconditionId },
						new String[] { preconditionName },
						new String[] { },
						new String[] { });

		getProcessWebUIService().postProjectArea(postParms);

		behavior = getProcessWebUIService().getOperationBehavior(getParms);

		assertNotNull(behavior);
		// The result is flat: the operation entry comes first, then one entry for its
		// precondition, and both carry the role id. The precondition's returned id only ends with
		// the posted id, so endsWith is used rather than equals.
		assertEquals(2, behavior.length);
		assertEquals(operationId, behavior[0].getId());
		assertEquals(roleId, behavior[0].getRoleId());
		assertTrue(behavior[1].getId().endsWith(preconditionId));
		assertEquals(preconditionName, behavior[1].getName());
		assertEquals(roleId, behavior[1].getRoleId());
	}
	
	public void testPostProjectAreaAddOperationBehaviorConfigurationCoexistsWithEventConfiguration() throws Exception {
		setupDefaultProjectArea();
		fProjectArea = setProcessSpecification(fProjectArea, createContentFromFile(constructTestFilePath(getTestName())));
		
		IProcessWebUIService.ParmsGetConfiguration getParms = new IProcessWebUIService.ParmsGetConfiguration();
		getParms.processAreaContext = 1;
		getParms.processAreaItemId = fProjectArea.getItemId().getUuidValue();
		getParms.context = 1;
		
		OperationBehaviorConfigurationDTO[] behavior = getProcessWebUIService().getOperationBehavior(getParms);
		
		// empty tree initially
		assertNotNull(behavior);
		assertEquals(0, behavior.length);
		
		String contextId = ""; // default context
		// The role "default" is configured here, unlike the other tests, which use the test name
		// as the role id.
		String roleId = "default";
		String operationId = "com.ibm.team.process.service.testProjectOperation";
		String preconditionId = "com.ibm.team.process.internal.tests.testProjectParticipant";
		String preconditionName = Long.toString(System.currentTimeMillis());
		
		IProcessRestService.ParmsPostProjectArea postParms = new IProcessRestService.ParmsPostProjectArea();
		postParms.itemId = fProjectArea.getItemId().getUuidValue();
		postParms.stateId = fProjectArea.getStateId().getUuidValue();
		postParms.jsonProjectConfigurationBehavior = toBehaviorConfigurationString(
				contextId,
				roleId,
				operationId,
				true,
				new String[] { preconditionId },
				new String[] { preconditionName },
				new String[] { },
				new String[] { });
		
		try {
			getProcessWebUIService().postProjectArea(postParms);
		} catch(Exception e) {
			// Any failure of the post is rethrown unchecked so it fails the test with its cause
			// attached.
			throw new RuntimeException(e);
		}
		
		behavior = getProcessWebUIService().getOperationBehavior(getParms);
		
		assertNotNull(behavior);
		assertEquals(2, behavior.length);
		assertEquals(operationId, behavior[0].getId());
		assertEquals(roleId, behavior[0].getRoleId());
		assertTrue(behavior[1].getId().endsWith(preconditionId));
		assertEquals(preconditionName, behavior[1].getName());
		assertEquals(roleId, behavior[1].getRoleId());
	}

	public void testPostProjectAreaDeleteOperationBehaviorConfiguration() throws Exception {
		setupDefaultProjectArea();
		fProjectArea = setProcessSpecification(fProjectArea, createContentFromFile(constructTestFilePath(getTestName())));

		IProcessWebUIService.ParmsGetConfiguration getParms = new IProcessWebUIService.ParmsGetConfiguration();
		getParms.processAreaContext = 1;
		getParms.processAreaItemId = fProjectArea.getItemId().getUuidValue();
		getParms.context = 1;
		// getName() returns the test method name, which is the role id the specification file
		// configures and the role posted below. The query filter and the posted change therefore
		// address the same role.
		getParms.roleId = getName();

		OperationBehaviorConfigurationDTO[] behavior = getProcessWebUIService().getOperationBehavior(getParms);

		// tree return filtered by roleId
		assertNotNull(behavior);
		assertEquals(2, behavior.length);// Precondition returned
		assertEquals("com.ibm.team.process.internal.service.web.tests.project.operation", behavior[0].getId());
		assertTrue(behavior[1].getId().endsWith("com.ibm.team.process.internal.service.web.tests.project.operation.precondition"));
		assertEquals("Precondition", behavior[1].getName());

		IProcessRestService.ParmsPostProjectArea postParms = new IProcessRestService.ParmsPostProjectArea();
		postParms.itemId = fProjectArea.getItemId().getUuidValue();
		postParms.stateId = fProjectArea.getStateId().getUuidValue();
		postParms.jsonProjectConfigurationBehavior =
				toBehaviorConfigurationString(
						"",// default context 
						"testPostProjectAreaDeleteOperationBehaviorConfiguration",
						"com.ibm.team.process.internal.service.web.tests.project.operation",
						false, // "configured":false -> deleted
						new String[] { "com.ibm.team.process.internal.service.web.tests.project.operation.precondition" },
						new String[] { "Precondition" },
						new String[] { },
						new String[] { });

		getProcessWebUIService().postProjectArea(postParms);

		behavior = getProcessWebUIService().getOperationBehavior(getParms);

		assertNotNull(behavior);
		assertNotNull(behavior);
		assertEquals(0, behavior.length);
	}

	public void testPostProjectAreaUpdateOperationBehaviorConfiguration() throws Exception {
		setupDefaultProjectArea();
		fProjectArea = setProcessSpecification(fProjectArea, createContentFromFile(constructTestFilePath(getTestName())));

		IProcessWebUIService.ParmsGetConfiguration getParms = new IProcessWebUIService.ParmsGetConfiguration();
		getParms.processAreaContext = 1;
		getParms.processAreaItemId = fProjectArea.getItemId().getUuidValue();
		getParms.context = 1;
		getParms.roleId = getName();

		OperationBehaviorConfigurationDTO[] behavior = getProcessWebUIService().getOperationBehavior(getParms);

		// tree return filtered by roleId
		assertNotNull(behavior);
		assertEquals(2, behavior.length);// precondition returned
		assertEquals("com.ibm.team.process.internal.service.web.tests.project.operation", behavior[0].getId());
		assertTrue(behavior[1].getId().endsWith("com.ibm.team.process.internal.service.web.tests.project.operation.precondition"));
		assertEquals("Precondition", behavior[1].getName());

		IProcessRestService.ParmsPostProjectArea postParms = new IProcessRestService.ParmsPostProjectArea();
		postParms.itemId = fProjectArea.getItemId().getUuidValue();
		postParms.stateId = fProjectArea.getStateId().getUuidValue();
		postParms.jsonProjectConfigurationBehavior =
				toBehaviorConfigurationString(
						"",// default context 
						"testPostProjectAreaUpdateOperationBehaviorConfiguration",
						"com.ibm.team.process.internal.service.web.tests.project.operation",
						true, // "configured":true -> update
						new String[] { "com.ibm.team.process.internal.service.web.tests.project.operation.precondition" },
						new String[] { "Precondition New Name" },
						new String[] { },
						new String[] { });

		getProcessWebUIService().postProjectArea(postParms);

		behavior = getProcessWebUIService().getOperationBehavior(getParms);

		assertNotNull(behavior);
		assertNotNull(behavior);
		assertEquals(2, behavior.length);
		assertEquals("com.ibm.team.process.internal.service.web.tests.project.operation", behavior[0].getId());
		assertTrue(behavior[1].getId().endsWith("com.ibm.team.process.internal.service.web.tests.project.operation.precondition"));
		assertEquals("Precondition New Name", behavior[1].getName());
	}

	
	public void testGetTeamInvitationPredefinedVariables() throws Exception {

		TeamInvitationVariableDTO[] variables = getProcessWebUIService().getTeamInvitationPredefinedVariables();
		String[] expectedVariableKeys = TeamInvitationPredefinedVariablesUtil.getAllVariableKeys();
		
		// Matching counts, together with every returned key being expected, means each predefined
		// variable is returned exactly once, as long as the keys are distinct.
		assertEquals(expectedVariableKeys.length, variables.length);
			
		for (TeamInvitationVariableDTO variable : variables) {
			assertTrue(contains(expectedVariableKeys, variable.getVariableKey()));
			assertEquals(TeamInvitationPredefinedVariablesUtil.getVariableLabel(variable.getVariableKey()), variable.getVariableLabel());
			assertEquals(TeamInvitationPredefinedVariablesUtil.getVariableDescription(variable.getVariableKey()), variable.getVariableDescription());
		}

		
	}

	public void testGetInheritedPermissions() throws Exception {
		setupDefaultProjectArea();
		
		fProjectArea = setProcessSpecification(fProjectArea, createContentFromFile(constructTestFilePath(getTestName())));
		
		// A working copy is needed before the team area hierarchy can be changed.
		fProjectArea = (IProjectArea) fProjectArea.getWorkingCopy();
		ITeamArea teamArea = createTeamArea(fProjectArea, getTestName(), createTestArtifactId("summary"));
		// The team area is added as a root with no development line.
		fProjectArea.getTeamAreaHierarchy().addRoot(teamArea, null);
		
		IItemsResponse itemsResponse = getProcessService().saveProcessItems(new IProcessItem[] {fProjectArea, teamArea});
		
		// The client items are read in the order the process items were passed to
		// saveProcessItems.
		fProjectArea = (IProjectArea) itemsResponse.getClientItems()[0];
		teamArea = (ITeamArea) itemsResponse.getClientItems()[1];
		
		IProcessWebUIService.ParmsGetInheritedPermissions getParms = new IProcessWebUIService.ParmsGetInheritedPermissions();
		// The activeScope arrays are parallel and describe one scope each: context 2, an empty
		// context id, and false for both defined and final.
		getParms.activeScopeContexts = new int[] {2};
		getParms.activeScopeContextIds = new String[] {""};
		getParms.activeScopePermissionDefined = new boolean[1];
		getParms.activeScopePermissionFinal = new boolean[1];
		getParms.operationId = "com.ibm.team.process.server.saveTeamArea";
		getParms.processAreaContext = 2;
		getParms.processAreaItemId = teamArea.getItemId().getUuidValue();
		getParms.roleId = "team.member.id";
		getParms.owningApplicationKey = "";
		
		InheritedPermissionsDTO inheritedPermissions = getProcessWebUIService().getInheritedPermissions(getParms);
		
		// Nothing final.
		assertFalse(inheritedPermissions.isFinalInParent());
		
		assertEquals(2, inheritedPermissions.getContext());
		// Inherited permissions are resolved from the parent, so the answer describes the project
		// area (context 1) and not the team area that was queried.
		assertEquals(1, inheritedPermissions.getProcessAreaContext());
		assertEquals(fProjectAreaName, inheritedPermissions.getProcessAreaName());
		assertEquals(fProjectArea.getItemId().getUuidValue(), inheritedPermissions.getProcessAreaId());
		
		assertEquals(1, inheritedPermissions.getPermissions().size());
		PermissionConfigurationDTO permission = (PermissionConfigurationDTO) inheritedPermissions.getPermissions().get(0);
		// The expected permission id is the operation id joined to an action with the separators
		// the service uses.
		assertEquals("com.ibm.team.process.server.saveTeamArea~#_~#archive", permission.getId());
		assertTrue(permission.isEnabled());
	}
	
	
	public void testGetTeamDevLine() throws Exception {
		IProcessDefinition definition = createProcessDefinition(getTestName(),
				constructProcessSpecificationFileName(),
				constructProcessStateFileName());
		IProjectArea projectArea = createProjectArea(getTestName(), getTestName(), definition);
		IItemsResponse response = getProcessService().saveProcessItem(projectArea);
		projectArea = (IProjectArea) response.getFirstClientItem();
		assertEmptyProjectArea(projectArea);
		
		// Initializing the project area creates its development lines. Without this step
		// devLines[0] below would not exist.
		response = getProcessService().initializeProjectArea(projectArea, null);
		projectArea = (IProjectArea) response.getFirstClientItem(); 
		assertTrue(projectArea.isInitialized());
		
		IDevelopmentLineHandle[] devLines = projectArea.getDevelopmentLines();
		IDevelopmentLine devLine = (IDevelopmentLine) getRepoItemService().fetchItem(devLines[0], IRepositoryItemService.COMPLETE);
		
		projectArea = (IProjectArea) projectArea.getWorkingCopy();
		ITeamArea teamArea = createTeamArea(projectArea, getTestName(), createTestArtifactId("summary"));
		// Here the team area is tied to the project's first development line, which the service is
		// expected to report back for the team area.
		projectArea.getTeamAreaHierarchy().addRoot(teamArea, devLine);
		
		getProcessService().saveProcessItems(new IProcessItem[] {projectArea, teamArea});
		
		IProcessRestService.ParmsGetDevelopmentLines parms = new IProcessRestService.ParmsGetDevelopmentLines();
		parms.uuid = teamArea.getItemId().getUuidValue();
		// Context 2 marks the uuid as a team area.
		parms.processAreaContext = 2;
		
		DevelopmentLineDTO projectDevLine = getProcessWebUIService().getTeamAreaDevelopmentLine(parms);
		assertNotNull(projectDevLine);
		assertEquals(devLine.getId(), projectDevLine.getId());
		assertEquals(devLine.getLabel(), projectDevLine.getLabel());
	}


	/**
	 * Returns true when any element equals the given string. A null element in the array throws a
	 * NullPointerException.
	 */
	private boolean contains(String[] stringArray, String string) {
		for (String stringToCheck : stringArray) {
			if (stringToCheck.equals(string))
				return true;
		}
		return false;
	}
}
