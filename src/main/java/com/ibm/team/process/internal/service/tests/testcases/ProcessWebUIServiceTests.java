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
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.internal.common.IterationType;
import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.IterationTypeDTO;
import com.ibm.team.process.internal.common.rest.PermissionsScopeDTO;
import com.ibm.team.process.internal.common.rest.PermissionsScopesForRoleDTO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.Iteration;
import com.ibm.team.process.internal.common.rest.IterationDTO;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.internal.common.model.settings.OperationPermissionsConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsRoleElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.tests.ProcessSpecificationModelTests;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.internal.counters.ICounter;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import java.io.ByteArrayOutputStream;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.RemoteProcessConsumerEntry;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.customization.IterationTypeConfiguration;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.specification.DevelopmentLineConfiguration;
import com.ibm.team.process.internal.common.model.specification.TeamConfigurationElement;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.tests.TeamCustomizationModelTests;
import com.ibm.team.repository.common.TeamRepositoryException;
import java.net.URI;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.internal.common.rest.ContributorDTO;
import com.ibm.team.process.internal.common.rest.ProcessDefinitionDTO;
import com.ibm.team.process.internal.common.rest.ProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.TeamAreaDTO;
import com.ibm.team.process.internal.service.web.ProcessWebUIService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import java.util.Locale;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.rest.LPAProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.PagedMembersDTO;
import com.ibm.team.process.internal.common.rest.ProcessAreaDTO;
import com.ibm.team.process.internal.common.util.XMLUtil;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IItemHandle;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.internal.common.rest.ProcessProviderContainerDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderContainerInfoDTO;
import com.ibm.team.process.internal.common.rest.ProcessRoleDTO;
import com.ibm.team.process.internal.common.service.IRemoteProcessProviderMatcherService;
import com.ibm.team.process.internal.service.RemoteProcessProviderMatcherService;
import java.util.Collections;
import java.util.Iterator;
import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.rest.RemoteEnterpriseProcessStatusDTO;
import com.ibm.team.process.internal.service.IProcessInternalServerService;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.process.internal.common.rest.OperationBehaviorConfigurationDTO;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.process.internal.common.rest.InheritedPermissionsDTO;
import com.ibm.team.process.internal.common.rest.TeamInvitationVariableDTO;
import com.ibm.team.process.internal.service.configdata.TeamInvitationPredefinedVariablesUtil;

/**
 * Tests the ProcessWebUIService class.
 * Runs the tests under the secure test setup.
 */
@Secure
@SuppressWarnings("nls")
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

    public void testGetConfiguredPermissionsScopesForProjectContext() throws Exception {
        setupDefaultProjectArea();
        // The process specification is read from a file named after the test, so renaming the test
        // method changes which file is used.
        setProcessSpecification(fProjectArea, createContentFromFile(constructTestFilePath(getTestName())));
        IProcessWebUIService.ParmsGetConfiguredPermissionsScopes parms = new IProcessWebUIService.ParmsGetConfiguredPermissionsScopes();
        // The test names pair context 1 with the project area item id and context 2 with a team
        // area item id.
        parms.processAreaContext = 1;
        parms.processAreaItemId = fProjectArea.getItemId().getUuidValue();
        PermissionsScopesForRoleDTO[] configuredPermissionsScopes = getProcessWebUIService().getConfiguredPermissionsScopes(
                parms);

        Map<String, List<ConfiguredScope>> expectedScopes = new HashMap<String, List<ConfiguredScope>>();
        // In the expected data, context 4 ids are iteration type ids and context 3 ids are
        // timeline ids. Context 5 ids are a timeline id followed by each iteration id on the path,
        // joined with "~#_~#". For example, "line_1~#_~#iteration_1~#_~#iteration_1_1" is
        // iteration_1_1 under iteration_1 in line_1. Contexts 1 and 2 carry no id.
        expectedScopes.put("roleWithPermissionsInAllScopes",
                new ArrayList<ConfiguredScope>(Arrays.asList(new ConfiguredScope[] { new ConfiguredScope(1, null),
                        new ConfiguredScope(2, null), new ConfiguredScope(4, "iteration.type.1"),
                        new ConfiguredScope(3, "line_1"), new ConfiguredScope(5, "line_1~#_~#iteration_1"),
                        new ConfiguredScope(5, "line_1~#_~#iteration_1~#_~#iteration_1_1"),
                        new ConfiguredScope(5, "line_1~#_~#iteration_1~#_~#second_milestone") })));
        expectedScopes.put("roleWithProjectPermissionOnly",
                new ArrayList<ConfiguredScope>(Arrays.asList(new ConfiguredScope[] { new ConfiguredScope(1, null) })));
        expectedScopes.put("roleWithTeamPermissionOnly",
                new ArrayList<ConfiguredScope>(Arrays.asList(new ConfiguredScope[] { new ConfiguredScope(2, null) })));
        expectedScopes.put("roleWithIterationTypePermissionOnly",
                new ArrayList<ConfiguredScope>(Arrays
                        .asList(new ConfiguredScope[] { new ConfiguredScope(4, "iteration.type.1") })));
        expectedScopes.put("roleWithTimelinePermissionOnly",
                new ArrayList<ConfiguredScope>(Arrays.asList(new ConfiguredScope[] { new ConfiguredScope(3, "line_1") })));
        expectedScopes.put("roleWithTopIterationPermissionOnly",
                new ArrayList<ConfiguredScope>(Arrays.asList(new ConfiguredScope[] { new ConfiguredScope(5,
                        "line_1~#_~#iteration_1") })));

        // Both child iterations of iteration_1 are listed. Their parent iteration is not included
        // in this role's scopes.
        expectedScopes.put("roleWithSubIterationPermissionOnly", new ArrayList<ConfiguredScope>(Arrays.asList(new ConfiguredScope[] {
                new ConfiguredScope(5, "line_1~#_~#iteration_1~#_~#iteration_1_1"),
                new ConfiguredScope(5, "line_1~#_~#iteration_1~#_~#second_milestone") })));
        assertConfiguredPermissionScopes(configuredPermissionsScopes, expectedScopes);
    }

    public void testGetConfiguredPermissionsScopesForTeamContext() throws Exception {
        setupDefaultProjectArea();
        // Assumes the default project area has at least one team area. The handle is fetched in
        // full before the customization is set on it.
        ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) fProjectArea.getTeamAreas().get(0);
        ITeamArea teamArea = forceGetTeamArea(teamAreaHandle);
        setProcessCustomization(teamArea, createContentFromFile(constructTestFilePath(getTestName())));
        IProcessWebUIService.ParmsGetConfiguredPermissionsScopes parms = new IProcessWebUIService.ParmsGetConfiguredPermissionsScopes();
        parms.processAreaContext = 2;
        parms.processAreaItemId = teamArea.getItemId().getUuidValue();

        PermissionsScopesForRoleDTO[] configuredPermissionsScopes = getProcessWebUIService().getConfiguredPermissionsScopes(
                parms);

        Map<String, List<ConfiguredScope>> expectedScopes = new HashMap<String, List<ConfiguredScope>>();
        // Compared with the project context, the team context returns no context 1 or context 3
        // scopes. Here the iteration paths start with "default" instead of "line_1".
        expectedScopes.put(
                "roleWithPermissionsInAllScopes",
                new ArrayList<ConfiguredScope>(Arrays.asList(new ConfiguredScope[] { new ConfiguredScope(2, null),
                        new ConfiguredScope(4, "iteration.type.1"), new ConfiguredScope(5, "default~#_~#iteration_1"),
                        new ConfiguredScope(5, "default~#_~#iteration_1~#_~#iteration_1_1"),
                        new ConfiguredScope(5, "default~#_~#iteration_1~#_~#second_milestone") })));
        expectedScopes.put("roleWithTeamPermissionOnly",
                new ArrayList<ConfiguredScope>(Arrays.asList(new ConfiguredScope[] { new ConfiguredScope(2, null) })));
        expectedScopes.put("roleWithIterationTypePermissionOnly",
                new ArrayList<ConfiguredScope>(Arrays
                        .asList(new ConfiguredScope[] { new ConfiguredScope(4, "iteration.type.1") })));
        expectedScopes.put("roleWithTopIterationPermissionOnly",
                new ArrayList<ConfiguredScope>(Arrays.asList(new ConfiguredScope[] { new ConfiguredScope(5,
                        "default~#_~#iteration_1") })));
        expectedScopes.put("roleWithSubIterationPermissionOnly", new ArrayList<ConfiguredScope>(Arrays
                .asList(new ConfiguredScope[] { new ConfiguredScope(5, "default~#_~#iteration_1~#_~#iteration_1_1"),
                        new ConfiguredScope(5, "default~#_~#iteration_1~#_~#second_milestone") })));

        assertConfiguredPermissionScopes(configuredPermissionsScopes, expectedScopes);
    }

    /**
     * Test-side value pairing a scope context number with its optional context id, so returned
     * DTOs can be compared against expected scopes.
     */
    private static class ConfiguredScope {
        private int context;
        private String contextId;

        public ConfiguredScope(int context, String contextId) {
            this.context = context;
            this.contextId = contextId;

        }

        /**
         * Two scopes are equal when the context numbers match and both ids are null or equal
         * strings. hashCode is not overridden, so this type only works in equals-based lookups
         * such as List.remove, not as a hash key.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ConfiguredScope)) {
                return false;
            } else {
                // Stops a null id from being treated as equal to a non-null one. It also keeps the
                // dereference below from running with a null contextId on this side.
                if (contextId == null && ((ConfiguredScope) obj).contextId != null) {
                    return false;
                }
                // When this id is non-null and the other is null, String.equals returns false, so
                // that mismatch is also rejected.
                if ((context != ((ConfiguredScope) obj).context)
                        || !((contextId == null && ((ConfiguredScope) obj).contextId == null) || contextId
                                .equals(((ConfiguredScope) obj).contextId))) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Produces output like "[Context: 5, Context ID: line_1~#_~#iteration_1]". The id part
            // is omitted when it is null.
            sb.append(new StringBuilder("[Context: ").append(context).toString());
            if (contextId != null) {
                sb.append(new StringBuilder(", Context ID: ").append(contextId).toString());
            }
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Checks that the returned role scopes match the expected map exactly, in any order. Each
     * returned scope removes one equal entry from its role's expected list, so the lists in
     * expectedScopes are emptied as a side effect. The map must not be reused after this call.
     */
    private void assertConfiguredPermissionScopes(PermissionsScopesForRoleDTO[] configuredPermissionsScopes,
            Map<String, List<ConfiguredScope>> expectedScopes) throws Exception {
        // The count check together with the null check below means the returned role ids must be
        // exactly the map's keys. This holds as long as no role id comes back twice.
        assertEquals(expectedScopes.size(), configuredPermissionsScopes.length);
        for (PermissionsScopesForRoleDTO permissionScopesForRole : configuredPermissionsScopes) {
            List<ConfiguredScope> expectedPermissionsScopes = expectedScopes.get(permissionScopesForRole.getRoleId());
            // A null list means the service returned a role that the test did not expect.
            assertNotNull(new StringBuilder("Permissions scopes for ").append(permissionScopesForRole.getRoleId())
                    .append(" were returned").toString(), expectedPermissionsScopes);
            assertEquals(expectedPermissionsScopes.size(), permissionScopesForRole.getPermissionScopes().size());
            for (Object scope : permissionScopesForRole.getPermissionScopes()) {
                PermissionsScopeDTO permissionsScope = (PermissionsScopeDTO) scope;
                ConfiguredScope configuredScope = new ConfiguredScope(permissionsScope.getContext(),
                        permissionsScope.getContextId());
                // List.remove takes out only one match per call. If the same scope comes back
                // twice, it fails here unless it was also listed twice in the expected list.
                if (!expectedPermissionsScopes.remove(configuredScope)) {
                    fail(new StringBuilder("Permissions scope ").append(configuredScope.toString())
                            .append(" was returned for ").append(permissionScopesForRole.getRoleId()).toString());
                }
            }
            // Anything still in the list was expected but not returned.
            assertEquals(0, expectedPermissionsScopes.size());
        }
    }

    private ExtensionDTO[] findExtensionsWithTestCategory(ExtensionDTO[] extensionDTOs) {
        // The category id must match the extension id exactly. If no extension matches, an empty
        // array is returned.
        return findExtensionsWithTestCategory(extensionDTOs, "com.ibm.team.process.internal.service.web.tests.category"); //$NON-NLS-1$
    }

    private ExtensionDTO[] findExtensionsWithTestCategory(ExtensionDTO[] extensionDTOs, String category) {
        LinkedList extensions = new LinkedList();
        for (ExtensionDTO extensionDTO : extensionDTOs) {
            if (category.equals(extensionDTO.getId())) {
                extensions.add(extensionDTO);
            }
        }
        // The raw list holds only ExtensionDTO elements, so passing a typed array to toArray makes
        // the cast valid.
        return (ExtensionDTO[]) extensions.toArray(new ExtensionDTO[extensions.size()]);
    }

    /**
     * Same filter as findExtensionsWithTestCategory, but with a fixed dynamic category id.
     */
    private ExtensionDTO[] findPermissionsWithTestDynamicCategory(ExtensionDTO[] permissionDTOs) {
        LinkedList permissions = new LinkedList();
        for (ExtensionDTO permissionDTO : permissionDTOs) {
            if ("com.ibm.team.process.internal.service.web.tests.dynamic.category".equals(permissionDTO.getId())) {
                permissions.add(permissionDTO);
            }
        }
        return (ExtensionDTO[]) permissions.toArray(new ExtensionDTO[permissions.size()]);
    }

    /**
     * Same filter again, with the dynamic extension-service category id.
     */
    private ExtensionDTO[] findPermissionsWithTestDynamicExtensionServiceCategory(ExtensionDTO[] permissionDTOs) {
        LinkedList permissions = new LinkedList();
        for (ExtensionDTO permissionDTO : permissionDTOs) {
            if ("com.ibm.team.process.internal.service.web.tests.dynamic.extensionService.category".equals(permissionDTO
                    .getId())) {
                permissions.add(permissionDTO);
            }
        }
        return (ExtensionDTO[]) permissions.toArray(new ExtensionDTO[permissions.size()]);
    }

    public void testGetProjectIterationTypesNoneExist() throws Exception {
        IProcessDefinition processDef = createProcessDefinition(getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        IProjectArea projectArea = createProjectArea(getTestName(), getTestName(), processDef);

        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        // Keeps the copy returned by the save, because later calls such as the initialization
        // below work on that returned item.
        projectArea = (IProjectArea) response.getFirstClientItem();

        assertEmptyProjectArea(projectArea);

        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        // Reassigns to the initialized item that was returned, so isInitialized reflects what the
        // service stored.
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // invoke REST service to get iteration types
        IProcessRestService.ParmsGetIterationTypes parms = new IProcessRestService.ParmsGetIterationTypes();
        parms.processAreaItemId = projectArea.getItemId().getUuidValue();
        parms.processAreaContext = 1;
        // No iteration types are expected because the process files for this test define none.
        IterationTypeDTO[] projectIterationTypes = getProcessWebUIService().getIterationTypes(parms);

        // verify response
        assertEquals(0, projectIterationTypes.length);
    }

    public void testGetProjectIterationTypes() throws Exception {
        IProcessDefinition processDef = createProcessDefinition(getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        IProjectArea projectArea = createProjectArea(getTestName(), getTestName(), processDef);

        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();

        assertEmptyProjectArea(projectArea);

        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // invoke REST service to get iteration types
        IProcessRestService.ParmsGetIterationTypes parms = new IProcessRestService.ParmsGetIterationTypes();
        parms.processAreaItemId = projectArea.getItemId().getUuidValue();
        parms.processAreaContext = 1;
        IterationTypeDTO[] projectIterationTypes = getProcessWebUIService().getIterationTypes(parms);

        // verify response
        assertEquals(2, projectIterationTypes.length);
        // Expects the service to return the types in definition order, with the test name used as
        // the prefix for each id and label.
        for (int i = 0; i < projectIterationTypes.length; i++) {
            assertEquals(new StringBuilder("testGetProjectIterationTypes.id_").append(i).toString(),
                    projectIterationTypes[i].getId());
            assertEquals(new StringBuilder("testGetProjectIterationTypes.label_").append(i).toString(),
                    projectIterationTypes[i].getLabel());
        }
    }

    public void testGetProjectIterationTypesIgnoreArchived() throws Exception {
        IProcessDefinition processDef = createProcessDefinition(getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        IProjectArea projectArea = createProjectArea(getTestName(), getTestName(), processDef);

        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();

        assertEmptyProjectArea(projectArea);

        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // archive the first iteration type
        IIterationTypeHandle[] iterationTypes = projectArea.getIterationTypes();
        // The full item is fetched because archiveProcessItem is given the IterationType itself,
        // not a handle.
        IterationType iterationType = (IterationType) getRepoItemService().fetchItem(iterationTypes[0],
                IRepositoryItemService.COMPLETE);
        IObjectsResponse objResponse = getProcessService().archiveProcessItem(iterationType);
        // Severity 0 is treated as success, so the archive must finish before the query below
        // runs.
        assertEquals(0, objResponse.getOperationReport().getSeverity());

        // invoke REST service to get iteration types, excluding archived iteration types
        IProcessRestService.ParmsGetIterationTypes parms = new IProcessRestService.ParmsGetIterationTypes();
        parms.processAreaItemId = projectArea.getItemId().getUuidValue();
        parms.processAreaContext = 1;
        // includeArchived is left unset here. The expected result is the same as setting it to
        // false, so the default leaves archived types out.
        IterationTypeDTO[] projectIterationTypes = getProcessWebUIService().getIterationTypes(parms);

        // verify response
        assertEquals(1, projectIterationTypes.length);
        // Index 0 was archived, so only the type with suffix _1 remains.
        assertEquals("testGetProjectIterationTypesIgnoreArchived.id_1", projectIterationTypes[0].getId());
        assertEquals("testGetProjectIterationTypesIgnoreArchived.label_1", projectIterationTypes[0].getLabel());
    }

    public void testGetProjectIterationTypesIncludeArchivedFalse() throws Exception {
        IProcessDefinition processDef = createProcessDefinition(getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        IProjectArea projectArea = createProjectArea(getTestName(), getTestName(), processDef);

        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();

        assertEmptyProjectArea(projectArea);

        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // archive the first iteration type
        IIterationTypeHandle[] iterationTypes = projectArea.getIterationTypes();
        IterationType iterationType = (IterationType) getRepoItemService().fetchItem(iterationTypes[0],
                IRepositoryItemService.COMPLETE);
        IObjectsResponse objResponse = getProcessService().archiveProcessItem(iterationType);
        assertEquals(0, objResponse.getOperationReport().getSeverity());

        // invoke REST service to get iteration types, excluding archived iteration types
        IProcessRestService.ParmsGetIterationTypes parms = new IProcessRestService.ParmsGetIterationTypes();
        parms.processAreaItemId = projectArea.getItemId().getUuidValue();
        parms.processAreaContext = 1;
        // Set explicitly to cover the false path, which the test above leaves at its default.
        parms.includeArchived = false;
        IterationTypeDTO[] projectIterationTypes = getProcessWebUIService().getIterationTypes(parms);

        // verify response
        assertEquals(1, projectIterationTypes.length);
        assertEquals("testGetProjectIterationTypesIncludeArchivedFalse.id_1", projectIterationTypes[0].getId());
        assertEquals("testGetProjectIterationTypesIncludeArchivedFalse.label_1", projectIterationTypes[0].getLabel());
    }

    public void testGetProjectIterationTypesIncludeArchivedTrue() throws Exception {
        IProcessDefinition processDef = createProcessDefinition(getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        IProjectArea projectArea = createProjectArea(getTestName(), getTestName(), processDef);

        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();

        assertEmptyProjectArea(projectArea);

        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // archive the first iteration type
        IIterationTypeHandle[] iterationTypes = projectArea.getIterationTypes();
        IterationType iterationType = (IterationType) getRepoItemService().fetchItem(iterationTypes[0],
                IRepositoryItemService.COMPLETE);
        IObjectsResponse objResponse = getProcessService().archiveProcessItem(iterationType);
        assertEquals(0, objResponse.getOperationReport().getSeverity());

        // invoke REST service to get iteration types, including archived iteration types
        IProcessRestService.ParmsGetIterationTypes parms = new IProcessRestService.ParmsGetIterationTypes();
        parms.processAreaItemId = projectArea.getItemId().getUuidValue();
        parms.processAreaContext = 1;
        parms.includeArchived = true;
        IterationTypeDTO[] projectIterationTypes = getProcessWebUIService().getIterationTypes(parms);

        // verify response
        assertEquals(2, projectIterationTypes.length);
        // With archived types included, the order is still the definition order, and each entry
        // reports its own archived flag.
        assertEquals("testGetProjectIterationTypesIncludeArchivedTrue.id_0", projectIterationTypes[0].getId());
        assertEquals("testGetProjectIterationTypesIncludeArchivedTrue.label_0", projectIterationTypes[0].getLabel());
        assertTrue(projectIterationTypes[0].isArchived());
        assertEquals("testGetProjectIterationTypesIncludeArchivedTrue.id_1", projectIterationTypes[1].getId());
        assertEquals("testGetProjectIterationTypesIncludeArchivedTrue.label_1", projectIterationTypes[1].getLabel());
        assertFalse(projectIterationTypes[1].isArchived());
    }

    public void testGetTeamIterationTypes() throws Exception {
        IProcessDefinition processDef = createProcessDefinition(getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        IProjectArea projectArea = createProjectArea(getTestName(), getTestName(), processDef);

        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();

        assertEmptyProjectArea(projectArea);

        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // A working copy is needed before the team area hierarchy can be changed.
        projectArea = (IProjectArea) projectArea.getWorkingCopy();
        ITeamArea teamArea = createTeamArea(projectArea, getTestName(), getTestName());
        projectArea.getTeamAreaHierarchy().addRoot(teamArea, null);

        // The project area and the new team area are saved in a single call, so the new root and
        // the team area are stored together.
        getProcessService().saveProcessItems(new IProcessItem[] { projectArea, teamArea });

        // invoke REST service to get iteration types
        IProcessRestService.ParmsGetIterationTypes parms = new IProcessRestService.ParmsGetIterationTypes();
        // teamArea is the local instance created above, and its item id is the one the save is
        // expected to use.
        parms.processAreaItemId = teamArea.getItemId().getUuidValue();
        parms.processAreaContext = 2;
        IterationTypeDTO[] teamAreaIterationTypes = getProcessWebUIService().getIterationTypes(parms);

        // verify response
        assertEquals(2, teamAreaIterationTypes.length);
        for (int i = 0; i < teamAreaIterationTypes.length; i++) {
            assertEquals(new StringBuilder("testGetTeamIterationTypes.id_").append(i).toString(),
                    teamAreaIterationTypes[i].getId());
            assertEquals(new StringBuilder("testGetTeamIterationTypes.label_").append(i).toString(),
                    teamAreaIterationTypes[i].getLabel());
        }
    }

    public void testGetProjectDevLinesNoneExist() throws Exception {
        IProcessDefinition processDef = createProcessDefinition(getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        IProjectArea projectArea = createProjectArea(getTestName(), getTestName(), processDef);

        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();

        assertEmptyProjectArea(projectArea);

        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // invoke REST service to get dev lines
        IProcessRestService.ParmsGetDevelopmentLines parms = new IProcessRestService.ParmsGetDevelopmentLines();
        // This service parameter takes the project area id in uuid, not in processAreaItemId, and
        // it has no context field.
        parms.uuid = projectArea.getItemId().getUuidValue();
        DevelopmentLineDTO[] projectDevLines = getProcessWebUIService().getProjectDevelopmentLines(parms);

        // verify response
        assertEquals(0, projectDevLines.length);
    }

    /**
     * Each test builds its own project area from a process specification chosen by getTestName(),
     * so the expected ids and labels below carry the test name as a prefix. Renaming a test method
     * means renaming the matching specification too. The restriction warnings are suppressed
     * because internal process classes are used directly.
     */
    @SuppressWarnings("restriction")
	public void testGetProjectDevLines() throws Exception {
        
        // create a new process definition
        IProcessDefinition processDefinition = createProcessDefinition(
                getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        // create a new process project (definition) 
        IProjectArea projectArea = createProjectArea(
                getTestName(), getTestName(), processDefinition);

        // save project area
        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        // The saved client item replaces the local one, so later calls work with the stored state
        // and item id rather than the unsaved original.
        projectArea = (IProjectArea) response.getFirstClientItem();
        
        // Checks the area is still empty before initialization, so every development line and
        // iteration counted below must come from initializing it.
        assertEmptyProjectArea(projectArea);
        
        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        // Initialization creates the development lines from the process specification. The
        // returned item must replace the old one, or getDevelopmentLines() would still reflect the
        // empty area.
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // call method under test 
        IProcessRestService.ParmsGetDevelopmentLines parms = new IProcessRestService.ParmsGetDevelopmentLines();
        // The service is addressed by the project area's UUID value alone, not by a handle.
        parms.uuid = projectArea.getItemId().getUuidValue();
        // Only the UUID is set, so includeArchived keeps its default. The next tests show that
        // this default leaves out archived lines.
        DevelopmentLineDTO[] projectDevLines = getProcessWebUIService().getProjectDevelopmentLines(parms);

        // verify results
        assertEquals(2, projectDevLines.length);
        // Index i is expected to carry suffix _i, so this loop also asserts that the service
        // returns lines in the order the specification declares them.
        for (int i = 0; i < projectDevLines.length; i++) {
            assertEquals("testGetProjectDevLines.id_" + i, projectDevLines[i].getId());
            assertEquals("testGetProjectDevLines.label_" + i, projectDevLines[i].getLabel());
            assertFalse(projectDevLines[i].isArchived());
        }
    }
    
    @SuppressWarnings("restriction")
	public void testGetProjectDevLinesIgnoreArchived() throws Exception {
        
        // create a new process definition
        IProcessDefinition processDefinition = createProcessDefinition(
                getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        // create a new process project (definition) 
        IProjectArea projectArea = createProjectArea(
                getTestName(), getTestName(), processDefinition);

        // save project area
        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();
        
        assertEmptyProjectArea(projectArea);
        
        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // archive first development line 
        IDevelopmentLineHandle[] devLines = projectArea.getDevelopmentLines();

        // Archiving needs the full item, so the handle is fetched completely first. Indexing [0]
        // assumes initialization produced at least one line, which the test before this one shows
        // to be two.
        IDevelopmentLine devLine = (IDevelopmentLine) getRepoItemService().fetchItem(
                devLines[0], IRepositoryItemService.COMPLETE);
        IObjectsResponse objResponse = getProcessService().archiveProcessItem(devLine);
        // A nonzero severity would mean the archive did not take effect. The count asserted below
        // would then fail for the wrong reason, so the archive result is checked first.
        assertEquals(0, objResponse.getOperationReport().getSeverity());
        
        // call method under test 
        IProcessRestService.ParmsGetDevelopmentLines parms = new IProcessRestService.ParmsGetDevelopmentLines();
        parms.uuid = projectArea.getItemId().getUuidValue();
        DevelopmentLineDTO[] projectDevLines = getProcessWebUIService().getProjectDevelopmentLines(parms);

        // verify results; by default archived items are ignored, thus only "id_1" should be returned 
        assertEquals(1, projectDevLines.length);
        // With line 0 archived and left out, the only remaining result is the one with suffix _1,
        // now at index 0 of the result.
        assertEquals("testGetProjectDevLinesIgnoreArchived.id_1", projectDevLines[0].getId());
        assertEquals("testGetProjectDevLinesIgnoreArchived.label_1", projectDevLines[0].getLabel());
        assertFalse(projectDevLines[0].isArchived());
    }

    /**
     * Same setup as the ignore-archived test. Only the includeArchived flag differs, so the two
     * tests together pin down both values of the flag.
     */
    @SuppressWarnings("restriction")
    public void testGetProjectDevLinesIncludeArchived() throws Exception {
        
        // create a new process definition
        IProcessDefinition processDefinition = createProcessDefinition(
                getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        // create a new process project (definition) 
        IProjectArea projectArea = createProjectArea(
                getTestName(), getTestName(), processDefinition);

        // save project area
        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();
        
        assertEmptyProjectArea(projectArea);
        
        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // archive first development line 
        IDevelopmentLineHandle[] devLines = projectArea.getDevelopmentLines();

        IDevelopmentLine devLine = (IDevelopmentLine) getRepoItemService().fetchItem(
                devLines[0], IRepositoryItemService.COMPLETE);
        IObjectsResponse objResponse = getProcessService().archiveProcessItem(devLine);
        assertEquals(0, objResponse.getOperationReport().getSeverity());
        
        // call method under test; explicitly include archived
        IProcessRestService.ParmsGetDevelopmentLines parms = new IProcessRestService.ParmsGetDevelopmentLines();
        parms.uuid = projectArea.getItemId().getUuidValue();
        // Without this flag the archived line would be dropped, as the previous test shows.
        parms.includeArchived = true;
        DevelopmentLineDTO[] projectDevLines = getProcessWebUIService().getProjectDevelopmentLines(parms);

        // verify results; because archived items are included, two development lines should be returned
        assertEquals(2, projectDevLines.length);
        // Archived lines keep their original position rather than moving to the end. Index 0 is
        // still the archived line _0.
        assertEquals("testGetProjectDevLinesIncludeArchived.id_0", projectDevLines[0].getId());
        assertEquals("testGetProjectDevLinesIncludeArchived.label_0", projectDevLines[0].getLabel());
        // The DTO reports the archived state, so a client can tell included archived lines apart.
        assertTrue(projectDevLines[0].isArchived());

        assertEquals("testGetProjectDevLinesIncludeArchived.id_1", projectDevLines[1].getId());
        assertEquals("testGetProjectDevLinesIncludeArchived.label_1", projectDevLines[1].getLabel());
        assertFalse(projectDevLines[1].isArchived());
    }
    

    @SuppressWarnings("restriction")
    public void testGetIterations() throws Exception {
        
        // create a new process definition
        IProcessDefinition processDefinition = createProcessDefinition(
                getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        // create a new process project (definition) 
        IProjectArea projectArea = createProjectArea(
                getTestName(), getTestName(), processDefinition);

        // save project area
        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        // The stored copy is needed so its development lines can be read after initialization.
        projectArea = (IProjectArea) response.getFirstClientItem();
        
        assertEmptyProjectArea(projectArea);
        
        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // call method under test
        IDevelopmentLineHandle[] devLines = projectArea.getDevelopmentLines();
        IProcessRestService.ParmsGetIterations parms = new IProcessRestService.ParmsGetIterations();
        // Iterations are requested by development line UUID. Here that is the first line of the
        // initialized project area.
        parms.uuid = devLines[0].getItemId().getUuidValue();
        IterationDTO[] projectIterations = getProcessWebUIService().getIterations(parms);

        // verify results
        assertEquals(2, projectIterations.length);
        // As with development lines, iteration order must match the specification's order for
        // suffix _i to line up with index i.
        for (int i = 0; i < projectIterations.length; i++) {
            assertEquals("testGetIterations.id_" + i, projectIterations[i].getId());
            assertEquals("testGetIterations.label_" + i, projectIterations[i].getLabel());
            assertFalse(projectIterations[i].isArchived());
        }
    }

    /**
     * The specification for this test defines one top-level iteration with one child. Only the top
     * level appears in the returned array.
     */
    @SuppressWarnings("restriction")
    public void testGetIterationsWithNestedIterations() throws Exception {
        
        // create a new process definition
        IProcessDefinition processDefinition = createProcessDefinition(
                getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        // create a new process project (definition) 
        IProjectArea projectArea = createProjectArea(
                getTestName(), getTestName(), processDefinition);

        // save project area
        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();
        
        assertEmptyProjectArea(projectArea);
        
        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // call method under test
        IDevelopmentLineHandle[] devLines = projectArea.getDevelopmentLines();
        IProcessRestService.ParmsGetIterations parms = new IProcessRestService.ParmsGetIterations();
        parms.uuid = devLines[0].getItemId().getUuidValue();
        // A single call returns the whole tree. Children come back inside each DTO rather than as
        // extra array entries.
        IterationDTO[] projectIterations = getProcessWebUIService().getIterations(parms);

        // verify results
        assertEquals(1, projectIterations.length);
        assertEquals("testGetIterationsWithNestedIterations.id", projectIterations[0].getId());
        assertEquals("testGetIterationsWithNestedIterations.label", projectIterations[0].getLabel());
        
        // the iteration has exactly one nested iteration
        List nestedIterations = projectIterations[0].getIterations();
        assertEquals(1, nestedIterations.size());
        
        IterationDTO nestedIteration = (IterationDTO) nestedIterations.get(0);
        assertEquals("testGetIterationsWithNestedIterations.nested.id", nestedIteration.getId());
        assertEquals("testGetIterationsWithNestedIterations.nested.label", nestedIteration.getLabel());
    }
    
    @SuppressWarnings("restriction")
	public void testGetIterationsIgnoreArchived() throws Exception {
        
        // create a new process definition
        IProcessDefinition processDefinition = createProcessDefinition(
                getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        // create a new process project (definition) 
        IProjectArea projectArea = createProjectArea(
                getTestName(), getTestName(), processDefinition);

        // save project area
        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();
        
        assertEmptyProjectArea(projectArea);
        
        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // archive last iteration on the first development line 
        IDevelopmentLineHandle[] devLines = projectArea.getDevelopmentLines();

        IDevelopmentLine devLine = (IDevelopmentLine) getRepoItemService().fetchItem(
                devLines[0], IRepositoryItemService.COMPLETE);
        // Fetching the development line completely is what makes its iteration handles available
        // here.
        IIterationHandle[] iterationHandles = devLine.getIterations();
        // The last handle is the one archived. This needs at least one iteration, and leaves index
        // 0 (suffix _0) as the remaining result.
        Iteration iteration = (Iteration) getRepoItemService().fetchItem(
                iterationHandles[iterationHandles.length - 1], IRepositoryItemService.COMPLETE);
        
        IObjectsResponse objResponse = getProcessService().archiveProcessItem(iteration);
        // The archive must succeed before the query, or the count of 1 below would not show that
        // filtering took place.
        assertEquals(0, objResponse.getOperationReport().getSeverity());
        
        // call method under test 
        IProcessRestService.ParmsGetIterations parms = new IProcessRestService.ParmsGetIterations();
        // The fetched development line is used for the UUID. It is the same item as devLines[0].
        parms.uuid = devLine.getItemId().getUuidValue();
        IterationDTO[] projectIterations = getProcessWebUIService().getIterations(parms);

        // verify results; by default archived items are ignored, thus only 1 iteration should be returned 
        assertEquals(1, projectIterations.length);
        // The surviving iteration is the first one, because the last one was archived.
        assertEquals("testGetIterationsIgnoreArchived.id_0", projectIterations[0].getId());
        assertEquals("testGetIterationsIgnoreArchived.label_0", projectIterations[0].getLabel());
        assertFalse(projectIterations[0].isArchived());
    }

    /**
     * Passing false explicitly must behave like leaving the flag unset, as in the default case.
     */
    @SuppressWarnings("restriction")
	public void testGetIterationsIncludeArchivedFalse() throws Exception {
        
        // create a new process definition
        IProcessDefinition processDefinition = createProcessDefinition(
                getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        // create a new process project (definition) 
        IProjectArea projectArea = createProjectArea(
                getTestName(), getTestName(), processDefinition);

        // save project area
        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();
        
        assertEmptyProjectArea(projectArea);
        
        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // archive last iteration on the first development line 
        IDevelopmentLineHandle[] devLines = projectArea.getDevelopmentLines();

        IDevelopmentLine devLine = (IDevelopmentLine) getRepoItemService().fetchItem(
                devLines[0], IRepositoryItemService.COMPLETE);
        IIterationHandle[] iterationHandles = devLine.getIterations();
        Iteration iteration = (Iteration) getRepoItemService().fetchItem(
                iterationHandles[iterationHandles.length - 1], IRepositoryItemService.COMPLETE);
        
        IObjectsResponse objResponse = getProcessService().archiveProcessItem(iteration);
        assertEquals(0, objResponse.getOperationReport().getSeverity());
        
        // call method under test; explicitly set includeArchived to `false`
        IProcessRestService.ParmsGetIterations parms = new IProcessRestService.ParmsGetIterations();
        parms.uuid = devLine.getItemId().getUuidValue();
        // Setting the flag here checks that false is honoured and not only the default.
        parms.includeArchived = false;
        IterationDTO[] projectIterations = getProcessWebUIService().getIterations(parms);

        // verify results; because archived items are ignored, only 1 iteration should be returned 
        assertEquals(1, projectIterations.length);
        // The expected strings carry the prefix testGetIterationsIgnoreArchived rather than this
        // test's name, so the outcome depends on what the specification loaded for this test
        // defines.
        assertEquals("testGetIterationsIgnoreArchived.id_0", projectIterations[0].getId());
        assertEquals("testGetIterationsIgnoreArchived.label_0", projectIterations[0].getLabel());
        assertFalse(projectIterations[0].isArchived());
    }
    @SuppressWarnings("restriction")
    public void testGetIterationsIncludeArchived() throws Exception {
        
        // create a new process definition
        IProcessDefinition processDefinition = createProcessDefinition(
                getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        // create a new process project (definition) 
        IProjectArea projectArea = createProjectArea(
                getTestName(), getTestName(), processDefinition);

        // save project area
        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();
        
        assertEmptyProjectArea(projectArea);
        
        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // archive last iteration on the first development line 
        IDevelopmentLineHandle[] devLines = projectArea.getDevelopmentLines();

        IDevelopmentLine devLine = (IDevelopmentLine) getRepoItemService().fetchItem(
                devLines[0], IRepositoryItemService.COMPLETE);
        IIterationHandle[] iterationHandles = devLine.getIterations();
        Iteration iteration = (Iteration) getRepoItemService().fetchItem(
                iterationHandles[iterationHandles.length - 1], IRepositoryItemService.COMPLETE);
        
        IObjectsResponse objResponse = getProcessService().archiveProcessItem(iteration);
        assertEquals(0, objResponse.getOperationReport().getSeverity());
        
        // call method under test; explicitly include archived
        IProcessRestService.ParmsGetIterations parms = new IProcessRestService.ParmsGetIterations();
        parms.uuid = devLine.getItemId().getUuidValue();
        // Including archived iterations should return both, with the archived one still in last
        // position.
        parms.includeArchived = true;
        IterationDTO[] projectIterations = getProcessWebUIService().getIterations(parms);

        // verify results; because archived items are included, two iterations should be returned
        assertEquals(2, projectIterations.length);
        assertEquals("testGetIterationsIncludeArchived.id_0", projectIterations[0].getId());
        assertEquals("testGetIterationsIncludeArchived.label_0", projectIterations[0].getLabel());
        // The first iteration was never archived.
        assertFalse(projectIterations[0].isArchived());

        assertEquals("testGetIterationsIncludeArchived.id_1", projectIterations[1].getId());
        assertEquals("testGetIterationsIncludeArchived.label_1", projectIterations[1].getLabel());
        // The last iteration is the one archived above, so it is flagged and keeps its place at
        // the end.
        assertTrue(projectIterations[1].isArchived());
    }

    @SuppressWarnings("restriction")
    public void testGetIterationsForTeamArea() throws Exception {
        
        // create a new process definition
        IProcessDefinition processDefinition = createProcessDefinition(
                getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        // create a new process project (definition) 
        IProjectArea projectArea = createProjectArea(
                getTestName(), getTestName(), processDefinition);

        // save project area
        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();
        
        assertEmptyProjectArea(projectArea);
        
        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // create new team area and assign first development line
        IDevelopmentLineHandle[] devLines = projectArea.getDevelopmentLines();
        // The hierarchy can only be changed on a working copy of the saved project area.
        projectArea = (IProjectArea) projectArea.getWorkingCopy();
        
        // The team area is created under the working copy, so both have to be saved together.
        ITeamArea teamArea = createTeamArea(projectArea, getTestName(), getTestName());
        
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        // Adding the team area as a root with devLines[0] ties its iterations to the first
        // development line. That line is what the team area query resolves to.
        hierarchy.addRoot(teamArea, devLines[0]);
        // The project area and the team area go into one call, so the hierarchy change and the new
        // team area are saved together.
        getProcessService().saveProcessItems(new IProcessItem[] { projectArea, teamArea });

        // call method under test
        IProcessRestService.ParmsGetIterations parms = new IProcessRestService.ParmsGetIterations();
        // The query is keyed by the team area's UUID. The service must go from the team area to
        // its development line to find the iterations.
        parms.uuid = teamArea.getItemId().getUuidValue();
        // No includeArchived is set, so the default filtering applies. Nothing is archived in this
        // test, so both iterations are expected.
        IterationDTO[] projectIterations = getProcessWebUIService().getTeamAreaIterations(parms);

        // verify results
        assertEquals(2, projectIterations.length);
        // Order must again follow the specification, the same as for a direct development line
        // query.
        for (int i = 0; i < projectIterations.length; i++) {
            assertEquals("testGetIterationsForTeamArea.id_" + i, projectIterations[i].getId());
            assertEquals("testGetIterationsForTeamArea.label_" + i, projectIterations[i].getLabel());
        }
    }
    
    /**
     * This mirrors the nested-iterations test, but goes through a team area to check that the tree
     * shape is the same.
     */
    @SuppressWarnings("restriction")
    public void testGetIterationsWithNestedIterationsForTeamArea() throws Exception {
        
        // create a new process definition
        IProcessDefinition processDefinition = createProcessDefinition(
                getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        // create a new process project (definition) 
        IProjectArea projectArea = createProjectArea(
                getTestName(), getTestName(), processDefinition);

        // save project area
        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();
        
        assertEmptyProjectArea(projectArea);
        
        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // create a new team area and assign first development line
        IDevelopmentLineHandle[] devLines = projectArea.getDevelopmentLines();
        projectArea = (IProjectArea) projectArea.getWorkingCopy();
        
        ITeamArea teamArea = createTeamArea(projectArea, getTestName(), getTestName());
        
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        hierarchy.addRoot(teamArea, devLines[0]);
        getProcessService().saveProcessItems(new IProcessItem[] { projectArea, teamArea });

        // call method under test
        IProcessRestService.ParmsGetIterations parms = new IProcessRestService.ParmsGetIterations();
        parms.uuid = teamArea.getItemId().getUuidValue();
        // As with the development line query, children are nested inside the one top-level DTO.
        IterationDTO[] projectIterations = getProcessWebUIService().getTeamAreaIterations(parms);

        // verify results
        assertEquals(1, projectIterations.length);
        assertEquals("testGetIterationsWithNestedIterationsForTeamArea.id", projectIterations[0].getId());
        assertEquals("testGetIterationsWithNestedIterationsForTeamArea.label", projectIterations[0].getLabel());
        
        // the returned iteration has exactly one nested iteration
        List nestedIterations = projectIterations[0].getIterations();
        assertEquals(1, nestedIterations.size());
        
        IterationDTO nestedIteration = (IterationDTO) nestedIterations.get(0);
        assertEquals("testGetIterationsWithNestedIterationsForTeamArea.nested.id", nestedIteration.getId());
        assertEquals("testGetIterationsWithNestedIterationsForTeamArea.nested.label", nestedIteration.getLabel());
    }
    
    /**
     * The iteration is archived before the team area exists, so the filtering must apply to
     * iterations reached through the team area's development line.
     */
    @SuppressWarnings("restriction")
	public void testGetIterationsForTeamAreaIgnoreArchived() throws Exception {
        
        // create a new process definition
        IProcessDefinition processDefinition = createProcessDefinition(
                getTestName(),
                constructProcessSpecificationFileName(), constructProcessStateFileName());

        // create a new process project (definition) 
        IProjectArea projectArea = createProjectArea(
                getTestName(), getTestName(), processDefinition);

        // save project area
        IItemsResponse response = getProcessService().saveProcessItem(projectArea);
        projectArea = (IProjectArea) response.getFirstClientItem();
        
        assertEmptyProjectArea(projectArea);
        
        // initialize project area
        response = getProcessService().initializeProjectArea(projectArea, null);
        projectArea = (IProjectArea) response.getFirstClientItem();
        assertTrue(projectArea.isInitialized());

        // archive last iteration on the first development line 
        IDevelopmentLineHandle[] devLines = projectArea.getDevelopmentLines();

        // devLines was read before the archive. Archiving an iteration does not change the
        // handles, so devLines[0] can still be used for the team area.
        IDevelopmentLine devLine = (IDevelopmentLine) getRepoItemService().fetchItem(
                devLines[0], IRepositoryItemService.COMPLETE);
        IIterationHandle[] iterationHandles = devLine.getIterations();
        // The last iteration is the one archived, which leaves suffix _0 as the expected survivor.
        Iteration iteration = (Iteration) getRepoItemService().fetchItem(
                iterationHandles[iterationHandles.length - 1], IRepositoryItemService.COMPLETE);
        
        IObjectsResponse objResponse = getProcessService().archiveProcessItem(iteration);
        // The archive is checked before the team area is saved, so a failure shows up here and not
        // as a wrong count later.
        assertEquals(0, objResponse.getOperationReport().getSeverity());
        
        // create new team area and assign first development line
        projectArea = (IProjectArea) projectArea.getWorkingCopy();
        
        ITeamArea teamArea = createTeamArea(projectArea, getTestName(), getTestName());
        
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        hierarchy.addRoot(teamArea, devLines[0]);
        // The hierarchy change and the new team area are saved together in one call.
        getProcessService().saveProcessItems(new IProcessItem[] { projectArea, teamArea });

        // call method under test 
        IProcessRestService.ParmsGetIterations parms = new IProcessRestService.ParmsGetIterations();
        parms.uuid = teamArea.getItemId().getUuidValue();
        // No includeArchived is set, so archived iterations are left out by default, just as for
        // the development line query.
        IterationDTO[] projectIterations = getProcessWebUIService().getTeamAreaIterations(parms);

        // verify results; by default archived items are ignored, thus only 1 iteration should be returned 
        assertEquals(1, projectIterations.length);
        // Only the unarchived first iteration comes back, at index 0.
        assertEquals("testGetIterationsForTeamAreaIgnoreArchived.id_0", projectIterations[0].getId());
        assertEquals("testGetIterationsForTeamAreaIgnoreArchived.label_0", projectIterations[0].getLabel());
    }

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

    public void testGetProjectArea() throws Exception {
        setupDefaultProjectArea();

        IProcessWebUIService service = getProcessWebUIService();
        
        IProcessRestService.ParmsUUID parms = new IProcessRestService.ParmsUUID();
        parms.uuid = fProjectArea.getItemId().getUuidValue();
        
        ProjectAreaDTO result = service.getProjectAreaByUUID(parms);
        assertNotNull(result);
        assertEquals(fProjectArea.isArchived(), result.isArchived());
        assertEquals(fProjectArea.getItemId().getUuidValue(), result.getItemId());
        assertEquals(fProjectArea.getName(), result.getName());
        IDescription desc = fProjectArea.getDescription();
        assertNotNull(desc);
        assertEquals(desc.getSummary(), result.getSummary());
        IContent details = desc.getDetails();
        // Details content is optional. When it exists, the returned description text must equal
        // the stored content decoded as UTF-8.
        if (details != null) {
            ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
            resultStream.write(result.getDescription().getBytes("UTF-8")); //$NON-NLS-1$
            ByteArrayOutputStream descStream = new ByteArrayOutputStream();
            getContentService().retrieveContent(desc.getDetails(), descStream);
            assertTrue("The description value returned must equal the description value of the Project Area", //$NON-NLS-1$
                    resultStream.toString("UTF-8").equals(descStream.toString("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Members are matched by UUID string in either order. Comparing the lengths first makes
        // this one-way check enough, as long as neither side has duplicates.
        ContributorDTO[] resultMembers = (ContributorDTO[]) result.getMembers().toArray(new ContributorDTO[result.getMembers().size()]);
        IContributorHandle[] actualMembers = fProjectArea.getMembers();
        assertEquals(actualMembers.length, resultMembers.length);
        for (int i = 0; i < resultMembers.length; i++) {
            boolean found = false;
            for (int j = 0; j < actualMembers.length; j++) {
                if (resultMembers[i].getItemId().equals(actualMembers[j].getItemId().getUuidValue())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                fail("Project area member lists do not match"); //$NON-NLS-1$
            }
        }
        
        // Administrators are checked the same way as members: equal counts, and each returned id
        // present in the area.
        ContributorDTO[] resultAdmins = (ContributorDTO[]) result.getAdmins().toArray(new ContributorDTO[result.getAdmins().size()]);
        IContributorHandle[] actualAdmins = fProjectArea.getAdministrators();
        assertEquals(actualAdmins.length, resultAdmins.length);
        for (int i = 0; i < resultAdmins.length; i++) {
            boolean found = false;
            for (int j = 0; j < actualAdmins.length; j++) {
                if (resultAdmins[i].getItemId().equals(actualAdmins[j].getItemId().getUuidValue())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                fail("Project area admins lists do not match"); //$NON-NLS-1$
            }
        }
    }
    
    public void testGetProjectAreaWithLimitedMembers() throws Exception {
        setupDefaultProjectArea();
        
        // Each call saves the area and returns the new state, so the result must be reassigned.
        // Keeping the old copy would make the next working copy stale.
        fProjectArea = (IProjectArea) addUserToProcessArea("TestJazzAdmin1", fProjectArea); //$NON-NLS-1$
        fProjectArea = (IProjectArea) addUserToProcessArea("TestJazzAdmin2", fProjectArea); //$NON-NLS-1$
        fProjectArea = (IProjectArea) addUserToProcessArea("TestJazzGuest1", fProjectArea); //$NON-NLS-1$
        fProjectArea = (IProjectArea) addUserToProcessArea("TestJazzGuest2", fProjectArea); //$NON-NLS-1$
        fProjectArea = (IProjectArea) addUserToProcessArea("TestJazzUser1", fProjectArea); //$NON-NLS-1$
        fProjectArea = (IProjectArea) addUserToProcessArea("TestJazzUser2", fProjectArea); //$NON-NLS-1$
        
        IProcessWebUIService.ParmsProcessAreaWithLimits parms = new IProcessWebUIService.ParmsProcessAreaWithLimits();
        parms.processAreaItemId = fProjectArea.getItemId().getUuidValue();
        parms.maxMembers = 3;
        ProjectAreaDTO projectArea = getProcessWebUIService().getProjectAreaByUUIDWithLimitedMembers(parms);
        
        assertEquals(3, projectArea.getMembers().size());
        // getMembers is capped at maxMembers, while getMemberIds still lists every member. Six
        // users were added, so 3 and 6 are expected; the default area must start with no members
        // for the 6 to hold.
        assertEquals(6, projectArea.getMemberIds().size());
        
        try {
            // The result token has to parse as a UUID. UUID.valueOf throws
            // IllegalArgumentException on a malformed value, and that turns into a test failure.
            UUID.valueOf(projectArea.getResultToken());
        } catch (IllegalArgumentException e) {
            fail("Invalid token returned from getProjectAreaWithLimitedMembers()"); //$NON-NLS-1$
        }
        
    }
    
    private IProcessArea addUserToProcessArea(String userId, IProcessArea processArea) throws TeamRepositoryException {
        // These user ids must already exist in the test repository; the fetch is expected to
        // resolve each one to a contributor.
        IContributorHandle testUserHandle = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(userId);
        // Process items must be changed on a working copy. The saved item is returned because the
        // argument no longer reflects the server state once saved.
        processArea = (IProcessArea) processArea.getWorkingCopy();
        processArea.addMember(testUserHandle);
        return (IProcessArea) getProcessService().saveProcessItem(processArea).getFirstClientItem();
    }
    
    public void testGetTeamArea() throws Exception {
        setupDefaultProjectArea();
        
        String teamName = "Test Team"; //$NON-NLS-1$
        String teamSummary = "Test Summary"; //$NON-NLS-1$
        ITeamArea teamArea = null;
        try {
            teamArea = (ITeamArea) createTeamArea(fProjectArea, teamName, teamSummary).getWorkingCopy();
            
            IProjectArea projectArea = (IProjectArea) fProjectArea.getWorkingCopy();
            ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
            // A new team area becomes visible only after it is added as a root of the hierarchy on
            // a development line. The project area and team area are saved together so the
            // hierarchy never refers to an unsaved team.
            hierarchy.addRoot((ITeamAreaHandle) teamArea.getItemHandle(), fProjectArea.getDevelopmentLines()[0]);
            getProcessService().saveProcessItems(new IProcessItem[] {projectArea, teamArea});
                  
            IProcessWebUIService service = getProcessWebUIService();
            
            IProcessRestService.ParmsUUID parms = new IProcessRestService.ParmsUUID();
            parms.uuid = teamArea.getItemId().getUuidValue();
            
            TeamAreaDTO result = service.getTeamAreaByUUID(parms);
            assertNotNull(result);
            assertEquals(teamArea.getItemId().getUuidValue(), result.getItemId());
            assertEquals(teamArea.getName(), result.getName());
            IDescription desc = teamArea.getDescription();
            assertNotNull(desc);
            assertEquals(desc.getSummary(), result.getSummary());
            IContent details = desc.getDetails();
            if (details != null) {
                ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
                resultStream.write(result.getDescription().getBytes("UTF-8")); //$NON-NLS-1$
                ByteArrayOutputStream descStream = new ByteArrayOutputStream();
                getContentService().retrieveContent(desc.getDetails(), descStream);
                assertTrue("The description value returned must equal the description value of the Team Area", //$NON-NLS-1$
                        resultStream.toString("UTF-8").equals(descStream.toString("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
            }

            ContributorDTO[] resultMembers = (ContributorDTO[]) result.getMembers().toArray(new ContributorDTO[result.getMembers().size()]);
            IContributorHandle[] actualMembers = teamArea.getMembers();
            assertEquals(actualMembers.length, resultMembers.length);
            for (int i = 0; i < resultMembers.length; i++) {
                boolean found = false;
                for (int j = 0; j < actualMembers.length; j++) {
                    if (resultMembers[i].getItemId().equals(actualMembers[j].getItemId().getUuidValue())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    fail("Team area member lists do not match"); //$NON-NLS-1$
                }
            }
            
            ContributorDTO[] resultAdmins = (ContributorDTO[]) result.getAdmins().toArray(new ContributorDTO[result.getAdmins().size()]);
            IContributorHandle[] actualAdmins = teamArea.getAdministrators();
            assertEquals(actualAdmins.length, resultAdmins.length);
            for (int i = 0; i < resultAdmins.length; i++) {
                boolean found = false;
                for (int j = 0; j < actualAdmins.length; j++) {
                    if (resultAdmins[i].getItemId().equals(actualAdmins[j].getItemId().getUuidValue())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    fail("Team area admins lists do not match"); //$NON-NLS-1$
                }
            }
        }
        finally {
            // teamArea stays null if creation fails, so only a created team is deleted.
            if (teamArea != null) {
                getProcessService().deleteProcessItem(teamArea, true);
            }
        }
    }

    public void testGetTeamAreaWithLimitedMembers() throws Exception {
        setupDefaultProjectArea();
        
        // "Beaverton" is a team area that setupDefaultProjectArea is expected to create under the
        // project area.
        ITeamArea teamArea = (ITeamArea) getProcessService().findProcessArea(fProjectAreaName + "/Beaverton", null); //$NON-NLS-1$
        teamArea = (ITeamArea) addUserToProcessArea("TestJazzAdmin1", teamArea); //$NON-NLS-1$
        teamArea = (ITeamArea) addUserToProcessArea("TestJazzAdmin2", teamArea); //$NON-NLS-1$
        teamArea = (ITeamArea) addUserToProcessArea("TestJazzGuest1", teamArea); //$NON-NLS-1$
        teamArea = (ITeamArea) addUserToProcessArea("TestJazzGuest2", teamArea); //$NON-NLS-1$
        teamArea = (ITeamArea) addUserToProcessArea("TestJazzUser1", teamArea); //$NON-NLS-1$
        teamArea = (ITeamArea) addUserToProcessArea("TestJazzUser2", teamArea); //$NON-NLS-1$
        
        IProcessWebUIService.ParmsProcessAreaWithLimits parms = new IProcessWebUIService.ParmsProcessAreaWithLimits();
        parms.processAreaItemId = teamArea.getItemId().getUuidValue();
        parms.maxMembers = 3;
        TeamAreaDTO teamAreaDTO = getProcessWebUIService().getTeamAreaByUUIDWithLimitedMembers(parms);
        
        assertEquals(3, teamAreaDTO.getMembers().size());
        // Same 3-of-6 rule as for project areas: the member list is truncated, the id list is not.
        assertEquals(6, teamAreaDTO.getMemberIds().size());
        
        try {
            UUID.valueOf(teamAreaDTO.getResultToken());
        } catch (IllegalArgumentException e) {
            fail("Invalid token returned from getTeamAreaWithLimitedMembers()"); //$NON-NLS-1$
        }
        
    }
    
    public void testGenerateTeamInvitationsForProjectArea() throws Exception {
        setupDefaultProjectArea();
        
        final UUID[] contributors = new UUID[] {
            UUID.generate(),
            UUID.generate(),
            UUID.generate()
        };
        
        // Checks the arguments passed on instead of sending the invitation
        ProcessWebUIService service = new ProcessWebUIService() {
            protected void generateTeamInvitation(String subject, String message, String cc, IContributorHandle[] recipients, IProcessAreaHandle processAreaHandle) throws TeamRepositoryException {
                assertEquals("my subject", subject); //$NON-NLS-1$
                assertEquals("the message", message); //$NON-NLS-1$
                assertEquals("cc@mail.example", cc); //$NON-NLS-1$
                // Recipients must arrive in the same order as the JSON array built below. Random
                // UUIDs are used because no contributor lookup happens before this hook.
                assertEquals(contributors.length, recipients.length);
                for (int i = 0; i < contributors.length; i++) {
                    assertEquals(contributors[i], recipients[i].getItemId());
                }
                assertEquals(fProjectArea.getItemId(), processAreaHandle.getItemId());
            }
        };
        
        IProcessRestService.ParmsGenerateTeamInvitations parms = new IProcessRestService.ParmsGenerateTeamInvitations();
        parms.subject = "my subject"; //$NON-NLS-1$
        parms.message = "the message"; //$NON-NLS-1$
        parms.cc = "cc@mail.example"; //$NON-NLS-1$
        
        JSONArray invitees = new JSONArray();
        for (int i = 0; i < contributors.length; i++) {
            invitees.add(contributors[i].getUuidValue());
        }
        // Invitees are sent as the JSON text of an array of UUID strings, which the service parses
        // back into contributor handles.
        parms.jsonInvitees = invitees.toString();
        
        parms.projectAreaUuid = fProjectArea.getItemId().getUuidValue();
        
        service.postGenerateTeamInvitations(parms);
    }
    
    public void testGenerateTeamInvitationsForTeamArea() throws TeamRepositoryException, Exception {
        // A null cc must reach the hook as null rather than as an empty string.
        String localCC = null;
        final UUID[] contributors = new UUID[] {
            UUID.generate(),
            UUID.generate(),
            UUID.generate()
        };
        
        // The team area UUID is random and never saved, so the service must pass the id along
        // without resolving the area first.
        final UUID teamAreaUuid = UUID.generate();
        
        // Checks the arguments passed on instead of sending the invitation
        ProcessWebUIService service = new ProcessWebUIService() {
            protected void generateTeamInvitation(String subject, String message, String cc, IContributorHandle[] recipients, IProcessAreaHandle processAreaHandle) throws TeamRepositoryException {
                assertEquals("my subject", subject); //$NON-NLS-1$
                assertEquals("the message", message); //$NON-NLS-1$
                assertNull(cc);
                assertEquals(contributors.length, recipients.length);
                for (int i = 0; i < contributors.length; i++) {
                    assertEquals(contributors[i], recipients[i].getItemId());
                }
                assertEquals(teamAreaUuid, processAreaHandle.getItemId());
            }
        };
        
        IProcessRestService.ParmsGenerateTeamInvitations parms = new IProcessRestService.ParmsGenerateTeamInvitations();
        parms.subject = "my subject"; //$NON-NLS-1$
        parms.message = "the message"; //$NON-NLS-1$
        parms.cc = localCC;
        
        JSONArray invitees = new JSONArray();
        for (int i = 0; i < contributors.length; i++) {
            invitees.add(contributors[i].getUuidValue());
        }
        parms.jsonInvitees = invitees.toString();
        
        parms.teamAreaUuid = teamAreaUuid.getUuidValue();
        
        service.postGenerateTeamInvitations(parms);
    }
    
    /**
     * With neither projectAreaUuid nor teamAreaUuid set, the call must fail before anything is
     * sent, with this exact message.
     */
    public void testGenerateTeamInvitationsNoProcessAreaIdSpecified() throws TeamRepositoryException, Exception {
        final UUID[] contributors = new UUID[] {
            UUID.generate(),
            UUID.generate(),
            UUID.generate()
        };

        IProcessRestService.ParmsGenerateTeamInvitations parms = new IProcessRestService.ParmsGenerateTeamInvitations();
        parms.subject = "my subject"; //$NON-NLS-1$
        parms.message = "the message"; //$NON-NLS-1$
        parms.cc = "cc@mail.example"; //$NON-NLS-1$
        
        JSONArray invitees = new JSONArray();
        for (int i = 0; i < contributors.length; i++) {
            invitees.add(contributors[i].getUuidValue());
        }
        parms.jsonInvitees = invitees.toString();

        try {
            getProcessWebUIService().postGenerateTeamInvitations(parms);
            fail();
        } catch (IllegalArgumentException exception) {
            assertEquals("The request is missing a required parameter: \"projectAreaUuid\" or \"teamAreaUuid\"", exception.getMessage()); //$NON-NLS-1$
        }
    }

    public void testGenerateTeamInvitationsEmptyTeamAreaIdSpecified() throws TeamRepositoryException, Exception {
        final UUID[] contributors = new UUID[] {
            UUID.generate(),
            UUID.generate(),
            UUID.generate()
        };

        IProcessRestService.ParmsGenerateTeamInvitations parms = new IProcessRestService.ParmsGenerateTeamInvitations();
        parms.subject = "my subject"; //$NON-NLS-1$
        parms.message = "the message"; //$NON-NLS-1$
        parms.cc = "cc@mail.example"; //$NON-NLS-1$
        
        JSONArray invitees = new JSONArray();
        for (int i = 0; i < contributors.length; i++) {
            invitees.add(contributors[i].getUuidValue());
        }
        parms.jsonInvitees = invitees.toString();

        // An empty string counts the same as a missing id and produces the same message.
        parms.teamAreaUuid = ""; //$NON-NLS-1$

        try {
            getProcessWebUIService().postGenerateTeamInvitations(parms);
            fail();
        } catch (IllegalArgumentException exception) {
            assertEquals("The request is missing a required parameter: \"projectAreaUuid\" or \"teamAreaUuid\"", exception.getMessage()); //$NON-NLS-1$
        }
    }

    public void testGenerateTeamInvitationsEmptyProjectAreaIdSpecified() throws TeamRepositoryException, Exception {
        final UUID[] contributors = new UUID[] {
            UUID.generate(),
            UUID.generate(),
            UUID.generate()
        };

        IProcessRestService.ParmsGenerateTeamInvitations parms = new IProcessRestService.ParmsGenerateTeamInvitations();
        parms.subject = "my subject"; //$NON-NLS-1$
        parms.message = "the message"; //$NON-NLS-1$
        parms.cc = "cc@mail.example"; //$NON-NLS-1$
        
        JSONArray invitees = new JSONArray();
        for (int i = 0; i < contributors.length; i++) {
            invitees.add(contributors[i].getUuidValue());
        }
        parms.jsonInvitees = invitees.toString();

        // An empty project area id is likewise treated as missing.
        parms.projectAreaUuid = ""; //$NON-NLS-1$

        try {
            getProcessWebUIService().postGenerateTeamInvitations(parms);
            fail();
        } catch (IllegalArgumentException exception) {
            assertEquals("The request is missing a required parameter: \"projectAreaUuid\" or \"teamAreaUuid\"", exception.getMessage()); //$NON-NLS-1$
        }
    }

    public void testGenerateTeamInvitationsNoInviteesSpecified() throws TeamRepositoryException, Exception {
        IProcessRestService.ParmsGenerateTeamInvitations parms = new IProcessRestService.ParmsGenerateTeamInvitations();
        parms.subject = "my subject"; //$NON-NLS-1$
        parms.message = "the message"; //$NON-NLS-1$
        parms.cc = "cc@mail.example"; //$NON-NLS-1$
        // A freshly created, unsaved item supplies a well-formed project area id, so only the
        // missing invitees trigger the failure.
        parms.projectAreaUuid = IProjectArea.ITEM_TYPE.createItem().getItemId().getUuidValue();
        
        try {
            getProcessWebUIService().postGenerateTeamInvitations(parms);
            fail();
        } catch (IllegalArgumentException exception) {
            assertEquals("The request is missing the required parameter: \"jsonInvitees\"", exception.getMessage()); //$NON-NLS-1$
        }
    }

    public void testGenerateTeamInvitationsEmptyInviteesSpecified() throws TeamRepositoryException, Exception {
        IProcessRestService.ParmsGenerateTeamInvitations parms = new IProcessRestService.ParmsGenerateTeamInvitations();
        parms.subject = "my subject"; //$NON-NLS-1$
        parms.message = "the message"; //$NON-NLS-1$
        parms.cc = "cc@mail.example"; //$NON-NLS-1$
        // An empty invitee string counts as missing and gives the same message as null.
        parms.jsonInvitees = ""; //$NON-NLS-1$
        parms.projectAreaUuid = IProjectArea.ITEM_TYPE.createItem().getItemId().getUuidValue();
        
        try {
            getProcessWebUIService().postGenerateTeamInvitations(parms);
            fail();
        } catch (IllegalArgumentException exception) {
            assertEquals("The request is missing the required parameter: \"jsonInvitees\"", exception.getMessage()); //$NON-NLS-1$
        }
    }
    
    public void testGetAllProcessDefinitionsWithSupportedLocales() throws Exception {
        IProcessService processService = getProcessService();
        IProcessDefinition unsavedDefinition = (IProcessDefinition) IProcessDefinition.ITEM_TYPE.createItem();
        String owningApplicationKey = "a-b-c-d"; //$NON-NLS-1$
        // The leading "%" marks the name and summary as keys resolved from the .messages
        // attachments, which is why the expected English values differ from these literals.
        unsavedDefinition.setName("%name"); //$NON-NLS-1$
        unsavedDefinition.setProcessId("test.id"); //$NON-NLS-1$
        unsavedDefinition.getDescription().setSummary("%summary"); //$NON-NLS-1$
        unsavedDefinition.setOwningApplicationKey(owningApplicationKey);
        
        Map processData = unsavedDefinition.getProcessData();
        processData.put("com.ibm.team.internal.process.40.compiled.xml", createContentFromFile("testData/translationData/test_specification_externalized.xml")); //$NON-NLS-1$ //$NON-NLS-2$
        processData.put("com.ibm.team.internal.process.state.xml", createContentFromFile("testData/translationData/test_state_externalized.xml")); //$NON-NLS-1$ //$NON-NLS-2$
        
        IProcessAttachment englishAttachment = (IProcessAttachment) IProcessAttachment.ITEM_TYPE.createItem();
        englishAttachment.setPath("template_en_US.messages"); //$NON-NLS-1$
        englishAttachment.setContent(createContentFromFile("testData/translationData/template_en_US.messages")); //$NON-NLS-1$
        englishAttachment.setProcessContainer(unsavedDefinition);
        unsavedDefinition.addAttachment(englishAttachment);
        
        IProcessAttachment japaneseAttachment = (IProcessAttachment) IProcessAttachment.ITEM_TYPE.createItem();
        japaneseAttachment.setPath("template_ja_JP.messages"); //$NON-NLS-1$
        japaneseAttachment.setContent(createContentFromFile("testData/translationData/template_ja_JP.messages")); //$NON-NLS-1$
        japaneseAttachment.setProcessContainer(unsavedDefinition);
        unsavedDefinition.addAttachment(japaneseAttachment);
                
        IProcessDefinition savedDefinition = null;
        try {
            // The definition and both attachments are saved in one call so the attachments are
            // stored together with their container. Only the first client item, the definition, is
            // kept for cleanup.
            IItemsResponse response = processService.saveProcessItems(new IProcessItem[] { unsavedDefinition, englishAttachment, japaneseAttachment });
            savedDefinition = (IProcessDefinition) response.getFirstClientItem();
            
            IProcessRestService.ParmsGetAllProcessDefinitions parms = new IProcessRestService.ParmsGetAllProcessDefinitions();
            // Filtering by this key limits the result to definitions owned by the test
            // application. The loop below still searches by item id, because other definitions may
            // share the key.
            parms.owningApplicationKey = owningApplicationKey;
            ProcessDefinitionDTO[] processDTOs = getProcessWebUIService().getAllProcessDefinitions(parms);
            
            ProcessDefinitionDTO found = null;
            for (int i = 0; i < processDTOs.length; i++) {
                ProcessDefinitionDTO dto = processDTOs[i];
                if (dto.getItemId().equals(savedDefinition.getItemId().getUuidValue())) {
                    found = dto;
                    break;
                }
            }
            
            if (found == null) {
                fail("Failed to retrieve newly created definition"); //$NON-NLS-1$
            } else {
                List supportedLocales = found.getSupportedLocales();
                List displayableLocales = found.getDisplayableLocales();
                // Two attachments named template_<locale>.messages were saved, so exactly two
                // locales are expected. A third attachment would change both counts.
                assertEquals(2, supportedLocales.size());
                assertEquals(2, displayableLocales.size());
                // Locales are reported as lower-case, hyphen-separated tags such as "en-us", while
                // the attachment paths use the "en_US" form. Looking up the index keeps the test
                // independent of the order the service lists them in.
                int englishIndex = supportedLocales.indexOf("en-us"); //$NON-NLS-1$
                assertTrue("Supported English locale not found in process definition DTO.", englishIndex >= 0); //$NON-NLS-1$
                // The displayable name comes from the server JVM's default locale, so it is
                // compared against Locale.getDisplayName() rather than a fixed string.
                assertEquals(new Locale("en", "US").getDisplayName(), displayableLocales.get(englishIndex)); //$NON-NLS-1$ //$NON-NLS-2$
                // Translated names and summaries are parallel to supportedLocales, so the same
                // index selects the entry for one locale in every list.
                assertEquals("Process Name", found.getTranslatedNames().get(englishIndex)); //$NON-NLS-1$
                assertEquals("Process summary", found.getTranslatedSummaries().get(englishIndex)); //$NON-NLS-1$
                
                int japaneseIndex = supportedLocales.indexOf("ja-jp"); //$NON-NLS-1$
                assertTrue("Supported Japanese locale not found in process definition DTO.", japaneseIndex >= 0); //$NON-NLS-1$
                assertEquals(new Locale("ja", "JP").getDisplayName(), displayableLocales.get(japaneseIndex)); //$NON-NLS-1$ //$NON-NLS-2$
                // The expected Japanese strings must match the entries in template_ja_JP.messages
                // character for character, so editing that data file means updating these literals
                // too.
                assertEquals("Process Name \u306f\u65e5\u672c\u8a9e\u3067\u4f55\u3068\u8a00\u3044\u307e\u3059\u304b?", found.getTranslatedNames().get(japaneseIndex)); //$NON-NLS-1$
                assertEquals("Process summary \u306f\u65e5\u672c\u8a9e\u3067\u4f55\u3068\u8a00\u3044\u307e\u3059\u304b?", found.getTranslatedSummaries().get(japaneseIndex)); //$NON-NLS-1$
            }
        } finally {
            // Cleanup runs only when the save succeeded. Deleting the definition keeps later runs
            // that filter by the same owning application key from seeing leftovers.
            if (savedDefinition != null) {
                processService.deleteProcessItem(savedDefinition, true);
            }
        }
    }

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

	/**
	 * Verifies that getAllProjectAreas for a user who is a member of a team returns the
	 * initialized project area marked as the user's project area and the uninitialized
	 * project area not marked as the user's project area.
	 * 
	 * @throws Exception
	 */

	public void testGetAllProjectAreasWithUserIdMemberOfTeam() throws Exception {
		
		// The boolean argument controls how the default project area is set up; the uninitialized
		// area is added alongside it so each test can check that both kinds of area are handled.
		setupDefaultProjectArea(true);
		setupDefaultUnitializedProjectArea();
		
		IProcessRestService.ParmsGetAllProjectAreas parms = new IProcessRestService.ParmsGetAllProjectAreas();
		parms.userId = "TestJazzUser1";
		
		// add userId as member of beaverton
		IContributorService contribService = (IContributorService) getService(IContributorService.class);
		IContributorHandle contributorHandle = contribService.fetchContributorByUserId(parms.userId);

		ITeamArea beaverton = (ITeamArea) getRepoItemService().fetchItem(
				(IItemHandle) fProjectArea.getTeamAreas().get(0),
				IRepositoryItemService.COMPLETE);
		// Fetched items are read-only; a working copy is needed before addMember, and the saved
		// client item replaces the local reference so later reads see the stored state.
		beaverton = (ITeamArea) beaverton.getWorkingCopy();

		beaverton.addMember(contributorHandle);
		beaverton = (ITeamArea) getProcessService().saveProcessItem(beaverton)
				.getFirstClientItem();

		// execute
		ProjectAreaDTO[] returnedAreas = getProcessWebUIService()
				.getAllProjectAreas(parms);

		assertTrue(returnedAreas.length > 0);

		boolean isDefaultProjectAreaFound = false;
		boolean isUninitializedProjectAreaFound = false;

		for (ProjectAreaDTO projectAreaDTO : returnedAreas) {
			if (projectAreaDTO.getName().equals(fProjectAreaName)) {
				isDefaultProjectAreaFound = true;
				assertEquals(fProjectArea.getItemId().getUuidValue(),
						projectAreaDTO.getItemId());

				// Membership in a team area below the project area is enough to flag the project
				// area as the user's.
				assertTrue(projectAreaDTO.isMyProjectArea());
			}

			if (fUninitializedName.equals(projectAreaDTO.getName())) {
				isUninitializedProjectAreaFound = true;
				assertEquals(fUninitializedProjectArea.getItemId()
						.getUuidValue(), projectAreaDTO.getItemId());
				// The user was never added to the uninitialized area, so it is listed but not
				// flagged.
				assertFalse(projectAreaDTO.isMyProjectArea());
			}
		}
		assertTrue("fProjectArea not found in returned project areas!",
				isDefaultProjectAreaFound);

		assertTrue(
				"Uninitialized project area not found in returned project areas!",
				isUninitializedProjectAreaFound);
	}

	/**
	 * Verifies that getAllProjectAreas for a user member of an archived project area returns both the
	 * archived project area and the uninitialized project area when hideArchivedProjects is false.
	 * 
	 * @throws Exception
	 */
	public void testGetAllProjectAreasWithUserIdMemberOfArchivedProject() throws Exception {

		setupDefaultProjectArea(false);
		setupDefaultUnitializedProjectArea();

		IProcessRestService.ParmsGetAllProjectAreas parms = new IProcessRestService.ParmsGetAllProjectAreas();
		parms.userId = "TestJazzUser1";
		parms.hideArchivedProjects = false;

		// add userId as member of fProjectArea
		IContributorService contribService = (IContributorService) getService(IContributorService.class);
		IContributorHandle contributorHandle = contribService.fetchContributorByUserId(parms.userId);
		// The membership must be saved before archiving; archiving first would leave the user with
		// no membership in an archived area to report.
		fProjectArea = (IProjectArea) fProjectArea.getWorkingCopy();
		fProjectArea.addMember(contributorHandle);
		fProjectArea = (IProjectArea) getProcessService().saveProcessItem(fProjectArea).getFirstClientItem();
		
		// archive the project area
		getProcessService().archiveProcessItem(fProjectArea).getClientObjects();
		
		// Refetched after archiving so fProjectArea reflects the stored archived state rather than
		// the pre-archive copy.
		fProjectArea = (IProjectArea) getRepoItemService().fetchItem(fProjectArea, IRepositoryItemService.COMPLETE);
		
		// execute
		ProjectAreaDTO[] returnedAreas = getProcessWebUIService().getAllProjectAreas(parms);

		assertTrue(returnedAreas.length > 0);
		
		boolean isDefaultProjectAreaFound = false;
		boolean isUninitializedProjectAreaFound = false;

		for (ProjectAreaDTO projectAreaDTO : returnedAreas) {
			if (projectAreaDTO.getName().equals(fProjectAreaName)) {
				isDefaultProjectAreaFound = true;
				assertEquals(fProjectArea.getItemId().getUuidValue(),
						projectAreaDTO.getItemId());

				// With hideArchivedProjects false, archived areas the user belongs to are still
				// returned and still flagged as the user's.
				assertTrue(projectAreaDTO.isMyProjectArea());
			}

			if (fUninitializedName.equals(projectAreaDTO.getName())) {
				isUninitializedProjectAreaFound = true;
				assertEquals(fUninitializedProjectArea.getItemId().getUuidValue(), 
						projectAreaDTO.getItemId());
				assertFalse(projectAreaDTO.isMyProjectArea());
			}
		}
		assertTrue("fProjectArea not found in returned project areas!", isDefaultProjectAreaFound);

		assertTrue("Uninitialized project area not found in returned project areas!", isUninitializedProjectAreaFound);		
	}
	
	/**
	 * Verifies that getAllProjectAreas for an invalid user id throws an 
	 * ItemNotFoundException.
	 * 
	 * @throws Exception
	 */
	public void testGetAllProjectAreasForInvalidUser() throws Exception {
		
		setupDefaultProjectArea(false);
		setupDefaultUnitializedProjectArea();
		
		IProcessRestService.ParmsGetAllProjectAreas parms = new IProcessRestService.ParmsGetAllProjectAreas();
		// A generated id that matches no contributor; the service must fail with
		// ItemNotFoundException rather than return an empty array.
		parms.userId = createTestArtifactId("invalid.user.id");

		try {
			// execute
			getProcessWebUIService().getAllProjectAreas(parms);
			fail("Invalid userId should cause an ItemNotFoundException");
		} catch (ItemNotFoundException e) {
			// The expected text is built from the same message key and user id, so the assertion
			// holds across locales.
			String expectedMessage = NLS.bind(
					Messages.getClientString("ProcessWebUIService.ContribNotFound"),
					parms.userId);
			String msg = e.getMessage();
			assertEquals(expectedMessage, msg);
		}
	}
		
	/**
	 * Verifies that getAllProjectAreas for a user member of an archived project omits the
	 * archived project area but returns the uninitialized project area when hideArchivedProjects is true
	 * 
	 * @throws Exception
	 */
	public void testGetAllProjectAreasWithUserIdMemberOfHiddenArchivedProject() throws Exception {
		
		setupDefaultProjectArea(false);
		setupDefaultUnitializedProjectArea();

		IProcessRestService.ParmsGetAllProjectAreas parms = new IProcessRestService.ParmsGetAllProjectAreas();
		parms.userId = "TestJazzUser1";
		parms.hideArchivedProjects = true;

		// add userId as member of fProjectArea
		IContributorService contribService = (IContributorService) getService(IContributorService.class);
		IContributorHandle contributorHandle = contribService.fetchContributorByUserId(parms.userId);
		fProjectArea = (IProjectArea) fProjectArea.getWorkingCopy();
		fProjectArea.addMember(contributorHandle);
		fProjectArea = (IProjectArea) getProcessService().saveProcessItem(fProjectArea).getFirstClientItem();
		
		// archive the project area
		getProcessService().archiveProcessItem(fProjectArea).getClientObjects();
		
		// Refetched after archiving so the test works against the stored archived item.
		fProjectArea = (IProjectArea) getRepoItemService().fetchItem(fProjectArea, IRepositoryItemService.COMPLETE);
		
		// execute
		ProjectAreaDTO[] returnedAreas = getProcessWebUIService().getAllProjectAreas(parms);

		assertTrue(returnedAreas.length > 0);
		
		boolean isDefaultProjectAreaFound = false;
		boolean isUninitializedProjectAreaFound = false;

		for (ProjectAreaDTO projectAreaDTO : returnedAreas) {
			if (projectAreaDTO.getName().equals(fProjectAreaName)) {
				isDefaultProjectAreaFound = true;
			}

			if (fUninitializedName.equals(projectAreaDTO.getName())) {
				isUninitializedProjectAreaFound = true;
				assertEquals(fUninitializedProjectArea.getItemId().getUuidValue(), 
						projectAreaDTO.getItemId());
				// The user is not a member of the uninitialized area, so it must be listed but not
				// flagged as the user's.
				assertFalse(projectAreaDTO.isMyProjectArea());
			}
		}
		// With hideArchivedProjects true, the archived area must be left out even though the user
		// is a member, while non-archived areas are still listed.
		assertFalse("fProjectArea should not be found because it is archived!", isDefaultProjectAreaFound);
		assertTrue("Uninitialized project area not found in returned project areas!", isUninitializedProjectAreaFound);		
	}	
	
	/**
	 * Verifies that getProcessAreasForUser for a user that is a member of the project area, and only the project area
	 * returns just that project area
	 * 
	 * @throws Exception
	 */
	public void testGetProcessAreasForUserInProjectArea() throws Exception {
			
		setupDefaultProjectArea(true);
		setupDefaultUnitializedProjectArea();
		
		// add userId as member of fProjectArea
		IContributorService contribService = (IContributorService) getService(IContributorService.class);
		IContributorHandle contributorHandle = contribService.fetchContributorByUserId("TestJazzUser1");
		
		IProcessRestService.ParmsGetProcessAreasForUser parms = new IProcessRestService.ParmsGetProcessAreasForUser();
		parms.userId = "TestJazzUser1";
		// Both the user id and the contributor's item id are passed; the item id is taken from the
		// fetched contributor so the two refer to the same user.
		parms.itemId = contributorHandle.getItemId().getUuidValue();

		fProjectArea = (IProjectArea) fProjectArea.getWorkingCopy();
		fProjectArea.addMember(contributorHandle);
		fProjectArea = (IProjectArea) getProcessService().saveProcessItem(fProjectArea).getFirstClientItem();

		// execute
		ProcessAreaDTO[] returnedAreas = getProcessWebUIService().getProcessAreasForUser(parms);
		// Membership in the project area alone yields exactly one top-level entry and no extra
		// areas, including the uninitialized one.
		assertEquals(1, returnedAreas.length);

		assertEquals(fProjectAreaName, returnedAreas[0].getName());
		assertEquals(fProjectArea.getItemId().getUuidValue(), returnedAreas[0].getItemId());
	}

	public void testGetProcessAreasForUserInProjectAreaInvalidUserId() throws Exception {
		
		setupDefaultProjectArea(true);
		setupDefaultUnitializedProjectArea();
		
		IProcessRestService.ParmsGetProcessAreasForUser parms = new IProcessRestService.ParmsGetProcessAreasForUser();
		parms.userId = createTestArtifactId("invalid.user.id");

		try {
			//Run
			getProcessWebUIService().getProcessAreasForUser(parms);
			fail("Invalid userId should cause an ItemNotFoundException");
		} catch (ItemNotFoundException e) {
			String expectedMessage = NLS.bind(
					Messages.getClientString("ProcessWebUIService.ContribNotFound"),
					parms.userId);
			String msg = e.getMessage();
			assertEquals(expectedMessage, msg);
		}
	}
	
	/**
	 * Verifies that getProcessAreasForUser for a user that is a member of only a nested team area
	 * returns the project area with just the team hierarchy leading to that team area
	 * 
	 * @throws Exception
	 */
	public void testGetProcessAreasForUserInTeamArea() throws Exception {
		
		setupDefaultProjectArea(true);
		setupDefaultUnitializedProjectArea();
		
		// look up the user
		IContributorService contribService = (IContributorService) getService(IContributorService.class);
		IContributorHandle contributorHandle = contribService.fetchContributorByUserId("TestJazzUser1");
		
		IProcessRestService.ParmsGetProcessAreasForUser parms = new IProcessRestService.ParmsGetProcessAreasForUser();
		parms.userId = "TestJazzUser1";
		parms.itemId = contributorHandle.getItemId().getUuidValue();

		// add member to a team area
		IProcessService processService = getProcessService();
		// Process is nested under Beaverton, so membership here should pull in only the Beaverton
		// branch of the hierarchy.
		ITeamArea processTeam = (ITeamArea) processService.findProcessArea(fProjectAreaName + "/Beaverton/Process",
				IRepositoryItemService.COMPLETE);
		
		processTeam = (ITeamArea) processTeam.getWorkingCopy();
		processTeam.addMember(contributorHandle);
		processTeam = (ITeamArea) processService.saveProcessItem(processTeam).getFirstClientItem();
		
		// execute
		ProcessAreaDTO[] returnedAreas = getProcessWebUIService().getProcessAreasForUser(parms);
		assertEquals(1, returnedAreas.length);

		assertEquals(fProjectAreaName, returnedAreas[0].getName());
		assertEquals(fProjectArea.getItemId().getUuidValue(), returnedAreas[0].getItemId());

		// verify there's only one team
		List firstLevelTeamDTOs = returnedAreas[0].getChildren();
		// Only the branch leading to the user's team is returned, so exactly one first-level team
		// is expected.
		assertEquals(1, firstLevelTeamDTOs.size());

		ITeamArea beaverton = (ITeamArea) processService.findProcessArea(fProjectAreaName + "/Beaverton",
				IRepositoryItemService.COMPLETE);
		ProcessAreaDTO beavertonDTO = (ProcessAreaDTO)firstLevelTeamDTOs.get(0);
		assertEquals(beaverton.getName(), beavertonDTO.getName());
		assertEquals(beaverton.getItemId().getUuidValue(), beavertonDTO.getItemId());

		// verify there's only one child team below beaverton
		List secondLevelTeamDTOs = beavertonDTO.getChildren();
		// Only the path down to the member's team is kept below Beaverton.
		assertEquals(1, secondLevelTeamDTOs.size());
		
		ITeamArea process = (ITeamArea) processService.findProcessArea(fProjectAreaName + "/Beaverton",
				IRepositoryItemService.COMPLETE);
		ProcessAreaDTO processDTO = (ProcessAreaDTO) firstLevelTeamDTOs.get(0);
		assertEquals(process.getName(), processDTO.getName());
		assertEquals(process.getItemId().getUuidValue(), processDTO.getItemId());
	}		
	
	/**
	 * Tests unarchiving a project area
	 * 
	 * @throws Exception
	 */
	public void testUnarchiveProcessAreaProjectArea() throws Exception {
		
		setupDefaultProjectArea(false);
		// Archive first and confirm it took effect, so the later assertion shows the unarchive
		// call cleared the flag.
		getProcessService().archiveProcessItem(fProjectArea);
		fProjectArea = (IProjectArea) getRepoItemService().fetchItem(fProjectArea, IRepositoryItemService.COMPLETE);
		assertTrue(fProjectArea.isArchived());
		
		IProcessRestService.ParmsUnarchiveProcessArea parms = new IProcessRestService.ParmsUnarchiveProcessArea();
		parms.uuid = fProjectArea.getItemId().getUuidValue();
		// item type of a project area
		parms.itemType = 1;
		
		// execute
		getProcessWebUIService().postUnarchiveProcessArea(parms);
		
		// Refetched because the local copy still holds the archived state from before the call.
		fProjectArea = (IProjectArea) getRepoItemService().fetchItem(fProjectArea, IRepositoryItemService.COMPLETE);
		assertFalse(fProjectArea.isArchived());
	}	
	
	/**
	 * Tests unarchiving a team area
	 * 
	 * @throws Exception
	 */
	public void testUnarchiveProcessAreaTeamArea() throws Exception {
		
		setupDefaultProjectArea(true);
		
		// archive a team area
		ITeamArea teamArea = (ITeamArea) getProcessService().findProcessArea(
				fProjectAreaName + "/Beaverton", IRepositoryItemService.COMPLETE);
		getProcessService().archiveProcessItem(teamArea);
		// The team area is looked up again by path after archiving, since the earlier copy does
		// not carry the new archived flag.
		teamArea = (ITeamArea) getProcessService().findProcessArea(
				fProjectAreaName + "/Beaverton", IRepositoryItemService.COMPLETE);
		assertTrue(teamArea.isArchived());
		
		IProcessRestService.ParmsUnarchiveProcessArea parms = new IProcessRestService.ParmsUnarchiveProcessArea();
		parms.uuid = teamArea.getItemId().getUuidValue();
		// item type of a team area
		parms.itemType = 2;
		
		// execute
		getProcessWebUIService().postUnarchiveProcessArea(parms);
		
		// Looked up again so the check reads the stored state after the unarchive call.
		teamArea = (ITeamArea) getProcessService().findProcessArea(
				fProjectAreaName + "/Beaverton", IRepositoryItemService.COMPLETE);		
		assertFalse(teamArea.isArchived());		
	}	

	public void testParseUserProjectsResponse0() throws Exception {

		Document xmlResponse = getDocumentFromTestName();
		
		ProcessWebUIService processWebUIService = new ProcessWebUIService();
		// The URL carries a freshly generated UUID, so it cannot match any project in the test
		// file and no results are expected.
		String projectAreaUrl = "https://localhost:9443/jazz/projects/project-areas/" + UUID.generate().getUuidValue();
		LPAProjectAreaDTO[] lpaProjects = processWebUIService.parseUserProjectsResponse(xmlResponse, projectAreaUrl);
		
		assertEquals(0, lpaProjects.length);
	}

	public void testParseUserProjectsResponse1() throws Exception {

		Document xmlResponse = getDocumentFromTestName();
		
		ProcessWebUIService processWebUIService = new ProcessWebUIService();
		// The parsed entries are expected only when this URL matches the project area named in the
		// test file.
		String projectAreaUrl = "https://project-area-url1";
		LPAProjectAreaDTO[] lpaProjects = processWebUIService.parseUserProjectsResponse(xmlResponse, projectAreaUrl);
		
		assertEquals(1, lpaProjects.length);
		assertEquals("My LPA Project1", lpaProjects[0].getName());
		assertEquals("https://lpa-project-area-url1", lpaProjects[0].getUrl());
	}

	public void testParseUserProjectsResponse2() throws Exception {

		Document xmlResponse = getDocumentFromTestName();
		
		ProcessWebUIService processWebUIService = new ProcessWebUIService();
		String projectAreaUrl = "https://project-area-url1";
		LPAProjectAreaDTO[] lpaProjects = processWebUIService.parseUserProjectsResponse(xmlResponse, projectAreaUrl);
		
		assertEquals(2, lpaProjects.length);
		assertEquals("My LPA Project1", lpaProjects[0].getName());
		assertEquals("https://lpa-project-area-url1", lpaProjects[0].getUrl());
		assertEquals("My LPA Project2", lpaProjects[1].getName());
		assertEquals("https://lpa-project-area-url2", lpaProjects[1].getUrl());
	}

	/**
	 * Loads an XML file from the test bundle whose path is derived from the running test's name,
	 * so each parse test reads its own fixture.
	 */
	private Document getDocumentFromTestName() throws Exception {
		String sourceBundle = "com.ibm.team.process.service.tests";
		String filePath = constructTestFilePath(getTestName());		
		URL url = FileLocator.find(sourceBundle, new Path(filePath));
		// A missing fixture fails with a message naming the path and bundle instead of a null
		// pointer in the parser.
		if (url == null) {
			throw new TeamRepositoryException("Test file not found: " + '\'' + filePath + '\'' + " in bundle: " + sourceBundle);			
		}
		
		InputStream stream = url.openStream();
		Document xmlResponse = XMLUtil.getXmlDocument(stream);
		
		return xmlResponse;
	}	
	
	public void testGetApplication() throws Exception
	{
		// The friend is registered with this server itself, so getApplication can look it up by
		// its id.
		fFriend = addFriendToSelf();

		IProcessRestService.ParmsGetApplication parms = new IProcessRestService.ParmsGetApplication();
		parms.owningApplicationKey = fFriend.getId();
		
		// Run
		String result = getProcessWebUIService().getApplication(parms);
		// The result is parsed as JSON; an id or rootServices mismatch shows the service returned
		// a different application.
		JSONObject jsonResult = JSONObject.parse(new StringReader(result));
	
		// Test
		assertNotNull(result);
		// Both sides are cast to Object so assertEquals compares with equals regardless of the
		// JSON value's type.
		assertEquals((Object) fFriend.getId(), (Object) jsonResult.get("id"));
		assertEquals((Object) fFriend.getRootServicesLocation().toString(), (Object) jsonResult.get("rootServices"));
	}
	
	public void testGetMembersPagedNoPageSize() throws Exception {
		
		setupDefaultProjectArea();
		
		// add members to project area
		fProjectArea = (IProjectArea) fProjectArea.getWorkingCopy();
		
		IContributorService contribService = (IContributorService) getService(IContributorService.class);
		fProjectArea.addMember(contribService
				.fetchContributorByUserId("TestJazzUser1"));
		fProjectArea.addMember(contribService
				.fetchContributorByUserId("TestJazzUser2"));
		fProjectArea.addMember(contribService
				.fetchContributorByUserId("TestJazzGuest1"));
		fProjectArea = (IProjectArea) getProcessService()
				.saveProcessItem(fProjectArea).getFirstClientItem();
		
		// Checks the save kept all three distinct members before the service is queried, so a
		// count mismatch below points at the service rather than the setup.
		assertEquals(3, fProjectArea.getMembers().length);
		
		IProcessWebUIService.ParmsGetMembers parms = new IProcessWebUIService.ParmsGetMembers();
		parms.processAreaItemId = fProjectArea.getItemId().getUuidValue();

		// run
		ResultSetDTO membersDto = getProcessWebUIService().getMembersPaged(parms).getMembers();

		// test
		assertEquals(fProjectArea.getMembers().length, membersDto.getCount());
		List members = membersDto.getElements();
		// Members come back sorted by name: "TestJazzGuest1" sorts before "TestJazzUser1" and
		// "TestJazzUser2", which is not the order they were added in.
		assertEquals("TestJazzGuest1", ((ContributorDTO)members.get(0)).getName());	
		assertEquals("TestJazzUser1", ((ContributorDTO)members.get(1)).getName());	
		assertEquals("TestJazzUser2", ((ContributorDTO)members.get(2)).getName());	
	}	
	
	public void testGetMembersPagedNoPageSizeWithToken() throws Exception {
		
		setupDefaultProjectArea();
		
		// add members to project area
		fProjectArea = (IProjectArea) fProjectArea.getWorkingCopy();
		
		IContributorService contribService = (IContributorService) getService(IContributorService.class);
		fProjectArea.addMember(contribService
				.fetchContributorByUserId("TestJazzUser1"));
		fProjectArea.addMember(contribService
				.fetchContributorByUserId("TestJazzUser2"));
		fProjectArea.addMember(contribService
				.fetchContributorByUserId("TestJazzGuest1"));
		fProjectArea = (IProjectArea) getProcessService()
				.saveProcessItem(fProjectArea).getFirstClientItem();
		
		assertEquals(3, fProjectArea.getMembers().length);
		
		IProcessWebUIService.ParmsGetMembers parms = new IProcessWebUIService.ParmsGetMembers();
		parms.processAreaItemId = fProjectArea.getItemId().getUuidValue();
		parms.pageSize = 2;
		
		// get results in blocks of 2
		PagedMembersDTO membersToken = getProcessWebUIService().getMembersPaged(parms);
		ResultSetDTO membersDto = membersToken.getMembers();
		assertEquals(fProjectArea.getMembers().length, membersDto.getCount());
		// With three members and a page size of 2, the first page holds 2 elements while getCount
		// still reports the total of 3.
		assertEquals(2,((List)membersDto.getElements()).size());
		
		// re-run with token
		parms = new IProcessWebUIService.ParmsGetMembers();
		parms.processAreaItemId = fProjectArea.getItemId().getUuidValue();
		// A page size of 0 on the follow-up request, combined with the token from the first page,
		// returns the full member set here: the assertions below read three elements, not just the
		// remaining one.
		parms.pageSize = 0;
		// The token comes from the previous response, so this request must run after the first
		// getMembersPaged call; a fresh parms object is used so no field from the first request
		// carries over.
		parms.requestToken = membersToken.getResultToken();
		membersToken = getProcessWebUIService().getMembersPaged(parms);
		membersDto = membersToken.getMembers();
		
		// test
		assertEquals(fProjectArea.getMembers().length, membersDto.getCount());
		List members = membersDto.getElements();
		// The same name order as the unpaged test is expected after resuming from the token.
		assertEquals("TestJazzGuest1", ((ContributorDTO)members.get(0)).getName());	
		assertEquals("TestJazzUser1", ((ContributorDTO)members.get(1)).getName());	
		assertEquals("TestJazzUser2", ((ContributorDTO)members.get(2)).getName());		
	}	

	public void testGetMembersPagedLessThanAll() throws Exception {
		setupDefaultProjectArea();
		
		// Changes must be made on a working copy. The saved item returned by saveProcessItem
		// replaces fProjectArea before anything is read from it.
		fProjectArea = (IProjectArea)fProjectArea.getWorkingCopy();
		IContributorService contributorService = (IContributorService) getService(IContributorService.class);

		fProjectArea.addMember(contributorService.fetchContributorByUserId("TestJazzUser1"));
		fProjectArea.addMember(contributorService.fetchContributorByUserId("TestJazzUser2"));
		fProjectArea.addMember(contributorService.fetchContributorByUserId("TestJazzGuest1"));
		fProjectArea.addMember(contributorService.fetchContributorByUserId("TestJazzProjectAdmin1"));
		fProjectArea.addMember(contributorService.fetchContributorByUserId("TestJazzGuest2"));
		
		fProjectArea = (IProjectArea)getProcessService().saveProcessItem(fProjectArea).getFirstClientItem();

		// check that the members were added
		assertEquals(5, fProjectArea.getMembers().length);

		// configure a request for page 0 with 3 entries
		IProcessWebUIService.ParmsGetMembers parms = new IProcessWebUIService.ParmsGetMembers();
		parms.processAreaItemId = fProjectArea.getItemId().getUuidValue();
		parms.pageSize = 3;
		ResultSetDTO dto = getProcessWebUIService().getMembersPaged(parms).getMembers();
		assertEquals(5, dto.getCount());
		List elements = dto.getElements();
		assertEquals(3, elements.size());
		// check 1st page
		assertEquals("TestJazzGuest1", ((ContributorDTO)elements.get(0)).getName());
		assertEquals("TestJazzGuest2", ((ContributorDTO)elements.get(1)).getName());
		assertEquals("TestJazzProjectAdmin1", ((ContributorDTO)elements.get(2)).getName());

		// check 2nd page
		parms.pageNum = 1;
		dto = getProcessWebUIService().getMembersPaged(parms).getMembers();
		assertEquals(5, dto.getCount());
		elements = dto.getElements();
		// Page 1 holds what is left after 3 entries, so 5 - 3 = 2 elements. The count still
		// reports the full total of 5.
		assertEquals(2, elements.size());
		assertEquals("TestJazzUser1", ((ContributorDTO)elements.get(0)).getName());
		assertEquals("TestJazzUser2", ((ContributorDTO)elements.get(1)).getName());
	}

	public void testGetMembersPagedWithRoles() throws Exception {

		IProcessDefinition processDefinition = createProcessDefinition(getTestName(),
						constructProcessSpecificationFileName(),
						getProcessStateFileName());

		// This test uses its own process definition so that the role set asserted below is known.
		fProjectArea = createProjectArea(getTestName(), getTestName(), processDefinition);

		fProjectArea = (IProjectArea)getProcessService().saveProcessItem(fProjectArea).getFirstClientItem();

		// get  roles
		IRole[] roles = getProcessService().getServerProcess(fProjectArea).getRoles(fProjectArea);
		// These role checks depend on the test process specification defining exactly 3 roles:
		// developer, tester and default.
		assertEquals(3, roles.length);

		fProjectArea = (IProjectArea)fProjectArea.getWorkingCopy();

		addMemberWithRoles(fProjectArea, "TestJazzUser1", roles);
		addMemberWithRoles(fProjectArea, "TestJazzGuest1", roles);
		
		fProjectArea = (IProjectArea)getProcessService().saveProcessItem(fProjectArea).getFirstClientItem();

		// check that the members were added
		assertEquals(2, fProjectArea.getMembers().length);

		// configure a request for page 0 with 3 entries
		IProcessWebUIService.ParmsGetMembers parms = new IProcessWebUIService.ParmsGetMembers();
		parms.processAreaItemId = fProjectArea.getItemId().getUuidValue();
		parms.pageSize = 3;
		ResultSetDTO dto = getProcessWebUIService().getMembersPaged(parms).getMembers();
		// The count follows the saved membership. With two members and a page size of 3,
		// everything fits on page 0.
		assertEquals(fProjectArea.getMembers().length, dto.getCount());
		List elements = dto.getElements();
		assertEquals(2, elements.size());
		assertEquals("TestJazzGuest1", ((ContributorDTO)elements.get(0)).getName());
		assertEquals("TestJazzUser1", ((ContributorDTO)elements.get(1)).getName());
		
		// check roles
		List contrib1Roles = ((ContributorDTO)elements.get(0)).getProcessRoles();
		// Every member was given all 3 roles, so each one lists 3. They appear in the order
		// returned by getRoles, with default last.
		assertEquals(3, contrib1Roles.size());
		
		ProcessRoleDTO role1 = (ProcessRoleDTO)contrib1Roles.get(0);
		assertEquals("developer", role1.getId());
		assertEquals("Developer", role1.getLabel());
		assertEquals("Person who makes dreams become reality", role1.getDescription());
		assertEquals(0, role1.getCardinality());
		
		ProcessRoleDTO role2 = (ProcessRoleDTO)contrib1Roles.get(1);
		assertEquals("tester", role2.getId());
		assertEquals("Tester", role2.getLabel());
		assertEquals("Person who finds the problems with reality as it is currently manifest", role2.getDescription());
		assertEquals(1, role2.getCardinality());
		
		ProcessRoleDTO defaultRole = (ProcessRoleDTO)contrib1Roles.get(2);
		assertEquals("default", defaultRole.getId());
		
		List contrib2Roles = ((ContributorDTO)elements.get(1)).getProcessRoles();
		assertEquals(3, contrib2Roles.size());
		
		role1 = (ProcessRoleDTO)contrib2Roles.get(0);
		assertEquals("developer", role1.getId());
		assertEquals("Developer", role1.getLabel());
		assertEquals("Person who makes dreams become reality", role1.getDescription());
		assertEquals(0, role1.getCardinality());
		
		role2 = (ProcessRoleDTO)contrib2Roles.get(1);
		assertEquals("tester", role2.getId());
		assertEquals("Tester", role2.getLabel());
		assertEquals("Person who finds the problems with reality as it is currently manifest", role2.getDescription());
		assertEquals(1, role2.getCardinality());
		
	}

	/**
	 * Adds the contributor to the working copy and gives them every role passed in. Nothing is
	 * saved here, so the caller must save the process area afterwards.
	 */
	private void addMemberWithRoles(IProcessArea processArea, String testJazzUser1, IRole[] roles)
			throws Exception {
		IContributorService contributorService = (IContributorService) getService(IContributorService.class);
		IContributorHandle contributorHandle = contributorService.fetchContributorByUserId(testJazzUser1);
		processArea.addMember(contributorHandle);		
		processArea.setRoleAssignments(contributorHandle, roles);
	}

	public void testGetMembersPagedMembersAddedBetweenCalls() throws Exception {
		setupDefaultProjectArea();
		
		fProjectArea = (IProjectArea)fProjectArea.getWorkingCopy();
		IContributorService contributorService = (IContributorService) getService(IContributorService.class);

		fProjectArea.addMember(contributorService.fetchContributorByUserId("TestJazzUser1"));
		fProjectArea.addMember(contributorService.fetchContributorByUserId("TestJazzUser2"));
		fProjectArea.addMember(contributorService.fetchContributorByUserId("TestJazzGuest1"));
		fProjectArea.addMember(contributorService.fetchContributorByUserId("TestJazzProjectAdmin1"));
		fProjectArea.addMember(contributorService.fetchContributorByUserId("TestJazzGuest2"));
		
		fProjectArea = (IProjectArea)getProcessService().saveProcessItem(fProjectArea).getFirstClientItem();

		// check that the members were added
		assertEquals(5, fProjectArea.getMembers().length);

		// configure a request for page 0 with 3 entries
		IProcessWebUIService.ParmsGetMembers parms = new IProcessWebUIService.ParmsGetMembers();
		parms.processAreaItemId = fProjectArea.getItemId().getUuidValue();
		parms.pageSize = 3;
		PagedMembersDTO dto = getProcessWebUIService().getMembersPaged(parms);
		ResultSetDTO membersDTO = dto.getMembers();
		assertEquals(5, membersDTO.getCount());
		List elements = membersDTO.getElements();
		assertEquals(3, elements.size());
		// check 1st page
		assertEquals("TestJazzGuest1", ((ContributorDTO)elements.get(0)).getName());
		assertEquals("TestJazzGuest2", ((ContributorDTO)elements.get(1)).getName());
		assertEquals("TestJazzProjectAdmin1", ((ContributorDTO)elements.get(2)).getName());
		
		// Now change the process area before requesting the 2nd page of results.  Changes should be ignored.
		fProjectArea = (IProjectArea)fProjectArea.getWorkingCopy();
		// These two members are saved after the first page was served. They must not show up in
		// the paged result read with the earlier token.
		fProjectArea.addMember(contributorService.fetchContributorByUserId("TestJazzProjectAdmin2"));
		fProjectArea.addMember(contributorService.fetchContributorByUserId("TestJazzNoGroups"));
		
		fProjectArea = (IProjectArea)getProcessService().saveProcessItem(fProjectArea).getFirstClientItem();
		assertEquals(7, fProjectArea.getMembers().length);

		parms.pageNum = 1;
		// The token from the first call pins the member list as it was then, so the second page
		// still counts 5 members and shows TestJazzUser1 and TestJazzUser2 even though the area
		// now has 7.
		parms.requestToken = dto.getResultToken();
		membersDTO = getProcessWebUIService().getMembersPaged(parms).getMembers();
		assertEquals(5, membersDTO.getCount());
		elements = membersDTO.getElements();
		assertEquals(2, elements.size());
		assertEquals("TestJazzUser1", ((ContributorDTO)elements.get(0)).getName());
		assertEquals("TestJazzUser2", ((ContributorDTO)elements.get(1)).getName());
	}

    public void testGetMembersPagedFromTeamArea() throws Exception {
		// set up a project area
		setupDefaultProjectArea();
		
		ITeamArea teamArea = (ITeamArea)getRepoItemService().fetchItem((ITeamAreaHandle)fProjectArea.getTeamAreas().get(0), IRepositoryItemService.COMPLETE).getWorkingCopy();
		IContributorService contributorService = (IContributorService) getService(IContributorService.class);

		teamArea.addMember(contributorService.fetchContributorByUserId("TestJazzUser1"));
		teamArea.addMember(contributorService.fetchContributorByUserId("TestJazzUser2"));
		teamArea.addMember(contributorService.fetchContributorByUserId("TestJazzGuest1"));
		
		teamArea = (ITeamArea)getProcessService().saveProcessItem(teamArea).getFirstClientItem();

		// check that the members were added
		assertEquals(3, teamArea.getMembers().length);

		// configure a request for team area members with 3 entries
		IProcessWebUIService.ParmsGetMembers parms = new IProcessWebUIService.ParmsGetMembers();
		// No pageSize is set here, so the service default is used. All 3 team members are expected
		// on the first page.
		parms.processAreaItemId = teamArea.getItemId().getUuidValue();

		ResultSetDTO dto = getProcessWebUIService().getMembersPaged(parms).getMembers();
		assertEquals(teamArea.getMembers().length, dto.getCount());
		List elements = dto.getElements();
		// Team area members are also returned sorted by name.
		assertEquals("TestJazzGuest1", ((ContributorDTO)elements.get(0)).getName());
		assertEquals("TestJazzUser1", ((ContributorDTO)elements.get(1)).getName());
		assertEquals("TestJazzUser2", ((ContributorDTO)elements.get(2)).getName());

    }

	public void testGetMembersPagedWithRolesFromTeamArea() throws Exception {

		IProcessDefinition processDefinition = createProcessDefinition(getTestName(),
						constructProcessSpecificationFileName(),
						constructProcessStateFileName());

		fProjectArea = createProjectArea(getTestName(), getTestName(), processDefinition);

		fProjectArea =(IProjectArea) getProcessService().saveProcessItem(fProjectArea).getFirstClientItem();

		// The project area must be initialized before a team area hierarchy can be created under
		// it. The assertTrue below checks that.
		IItemsResponse itemsResponse = getProcessService().initializeProjectArea(fProjectArea, null);
		fProjectArea =(IProjectArea) itemsResponse.getFirstClientItem().getWorkingCopy();

		assertTrue(fProjectArea.isInitialized());

		// Create a Team Area 
		fProjectArea = createTeamAreaHierarchy(fProjectArea);

		// The team area is fetched in full and turned into a working copy so that members and role
		// assignments can be changed and saved.
		ITeamArea teamArea = (ITeamArea)getRepoItemService().fetchItem((ITeamAreaHandle)fProjectArea.getTeamAreas().get(0), IRepositoryItemService.COMPLETE).getWorkingCopy();

		// get the role definitions from the Team Area
		IRole[] roles = getProcessService().getServerProcess(teamArea).getRoles(teamArea);
		assertEquals(3, roles.length);

		// add members with roles to the Team Area
		addMemberWithRoles(teamArea, "TestJazzUser1", roles);
		addMemberWithRoles(teamArea, "TestJazzGuest1", roles);

		teamArea = (ITeamArea)getProcessService().saveProcessItem(teamArea).getFirstClientItem();

		// check that the members were added
		assertEquals(2, teamArea.getMembers().length);

		// configure a request for page 0 with 3 entries
		IProcessWebUIService.ParmsGetMembers parms = new IProcessWebUIService.ParmsGetMembers();
		parms.processAreaItemId = teamArea.getItemId().getUuidValue();
		parms.pageSize = 3;
		PagedMembersDTO dto = getProcessWebUIService().getMembersPaged(parms);
		ResultSetDTO membersDto = dto.getMembers();
		assertEquals(teamArea.getMembers().length, membersDto.getCount());
		List elements = membersDto.getElements();
		assertEquals(2, elements.size());
		assertEquals("TestJazzGuest1", ((ContributorDTO)elements.get(0)).getName());
		assertEquals("TestJazzUser1", ((ContributorDTO)elements.get(1)).getName());

		elements = null;
		
		// Request the members again using the result token of the first request
		IProcessWebUIService.ParmsGetMembers parms2 = new IProcessWebUIService.ParmsGetMembers();
		parms2.processAreaItemId = teamArea.getItemId().getUuidValue();
		parms2.requestToken = dto.getResultToken();
		PagedMembersDTO dto2 = getProcessWebUIService().getMembersPaged(parms2);
		ResultSetDTO membersDto2 = dto2.getMembers();
		List elements2 = membersDto2.getElements();
		
		// check roles
		List contrib1Roles = ((ContributorDTO)elements2.get(0)).getProcessRoles();
		assertEquals(3, contrib1Roles.size());
		
		ProcessRoleDTO role1 = (ProcessRoleDTO)contrib1Roles.get(0);
		assertEquals("developer", role1.getId());
		assertEquals("Developer", role1.getLabel());
		assertEquals("Person who makes dreams become reality", role1.getDescription());
		assertEquals(0, role1.getCardinality());
		
		ProcessRoleDTO role2 = (ProcessRoleDTO)contrib1Roles.get(1);
		assertEquals("tester", role2.getId());
		assertEquals("Tester", role2.getLabel());
		assertEquals("Person who finds the problems with reality as it is currently manifest", role2.getDescription());
		assertEquals(1, role2.getCardinality());
		
		ProcessRoleDTO defaultRole = (ProcessRoleDTO)contrib1Roles.get(2);
		assertEquals("default", defaultRole.getId());
		
		List contrib2Roles = ((ContributorDTO)elements2.get(1)).getProcessRoles();
		assertEquals(3, contrib2Roles.size());
		
		role1 = (ProcessRoleDTO)contrib2Roles.get(0);
		assertEquals("developer", role1.getId());
		assertEquals("Developer", role1.getLabel());
		assertEquals("Person who makes dreams become reality", role1.getDescription());
		assertEquals(0, role1.getCardinality());
		
		role2 = (ProcessRoleDTO)contrib2Roles.get(1);
		assertEquals("tester", role2.getId());
		assertEquals("Tester", role2.getLabel());
		assertEquals("Person who finds the problems with reality as it is currently manifest", role2.getDescription());
		assertEquals(1, role2.getCardinality());		

	}

	/**
	 * Holds the title a remote container is expected to have. It is matched against the
	 * container's name.
	 */
	private static class RemoteProviderContainerInfo {

		String title;

		@Override
		public String toString() {
			return title;
		}
		
		public boolean matches(ProcessProviderContainerDTO containerDTO) {
			// title must not be null, or this call throws NullPointerException.
			return title.equals(containerDTO.getName());
		}
		
		public static RemoteProviderContainerInfo create(String title) {
			RemoteProviderContainerInfo instance = new RemoteProviderContainerInfo();
			instance.title = title;
			return instance;
		}
		
	}
	
	/**
	 * Fetches all process provider containers and checks that exactly one is local. It also checks
	 * that every expected remote container appears once, with a matching name. Returns the full
	 * array.
	 */
	private ProcessProviderContainerDTO[] primTestGetAllProcessProviderContainersLocalAndRemote(List<RemoteProviderContainerInfo> expectedRemoteProviders)
			throws Exception {
		int actualNumLocal = 0;
		// This copy is made because matched entries are removed while iterating. That leaves the
		// caller's list unchanged, and it also allows immutable inputs such as
		// Collections.emptyList() or Arrays.asList().
		expectedRemoteProviders = new ArrayList<RemoteProviderContainerInfo>(expectedRemoteProviders);
		
		ProcessProviderContainerDTO[] processProviderContainers = getProcessWebUIService().getProcessProviderContainers(new IProcessWebUIService.ParmsGetProcessProviderContainers());
		// At least one local container plus every expected remote one must be returned. Extra
		// remote containers are allowed.
		assertTrue(processProviderContainers.length >= 1 + expectedRemoteProviders.size());
		nextContainer: for (ProcessProviderContainerDTO containerDTO : processProviderContainers) {
			if (!containerDTO.isLocal()) {
				for (Iterator<RemoteProviderContainerInfo> iter = expectedRemoteProviders.iterator(); iter.hasNext();) {
					RemoteProviderContainerInfo next = iter.next();
					if (next.matches(containerDTO)) {
						assertRemoteProcessProviderContainer(containerDTO, next);
						iter.remove();
						// Once a remote container matches, the rest of the expected list is
						// skipped. Each expected entry is consumed at most once.
						continue nextContainer;
					}
				}
				// Remote containers that no expected entry matches are ignored, so other friends
				// configured on the server do not fail the test.
				continue; // skip remote containers unknown to this test case
			} else {
				actualNumLocal++;
				assertLocalProcessProviderContainer(containerDTO);
			}
		}
		
		// Exactly one local container must be returned, never zero and never more than one.
		assertEquals(1, actualNumLocal);
		
		StringBuffer notFoundProviderContainers = new StringBuffer();
		for (RemoteProviderContainerInfo notFoundInfo : expectedRemoteProviders) {
			if (notFoundProviderContainers.length() != 0)
				notFoundProviderContainers.append(", ");
			notFoundProviderContainers.append(notFoundInfo.toString());
		}
		// If anything is left in expectedRemoteProviders, some expected remote container was never
		// returned. The message lists their titles, comma separated.
		assertEquals(
				expectedRemoteProviders.size() + " remote provider container(s) were not returned by the service call: "
						+ notFoundProviderContainers.toString(), 0, notFoundProviderContainers.length());
		
		return processProviderContainers;
	}

	private void assertLocalProcessProviderContainer(ProcessProviderContainerDTO processProviderContainer) throws Exception {
		// The local container must report the host of the repository URL this test runs against.
		assertEquals(new URL(getRepositoryURL()).getHost(), processProviderContainer.getHostName());
		assertEquals(Messages.getClientString("ProcessWebUIService.LocalApplicationName"), processProviderContainer.getName());
		assertTrue(processProviderContainer.isLocal());
	}

	private void assertRemoteProcessProviderContainer(ProcessProviderContainerDTO processProviderContainer, RemoteProviderContainerInfo expectedInfo) throws Exception {
		assertEquals(expectedInfo.title, processProviderContainer.getName());
		assertFalse(processProviderContainer.isLocal());
	}
	
	public void testGetAllProcessProviderContainersLocalOnly() throws Exception {
		primTestGetAllProcessProviderContainersLocalAndRemote(Collections.<RemoteProviderContainerInfo>emptyList());
	}

	public void testGetAllProcessProviderContainersLocalAndRemote() throws Exception {
		// Registers this server as its own friend, so it comes back as a remote container titled
		// "self".
		addFriendToSelf();
		primTestGetAllProcessProviderContainersLocalAndRemote(Arrays.asList(RemoteProviderContainerInfo.create("self")));
	}

	/**
	 * The "x" prefix keeps JUnit 3 from running this as a test.
	 */
	public void xtestGetProcessProviderContainerInfo() throws Exception {
		IProcessWebUIService.ParmsGetProcessProviderContainerInfo parms = new IProcessWebUIService.ParmsGetProcessProviderContainerInfo();
		try {
			getProcessWebUIService().getProcessProviderContainerInfo(parms);
			// Without a root services URL the service must reject the request with
			// IllegalArgumentException.
			fail("No IllegalArgumentException for null parms.containerRootServicesUrl");
		} catch (IllegalArgumentException e) {
			// expected
		}
		
		parms.providerRootServicesUrl = getRepositoryURL() +"/rootservices";
		ProcessProviderContainerInfoDTO processProviderContainerInfo = getProcessWebUIService().getProcessProviderContainerInfo(parms);
		assertNull(processProviderContainerInfo.getStatusMessage());
		String providersServiceUrl = processProviderContainerInfo.getProvidersServiceUrl();
		assertNotNull(providersServiceUrl);
		// A compatible provider gives no status message and a providers service URL ending in the
		// process providers path.
		assertTrue(providersServiceUrl.endsWith("/process/project-areas/process-providers"));
	}
	
	public void xtestGetProcessProviderContainerInfoVersionCompatibilityMismatch() throws Exception {
		IProcessWebUIService.ParmsGetProcessProviderContainerInfo parms = new IProcessWebUIService.ParmsGetProcessProviderContainerInfo();
		parms.providerRootServicesUrl = getRepositoryURL() +"/rootservices";
		// A separate service instance is used so the stubbed matcher below affects only this call
		// and not the shared service.
		ProcessWebUIService fakeProcessWebUIService = new ProcessWebUIService();
		// Setup to fail on version matching
		Map<String, Object> requiredServices = new HashMap<String, Object>();
		requiredServices.put(IRemoteProcessProviderMatcherService.class.getName(), new RemoteProcessProviderMatcherService() {
			@Override
			public boolean versionMatches(String consumerVersion, String providerVersion) {
				// versionMatches always returns false here, which forces the version mismatch
				// path. productTypeMatches keeps the normal behavior.
				return false;
			}
			@Override
			public boolean productTypeMatches(String consumerProductId, String providerProductId) {
				return super.productTypeMatches(consumerProductId, providerProductId);
			}
		});
		fakeProcessWebUIService.bindRequiredServices(requiredServices);
		ProcessProviderContainerInfoDTO processProviderContainerInfo = fakeProcessWebUIService.getProcessProviderContainerInfo(parms);
		assertNotNull(processProviderContainerInfo.getStatusMessage());
		String messagePattern = Messages.getClientString("ProcessWebUIService.RemoteProcessProviderCompatibilityVersionOlder");
		// The localized pattern is turned into a regex: each apostrophe and each {n} placeholder
		// becomes ".*", so the status message matches whatever values were filled in. Example:
		// "Version {0} is older than {1}" becomes "Version .* is older than .*".
		messagePattern = messagePattern.replaceAll("'|\\{[0-9]\\}", ".*");
		assertTrue(processProviderContainerInfo.getStatusMessage().matches(messagePattern));
		// When the versions do not match, only a status message is returned and there is no
		// providers service URL.
		assertNull(processProviderContainerInfo.getProvidersServiceUrl());
	}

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
