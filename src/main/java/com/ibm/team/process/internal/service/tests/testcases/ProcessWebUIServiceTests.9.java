package com.ibm.team.process.internal.service.tests.testcases;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.rest.ContributorDTO;
import com.ibm.team.process.internal.common.rest.LPAProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.PagedMembersDTO;
import com.ibm.team.process.internal.common.rest.ProcessAreaDTO;
import com.ibm.team.process.internal.common.rest.ProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.XMLUtil;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.process.internal.service.web.Messages;
import com.ibm.team.process.internal.service.web.ProcessWebUIService;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;

/**
 * Runs the tests under the secure test setup.
 */
@Secure
public class ProcessWebUIServiceTests extends AbstractProcessServerTest {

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

}
