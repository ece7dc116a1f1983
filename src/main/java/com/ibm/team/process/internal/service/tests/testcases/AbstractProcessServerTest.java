package com.ibm.team.process.internal.service.tests.testcases;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.IProcessProviderCacheItem;
import com.ibm.team.process.internal.common.IProcessProviderCacheItemHandle;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.ProcessService;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Path;

/**
 * The base of the process service tests: before each test it makes, unless the test says
 * otherwise, a process definition from the test's specification file, an initialized project area
 * on it and an uninitialized one. Test files are read from the tests bundle.
 */
public abstract class AbstractProcessServerTest extends AbstractRemoteServiceTestCase {

	/**
	 * The bundle createContentFromFile reads test files from.
	 */
	private static final String TESTS_BUNDLE = "com.ibm.team.process.service.tests"; //$NON-NLS-1$
	/**
	 * The same 4.0 key ProcessSpecificationMerger reads first.
	 */
	private static final String SPECIFICATION_KEY = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$
	private static final String STATE_KEY = "com.ibm.team.internal.process.state.xml"; //$NON-NLS-1$
	private static final String CUSTOMIZATION_KEY = "com.ibm.team.internal.process.settings.xml"; //$NON-NLS-1$

	protected IProcessDefinition fDefinition;
	protected IProjectArea fProjectArea;
	protected String fProjectAreaName;
	protected IProjectArea fUninitializedProjectArea;
	protected String fUninitializedName;
	protected IFriend fFriend;

	public AbstractProcessServerTest(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Subclasses can turn off either setup. The uninitialized setup makes its own definition
		// when the default one did not run.
		if (needsDefaultProjectAreaSetup()) {
			setupDefaultProjectArea();
		}
		if (needsDefaultUninitializedProjectAreaSetup()) {
			setupDefaultUnitializedProjectArea();
		}
	}

	@Override
	protected void tearDown() throws Exception {
		// A test that stores its friend in fFriend has it removed here, whether or not the test
		// passed.
		if (fFriend != null) {
			FriendsConfig.removeFriend(fFriend.getTitle());
			// Cleared so a second tearDown does not remove the friend again.
			fFriend = null;
		}
		super.tearDown();
	}

	protected boolean needsDefaultProjectAreaSetup() {
		return true;
	}

	protected boolean needsDefaultUninitializedProjectAreaSetup() {
		return true;
	}

	protected String getProcessSpecificationFileName() {
		return "testData/test_specification.xml"; //$NON-NLS-1$
	}

	protected String getProcessStateFileName() {
		return "testData/test_state.xml"; //$NON-NLS-1$
	}

	protected String getTestName() {
		// Definition, area and artifact names all derive from this, so overriding it renames them
		// all.
		return getName();
	}

	/**
	 * @return the id, unique to this test, of an artifact named by the suffix
	 */
	protected String createTestArtifactId(String suffix) {
		// For example, test "testSave" and suffix "team" give "testSave_team".
		return getTestName() + "_" + suffix; //$NON-NLS-1$
	}

	protected ProcessService getProcessService() {
		return (ProcessService) getService(IProcessService.class);
	}

	protected IProcessWebUIService getProcessWebUIService() {
		return (IProcessWebUIService) getService(IProcessWebUIService.class);
	}

	protected IRepositoryItemService getRepoItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	protected IContentService getContentService() {
		return (IContentService) getService(IContentService.class);
	}

	/**
	 * @return the public URL of the server's web application, without a closing slash
	 */
	protected String getRepositoryURL() {
		String url = getProcessService().getTeamRepositoryURL();
		// Only one closing slash is removed, so appending "/rootservices" gives a single slash.
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url; //$NON-NLS-1$
	}

	protected void setupDefaultProjectArea() throws Exception {
		setupDefaultProjectArea(true);
	}

	/**
	 * Makes the test's process definition and a project area named after the test on it.
	 */
	protected void setupDefaultProjectArea(boolean initialize) throws Exception {
		fDefinition = createProcessDefinition();
		fProjectAreaName = getTestName();
		IProjectArea area = createProjectArea(fProjectAreaName, fProjectAreaName, fDefinition);
		// The first client item is the saved area. Initialization starts from it, not from the
		// unsaved one.
		fProjectArea = (IProjectArea) getProcessService().saveProcessItem(area).getClientItems()[0];
		if (initialize) {
			// fProjectArea then holds the initialized state.
			fProjectArea = (IProjectArea) getProcessService().initializeProjectArea(fProjectArea, null).getClientItems()[0];
		}
	}

	protected void setupDefaultUnitializedProjectArea() throws Exception {
		// Reuses the definition from the default setup when that setup ran.
		if (fDefinition == null) {
			fDefinition = createProcessDefinition();
		}
		// The "_uninitialized" suffix keeps the name apart from the default area, which carries
		// the plain test name.
		fUninitializedName = createTestArtifactId("uninitialized"); //$NON-NLS-1$
		IProjectArea area = createProjectArea(fUninitializedName, fUninitializedName, fDefinition);
		fUninitializedProjectArea = (IProjectArea) getProcessService().saveProcessItem(area).getClientItems()[0];
	}

	protected IProcessDefinition createProcessDefinition() throws Exception {
		return createProcessDefinition(getTestName());
	}

	protected IProcessDefinition createProcessDefinition(String processId) throws Exception {
		return createProcessDefinition(processId, getProcessSpecificationFileName(), getProcessStateFileName());
	}

	/**
	 * Saves a process definition with the id and name given, whose specification and state are read
	 * from the files (a null file leaves the data out).
	 */
	@SuppressWarnings("unchecked")
	protected IProcessDefinition createProcessDefinition(String processId, String specificationFile, String stateFile) throws Exception {
		IProcessDefinition definition = (IProcessDefinition) IProcessDefinition.ITEM_TYPE.createItem();
		definition.setProcessId(processId);
		definition.setName(processId);
		if (specificationFile != null) {
			// A null file leaves the key out of the process data entirely.
			definition.getProcessData().put(SPECIFICATION_KEY, createContentFromFile(specificationFile));
		}
		if (stateFile != null) {
			definition.getProcessData().put(STATE_KEY, createContentFromFile(stateFile));
		}
		return (IProcessDefinition) getProcessService().saveProcessItem(definition).getClientItems()[0];
	}

	/**
	 * @return a new, unsaved project area on the definition
	 */
	protected IProjectArea createProjectArea(String name, String summary, IProcessDefinition definition) throws Exception {
		IProjectArea area = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
		area.setName(name);
		area.setProcessDefinition(definition);
		return area;
	}

	/**
	 * @return a new, unsaved team area of the project area
	 */
	protected ITeamArea createTeamArea(IProjectAreaHandle projectArea, String name, String summary) throws Exception {
		ITeamArea area = (ITeamArea) ITeamArea.ITEM_TYPE.createItem();
		area.setName(name);
		area.setProjectArea(projectArea);
		return area;
	}

	/**
	 * Saves a team area of the test as a root of the project area's hierarchy.
	 *
	 * @return the saved project area
	 */
	protected IProjectArea createTeamAreaHierarchy(IProjectArea projectArea) throws Exception {
		// Changes go to a working copy; the stored area is unchanged until the save.
		IProjectArea copy = (IProjectArea) projectArea.getWorkingCopy();
		ITeamArea teamArea = createTeamArea(copy, createTestArtifactId("team"), getTestName()); //$NON-NLS-1$
		copy.getTeamAreaHierarchy().addRoot(teamArea, null);
		// Both items are saved in one call. Client item 0 is taken as the project area, which is
		// the first item passed.
		return (IProjectArea) getProcessService().saveProcessItems(new com.ibm.team.process.common.IProcessItem[] { copy, teamArea }).getClientItems()[0];
	}

	/**
	 * @return a saved, initialized project area that provides its process to others
	 */
	protected IProjectArea createProcessProvider() throws Exception {
		IProjectArea area = createProjectArea(createTestArtifactId("provider"), getTestName(), createProcessDefinition()); //$NON-NLS-1$
		// The area is marked as a provider before its first save.
		area.setInternalIsProcessProvider(true);
		area = (IProjectArea) getProcessService().saveProcessItem(area).getClientItems()[0];
		// Initialized only after the save, as in setupDefaultProjectArea.
		return (IProjectArea) getProcessService().initializeProjectArea(area, null).getClientItems()[0];
	}

	/**
	 * @return the saved project area, with the specification as its process
	 */
	@SuppressWarnings("unchecked")
	protected IProjectArea setProcessSpecification(IProjectArea projectArea, IContent specification) throws Exception {
		// The area is fetched again so the working copy is based on the stored state, not on a
		// possibly older copy passed in.
		IProjectArea copy = (IProjectArea) forceGetProjectArea(projectArea).getWorkingCopy();
		copy.getProcessData().put(SPECIFICATION_KEY, specification);
		return (IProjectArea) getProcessService().saveProcessItem(copy).getClientItems()[0];
	}

	/**
	 * @return the saved team area, with the customization as its process
	 */
	@SuppressWarnings("unchecked")
	protected IProcessArea setProcessCustomization(ITeamArea teamArea, IContent customization) throws Exception {
		// The team area is fetched again for the same reason.
		ITeamArea copy = (ITeamArea) forceGetTeamArea(teamArea).getWorkingCopy();
		copy.getProcessData().put(CUSTOMIZATION_KEY, customization);
		return (IProcessArea) getProcessService().saveProcessItem(copy).getClientItems()[0];
	}

	protected IProjectArea forceGetProjectArea(IProjectAreaHandle handle) throws TeamRepositoryException {
		return (IProjectArea) getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
	}

	protected ITeamArea forceGetTeamArea(ITeamAreaHandle handle) throws TeamRepositoryException {
		return (ITeamArea) getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
	}

	protected ITeamArea forceGetTeamArea(String uuid) throws TeamRepositoryException {
		// The string must be in UUID form.
		return forceGetTeamArea((ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null));
	}

	/**
	 * @return all process definitions of the repository
	 */
	@SuppressWarnings("unchecked")
	protected List<IProcessDefinition> getProcessDefinitions() throws TeamRepositoryException {
		IItemQuery query = IItemQuery.FACTORY.newInstance(BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT);
		// A page size of Integer.MAX_VALUE puts every result on one page, so no paging is needed.
		IItemQueryPage page = ((IServerQueryService) getService(IServerQueryService.class)).queryItems(query, new Object[0], Integer.MAX_VALUE);
		List<IItemHandle> handles = page.getItemHandles();
		IItem[] items = getRepoItemService().fetchItems(handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
		// Cast through List<?> because the items are typed as IItem. Arrays.asList gives a
		// fixed-size list.
		return (List<IProcessDefinition>) (List<?>) Arrays.asList(items);
	}

	/**
	 * Stores the file of the tests bundle as XML content.
	 */
	protected IContent createContentFromFile(String filePath) throws Exception {
		URL url = FileLocator.find(TESTS_BUNDLE, new Path(filePath));
		// A missing file fails with its path and bundle named.
		if (url == null) {
			throw new TeamRepositoryException("Test file not found: '" + filePath + "' in bundle: " + TESTS_BUNDLE); //$NON-NLS-1$ //$NON-NLS-2$
		}
		byte[] bytes;
		try (InputStream in = url.openStream()) {
			// The whole file is read first because storeContent3 takes the length.
			bytes = in.readAllBytes();
		}
		// Stored as text/xml declared as UTF-8.
		return getContentService().storeContent3("text/xml", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, //$NON-NLS-1$ //$NON-NLS-2$
				new ByteArrayInputStream(bytes), bytes.length, null, null);
	}

	protected String createStringFromContent(IContent content) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		getContentService().retrieveContent(content, out);
		// Decoded as UTF-8, the encoding createContentFromFile declares.
		return out.toString("UTF-8"); //$NON-NLS-1$
	}

	/**
	 * Asserts that the project area is not initialized and has no timelines, iteration types or
	 * team areas yet.
	 */
	protected void assertEmptyProjectArea(IProjectArea projectArea) {
		assertFalse(projectArea.isInitialized());
		assertEquals(0, projectArea.getDevelopmentLines().length);
		assertEquals(0, projectArea.getIterationTypes().length);
		assertTrue(projectArea.getTeamAreas().isEmpty());
	}

	protected static void assertNotEquals(Object unexpected, Object actual) {
		// The same equality as assertEquals, inverted: two nulls count as equal and so fail.
		assertFalse("expected another value than " + unexpected, unexpected == null ? actual == null : unexpected.equals(actual)); //$NON-NLS-1$
	}

	protected ProcessSpecificationModel createProcessSpecificationModel(String xml) {
		return new ProcessSpecificationModel(xml);
	}

	protected TeamCustomizationModel createTeamCustomizationModel(String xml) {
		return new TeamCustomizationModel(xml);
	}

	/**
	 * Makes this server a friend of itself, through its own rootservices document.
	 */
	protected IFriend addFriendToSelf() throws Exception {
		// The title is unique to the test. Each call passes two newly generated UUID values as
		// credentials.
		return FriendsConfig.addFriend(createTestArtifactId("self"), new URI(getRepositoryURL() + "/rootservices"), //$NON-NLS-1$ //$NON-NLS-2$
				UUID.generate().getUuidValue(), UUID.generate().getUuidValue(), Collections.<String> emptyList());
	}

	/**
	 * Waits, for up to a minute, until the cached process of the remote provider holds its
	 * specification.
	 */
	protected void waitForProviderCacheToGetInitialized(IProcessProviderCacheItemHandle handle) throws Exception {
		// 60000 ms is one minute; polling every 500 ms gives about 120 fetches at most.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			IProcessProviderCacheItem item = (IProcessProviderCacheItem) getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
			// The cache counts as initialized once a specification is present under the 4.0 key;
			// the older key is not checked.
			if (item.getProcessData().containsKey(SPECIFICATION_KEY)) {
				return;
			}
			Thread.sleep(500);
		}
		fail("The process provider cache was not initialized"); //$NON-NLS-1$
	}
}
