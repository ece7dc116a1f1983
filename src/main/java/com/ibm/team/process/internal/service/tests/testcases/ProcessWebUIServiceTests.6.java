package com.ibm.team.process.internal.service.tests.testcases;

import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.internal.common.rest.ContributorDTO;
import com.ibm.team.process.internal.common.rest.ProcessDefinitionDTO;
import com.ibm.team.process.internal.common.rest.ProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.TeamAreaDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.process.internal.service.web.ProcessWebUIService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Secure
public class ProcessWebUIServiceTests extends AbstractProcessServerTest {
    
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
}
