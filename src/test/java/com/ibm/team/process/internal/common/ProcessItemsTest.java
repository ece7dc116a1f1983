/*
 * Checks that process items survive a save, a server restart and a complete fetch through the
 * repository item service, and that a project area's team area hierarchy enforces its rules. Each
 * test gets a fresh server and a service context whose contributor is a generated handle; the
 * context is installed before the test and the earlier one is put back after it. The helpers save
 * and fetch call the item service that the fixture looks up. The last two tests build hierarchies
 * from handles alone without saving anything, and another serializes an items response to JSON.
 */
package com.ibm.team.process.internal.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.TeamAreaHierarchyException;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.OperationReport;
import com.ibm.team.process.internal.common.advice.ReportInfo;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.serialize.internal.ItemURISerializer;
import com.ibm.team.repository.common.serialize.internal.JSONSerializer;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Process items saved through the item service of a started server and fetched back, after a
 * restart, with their references, team data, process data and team area hierarchy; a handle of
 * another type of the hierarchy (a project area handle to a team area) finds the item.
 */
public class ProcessItemsTest {

	/**
	 * JUnit 4 makes a new instance for each test method, so each test starts and stops its own
	 * server.
	 */
	private final ServerFixture server = new ServerFixture();
	/**
	 * Handle to a contributor with a random UUID; it becomes the context's contributor and a
	 * member in the first test, and no contributor item is saved for it.
	 */
	private final IContributorHandle user = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
	/**
	 * The context that was current before the test, kept so stopServer can put it back.
	 */
	private TeamServiceContext previousContext;

	@Before
	public void startServer() throws Exception {
		server.start();
		TeamServiceContext context = new TeamServiceContext(null, null);
		context.setContributorUUID(user.getItemId());
		// setCurrent returns the context it replaces, which is kept for the restore in stopServer.
		previousContext = TeamServiceContext.setCurrent(context);
	}

	@After
	public void stopServer() throws Exception {
		// The earlier context is restored before the server stops.
		TeamServiceContext.setCurrent(previousContext);
		server.stop();
	}

	private static IRepositoryItemService items() {
		return ServerFixture.service(IRepositoryItemService.class);
	}

	/**
	 * Returns the argument itself, not the value saveItem returns, so callers keep using their own
	 * object.
	 */
	private static <T extends IItem> T save(T item) throws Exception {
		items().saveItem(item);
		return item;
	}

	private static IItem fetch(IItemHandle handle) throws Exception {
		return items().fetchItem(handle, IRepositoryItemService.COMPLETE);
	}

	@Test
	public void projectAreaWithTeamAreasTimelineAndAccessListIsFetchedCompleteAfterRestart() throws Exception {
		IProjectArea alpha = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
		ITeamArea dev = (ITeamArea) ITeamArea.ITEM_TYPE.createItem();
		ITeamArea ui = (ITeamArea) ITeamArea.ITEM_TYPE.createItem();
		IDevelopmentLine main = (IDevelopmentLine) IDevelopmentLine.ITEM_TYPE.createItem();
		IIteration release = (IIteration) IIteration.ITEM_TYPE.createItem();
		IIteration sprint = (IIteration) IIteration.ITEM_TYPE.createItem();
		IIterationType type = (IIterationType) IIterationType.ITEM_TYPE.createItem();
		IReadAccessList access = (IReadAccessList) IReadAccessList.ITEM_TYPE.createItem();

		type.setId("sprint");
		((ReadAccessList) access).addContributors(new IContributorHandle[] { user });
		dev.setName("Dev");
		dev.setProjectArea(alpha);
		dev.addMember(user);
		// Team data keeps per-contributor values; the role value lead is read back after the
		// restart.
		dev.getTeamData().setContributorData(user, "roles", "lead");
		ui.setName("UI");
		ui.setProjectArea(alpha);
		main.setName("main");
		main.setProjectArea(alpha);
		// Release is the line's top iteration, and sprint is release's child and the line's
		// current iteration; both directions of each link are set by hand.
		main.addIteration(release);
		main.setCurrentIteration(sprint);
		release.setName("Release 1");
		release.setDevelopmentLine(main);
		release.addChild(sprint);
		sprint.setName("Sprint 3");
		sprint.setDevelopmentLine(main);
		sprint.setParent(release);
		sprint.setIterationType(type);

		// The process content is stored first so the project area can refer to it; 10 is the byte
		// length of <process/> in UTF-8.
		IContent content = ServerFixture.service(IContentService.class).storeContent3("text/xml", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE,
				new ByteArrayInputStream("<process/>".getBytes("UTF-8")), 10, null, null);
		alpha.setName("Alpha");
		alpha.setOwningApplicationKey("jts");
		alpha.getDescription().setSummary("The alpha project");
		alpha.getProcessData().put("com.ibm.team.internal.process.compiled.xml", content);
		alpha.addDevelopmentLine(main);
		alpha.setProjectDevelopmentLine(main);
		alpha.addIterationType(type);
		alpha.setReadAccessList(access);
		// Dev becomes the only root, on line main; UI is added under Dev with no line of its own.
		alpha.getTeamAreaHierarchy().addRoot(dev, main);
		alpha.getTeamAreaHierarchy().addChild(dev, ui);
		// The items are saved one at a time in this order, the project area last.
		for (IItem item : new IItem[] { type, access, sprint, release, main, ui, dev, alpha }) {
			save(item);
		}

		// Everything below is fetched anew after the restart, so the checks cover what the server
		// stored.
		server.restart();

		IProjectArea fetched = (IProjectArea) fetch(alpha.getItemHandle());
		assertEquals(1, fetched.getProcessItemType());
		assertEquals("Alpha", fetched.getName());
		assertEquals("jts", fetched.getOwningApplicationKey());
		assertEquals("The alpha project", fetched.getDescription().getSummary());
		// The process data entry comes back as content with the same content id.
		assertEquals(content.getContentId(), ((IContent) fetched.getProcessData().get("com.ibm.team.internal.process.compiled.xml")).getContentId());
		assertTrue(fetched.getProjectDevelopmentLine().sameItemId(main));
		assertTrue(fetched.getIterationTypes()[0].sameItemId(type));
		// The access list is fetched through its handle and still holds user.
		assertTrue(((IReadAccessList) fetch(fetched.getReadAccessList())).getContributors()[0].sameItemId(user));

		ITeamAreaHierarchy hierarchy = fetched.getTeamAreaHierarchy();
		assertTrue(hierarchy.getParent(ui).sameItemId(dev));
		assertTrue(hierarchy.getDevelopmentLine(dev).sameItemId(main));
		// UI was given no line, yet reports main, the line of its root Dev.
		assertTrue(hierarchy.getDevelopmentLine(ui).sameItemId(main));
		// UI is not a root: the hierarchy has one root, Dev.
		assertEquals(1, hierarchy.getRoots().size());
		assertTrue(hierarchy.getRoots().contains(dev));
		// A project area handle carrying Dev's UUID still fetches the team area.
		ITeamArea fetchedDev = (ITeamArea) fetch(IProjectArea.ITEM_TYPE.createItemHandle(dev.getItemId(), null));
		assertEquals("Dev", fetchedDev.getName());
		assertTrue(fetchedDev.getProjectArea().sameItemId(alpha));
		// User is Dev's only member, and its roles value is lead.
		assertEquals("lead", fetchedDev.getTeamData().getContributorData(fetchedDev.getMembers()[0], "roles"));

		// Walks from the line to its top iteration and then to that iteration's child, fetching
		// each handle in turn.
		IDevelopmentLine line = (IDevelopmentLine) fetch(fetched.getDevelopmentLines()[0]);
		IIteration top = (IIteration) fetch(line.getIterations()[0]);
		IIteration child = (IIteration) fetch(top.getChildren()[0]);
		assertEquals("Release 1", top.getName());
		assertEquals("Sprint 3", child.getName());
		assertTrue(child.getParent().sameItemId(top));
		assertTrue(line.getCurrentIteration().sameItemId(child));
		assertEquals("sprint", ((IIterationType) fetch(child.getIterationType())).getId());

		// Changes to the working copy stay in the copy: removing the root Dev takes UI with it, so
		// the copy has 0 team areas while the stored project area still has 2 and its old name.
		IProjectArea copy = (IProjectArea) fetched.getWorkingCopy();
		copy.setName("Beta");
		copy.getTeamAreaHierarchy().remove(dev);
		IProjectArea stored = (IProjectArea) fetch(alpha.getItemHandle());
		assertEquals("Alpha", stored.getName());
		assertEquals(2, stored.getTeamAreaHierarchy().getTeamAreas().size());
		assertEquals(0, copy.getTeamAreaHierarchy().getTeamAreas().size());
	}

	/**
	 * A response goes out with its features by name: the report contained, the items as items.
	 */
	@Test
	public void itemsResponseWithReportAndProjectAreaIsSerializedAsJSON() throws Exception {
		IProjectArea alpha = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
		alpha.setName("Alpha");
		// Here the value saveItem returns is the item placed in the response.
		IItem saved = items().saveItem(alpha);
		OperationReport report = (OperationReport) EcoreUtil.create(AdvicePackage.eINSTANCE.getOperationReport());
		ReportInfo info = AdvicePackage.eINSTANCE.getAdviceFactory().createReportInfo();
		info.setSummary("Saved");
		info.setSeverity(1);
		report.addInfos(new IReportInfo[] { info });
		IItemsResponse response = ProcessCommon.createItemsResponse();
		response.setOperationReport(report);
		response.setClientItems(new IItem[] { saved });

		StringWriter out = new StringWriter();
		// Whitespace is stripped from the output before matching, so the serializer's layout does
		// not affect the checks.
		new JSONSerializer(HttpUtil.MediaType.JSON, false, new ItemURISerializer()).serialize((EObject) response, out);
		String json = out.toString().replaceAll("\\s", "");
		assertTrue(json, json.contains("\"operationReport\":{\"infos\":[{\"summary\":\"Saved\",\"severity\":1}]}"));
		// [^\]]* keeps the match before the first closing bracket after clientItems, so the id and
		// name must belong to the listed item.
		assertTrue(json, json.matches(".*\"clientItems\":\\[\\{[^\\]]*\"itemId\":\"" + alpha.getItemId().getUuidValue() + "\".*"));
		assertTrue(json, json.matches(".*\"clientItems\":\\[\\{[^\\]]*\"name\":\"Alpha\".*"));
	}

	/**
	 * A hierarchy asked about, or told to move, a team area it does not hold refuses; a root has
	 * no parent.
	 */
	@Test
	public void hierarchyRefusesTeamAreasItDoesNotHold() throws Exception {
		IProjectArea area = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
		ITeamAreaHandle root = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		ITeamAreaHandle stranger = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		ITeamAreaHierarchy hierarchy = area.getTeamAreaHierarchy();
		// A root may be added with a null development line.
		hierarchy.addRoot(root, null);
		assertNull(hierarchy.getParent(root));
		// A handle the hierarchy never received is refused with an exception, whereas a root's
		// parent is answered as null.
		try {
			hierarchy.getParent(stranger);
			fail("the parent of a team area outside the hierarchy was given");
		} catch (TeamAreaHierarchyException e) {
			// refused
		}
		try {
			// The first argument is the parent, so this asks to put the root under a team area the
			// hierarchy does not hold.
			hierarchy.addChild(stranger, root);
			fail("a child was added under a team area outside the hierarchy");
		} catch (TeamAreaHierarchyException e) {
			// refused
		}
	}

	/**
	 * A team area is not moved under its own descendant; the hierarchy keeps its root and line.
	 */
	@Test(timeout = 10000)
	public void hierarchyRefusesToMoveATeamAreaUnderItsOwnChild() throws Exception {
		// The ten second timeout fails the test if a call below does not return.
		IProjectArea area = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
		ITeamAreaHandle parent = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		ITeamAreaHandle child = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		IDevelopmentLineHandle line = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		ITeamAreaHierarchy hierarchy = area.getTeamAreaHierarchy();
		// Parent is the root on line; child sits below it and takes its line from it.
		hierarchy.addRoot(parent, line);
		hierarchy.addChild(parent, child);
		try {
			// The arguments follow addChild's order, new parent first, so this asks to move parent
			// under child, which would make a cycle.
			hierarchy.reparent(child, parent);
			fail("a team area was moved under its own child");
		} catch (TeamAreaHierarchyException e) {
			// refused
		}
		// After the refusal child still reports line through parent, and parent is still a root.
		assertTrue(hierarchy.getDevelopmentLine(child).sameItemId(line));
		assertTrue(hierarchy.getRoots().contains(parent));
	}
}
