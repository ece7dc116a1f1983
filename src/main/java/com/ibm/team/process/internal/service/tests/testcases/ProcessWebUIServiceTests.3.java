package com.ibm.team.process.internal.service.tests.testcases;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.internal.common.Iteration;
import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.IterationDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.List;

@Secure
public class ProcessWebUIServiceTests extends AbstractProcessServerTest {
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
    
}
