/*
 * Starts one server shared by both tests, saves five JPI mappings through the item service, and
 * keeps their handles in save order, so index 0 to 4 stands for jpi/a to jpi/e. Each test builds a
 * query on the MAPPING model and runs its first page with a page size. It then asks for the rest
 * with that page's token and next start position, and checks the combined rows against the saved
 * mappings.
 */
package com.ibm.team.repository.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Item and data queries over JPI mappings (simple items of the repository's own model, with two
 * string properties) saved through the item service.
 */
public class ServerQueryServiceTest {

	/** The query model of JPI mappings, made from their properties. */
	private static final AstItemQueryModel MAPPING = new AstItemQueryModel(RepositoryPackage.eINSTANCE.getJPIMapping()) {
	};
	/**
	 * Both fields are looked up on the model by property name, and the casts hold only while both
	 * properties are strings.
	 */
	private static final IStringField JPI = (IStringField) MAPPING.getField("jpi");
	private static final IStringField URL = (IStringField) MAPPING.getField("url");

	private static final ServerFixture server = new ServerFixture();
	/**
	 * Filled once in the class setup and read by index in the tests, so its order must follow the
	 * mappings array.
	 */
	private static final List<IItemHandle> saved = new ArrayList<IItemHandle>();

	@BeforeClass
	public static void startServerAndSaveMappings() throws Exception {
		server.start();
		// Host names differ in case on purpose. Only an ignore-case match finds a, b and c
		// together, and d differs in its path (/y), not its host.
		String[][] mappings = { { "jpi/a", "https://Host-A/x" }, { "jpi/b", "https://host-b/x" }, { "jpi/c", "https://HOST-C/x" },
				{ "jpi/d", "https://host-d/y" }, { "jpi/e", "https://host-e/x" } };
		for (String[] mapping : mappings) {
			SimpleItem item = (SimpleItem) ItemUtil.itemTypeFor(RepositoryPackage.eINSTANCE.getJPIMapping()).createItem();
			item.eSet(RepositoryPackage.eINSTANCE.getJPIMapping_Jpi(), mapping[0]);
			item.eSet(RepositoryPackage.eINSTANCE.getJPIMapping_Url(), mapping[1]);
			// The handle is added in loop order, which gives jpi/a index 0 through jpi/e index 4.
			saved.add(ServerFixture.service(IRepositoryItemService.class).saveItem(item).getItemHandle());
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static IServerQueryService queries() {
		return ServerFixture.service(IServerQueryService.class);
	}

	/**
	 * The mappings whose URL matches "%/host-_/x" in any case, but not the one of jpi/e, and the
	 * one of jpi/d, largest jpi first: d, c, b, a.
	 */
	@Test
	public void itemQueryFindsByAttributesInOrderPageByPage() throws Exception {
		IItemQuery query = IItemQuery.FACTORY.newInstance(MAPPING);
		// The chain groups as ((URL ignore-case like "%/host-_/x" AND NOT jpi = arg) OR jpi =
		// "jpi/d"). a, b, c and e match the pattern, and e is then dropped by the argument. d
		// fails the pattern but passes the OR, which leaves four rows.
		query.filter(URL._ignoreCaseLike("%/host-_/x")._and(JPI._eq(query.newStringArg())._not())._or(JPI._eq("jpi/d")));
		query.orderByDsc(JPI);

		// The argument array fills the one string argument made by newStringArg. With four results
		// and a page size of 3, the first page holds three rows and hasNext is true.
		IItemQueryPage page = queries().queryItems(query, new Object[] { "jpi/e" }, 3);
		assertEquals(4, page.getResultSize());
		assertTrue(page.hasNext());
		List<IItemHandle> found = new ArrayList<IItemHandle>(page.getItemHandles());
		// The token carries the query forward, so the second page holds the one remaining row and
		// has no next page.
		page = (IItemQueryPage) queries().fetchPage(page.getToken(), page.getNextStartPosition(), 3);
		assertFalse(page.hasNext());
		found.addAll(page.getItemHandles());

		// Descending jpi gives d, c, b, a, which are saved indexes 3, 2, 1, 0.
		int[] expected = { 3, 2, 1, 0 };
		assertEquals(expected.length, found.size());
		for (int i = 0; i < expected.length; i++) {
			assertTrue(found.get(i).sameItemId(saved.get(expected[i])));
		}
	}

	@Test
	public void dataQuerySelectsValuesInOrderPageByPage() throws Exception {
		IDataQuery query = IDataQuery.FACTORY.newInstance(MAPPING);
		// The case-sensitive like keeps a, b, c and e (d ends in /y). Ascending URL order, where
		// uppercase sorts before lowercase, gives HOST-C, Host-A, host-b, host-e: the first page
		// holds c and a, and the second holds b and e.
		query.select(JPI, URL).filter(URL._like("%/x")).orderByAsc(URL);

		// The filter takes no arguments, so the empty parameter array is passed.
		IDataQueryPage page = queries().queryData(query, IServerQueryService.EMPTY_PARAMETERS, 2);
		assertEquals(4, page.getResultSize());
		assertEquals("jpi/c", page.getRow(0).getString(0));
		// Column 1 is URL, the second field in the select.
		assertEquals("https://Host-A/x", page.getRow(1).getString(1));
		page = (IDataQueryPage) queries().fetchPage(page.getToken(), page.getNextStartPosition(), 2);
		assertEquals("jpi/b", page.getRow(0).getString(0));
		assertEquals("jpi/e", page.getRow(1).getString(0));
		assertFalse(page.hasNext());

		// The unpaged call returns every match at once: the same four rows.
		IDataQueryResult all = queries().queryData(query);
		assertEquals(4, all.toDataRowArray().length);
	}
}
