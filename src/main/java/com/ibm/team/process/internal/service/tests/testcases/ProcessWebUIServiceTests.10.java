package com.ibm.team.process.internal.service.tests.testcases;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.internal.common.rest.ContributorDTO;
import com.ibm.team.process.internal.common.rest.PagedMembersDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderContainerDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderContainerInfoDTO;
import com.ibm.team.process.internal.common.rest.ProcessRoleDTO;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.service.IRemoteProcessProviderMatcherService;
import com.ibm.team.process.internal.service.RemoteProcessProviderMatcherService;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.process.internal.service.web.Messages;
import com.ibm.team.process.internal.service.web.ProcessWebUIService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Secure
public class ProcessWebUIServiceTests extends AbstractProcessServerTest {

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

}
