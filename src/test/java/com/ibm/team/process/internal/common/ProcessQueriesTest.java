/*
 * Saves a fixed set of process items once on a shared server, then runs item and data queries
 * built from the generated query models through the server query service and checks the handles or
 * rows in order. The fixture holds two project areas, Alpha with member user and Other with none;
 * team areas Dev and UI under Alpha and Ops under Other; two process definitions with three
 * attachments; three iteration types; and one development line per project area with its
 * iterations. Query arguments are bound by position, in the order they were created, from the
 * parameters passed to run.
 */
package com.ibm.team.process.internal.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.query.BaseIterationQueryModel.IterationQueryModel;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel.ProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel.ProjectAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel.TeamAreaQueryModel;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.ServerFixture;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The queries the process service makes, over process items saved on a started server: by
 * attribute, through many-valued references, through a chain of references, and with a list of
 * handle arguments.
 */
public class ProcessQueriesTest {

	/**
	 * One server for all tests; the tests only query the items saved at class setup, so their
	 * order does not change the results.
	 */
	private static final ServerFixture server = new ServerFixture();
	/**
	 * Member of Alpha, Dev and Ops but not of Other or UI, which lets the membership queries tell
	 * the areas apart.
	 */
	private static final IContributorHandle user = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
	private static IProjectArea alpha;
	private static ITeamArea dev;
	private static IProcessDefinition definition;
	private static IProcessAttachment attachment;
	private static IIterationType sprintType;
	private static IIterationType releaseType;
	/**
	 * The iteration of Alpha's line that has no type.
	 */
	private static IIteration untyped;
	/**
	 * The only milestone iteration on Alpha's line; Other's line has one of its own.
	 */
	private static IIteration milestone;

	@BeforeClass
	public static void startServerAndSaveItems() throws Exception {
		server.start();
		alpha = projectArea("Alpha", user);
		IProjectArea other = projectArea("Other");
		dev = teamArea("Dev", alpha, user);
		// UI gets a fresh random member, so user belongs to Dev but not to UI.
		teamArea("UI", alpha, (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null));
		teamArea("Ops", other, user);

		definition = (IProcessDefinition) IProcessDefinition.ITEM_TYPE.createItem();
		definition.setProcessId("scrum");
		definition.setUniqueProcessId("scrum.jts");
		save(definition);
		// A second definition with only a unique id, which the queries on definitions and on
		// owners must leave out.
		IProcessDefinition otherDefinition = (IProcessDefinition) IProcessDefinition.ITEM_TYPE.createItem();
		otherDefinition.setUniqueProcessId("kanban.jts");
		save(otherDefinition);
		// a.xml exists under both definitions and b.xml only under the first, so both owner and
		// path are needed to pick out one attachment.
		attachment = attachment(definition, "/templates/a.xml");
		attachment(definition, "/templates/b.xml");
		attachment(otherDefinition, "/templates/a.xml");

		sprintType = iterationType("sprint");
		releaseType = iterationType("release");
		IIterationType milestoneType = iterationType("milestone");
		// Alpha's line gets four iterations, typed sprint, release, none and milestone; Other's
		// line gets one milestone iteration.
		IDevelopmentLine main = line(alpha);
		iteration(main, sprintType);
		iteration(main, releaseType);
		untyped = iteration(main, null);
		milestone = iteration(main, milestoneType);
		iteration(line(other), milestoneType);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Returns the argument, not saveItem's result.
	 */
	private static <T extends IItem> T save(T item) throws Exception {
		ServerFixture.service(IRepositoryItemService.class).saveItem(item);
		return item;
	}

	/**
	 * Members are optional; Other is made with none.
	 */
	private static IProjectArea projectArea(String name, IContributorHandle... members) throws Exception {
		IProjectArea area = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
		area.setName(name);
		for (IContributorHandle member : members) {
			area.addMember(member);
		}
		return save(area);
	}

	private static ITeamArea teamArea(String name, IProjectArea projectArea, IContributorHandle member) throws Exception {
		ITeamArea area = (ITeamArea) ITeamArea.ITEM_TYPE.createItem();
		area.setName(name);
		area.setProjectArea(projectArea);
		area.addMember(member);
		return save(area);
	}

	private static IProcessAttachment attachment(IProcessDefinition container, String path) throws Exception {
		IProcessAttachment result = (IProcessAttachment) IProcessAttachment.ITEM_TYPE.createItem();
		result.setProcessContainer(container);
		result.setPath(path);
		return save(result);
	}

	private static IIterationType iterationType(String id) throws Exception {
		IIterationType type = (IIterationType) IIterationType.ITEM_TYPE.createItem();
		type.setId(id);
		return save(type);
	}

	private static IDevelopmentLine line(IProjectArea projectArea) throws Exception {
		IDevelopmentLine line = (IDevelopmentLine) IDevelopmentLine.ITEM_TYPE.createItem();
		line.setProjectArea(projectArea);
		return save(line);
	}

	private static IIteration iteration(IDevelopmentLine line, IIterationType type) throws Exception {
		IIteration iteration = (IIteration) IIteration.ITEM_TYPE.createItem();
		iteration.setDevelopmentLine(line);
		iteration.setIterationType(type);
		return save(iteration);
	}

	/**
	 * The parameters fill the query's arguments in creation order; at most 100 handles are asked
	 * for.
	 */
	private static List<?> run(IItemQuery query, Object... parameters) throws Exception {
		return ServerFixture.service(IServerQueryService.class).queryItems(query, parameters, 100).getItemHandles();
	}

	/**
	 * Checks both count and order: the i-th handle found must carry the i-th expected item id,
	 * whatever its handle type.
	 */
	private static void assertFound(List<?> found, IItemHandle... expected) {
		assertEquals(expected.length, found.size());
		for (int i = 0; i < expected.length; i++) {
			assertTrue(expected[i].sameItemId((IItemHandle) found.get(i)));
		}
	}

	@Test
	public void projectAreasByName() throws Exception {
		ProjectAreaQueryModel model = ProjectAreaQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model.name()._eq(query.newStringArg()));
		assertFound(run(query, "Alpha"), alpha);
	}

	@Test
	public void teamAreasOfAProjectAreaWhoseMembersIncludeAUser() throws Exception {
		TeamAreaQueryModel model = TeamAreaQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		// User is a member of Dev and Ops, UI has another member and Ops belongs to Other, so only
		// Dev meets both conditions; distinct asks for each team area once.
		query.filter(model.contributors().itemId()._eq(query.newUUIDArg())._and(model.projectArea()._eq(query.newItemHandleArg())));
		query.distinct();
		assertFound(run(query, user.getItemId(), alpha), dev);
	}

	/**
	 * A query over process areas ranges over project areas and team areas, and gives handles of
	 * each item's own type.
	 */
	@Test
	public void processAreasOfAProjectAreaWhoseMembersIncludeAUser() throws Exception {
		ProcessAreaQueryModel model = ProcessAreaQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		// Alpha matches as its own project area, and Dev matches too; Other has no members and Ops
		// lies under Other. Sorting by name puts Alpha before Dev.
		query.filter(model.contributors().itemId()._eq(query.newUUIDArg())._and(model.projectArea()._eq(query.newItemHandleArg())));
		query.orderByAsc(model.name());
		List<?> found = run(query, user.getItemId(), alpha);
		assertFound(found, alpha, dev);
		// The handles keep each item's own type although the query runs over the common process
		// area model.
		assertTrue(found.get(0) instanceof IProjectAreaHandle);
		assertTrue(found.get(1) instanceof ITeamAreaHandle);
	}

	/**
	 * The project areas of the team areas, once each; the first names in the locale's order, up to
	 * the limit.
	 */
	@Test
	public void dataQueriesGiveDistinctRowsAndNoMoreThanTheLimit() throws Exception {
		TeamAreaQueryModel teamAreas = TeamAreaQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(teamAreas);
		// Dev and UI give Alpha's id and Ops gives Other's, so distinct leaves 2 rows.
		query.select(teamAreas.projectArea().itemId()).distinct();
		assertEquals(2, ServerFixture.service(IServerQueryService.class).queryData(query).toDataRowArray().length);

		ProcessAreaQueryModel areas = ProcessAreaQueryModel.ROOT;
		query = IDataQuery.FACTORY.newInstance(areas);
		// The five names Alpha, Dev, Ops, Other and UI, sorted with the locale and cut at 3, leave
		// Alpha, Dev and Ops; Ops sorts before Other because p comes before t.
		query.select(areas.name()).orderByAscUsingLocale(areas.name()).setResultLimit(3);
		IDataRow[] rows = ServerFixture.service(IServerQueryService.class).queryData(query).toDataRowArray();
		assertEquals(3, rows.length);
		assertEquals("Alpha", rows[0].getString(0));
		assertEquals("Dev", rows[1].getString(0));
		assertEquals("Ops", rows[2].getString(0));
	}

	@Test
	public void definitionByUniqueProcessIdAndAttachmentByContainerAndPath() throws Exception {
		ProcessDefinitionQueryModel definitions = ProcessDefinitionQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(definitions);
		// Only the scrum definition has the unique id scrum.jts.
		query.filter(definitions.uniqueProcessId()._eq(query.newStringArg()));
		assertFound(run(query, "scrum.jts"), definition);

		ProcessAttachmentQueryModel attachments = ProcessAttachmentQueryModel.ROOT;
		query = IItemQuery.FACTORY.newInstance(attachments);
		// The owner's UUID rules out the a.xml under the other definition, and the path rules out
		// b.xml.
		query.filter(attachments.internalOwningItem().itemId()._eq(query.newUUIDArg())._and(attachments.path()._eq(query.newStringArg())));
		assertFound(run(query, definition.getItemId(), "/templates/a.xml"), attachment);
	}

	/**
	 * An iteration without a type is not "not in" the list: its type is unknown.
	 */
	@Test
	public void iterationsOfAProjectAreaWhoseTypeIsNotInAList() throws Exception {
		IterationQueryModel model = IterationQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		IItemHandleInputArg area = query.newItemHandleArg();
		IItemHandleInputArg[] types = { query.newItemHandleArg(), query.newItemHandleArg() };
		// Area first, then the two types, in the order run binds them. Of Alpha's four iterations,
		// sprint and release are in the list and the untyped one does not pass the negation, so
		// only milestone is left; Other's milestone fails the area test.
		query.filter(model.internalDevelopmentLine().internalProjectArea()._eq(area)._and(model.iterationType()._in(types)._not()));
		assertFound(run(query, alpha, sprintType, releaseType), milestone);

		query = IItemQuery.FACTORY.newInstance(model);
		// isNull finds the one untyped iteration on Alpha's line.
		query.filter(model.internalDevelopmentLine().internalProjectArea()._eq(query.newItemHandleArg())._and(model.iterationType()._isNull()));
		assertFound(run(query, alpha), untyped);
	}
}
