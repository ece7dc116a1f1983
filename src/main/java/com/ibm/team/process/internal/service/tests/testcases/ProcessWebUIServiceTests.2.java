package com.ibm.team.process.internal.service.tests.testcases;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.internal.common.IterationType;
import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.process.internal.common.rest.IterationTypeDTO;
import com.ibm.team.process.internal.common.rest.PermissionsScopeDTO;
import com.ibm.team.process.internal.common.rest.PermissionsScopesForRoleDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Secure
public class ProcessWebUIServiceTests extends AbstractProcessServerTest {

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

}
