/*
 * Exercises the projects endpoint over HTTP on one server shared by the class, with http as the
 * request helper that ContextServiceTest also uses. Tests create a project by form POST, read it
 * as JSON or get redirected from an HTML request, rename and delete it, and check validation and
 * access refusal.
 */
package com.ibm.team.lpa.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.repository.service.internal.ServerFixture;

import java.net.HttpURLConnection;

import net.galbenia.ajax.internal.util.ValidationUtil;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The projects at /jts/lifecycle-project/projects, over HTTP.
 */
public class ProjectServiceTest {

	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	/** Status, then the Location, Content-Location and Vary headers, then the body. */
	static String[] http(String method, String path, String user, String accept, String form) throws Exception {
		// A path starting with http is used as a full URL, any other is relative to
		// /jts/lifecycle-project/; the user name doubles as the password, and the CSRF header goes
		// with every request.
		HttpURLConnection c = ServerFixture.open(path.startsWith("http") ? path : "http://localhost:" + ServerFixture.httpPort() + "/jts/lifecycle-project/" + path,
				"X-Jazz-CSRF-Prevent", "1", "Authorization", ServerFixture.basic(user, user));
		// Redirects are not followed, so a 307 and its Location can be checked.
		c.setInstanceFollowRedirects(false);
		if (accept != null) {
			c.setRequestProperty("Accept", accept);
		}
		if (form != null) {
			// A body starting with a brace is sent as JSON, any other as form data.
			c.setRequestProperty("Content-Type", form.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
		}
		ServerFixture.Answer answer = ServerFixture.send(c, method, form);
		return new String[] { String.valueOf(answer.status), answer.header("Location"), answer.header("Content-Location"), answer.header("Vary"), answer.body };
	}

	private static void create(String title) throws Exception {
		String[] created = http("POST", "projects", "ADMIN", null, "title=" + title + "&description=First");
		assertEquals(created[4], "201", created[0]);
		// The Location ends in the title, so a project's path segment is its title.
		assertTrue(created[1], created[1].endsWith("/jts/lifecycle-project/projects/" + title));
	}

	@Test
	public void aCreatedProjectIsListedAndReadAsJsonOrRedirectedToItsEditorFromAPage() throws Exception {
		create("Alpha");
		String[] all = http("GET", "projects", "ADMIN", "application/json", null);
		assertEquals("200", all[0]);
		assertTrue(all[4], all[4].contains("/lifecycle-project/projects/Alpha") && all[4].contains("First"));

		String[] l0 = http("GET", "projects/L0", "ADMIN", "application/json", null);
		assertTrue(l0[4], l0[4].contains("Alpha"));
		assertFalse(l0[4], l0[4].contains("First"));

		String[] one = http("GET", "projects/Alpha", "ADMIN", "application/json", null);
		assertEquals(one[4], "200", one[0]);
		// Content-Location is relative, and Vary: Accept shows the answer depends on the Accept
		// header, which the HTML request below relies on.
		assertEquals("projects/Alpha", one[2]);
		assertEquals("Accept", one[3]);
		assertTrue(one[4], one[4].contains("First"));

		String[] page = http("GET", "projects/Alpha", "ADMIN", "text/html", null);
		assertEquals("307", page[0]);
		assertTrue(page[1], page[1].endsWith("/jts/lifecycle-project/projects/edit/Alpha"));
	}

	@Test
	public void aProjectIsRenamedThenDeleted() throws Exception {
		create("Gamma");
		String[] put = http("PUT", "projects/Gamma", "ADMIN", null, "title=Beta");
		assertEquals(put[4], "200", put[0]);
		// After the rename the project is still read at its old path, now with the new title.
		assertTrue(http("GET", "projects/Gamma", "ADMIN", "application/json", null)[4].contains("Beta"));
		assertEquals("200", http("DELETE", "projects/Gamma", "ADMIN", null, null)[0]);
		// Any status of 400 or more counts, so the exact error after deletion is left open.
		assertTrue(Integer.parseInt(http("GET", "projects/Gamma", "ADMIN", "application/json", null)[0]) >= 400);
	}

	@Test
	public void aTitleWithMarkupIsRefusedAndAnotherUserMayNotReadAProject() throws Exception {
		create("Delta");
		// A%3Cb is the form encoding of A<b; only the first 30 characters of the validation
		// message are matched in the body.
		String[] put = http("PUT", "projects/Delta", "ADMIN", null, "title=A%3Cb");
		assertEquals("400", put[0]);
		assertTrue(put[4], put[4].contains(ValidationUtil.getInvalidNameErrorMessage().substring(0, 30)));
		assertEquals("403", http("GET", "projects/Delta", "GUEST", "application/json", null)[0]);
	}
}
