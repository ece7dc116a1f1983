/*
 * Exercises the server's process service end to end: saving and validating process items,
 * deleting, archiving and initializing them, finding areas, invitations, extensions and change
 * reporting. Static helpers shared with the other test classes build the fixtures: asAdmin wraps
 * each test body, storeProjectArea and storeTree put items in the repository, and assertMessage
 * compares an exception with the fixed prefix of a message key. Every test uses its own project
 * area name, because all tests in the class share the one server the class rule starts.
 */
package com.ibm.team.process.internal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.advice.ConfigurationElement;
import com.ibm.team.process.internal.common.query.BaseProcessChangeEventCheckQueryModel;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.service.MailServiceNotConfiguredException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The process service's jobs, from the server's start: IProcessService from the registry, as
 * ADMIN. No licence key exists, so the first steps behind a licence check are refused; the later
 * steps begin with their fixtures stored through the item service, as a restored repository
 * would hold them.
 */
public class ProcessServiceTest {

	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	/**
	 * Test body allowed to throw any exception, so lambdas can call helpers with checked
	 * exceptions without wrapping them.
	 */
	interface Work {
		void run() throws Exception;
	}

	/**
	 * Runs the work as ADMIN.
	 */
	static void asAdmin(final Work work) throws Exception {
		try {
			TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
				public Object run() throws TeamRepositoryException {
					// TeamRepositoryException, runtime exceptions and errors, JUnit's
					// AssertionError among them, pass through unchanged, so a failed assertion
					// fails the test as itself; any other checked exception is wrapped in
					// IllegalStateException because run may only declare TeamRepositoryException.
					try {
						work.run();
					} catch (TeamRepositoryException e) {
						throw e;
					} catch (RuntimeException | Error e) {
						throw e;
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
					return null;
				}
			});
		} catch (TeamRepositoryException e) {
			throw e;
		}
	}

	static IProcessService process() {
		return ServerFixture.service(IProcessService.class);
	}

	static IRepositoryItemService items() {
		return ServerFixture.service(IRepositoryItemService.class);
	}

	/**
	 * Reads the complete item for a handle; a deleted item makes this throw ItemNotFoundException,
	 * which the deletion test relies on.
	 */
	static IItem fetch(IItemHandle handle) throws TeamRepositoryException {
		return items().fetchItem(handle, IRepositoryItemService.COMPLETE);
	}

	/**
	 * A project area and its read access list stored through the item service, as a restored
	 * repository holds them: the licence refuses a new one through the process service.
	 */
	static IProjectArea storeProjectArea(String name) throws TeamRepositoryException {
		IProjectArea area = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
		IReadAccessList access = (IReadAccessList) IReadAccessList.ITEM_TYPE.createItem();
		area.setName(name);
		area.setOwningApplicationKey("JTS-Sentinel-Id"); //$NON-NLS-1$
		area.setReadAccessList(access);
		// The area is its own project area, and both the area and its access list take the area's
		// item id as context id, so the two refer to each other before either is saved.
		area.setProjectArea(area);
		// The administrator is the built-in ADMIN contributor, named by its fixed UUID through a
		// handle without fetching it.
		area.addAdministrator((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(Contributor.ADMIN_UUID, null));
		access.setProjectArea(area);
		access.setContextId(area.getItemId());
		area.setContextId(area.getItemId());
		// The access list is saved first, then the area that refers to it; the saved copy of the
		// area, with its new state, is returned.
		items().saveItem(access);
		return (IProjectArea) items().saveItem(area);
	}

	/**
	 * Fetches the latest stored state and returns an editable copy of it, so a save made after
	 * earlier saves starts from the current state id.
	 */
	static IProjectArea workingCopy(IProjectArea area) throws TeamRepositoryException {
		return (IProjectArea) ((IProjectArea) fetch(area)).getWorkingCopy();
	}

	/**
	 * A new, unsaved team area in the given project area; it belongs to no hierarchy until the
	 * caller adds it to a working copy of the area and saves both together.
	 */
	static ITeamArea teamArea(IProjectArea area, String name) {
		ITeamArea team = (ITeamArea) ITeamArea.ITEM_TYPE.createItem();
		team.setName(name);
		team.setProjectArea(area);
		return team;
	}

	/**
	 * Passes when the message starts with the template for key cut at its first placeholder,
	 * everything after it on that line dropped: 'Name {0} taken' is compared as 'Name '. Only
	 * single-digit placeholders are matched, and a null message fails.
	 */
	static void assertMessage(String key, Exception e) {
		assertTrue(key + ": " + e.getMessage(), e.getMessage() != null && e.getMessage().startsWith(Messages.getClientString(key).replaceAll("\\{\\d\\}.*", ""))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void newProjectAreaIsRefusedByTheLicenceAndAnInvalidNameByValidation() throws Exception {
		asAdmin(() -> {
			IProjectArea alpha = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
			alpha.setName("Alpha"); //$NON-NLS-1$
			try {
				process().saveProcessItem(alpha);
				fail();
			} catch (LicenseNotGrantedException e) {
				// no licence key: the check refuses
			}
			// This name fails validation rather than the licence check, so for it validation runs
			// before the licence is consulted.
			IProjectArea rd = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
			rd.setName("R&D"); //$NON-NLS-1$
			try {
				process().saveProcessItem(rd);
				fail();
			} catch (ProcessDataValidationException e) {
				assertMessage("ProcessService.238", e); //$NON-NLS-1$
			}
		});
	}

	@Test
	public void teamAreasAreSavedInRequestOrderWithTheirEventAndPeersNeedOtherNames() throws Exception {
		asAdmin(() -> {
			IProjectArea alpha = storeProjectArea("Alpha2"); //$NON-NLS-1$
			IProjectArea copy = workingCopy(alpha);
			ITeamArea dev = teamArea(alpha, "Dev"); //$NON-NLS-1$
			ITeamArea ui = teamArea(alpha, "UI"); //$NON-NLS-1$
			// The working copy's hierarchy makes Dev a root and UI its child; the area and both
			// new team areas go in one save.
			copy.getTeamAreaHierarchy().addRoot(dev, null);
			copy.getTeamAreaHierarchy().addChild(dev, ui);
			IItem[] saved = process().saveProcessItems(new IProcessItem[] { copy, dev, ui }).getClientItems();
			assertEquals(3, saved.length);
			// Client items come back in the order they were passed.
			assertTrue(saved[0].sameItemId(copy) && saved[1].sameItemId(dev) && saved[2].sameItemId(ui));
			// Events are counted across the whole shared repository, so other team area saves can
			// only raise the count; Dev and UI account for at least two.
			assertTrue(eventCount("com.ibm.team.process.service.teamAreaCreated") >= 2); //$NON-NLS-1$

			IProjectArea again = workingCopy(alpha);
			// A second root named Dev beside the stored one is refused with ProcessService.64.
			ITeamArea dev2 = teamArea(alpha, "Dev"); //$NON-NLS-1$
			again.getTeamAreaHierarchy().addRoot(dev2, null);
			try {
				process().saveProcessItems(new IProcessItem[] { again, dev2 });
				fail();
			} catch (ProcessDataValidationException e) {
				assertMessage("ProcessService.64", e); //$NON-NLS-1$
			}
		});
	}

	/**
	 * Counts change events whose category equals the argument, passed as a query parameter; only
	 * the first page of at most 100 handles is counted, so the result never exceeds 100.
	 */
	static int eventCount(String category) throws TeamRepositoryException {
		BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		query.filter(model.eventCategory()._eq(query.newStringArg()));
		IItemQueryPage page = ServerFixture.service(IQueryService.class).queryItems(query, new Object[] { category }, 100);
		return page.getItemHandles().size();
	}

	@Test
	public void currentIterationsRunFromTheRootAndALineMustNotEndBeforeItStarts() throws Exception {
		asAdmin(() -> {
			IProjectArea alpha = storeProjectArea("Alpha3"); //$NON-NLS-1$
			IProjectArea copy = workingCopy(alpha);
			// main holds release as its iteration and sprint, release's child, as current
			// iteration; each link is set from both ends, addIteration with setDevelopmentLine and
			// addChild with setParent.
			IDevelopmentLine main = (IDevelopmentLine) IDevelopmentLine.ITEM_TYPE.createItem();
			IIteration release = (IIteration) IIteration.ITEM_TYPE.createItem();
			IIteration sprint = (IIteration) IIteration.ITEM_TYPE.createItem();
			main.setId("main"); //$NON-NLS-1$
			main.setName("main"); //$NON-NLS-1$
			main.setProjectArea(alpha);
			main.addIteration(release);
			main.setCurrentIteration(sprint);
			release.setId("release1"); //$NON-NLS-1$
			release.setName("Release 1"); //$NON-NLS-1$
			release.setDevelopmentLine(main);
			release.addChild(sprint);
			sprint.setId("sprint3"); //$NON-NLS-1$
			sprint.setName("Sprint 3"); //$NON-NLS-1$
			sprint.setDevelopmentLine(main);
			sprint.setParent(release);
			copy.addDevelopmentLine(main);
			copy.setProjectDevelopmentLine(main);
			process().saveProcessItems(new IProcessItem[] { copy, main, release, sprint });
			// Current iterations run from the top: release first, then the current sprint below
			// it, two in all.
			IIteration[] current = process().getCurrentIterations(main);
			assertEquals(2, current.length);
			assertEquals("Release 1", current[0].getName()); //$NON-NLS-1$
			assertEquals("Sprint 3", current[1].getName()); //$NON-NLS-1$

			// The freshly fetched line gets a start of 2000000000000 ms after the epoch and an end
			// of 1000000000000 ms, an end before its start, which the save refuses with
			// ProcessService.193.
			IDevelopmentLine late = (IDevelopmentLine) ((IDevelopmentLine) fetch(main)).getWorkingCopy();
			late.setStartDate(new Date(2000000000000L));
			late.setEndDate(new Date(1000000000000L));
			try {
				process().saveProcessItem(late);
				fail();
			} catch (ProcessDataValidationException e) {
				assertMessage("ProcessService.193", e); //$NON-NLS-1$
			}
		});
	}

	/**
	 * A project area (stored) with team areas Dev &gt; UI and the line main with Release 1 &gt;
	 * Sprint 3 current, saved through the process service.
	 */
	static class Tree {
		/**
		 * area is fetched after both saves and holds the latest state; the other fields keep the
		 * objects passed to the saves and serve as handles for later fetches and calls.
		 */
		IProjectArea area;
		ITeamArea dev, ui;
		IDevelopmentLine main;
		IIteration release, sprint;
	}

	static Tree storeTree(String name) throws TeamRepositoryException {
		Tree tree = new Tree();
		IProjectArea alpha = storeProjectArea(name);
		IProjectArea copy = workingCopy(alpha);
		tree.dev = teamArea(alpha, "Dev"); //$NON-NLS-1$
		tree.ui = teamArea(alpha, "UI"); //$NON-NLS-1$
		tree.main = (IDevelopmentLine) IDevelopmentLine.ITEM_TYPE.createItem();
		tree.release = (IIteration) IIteration.ITEM_TYPE.createItem();
		tree.sprint = (IIteration) IIteration.ITEM_TYPE.createItem();
		tree.main.setId("main"); //$NON-NLS-1$
		tree.main.setName("main"); //$NON-NLS-1$
		tree.main.setProjectArea(alpha);
		tree.main.addIteration(tree.release);
		tree.main.setCurrentIteration(tree.sprint);
		tree.release.setId("release1"); //$NON-NLS-1$
		tree.release.setName("Release 1"); //$NON-NLS-1$
		tree.release.setDevelopmentLine(tree.main);
		tree.release.addChild(tree.sprint);
		tree.sprint.setId("sprint3"); //$NON-NLS-1$
		tree.sprint.setName("Sprint 3"); //$NON-NLS-1$
		tree.sprint.setDevelopmentLine(tree.main);
		tree.sprint.setParent(tree.release);
		copy.addDevelopmentLine(tree.main);
		copy.setProjectDevelopmentLine(tree.main);
		// First save: the area with its line and iterations, linked as in
		// currentIterationsRunFromTheRootAndALineMustNotEndBeforeItStarts; the team areas follow
		// in a second save.
		process().saveProcessItems(new IProcessItem[] { copy, tree.main, tree.release, tree.sprint });
		// a new root team area's line must be stored before
		copy = workingCopy(alpha);
		copy.getTeamAreaHierarchy().addRoot(tree.dev, tree.main);
		copy.getTeamAreaHierarchy().addChild(tree.dev, tree.ui);
		process().saveProcessItems(new IProcessItem[] { copy, tree.dev, tree.ui });
		// Re-read so the returned area carries the state after the second save.
		tree.area = (IProjectArea) fetch(alpha);
		return tree;
	}

	@Test
	public void predefinedDefinitionsAreRefusedByTheLicenceSoNoneIsFound() throws Exception {
		asAdmin(() -> {
			try {
				// Deploying is refused for lack of a licence and leaves nothing behind: no
				// definition with process id scrum is found afterwards.
				process().deployPredefinedProcessDefinitions("JTS-Sentinel-Id", new String[] { "scrum" }); //$NON-NLS-1$ //$NON-NLS-2$
				fail();
			} catch (LicenseNotGrantedException e) {
				// no licence key: the check refuses
			}
			assertNull(process().findProcessDefinition("scrum", null, null)); //$NON-NLS-1$
		});
	}

	@Test
	public void anIterationWithChildrenIsDeletedOnlyRecursively() throws Exception {
		asAdmin(() -> {
			Tree tree = storeTree("Alpha5"); //$NON-NLS-1$
			try {
				// Deleting an iteration that has a child without recursion is refused with
				// ProcessService.73; with recursion the child sprint goes too, and fetching either
				// then throws ItemNotFoundException.
				process().deleteProcessItem(tree.release, false);
				fail();
			} catch (TeamRepositoryException e) {
				assertMessage("ProcessService.73", e); //$NON-NLS-1$
			}
			process().deleteProcessItem(tree.release, true);
			for (IItemHandle gone : new IItemHandle[] { tree.release, tree.sprint }) {
				try {
					fetch(gone);
					fail();
				} catch (com.ibm.team.repository.common.ItemNotFoundException e) {
					// deleted
				}
			}
		});
	}

	@Test
	public void archivingAProjectAreaArchivesItsTreeAndUnarchivingRestoresIt() throws Exception {
		asAdmin(() -> {
			Tree tree = storeTree("Alpha6"); //$NON-NLS-1$
			// Archiving the project area marks all six items of the tree archived.
			process().archiveProcessItem(tree.area);
			for (IItemHandle item : new IItemHandle[] { tree.area, tree.dev, tree.ui, tree.main, tree.release, tree.sprint }) {
				assertTrue(((IProcessItem) fetch(item)).isArchived());
			}
			// Unarchiving is given the area fetched after archiving, and it clears the flag on all
			// six items.
			process().unarchiveProcessItem((IProcessItem) fetch(tree.area));
			for (IItemHandle item : new IItemHandle[] { tree.area, tree.dev, tree.ui, tree.main, tree.release, tree.sprint }) {
				assertTrue(!((IProcessItem) fetch(item)).isArchived());
			}
		});
	}

	@Test
	public void aProjectAreaIsInitializedOnce() throws Exception {
		asAdmin(() -> {
			IProjectArea alpha = storeProjectArea("Alpha7"); //$NON-NLS-1$
			// The first call returns the initialized area as its first client item; the second
			// passes the same alpha, whose state predates initialization, and is refused with
			// StaleDataException and ProcessService.80.
			IProjectArea initialized = (IProjectArea) process().initializeProjectArea(alpha, null).getClientItems()[0];
			assertTrue(initialized.isInitialized());
			try {
				process().initializeProjectArea(alpha, null);
				fail();
			} catch (com.ibm.team.repository.common.StaleDataException e) {
				assertMessage("ProcessService.80", e); //$NON-NLS-1$
			}
		});
	}

	@Test
	public void areasAreFoundByPathWithTheirAdministratorsAndMemberQueriesAreBounded() throws Exception {
		asAdmin(() -> {
			Tree tree = storeTree("Alpha8"); //$NON-NLS-1$
			IProcessServerService server = ServerFixture.service(IProcessServerService.class);
			// Paths run from the project area's name down through team area names; a segment
			// naming no area gives null.
			assertTrue(tree.ui.sameItemId(server.findProcessArea("/Alpha8/Dev/UI", null))); //$NON-NLS-1$
			assertNull(server.findProcessArea("/Alpha8/Ops", null)); //$NON-NLS-1$
			// Asked about UI, the service returns exactly one administrator, ADMIN, the one
			// storeProjectArea gave the project area.
			IContributor[] administrators = process().findAdministratorsFor(tree.ui);
			assertEquals(1, administrators.length);
			assertTrue(administrators[0].getItemId().equals(Contributor.ADMIN_UUID));
			try {
				// A requested member count of 513 is refused with IllegalArgumentException.
				process().fetchMembersSortedByUserName((ITeamArea) fetch(tree.ui), 513);
				fail();
			} catch (IllegalArgumentException e) {
				// more than a page
			}
		});
	}

	@Test
	public void invitationsNeedMailAndTheirTextIsJSON() throws Exception {
		asAdmin(() -> {
			Tree tree = storeTree("Alpha9"); //$NON-NLS-1$
			IContributorHandle admin = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(Contributor.ADMIN_UUID, null);
			try {
				// With no mail service configured, generating an invitation fails with
				// ProcessService.87.
				process().generateTeamInvitation("Join", "Welcome", null, new IContributorHandle[] { admin }, tree.ui); //$NON-NLS-1$ //$NON-NLS-2$
				fail();
			} catch (MailServiceNotConfiguredException e) {
				assertMessage("ProcessService.87", e); //$NON-NLS-1$
			}
			// Building subject and body works without mail: the answer is JSON whose emailSubject
			// is message ProcessService.230 with the team area's name UI filled in, and whose
			// copySelf is true.
			String json = process().generateEmailSubjectAndBodyWithInvitees(tree.ui.getItemId().getUuidValue(), "https://localhost/jts", null); //$NON-NLS-1$
			JSONObject object = (JSONObject) JSONObject.parse(new java.io.StringReader(json));
			assertEquals(org.eclipse.osgi.util.NLS.bind(Messages.getClientString("ProcessService.230"), "UI"), object.get("emailSubject")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertEquals(Boolean.TRUE, object.get("copySelf")); //$NON-NLS-1$
		});
	}

	@Test
	public void processExtensionsAreThePluginsFourLists() throws Exception {
		asAdmin(() -> {
			IProcessExtensionData data = process().getProcessExtensions(null, null);
			// Each of the four kinds must have a list; the configuration points list must also
			// hold the element with id com.ibm.team.process.server.saveTeamArea.
			for (String kind : new String[] { "configurationPoints", "operationParticipants", "operationAdvisors", "eventHandlers" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				assertTrue(kind, data.getConfigurationElements(kind) != null);
			}
			boolean found = false;
			for (Object element : data.getConfigurationElements("configurationPoints")) { //$NON-NLS-1$
				// found is OR-ed over every element, so the match may sit anywhere in the list.
				found |= "com.ibm.team.process.server.saveTeamArea".equals(((ConfigurationElement) element).getAttributes().get("id")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			assertTrue(found);
		});
	}

	@Test
	public void aHierarchyChangeIsReportedOnceToTheSameMap() throws Exception {
		asAdmin(() -> {
			IProcessInternalServerService internal = ServerFixture.service(IProcessInternalServerService.class);
			Map<String, String> local = new HashMap<String, String>();
			// The first call with the empty map takes in whatever changes are already pending, so
			// later calls report only changes made after it.
			internal.getRecentlyChangedProjectAreas(local);
			IProjectArea alpha = storeProjectArea("Alpha11"); //$NON-NLS-1$
			IProjectArea copy = workingCopy(alpha);
			ITeamArea dev = teamArea(alpha, "Dev"); //$NON-NLS-1$
			copy.getTeamAreaHierarchy().addRoot(dev, null);
			process().saveProcessItems(new IProcessItem[] { copy, dev });
			boolean reported = false;
			// The report may come late, so the map is polled up to 100 times, 100 ms apart, about
			// ten seconds, until alpha shows up.
			for (int i = 0; i < 100 && !reported; i++) {
				for (IProjectAreaHandle changed : internal.getRecentlyChangedProjectAreas(local)) {
					reported |= changed.sameItemId(alpha);
				}
				Thread.sleep(100);
			}
			assertTrue(reported);
			// Asked again with the same map, the service no longer lists alpha: a change is
			// reported once to a given map.
			for (IProjectAreaHandle changed : internal.getRecentlyChangedProjectAreas(local)) {
				assertTrue(!changed.sameItemId(alpha));
			}
		});
	}

	@Test
	public void processingChangeEventsCreatesItsCheckItemOnce() throws Exception {
		asAdmin(() -> {
			IProcessInternalServerService internal = ServerFixture.service(IProcessInternalServerService.class);
			// Running the processing twice leaves exactly one change-event check item; the query
			// lists every such item, up to 10.
			internal.processChangeEvents();
			internal.processChangeEvents();
			IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(BaseProcessChangeEventCheckQueryModel.ProcessChangeEventCheckQueryModel.ROOT);
			assertEquals(1, ServerFixture.service(IQueryService.class).queryItems(query, IQueryService.EMPTY_PARAMETERS, 10).getItemHandles().size());
		});
	}

	/**
	 * Stores text as UTF-8 XML content with LINE_DELIMITER_NONE; the length passed is the byte
	 * count, equal to the character count only for ASCII text such as <notes/>, 8 bytes.
	 */
	static IContent store(String text) throws Exception {
		byte[] bytes = text.getBytes("UTF-8"); //$NON-NLS-1$
		return ServerFixture.service(IContentService.class).storeContent3("text/xml", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, //$NON-NLS-1$ //$NON-NLS-2$
				new ByteArrayInputStream(bytes), bytes.length, null, null);
	}

	@Test
	public void anAttachmentAndItsContainerMustNameEachOther() throws Exception {
		asAdmin(() -> {
			IProjectArea alpha = storeProjectArea("Alpha13"); //$NON-NLS-1$
			IProcessAttachment attachment = (IProcessAttachment) IProcessAttachment.ITEM_TYPE.createItem();
			attachment.setPath("notes.txt"); //$NON-NLS-1$
			attachment.setContent(store("<notes/>")); //$NON-NLS-1$
			// The attachment names its container but the container does not list it, so saving it
			// alone is refused with ProcessService.1; once a working copy of the area adds it and
			// both are saved together, two client items come back.
			attachment.setProcessContainer(alpha);
			try {
				process().saveProcessItem(attachment);
				fail();
			} catch (ProcessDataValidationException e) {
				assertMessage("ProcessService.1", e); //$NON-NLS-1$
			}
			IProjectArea copy = workingCopy(alpha);
			copy.addAttachment(attachment);
			assertEquals(2, process().saveProcessItems(new IProcessItem[] { copy, attachment }).getClientItems().length);
		});
	}

	@Test
	public void aLinkAndAnAccessListMustBelongToTheirProjectArea() throws Exception {
		asAdmin(() -> {
			IProjectArea alpha = storeProjectArea("Alpha14"); //$NON-NLS-1$
			IProjectLink link = (IProjectLink) IProjectLink.ITEM_TYPE.createItem();
			link.setName("docs"); //$NON-NLS-1$
			link.setLabel("docs"); //$NON-NLS-1$
			link.setLinkType("related"); //$NON-NLS-1$
			link.setTargetUrl("https://localhost/docs"); //$NON-NLS-1$
			link.setTargetServicesUrl("https://localhost/docs/services"); //$NON-NLS-1$
			// A link saved on its own while naming alpha as its project area is refused with
			// ProcessService.200.
			link.setProjectArea(alpha);
			try {
				process().saveProcessItem(link);
				fail();
			} catch (ProcessDataValidationException e) {
				assertMessage("ProcessService.200", e); //$NON-NLS-1$
			}
			IProjectArea beta = storeProjectArea("Beta14"); //$NON-NLS-1$
			IProjectArea copy = workingCopy(alpha);
			// Giving alpha the read access list stored for Beta14 is refused with
			// ProcessService.185.
			copy.setReadAccessList(beta.getReadAccessList());
			try {
				process().saveProcessItem(copy);
				fail();
			} catch (ProcessDataValidationException e) {
				assertMessage("ProcessService.185", e); //$NON-NLS-1$
			}
		});
	}

	@Test
	public void anIterationMustBeAChildOfItsParent() throws Exception {
		asAdmin(() -> {
			Tree tree = storeTree("Alpha15"); //$NON-NLS-1$
			IIteration sprint4 = (IIteration) IIteration.ITEM_TYPE.createItem();
			sprint4.setId("sprint4"); //$NON-NLS-1$
			sprint4.setName("Sprint 4"); //$NON-NLS-1$
			sprint4.setDevelopmentLine(tree.main);
			// sprint4 names release as parent, but release is not changed to list it as a child,
			// so the save is refused with ProcessService.17.
			sprint4.setParent(tree.release);
			try {
				process().saveProcessItem(sprint4);
				fail();
			} catch (ProcessDataValidationException e) {
				assertMessage("ProcessService.17", e); //$NON-NLS-1$
			}
		});
	}

	@Test
	public void whatTheProcessPermitsOnlyByRoleIsOverriddenByAnAdministratorBehindTheLicence() throws Exception {
		asAdmin(() -> {
			IProjectArea alpha = (IProjectArea) storeProjectArea("Alpha16").getWorkingCopy(); //$NON-NLS-1$
			// The specification grants role lead only the operation saveTeamArea, and ADMIN holds
			// no role in this area yet.
			alpha.getProcessData().put("com.ibm.team.internal.process.compiled.xml", store( //$NON-NLS-1$
					"<process-specification><role-definitions><role-definition role-id=\"lead\"/></role-definitions>" //$NON-NLS-1$
							+ "<project-configuration><permissions><role id=\"lead\"><operation id=\"com.ibm.team.process.server.saveTeamArea\"/>" //$NON-NLS-1$
							+ "</role></permissions></project-configuration></process-specification>")); //$NON-NLS-1$
			alpha = (IProjectArea) items().saveItem(alpha);
			IProjectArea copy = workingCopy(alpha);
			ITeamArea dev = teamArea(alpha, "Dev"); //$NON-NLS-1$
			copy.getTeamAreaHierarchy().addRoot(dev, null);
			try {
				// Without the role, saving a new root team area ends in
				// TeamOperationCanceledException rather than a validation error.
				process().saveProcessItems(new IProcessItem[] { copy, dev });
				fail();
			} catch (TeamOperationCanceledException e) {
				// the administrator's override of the denied operation needs its licence
				assertTrue(e.getCause() instanceof LicenseNotGrantedException);
			}
			// Making ADMIN a member with role lead, stored through the item service, lets the
			// operation run; the same unsaved dev is reused and the save returns two client items.
			IProjectArea lead = workingCopy(alpha);
			IContributorHandle admin = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(Contributor.ADMIN_UUID, null);
			lead.addMember(admin);
			lead.getTeamData().setContributorData(admin, "roles", "lead"); //$NON-NLS-1$ //$NON-NLS-2$
			lead = (IProjectArea) items().saveItem(lead);
			copy = workingCopy(lead);
			copy.getTeamAreaHierarchy().addRoot(dev, null);
			assertEquals(2, process().saveProcessItems(new IProcessItem[] { copy, dev }).getClientItems().length);
		});
	}
}
