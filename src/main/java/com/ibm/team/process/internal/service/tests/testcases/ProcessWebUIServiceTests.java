package com.ibm.team.process.internal.service.tests.testcases;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationsForRoleDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.process.internal.service.web.Messages;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * Tests the ProcessWebUIService class.
 */
@Secure
public class ProcessWebUIServiceTests extends AbstractProcessServerTest {

    /**
     * Category ids used to pick out only the test extensions from everything the service returns.
     */
    @SuppressWarnings("nls")
    private static final String EXTENSION_TEST_CATEGORY = "com.ibm.team.process.internal.service.web.tests.category";

    /**
     * Category holding operations whose actions are built dynamically.
     */
    @SuppressWarnings("nls")
    private static final String PERMISSION_TEST_DYNAMIC_CATEGORY =
            "com.ibm.team.process.internal.service.web.tests.dynamic.category";
    /**
     * Category holding dynamic actions declared through an extension service.
     */
    @SuppressWarnings("nls")
    private static final String PERMISSION_TEST_DYNAMIC_EXTENSION_SERVICE_CATEGORY =
            "com.ibm.team.process.internal.service.web.tests.dynamic.extensionService.category";

    /**
     * These overrides stop the base class from creating a project area before each test. Tests
     * that need one call setupDefaultProjectArea themselves.
     */
    protected boolean needsDefaultProjectAreaSetup() {
        return false;
    }

    protected boolean needsDefaultUninitializedProjectAreaSetup() {
        return false;
    }

    @Override
    protected void tearDown() throws Exception {
        // Both lookups use the test name, so each test removes only the project area and process
        // definition created under its own name. Tests that never create them find null and skip
        // the delete.
        try {
            // Remove the test project area, if one was created
            IProjectArea projectArea = (IProjectArea) getProcessService().findProcessArea(getTestName(),
                    IRepositoryItemService.COMPLETE);
            if (projectArea != null) {
                getProcessService().deleteProcessItem(projectArea, true);
            }

            // Remove the test process definition, if one was created
            IProcessDefinition processDefinition = getProcessService().findProcessDefinition(getTestName(), null,
                    IRepositoryItemService.COMPLETE);
            if (processDefinition != null) {
                getProcessService().deleteProcessItem(processDefinition, true);
            }

        } catch (Exception e) {}
        // super.tearDown runs only after the cleanup above, and any exception from the lookups or
        // deletes is swallowed first, so a failed cleanup never stops the base class teardown.
        super.tearDown();
    }

    public ProcessWebUIServiceTests(String name) {
        super(name);
    }

    public void testGetPermissionExtensionsForUnknownContext() throws Exception {
        IProcessRestService.ParmsGetExtensions permissionContext = new IProcessRestService.ParmsGetExtensions();
        // Only the item id is set; context keeps its default so the context check is what fails.
        permissionContext.processAreaItemId = UUID.generate().toString();

        try {
            getProcessWebUIService().getPermissionExtensions(permissionContext);
            fail();
        } catch (IllegalArgumentException exception) {
            // The expected message is built from the same message key with argument 0. The context
            // was left unset, so an int field with no value set defaults to 0, and the service
            // rejects it.
            String message = NLS.bind(Messages.getClientString("ProcessWebUIService.InvalidPermissionExtensionContext"), //$NON-NLS-1$
                    0);
            assertEquals(message, exception.getMessage());
        }
    }

    public void testGetPermissionExtensionsForUnknownProcessArea() throws Exception {
        IProcessRestService.ParmsGetExtensions permissionContext = new IProcessRestService.ParmsGetExtensions();
        // A valid context with no item id must fail on the missing processAreaItemId parameter.
        permissionContext.context = 2;

        try {
            getProcessWebUIService().getPermissionExtensions(permissionContext);
            fail();
        } catch (IllegalArgumentException exception) {
            String message = NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), //$NON-NLS-1$
                    "processAreaItemId"); //$NON-NLS-1$
            assertEquals(message, exception.getMessage());
        }
    }

    public void testGetPermissionExtensionsForEmptyProcessArea() throws Exception {
        IProcessRestService.ParmsGetExtensions permissionContext = new IProcessRestService.ParmsGetExtensions();
        permissionContext.context = 2;
        // An empty item id must be rejected with the same message as a missing one.
        permissionContext.processAreaItemId = ""; //$NON-NLS-1$

        try {
            getProcessWebUIService().getPermissionExtensions(permissionContext);
            fail();
        } catch (IllegalArgumentException exception) {
            String message = NLS.bind(Messages.getClientString("ProcessWebUIService.MissingRequiredParameter"), //$NON-NLS-1$
                    "processAreaItemId"); //$NON-NLS-1$
            assertEquals(message, exception.getMessage());
        }
    }

    public void testGetPermissionExtensionsForProjectContext() throws Exception {
        setupDefaultProjectArea();

        IProcessRestService.ParmsGetExtensions permissionContext = new IProcessRestService.ParmsGetExtensions();
        permissionContext.context = 1;
        permissionContext.processAreaItemId = fProjectArea.getItemId().getUuidValue();

        ExtensionDTO[] permissionDTOs = getProcessWebUIService().getPermissionExtensions(permissionContext);
        assertNotNull(permissionDTOs);
        ExtensionDTO[] testPermissionDTOs = findExtensionsWithTestCategory(permissionDTOs);

        assertEquals(1, testPermissionDTOs.length);
        // The project-context test category must hold exactly two operations, and both ids must be
        // found below. Any extra or missing operation fails the size check first.
        assertEquals(2, testPermissionDTOs[0].getItems().size());
        boolean foundOperation1 = false;
        boolean foundOperation2 = false;
        for (Object obj : testPermissionDTOs[0].getItems()) {
            ExtensionDTO projectOperation = (ExtensionDTO) obj;
            // The plain operation carries the full set of checks. The ".2" operation only has to
            // be present.
            if ("com.ibm.team.process.internal.service.web.tests.project.operation".equals(projectOperation.getId())) { //$NON-NLS-1$
                foundOperation1 = true;
                assertEquals("Process Rest Service Web Project Operation Test", projectOperation.getName()); //$NON-NLS-1$
                assertEquals("Test project operation for helping exercise the ProcessWebUIServiceTests.", //$NON-NLS-1$
                        projectOperation.getDescription());
                assertEquals(1, projectOperation.getContext());
                assertEquals(1, projectOperation.getItems().size());
                ExtensionDTO action = (ExtensionDTO) projectOperation.getItems().get(0);
                // endsWith is used because the action id may come back with a prefix in front of
                // the declared id.
                assertTrue(action.getId().endsWith("com.ibm.team.process.internal.service.web.tests.project.operation.modify")); //$NON-NLS-1$
                assertEquals("Process Rest Service Web Project Operation Modify Action Label", action.getName()); //$NON-NLS-1$
            } else if ("com.ibm.team.process.internal.service.web.tests.project.operation.2".equals(projectOperation //$NON-NLS-1$
                    .getId())) {
                foundOperation2 = true;
            }
        }

        assertEquals(true, foundOperation1);
        assertEquals(true, foundOperation2);
    }

    public void testGetPermissionExtensionsForAllContext() throws Exception {
        setupDefaultProjectArea();

        IProcessRestService.ParmsGetExtensions permissionContext = new IProcessRestService.ParmsGetExtensions();
        permissionContext.context = 3;
        permissionContext.processAreaItemId = fProjectArea.getItemId().getUuidValue();

        ExtensionDTO[] permissionDTOs = getProcessWebUIService().getPermissionExtensions(permissionContext);
        assertNotNull(permissionDTOs);
        ExtensionDTO[] testPermissionDTOs = findExtensionsWithTestCategory(permissionDTOs);

        // Context 3 returns both project and team operations. So the test category shows up twice,
        // once for each context, and each copy holds only operations of that context.
        assertEquals(2, testPermissionDTOs.length);

        int numProjectOperations = 0;
        int numTeamOperations = 0;

        for (ExtensionDTO categoryDTO : testPermissionDTOs) {
            // Only the first item of each category is checked, relying on every operation in a
            // category sharing one context.
            ExtensionDTO operationDTO = (ExtensionDTO) categoryDTO.getItems().get(0);
            // 1 and 2 are the same context values asserted on operations in the project-context
            // and team-context tests.
            if (1 == operationDTO.getContext()) {
                numProjectOperations++;
            } else if (2 == operationDTO.getContext()) {
                numTeamOperations++;
            }
        }

        assertEquals(1, numProjectOperations);
        assertEquals(1, numTeamOperations);
    }

    public void testGetPermissionExtensionsForTeamContext() throws Exception {
        setupDefaultProjectArea();

        IProcessRestService.ParmsGetExtensions permissionContext = new IProcessRestService.ParmsGetExtensions();
        permissionContext.context = 2;
        // The first team area of the default project area is used as the process area for team
        // context.
        permissionContext.processAreaItemId = ((ITeamAreaHandle) fProjectArea.getTeamAreas().get(0)).getItemId().getUuidValue();

        ExtensionDTO[] permissionDTOs = getProcessWebUIService().getPermissionExtensions(permissionContext);
        assertNotNull(permissionDTOs);
        ExtensionDTO[] testPermissionDTOs = findExtensionsWithTestCategory(permissionDTOs);

        assertEquals(1, testPermissionDTOs.length);
        assertEquals(1, testPermissionDTOs[0].getItems().size());
        ExtensionDTO operation = (ExtensionDTO) testPermissionDTOs[0].getItems().get(0);
        assertEquals("com.ibm.team.process.internal.service.web.tests.operation", operation.getId()); //$NON-NLS-1$
        assertEquals("Process Rest Service Web Operation Test", operation.getName()); //$NON-NLS-1$
        assertEquals("Test operation for helping exercise the ProcessWebUIServiceTests.", //$NON-NLS-1$
                operation.getDescription());
        assertEquals(2, operation.getContext());
        assertEquals(1, operation.getItems().size());
        ExtensionDTO action = (ExtensionDTO) operation.getItems().get(0);
        // The action id is matched by suffix for the same reason as in the project-context test.
        assertTrue(action.getId().endsWith("com.ibm.team.process.internal.service.web.tests.operation.modify")); //$NON-NLS-1$
        assertEquals("Process Rest Service Web Operation Modify Action Label", action.getName()); //$NON-NLS-1$
    }

    public void testGetPermissionExtensionsWithDynamicForTeamContext() throws Exception {
        setupDefaultProjectArea();

        IProcessRestService.ParmsGetExtensions permissionContext = new IProcessRestService.ParmsGetExtensions();
        permissionContext.context = 2;
        permissionContext.processAreaItemId = ((ITeamAreaHandle) fProjectArea.getTeamAreas().get(0)).getItemId().getUuidValue();

        ExtensionDTO[] permissionDTOs = getProcessWebUIService().getPermissionExtensions(permissionContext);
        assertNotNull(permissionDTOs);
        ExtensionDTO[] testPermissionDTOs = findPermissionsWithTestDynamicCategory(permissionDTOs);

        assertEquals(1, testPermissionDTOs.length);
        assertEquals(1, testPermissionDTOs[0].getItems().size());
        ExtensionDTO operation = (ExtensionDTO) testPermissionDTOs[0].getItems().get(0);
        assertEquals("com.ibm.team.process.internal.service.web.tests.operation.dynamic", operation.getId()); //$NON-NLS-1$
        assertEquals("Process Dynamic Operation Test", operation.getName()); //$NON-NLS-1$
        assertEquals("Test operation for helping exercise the Dynamic", //$NON-NLS-1$
                operation.getDescription());

        assertEquals(2, operation.getItems().size());
        ExtensionDTO action = (ExtensionDTO) operation.getItems().get(0);
        // The first of the two dynamic actions is checked by suffix and label only. The second is
        // counted but not inspected.
        assertTrue(action.getId().endsWith("testId")); //$NON-NLS-1$
        assertEquals("My Test dynamic", action.getName()); //$NON-NLS-1$
    }

    public void testGetPermissionExtensionsWithDynamicExtensionServiceForTeamContext() throws Exception {
        setupDefaultProjectArea();

        IProcessRestService.ParmsGetExtensions permissionContext = new IProcessRestService.ParmsGetExtensions();
        permissionContext.context = 2;
        // Uses the same team area setup as the other team-context tests. Only the category filter
        // differs.
        permissionContext.processAreaItemId = ((ITeamAreaHandle) fProjectArea.getTeamAreas().get(0)).getItemId().getUuidValue();

        ExtensionDTO[] permissionDTOs = getProcessWebUIService().getPermissionExtensions(permissionContext);
        assertNotNull(permissionDTOs);
        ExtensionDTO[] testPermissionDTOs = findPermissionsWithTestDynamicExtensionServiceCategory(permissionDTOs);

        assertEquals(1, testPermissionDTOs.length);
        assertEquals(1, testPermissionDTOs[0].getItems().size());
        ExtensionDTO operation = (ExtensionDTO) testPermissionDTOs[0].getItems().get(0);
        assertEquals("com.ibm.team.process.internal.service.web.tests.operation.dynamic.extensionService", //$NON-NLS-1$
                operation.getId());
        assertEquals("Process Dynamic Action Extension Service Test", //$NON-NLS-1$
                operation.getName());
        assertEquals("Test operation for helping exercise the Dynamic Actions that are " + //$NON-NLS-1$
                "declared in an extension service.", //$NON-NLS-1$
                operation.getDescription());

        assertEquals(2, operation.getItems().size());
        ExtensionDTO action = (ExtensionDTO) operation.getItems().get(0);
        // Dynamic actions declared through an extension service must produce the same action shape
        // as the other dynamic case.
        assertTrue(action.getId().endsWith("testId")); //$NON-NLS-1$
        assertEquals("My Test dynamic", action.getName()); //$NON-NLS-1$
    }

    public void testGetPermissionsForInvalidContext() throws Exception {
        IProcessWebUIService.ParmsGetConfiguration parms = new IProcessWebUIService.ParmsGetConfiguration();
        // -99 is outside the accepted process area contexts. The expected message embeds that same
        // value through NLS.bind.
        parms.processAreaContext = -99;
        parms.context = 1;
        // A freshly created, unsaved project area item gives a well-formed id, so the only invalid
        // input is the context.
        parms.processAreaItemId = IProjectArea.ITEM_TYPE.createItem().getItemId().getUuidValue();

        try {
            getProcessWebUIService().getPermissions(parms);
            fail();
        } catch (IllegalArgumentException exception) {
            assertEquals(
                    NLS.bind(Messages.getClientString("ProcessWebUIService.InvalidPermissionContext"), parms.processAreaContext), exception.getMessage()); //$NON-NLS-1$
        }
    }

    public void testGetPermissionsForProjectContext() throws Exception {
        setupDefaultProjectArea();
        // The process specification is loaded from a file named after the test. Renaming the test
        // method means renaming that file too.
        setProcessSpecification(fProjectArea, createContentFromFile(constructTestFilePath(getTestName())));

        IProcessWebUIService.ParmsGetConfiguration parms = new IProcessWebUIService.ParmsGetConfiguration();
        parms.processAreaContext = 1;
        parms.processAreaItemId = fProjectArea.getItemId().getUuidValue();
        parms.context = 1;
        // The role id is the test name, so the test process file must define a role with that id.
        parms.roleId = getName();

        PermissionConfigurationDTO[] permissions = getProcessWebUIService().getPermissions(parms);
        assertNotNull(permissions);
        assertEquals(1, permissions.length);
        // The expected id is a four-segment ConfigurationPath: operation, then modify action, then
        // two nested children. The service must return the full nested path as one id, not one
        // entry per segment.
        ConfigurationPath path = new ConfigurationPath("com.ibm.team.process.internal.service.web.tests.project.operation"); //$NON-NLS-1$
        path = path.append("com.ibm.team.process.internal.service.web.tests.project.operation.modify"); //$NON-NLS-1$
        path = path.append("com.ibm.team.process.internal.service.web.tests.project.operation.something"); //$NON-NLS-1$
        path = path.append("com.ibm.team.process.internal.service.web.tests.project.operation.child_something"); //$NON-NLS-1$
        assertEquals(path.toString(), permissions[0].getId());
        assertTrue(permissions[0].isEnabled());
    }

    public void testGetPermissionsForTeamContext() throws Exception {
        setupDefaultProjectArea();

        ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) fProjectArea.getTeamAreas().get(0);
        ITeamArea teamArea = forceGetTeamArea(teamAreaHandle);
        // Team permissions come from a customization on the team area, loaded from a file named
        // after the test.
        setProcessCustomization(teamArea, createContentFromFile(constructTestFilePath(getTestName())));

        IProcessWebUIService.ParmsGetConfiguration parms = new IProcessWebUIService.ParmsGetConfiguration();
        parms.processAreaItemId = teamArea.getItemId().getUuidValue();
        parms.processAreaContext = 2;
        parms.context = 2;
        // The role id is again the test name and must exist in the team customization file.
        parms.roleId = getName();

        PermissionConfigurationDTO[] permissions = getProcessWebUIService().getPermissions(parms);
        assertNotNull(permissions);
        assertEquals(1, permissions.length);
        // In team context the expected id has only two segments, the operation and its modify
        // action.
        ConfigurationPath path = new ConfigurationPath("com.ibm.team.process.internal.service.web.tests.operation"); //$NON-NLS-1$
        path = path.append("com.ibm.team.process.internal.service.web.tests.operation.modify"); //$NON-NLS-1$
        assertEquals(path.toString(), permissions[0].getId());
        assertTrue(permissions[0].isEnabled());
    }

    public void testGetPermissionsForAllRolesForInvalidContext() throws Exception {
        IProcessWebUIService.ParmsGetConfiguration parms = new IProcessWebUIService.ParmsGetConfiguration();
        parms.processAreaContext = -99;
        parms.context = 1;
        parms.processAreaItemId = IProjectArea.ITEM_TYPE.createItem().getItemId().getUuidValue();

        try {
            getProcessWebUIService().getPermissionsForAllRoles(parms);
            fail();
        } catch (IllegalArgumentException exception) {
            assertEquals(
                    NLS.bind(Messages.getClientString("ProcessWebUIService.InvalidPermissionContext"), parms.processAreaContext), exception.getMessage()); //$NON-NLS-1$
        }
    }

    public void testGetPermissionsForAllRolesForProjectContext() throws Exception {
        setupDefaultProjectArea();
        setProcessSpecification(fProjectArea, createContentFromFile(constructTestFilePath(getTestName())));

        IProcessWebUIService.ParmsGetConfiguration parms = new IProcessWebUIService.ParmsGetConfiguration();
        parms.processAreaContext = 1;
        parms.processAreaItemId = fProjectArea.getItemId().getUuidValue();
        parms.context = 1;

        PermissionConfigurationsForRoleDTO[] allPermissions = getProcessWebUIService().getPermissionsForAllRoles(parms);
        // With no role id set, every role that has configured permissions is returned. For this
        // file that means exactly two roles.
        assertEquals(2, allPermissions.length);

        // Cheat and depend upon them being sorted correctly
        PermissionConfigurationsForRoleDTO permissionsForRole1 = allPermissions[0];
        PermissionConfigurationsForRoleDTO permissionsForDefault = allPermissions[1];
        assertEquals("role1", permissionsForRole1.getRoleId()); //$NON-NLS-1$
        assertEquals("default", permissionsForDefault.getRoleId()); //$NON-NLS-1$

        assertEquals(1, permissionsForRole1.getPermissions().size());
        assertEquals(1, permissionsForDefault.getPermissions().size());

        PermissionConfigurationDTO permission = (PermissionConfigurationDTO) permissionsForRole1.getPermissions().get(0);
        ConfigurationPath path = new ConfigurationPath("com.ibm.team.process.internal.service.web.tests.project.operation"); //$NON-NLS-1$
        path = path.append("com.ibm.team.process.internal.service.web.tests.project.operation.modify"); //$NON-NLS-1$
        path = path.append("com.ibm.team.process.internal.service.web.tests.project.operation.something"); //$NON-NLS-1$ 
        path = path.append("com.ibm.team.process.internal.service.web.tests.project.operation.child_something"); //$NON-NLS-1$ 
        assertEquals(path.toString(), permission.getId());
        assertTrue(permission.isEnabled());

        permission = (PermissionConfigurationDTO) permissionsForDefault.getPermissions().get(0);
        path = new ConfigurationPath("com.ibm.team.process.internal.service.web.tests.project.operation"); //$NON-NLS-1$
        // For the default role only the bare operation path comes back, with no action segments
        // appended.
        assertEquals(path.toString(), permission.getId());
        assertTrue(permission.isEnabled());
    }

    public void testGetPermissionsForAllRolesForTeamContext() throws Exception {
        setupDefaultProjectArea();

        ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) fProjectArea.getTeamAreas().get(0);
        ITeamArea teamArea = forceGetTeamArea(teamAreaHandle);
        setProcessCustomization(teamArea, createContentFromFile(constructTestFilePath(getTestName())));

        IProcessWebUIService.ParmsGetConfiguration parms = new IProcessWebUIService.ParmsGetConfiguration();
        parms.processAreaItemId = teamArea.getItemId().getUuidValue();
        parms.processAreaContext = 2;
        parms.context = 2;

        PermissionConfigurationsForRoleDTO[] allPermissions = getProcessWebUIService().getPermissionsForAllRoles(parms);
        assertNotNull(allPermissions);
        assertEquals(2, allPermissions.length);

        // Cheat and depend upon them being sorted correctly
        PermissionConfigurationsForRoleDTO permissionsForRole1 = allPermissions[0];
        PermissionConfigurationsForRoleDTO permissionsForRole3 = allPermissions[1];
        assertEquals("role1", permissionsForRole1.getRoleId()); //$NON-NLS-1$
        assertEquals("role3", permissionsForRole3.getRoleId()); //$NON-NLS-1$

        assertEquals(1, permissionsForRole1.getPermissions().size());
        assertEquals(1, permissionsForRole3.getPermissions().size());

        PermissionConfigurationDTO permission = (PermissionConfigurationDTO) permissionsForRole1.getPermissions().get(0);
        ConfigurationPath path = new ConfigurationPath("com.ibm.team.process.internal.service.web.tests.operation"); //$NON-NLS-1$
        path = path.append("com.ibm.team.process.internal.service.web.tests.operation.modify"); //$NON-NLS-1$
        assertEquals(path.toString(), permission.getId());
        assertTrue(permission.isEnabled());

        permission = (PermissionConfigurationDTO) permissionsForRole3.getPermissions().get(0);
        path = new ConfigurationPath("com.ibm.team.process.internal.service.web.tests.operation"); //$NON-NLS-1$
        assertEquals(path.toString(), permission.getId());
        // role3 gets the operation path without its action, marked disabled. This checks that a
        // disabled entry is still reported for a role, not left out.
        assertFalse(permission.isEnabled());
    }

    public void testGetConfiguredPermissionsScopesForInvalidContext() throws Exception {
        IProcessWebUIService.ParmsGetConfiguredPermissionsScopes parms = new IProcessWebUIService.ParmsGetConfiguredPermissionsScopes();
        parms.processAreaContext = -99;
        // The scopes call validates the context the same way as the permission calls and gives the
        // same message.
        parms.processAreaItemId = IProjectArea.ITEM_TYPE.createItem().getItemId().getUuidValue();

        try {
            getProcessWebUIService().getConfiguredPermissionsScopes(parms);
            fail();
        } catch (IllegalArgumentException exception) {
            assertEquals(
                    NLS.bind(Messages.getClientString("ProcessWebUIService.InvalidPermissionContext"), parms.processAreaContext), exception.getMessage()); //$NON-NLS-1$
        }
    }

}
