/*
 * Reads user-to-role rows from a reader provider under the test's control. It checks lookups in
 * both directions and user ids matched by case or ignoring it. It also checks that the rows are
 * read again only when the provider reports a new state id, and that a reader failure surfaces as
 * a user role exception. The provider's text and state id are plain fields that the test changes
 * between calls.
 */
package com.ibm.team.repository.localgroups.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.team.repository.localgroups.UserRoleException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * The roles of users read from CSV rows of a user id and its roles.
 */
public class RoleMappingFileTest {

	/**
	 * Gives a fresh reader over its text on each call, or an IOException when the text is null;
	 * its state id starts at 0 and is only changed by the test.
	 */
	private static class Provider implements RoleMappingFile.ReaderProvider {
		String text;
		long stateId;

		Provider(String text) {
			this.text = text;
		}

		public Reader getReader() throws IOException {
			if (text == null) {
				throw new IOException("unreadable");
			}
			return new StringReader(text);
		}

		public long getStateId() {
			return stateId;
		}
	}

	private static HashSet<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}

	@Test
	public void rolesAndUsersComeFromTheRowsAndANewStateIdReloadsThem() throws Exception {
		// A row is a user id, a comma, then one role or a bracketed list of roles separated by ";
		// ".
		Provider provider = new Provider("user1,[JazzAdmins; JazzUsers]\nuser2,JazzUsers\n");
		RoleMappingFile file = new RoleMappingFile(provider);
		assertEquals(set("JazzAdmins", "JazzUsers"), file.getRolesForUser("user1"));
		assertEquals(set("user1", "user2"), file.getUsersInRole("JazzUsers"));
		// With the default constructor the user id must match in case: "USER1" gets an empty set,
		// not null.
		assertEquals(set(), file.getRolesForUser("USER1"));

		// A new text alone is not read: with the state id still 0 the old roles of user2 come
		// back, and only a state id of 1 brings in the new rows.
		provider.text = "user2,JazzAdmins\n";
		assertEquals(set("JazzUsers"), file.getRolesForUser("user2"));
		provider.stateId = 1;
		assertEquals(set("JazzAdmins"), file.getRolesForUser("user2"));
	}

	@Test
	public void ignoreCaseFindsAUserIdInAnyCase() throws Exception {
		// The second argument set to true makes user ids match in any case.
		RoleMappingFile file = new RoleMappingFile(new Provider("user1,[JazzAdmins; JazzUsers]\n"), true);
		assertEquals(set("JazzAdmins", "JazzUsers"), file.getRolesForUser("USER1"));
	}

	@Test
	public void aFailingReaderIsAUserRoleException() {
		try {
			// The IOException from the reader becomes the cause of the UserRoleException, whether
			// it is thrown by the construction or by the lookup.
			new RoleMappingFile(new Provider(null)).getRolesForUser("user1");
			fail("roles were read from a failing reader");
		} catch (UserRoleException e) {
			assertEquals("unreadable", e.getCause().getMessage());
		}
	}
}
