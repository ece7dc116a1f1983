/*
 * Exercises the reportable REST feed over HTTP against a server that each test starts. Each
 * request is a GET on /jts/rpt/repository/generic with a URL-encoded fields expression; the XML
 * answer is parsed, and rows are picked out as direct child elements named after the item type.
 * The tests cover the repository root's id and its self link, paging by size and pos under a query
 * id that outlasts a restart, lookup of one item by path or by filter, itemHistory states narrowed
 * by modifiedsince, and 400 answers to bad requests.
 */
package com.ibm.team.reports.service.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.ServerFixture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The reportable REST API /rpt/repository/generic over the repository's items.
 */
public class ReportableRepositoryRestTest {

	/**
	 * Serves both as the element name of contributor rows and as the type name in fields
	 * expressions and paths.
	 */
	private static final String CONTRIBUTOR = "com.ibm.team.repository.Contributor";

	private final ServerFixture server = new ServerFixture();

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private static String base() throws Exception {
		return "http://localhost:" + ServerFixture.httpPort() + "/jts/rpt/repository/generic";
	}

	private static String query(String fields) throws Exception {
		// The expression contains '/', '(', '|', '[' and '=', so it is URL-encoded as UTF-8 before
		// it goes into the query string.
		return base() + "?fields=" + URLEncoder.encode(fields, StandardCharsets.UTF_8);
	}

	private static HttpURLConnection get(String url) throws Exception {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	private static String text(HttpURLConnection connection) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// HttpURLConnection throws from getInputStream on error statuses, so any status of 400 or
		// above reads the error stream instead; this lets tests check the text of a bad request's
		// answer.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			in.transferTo(body);
		}
		return body.toString(StandardCharsets.UTF_8);
	}

	private static Element xml(String url) throws Exception {
		HttpURLConnection connection = get(url);
		// Checks for 200 before parsing, so a failed request shows up as a status mismatch rather
		// than a parse error.
		assertEquals(200, connection.getResponseCode());
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text(connection).getBytes(StandardCharsets.UTF_8)));
		return document.getDocumentElement();
	}

	/**
	 * Only direct children are matched, so a row's nested elements, such as its itemHistory
	 * states, are never mistaken for top-level rows.
	 */
	private static List<Element> rows(Element root, String name) {
		List<Element> rows = new ArrayList<Element>();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element && ((Element) children.item(i)).getTagName().equals(name)) {
				rows.add((Element) children.item(i));
			}
		}
		return rows;
	}

	private static String value(Element row, String field) {
		// Takes the first child element with the field's name; the call throws if the row has no
		// such element.
		return rows(row, field).get(0).getTextContent();
	}

	private static List<String> ids(Element page) {
		List<String> ids = new ArrayList<String>();
		for (Element row : rows(page, CONTRIBUTOR)) {
			ids.add(value(row, "itemId"));
		}
		return ids;
	}

	private static IRepositoryItemService itemService() {
		return ServerFixture.service(IRepositoryItemService.class);
	}

	private static IItem saveContributor() throws Exception {
		return itemService().saveItem(IContributor.ITEM_TYPE.createItem());
	}

	@Test
	public void repositoryRootAnswersTheRepositoryId() throws Exception {
		Element root = xml(query("generic/com.ibm.team.repository.RepositoryRoot/itemId"));
		List<Element> rows = rows(root, "com.ibm.team.repository.RepositoryRoot");
		assertEquals(1, rows.size());
		assertEquals(itemService().getRepositoryRoot().getItemId().getUuidValue(), value(rows.get(0), "itemId"));
		String href = rows.get(0).getAttribute("href");
		assertTrue(href, href.contains("/rpt/repository/generic/com.ibm.team.repository.RepositoryRoot/itemId/"));
		// the row's link leads to the row
		String path = href.substring(href.indexOf("/rpt/repository/generic") + "/rpt/repository/generic".length());
		Element followed = xml(base() + path + "?fields=" + URLEncoder.encode("generic/com.ibm.team.repository.RepositoryRoot/itemId", StandardCharsets.UTF_8));
		assertEquals(value(rows.get(0), "itemId"), value(rows(followed, "com.ibm.team.repository.RepositoryRoot").get(0), "itemId"));
	}

	@Test
	public void pagesAreKeptUnderTheQueryIdAcrossARestart() throws Exception {
		Set<String> saved = new HashSet<String>();
		for (int i = 0; i < 3; i++) {
			saved.add(saveContributor().getItemId().getUuidValue());
		}
		// The repository may already hold other contributors besides the three saved here, so the
		// test asserts only the page size, not the total; the page's href is the link to the next
		// page.
		Element page = xml(query("generic/" + CONTRIBUTOR + "/itemId") + "&size=2");
		assertEquals(2, rows(page, CONTRIBUTOR).size());
		String second = page.getAttribute("href");
		assertTrue(second, second.matches(".*[?&]id=_[^&]+.*&size=2&pos=2$"));

		Set<String> seen = new HashSet<String>(ids(page));
		page = xml(second);
		List<String> secondPage = ids(page);
		seen.addAll(secondPage);
		String next = page.getAttribute("href");
		assertTrue(next, next.endsWith("&size=2&pos=4"));
		// getAttribute returns "" when the page has no href, which ends the loop; the last page
		// fetched lies past the end and holds no rows.
		while (next.length() > 0) {
			page = xml(next);
			seen.addAll(ids(page));
			next = page.getAttribute("href");
		}
		assertTrue("the page past the end is empty", ids(page).isEmpty());
		assertTrue(seen.containsAll(saved));

		server.restart();
		// After the restart, the kept link must still answer the same ids in the same order, so
		// the results under the query id outlast the server's restart.
		assertEquals(secondPage, ids(xml(second)));
	}

	@Test
	public void oneItemByIdentifierOrFilter() throws Exception {
		saveContributor();
		IItem contributor = saveContributor();
		String id = contributor.getItemId().getUuidValue();
		String fields = "generic/" + CONTRIBUTOR + "/(itemId|modified)";
		Element byPath = xml(base() + "/" + CONTRIBUTOR + "/itemId/" + id + "?fields=" + URLEncoder.encode(fields, StandardCharsets.UTF_8));
		List<Element> rows = rows(byPath, CONTRIBUTOR);
		assertEquals(1, rows.size());
		assertEquals(id, value(rows.get(0), "itemId"));
		// The modified value is an ISO-8601 instant; it is parsed and compared in milliseconds
		// with the item's own modified time.
		assertEquals(contributor.modified().getTime(), java.util.Date.from(Instant.parse(value(rows.get(0), "modified"))).getTime());

		rows = rows(xml(query("generic/" + CONTRIBUTOR + "[itemId=" + id + "]/(itemId|modified)")), CONTRIBUTOR);
		assertEquals(1, rows.size());
		assertEquals(id, value(rows.get(0), "itemId"));
	}

	@Test
	public void itemHistoryListsTheStatesModifiedSince() throws Exception {
		IItem first = saveContributor();
		Thread.sleep(20);
		// Saving the working copy of the same item makes a second state, so the history holds two;
		// the 20 ms sleep keeps the two modified times apart.
		IItem second = itemService().saveItem(first.getWorkingCopy());
		// The midpoint lies between the two states: with modified times of 1000 and 1020 ms it is
		// 1010, so modifiedsince keeps only the second state.
		String between = Instant.ofEpochMilli((first.modified().getTime() + second.modified().getTime()) / 2).toString();
		String fields = "generic/" + CONTRIBUTOR + "[itemId=" + first.getItemId().getUuidValue() + "]/(itemId|itemHistory/(stateId|modified))";

		List<Element> rows = rows(xml(query(fields)), CONTRIBUTOR);
		assertEquals(1, rows.size());
		assertEquals(2, rows(rows.get(0), "itemHistory").size());

		rows = rows(xml(query(fields) + "&modifiedsince=" + URLEncoder.encode(between, StandardCharsets.UTF_8)), CONTRIBUTOR);
		List<Element> states = rows(rows.get(0), "itemHistory");
		assertEquals(1, states.size());
		assertEquals(second.getStateId().getUuidValue(), value(states.get(0), "stateId"));
	}

	@Test
	public void harmlessMistakesAreBadRequests() throws Exception {
		HttpURLConnection negative = get(query("generic/" + CONTRIBUTOR + "/itemId") + "&pos=-1");
		assertEquals(400, negative.getResponseCode());
		assertTrue(text(negative).contains("-1"));

		// The path names the type and the field but gives no value after them.
		HttpURLConnection noValue = get(base() + "/" + CONTRIBUTOR + "/itemId?fields=" + URLEncoder.encode("generic/" + CONTRIBUTOR + "/itemId", StandardCharsets.UTF_8));
		assertEquals(400, noValue.getResponseCode());

		HttpURLConnection unknownField = get(query("generic/" + CONTRIBUTOR + "/nothing"));
		assertEquals(400, unknownField.getResponseCode());
	}
}
