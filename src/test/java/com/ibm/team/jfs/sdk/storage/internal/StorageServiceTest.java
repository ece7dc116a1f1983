/*
 * Calls the storage and change services in-process, fetched from the server's service registry,
 * with a team service context for ADMIN installed before each test and the earlier one restored
 * after. Helpers create areas with SINGLE history, save plain UTF-8 text with or without a change,
 * read content back as a string and list sorted names. Tests cover the life of a change (commit,
 * discard, conflict with an outside save), bulk updates with archiving, revision history and its
 * deletion, argument and area errors, and deleted resources seen only in import mode.
 */
package com.ibm.team.jfs.sdk.storage.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.jfs.sdk.common.ConcurrentModificationException;
import com.ibm.team.jfs.sdk.common.IllegalOperationException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.common.StorageAreaGoneException;
import com.ibm.team.jfs.sdk.common.StorageAreaNotFoundException;
import com.ibm.team.jfs.sdk.storage.IChangeService;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.jfs.sdk.storage.ResourceFilter;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The storage and change services, called through the server's registry as the administrator.
 */
public class StorageServiceTest {

	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	/**
	 * The context current before logIn, put back by logOut so a test's identity does not outlive
	 * it.
	 */
	private TeamServiceContext previous;

	@Before
	public void logIn() {
		TeamServiceContext context = new TeamServiceContext(null, null);
		context.setUserid("ADMIN");
		context.setContributorUUID(Contributor.ADMIN_UUID);
		previous = TeamServiceContext.setCurrent(context);
	}

	@After
	public void logOut() {
		TeamServiceContext.setCurrent(previous);
	}

	private static IStorageService storage() {
		return ServerFixture.service(IStorageService.class);
	}

	private static IChangeService changes() {
		return ServerFixture.service(IChangeService.class);
	}

	private static void createArea(String name) throws Exception {
		IStorageArea area = storage().newStorageArea(name);
		// The area's content is its RDF/XML description with no URI, no indexer and SINGLE
		// history, so revisions and deleted resources are kept.
		setText(area, StorageArea.toRDFXml(null, IStorageArea.Indexer.NONE, IStorageArea.HistoryMode.SINGLE, null));
		storage().save(area);
	}

	private static void setText(IResource resource, String text) {
		resource.setContentType("text/plain");
		resource.setCharacterEncoding("UTF-8");
		resource.setContent(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * A null change saves directly; a change id from newChange keeps the save visible only through
	 * fetchInChange until the change is committed.
	 */
	private static IResource save(String area, String name, String text, String change) throws Exception {
		IResource resource = storage().newResource(area, name);
		setText(resource, text);
		resource.setChange(change);
		storage().save(resource);
		return resource;
	}

	private static String text(IResource resource) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = resource.getContent()) {
			in.transferTo(bytes);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	/**
	 * A null area lists the storage areas instead of the resources of one area; names are sorted
	 * so tests can compare them with fixed lists.
	 */
	private static List<String> names(String area, boolean archivedToo) throws Exception {
		ResourceFilter filter = new ResourceFilter();
		filter.setArchivedResourceIncluded(archivedToo);
		List<String> names = new ArrayList<String>();
		if (area == null) {
			storage().findStorageAreas(filter, names::add);
		} else {
			storage().findResources(area, filter, names::add);
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void aChangeIsSeenInItUntilItIsCommittedOrDiscarded() throws Exception {
		createArea("cs");
		String change = changes().newChange();
		save("cs", "c1", "draft", change);
		assertEquals("draft", text(changes().fetchInChange(change, "cs", "c1")));
		try {
			storage().fetch("cs", "c1");
			fail();
		} catch (ResourceNotFoundException e) {
			// outside the change
		}
		// Committing makes the draft visible to a plain fetch; committing the same change again is
		// refused.
		changes().commitChange(change);
		assertEquals("draft", text(storage().fetch("cs", "c1")));
		try {
			changes().commitChange(change);
			fail();
		} catch (IllegalOperationException e) {
			// committed already
		}

		String second = changes().newChange();
		IResource edited = storage().fetch("cs", "c1");
		setText(edited, "edited");
		edited.setChange(second);
		storage().save(edited);
		assertEquals("edited", text(changes().fetchInChange(second, "cs", "c1")));
		assertEquals("draft", text(storage().fetch("cs", "c1")));
		// Discarding drops the edit, and fetchInChange on the discarded change then falls back to
		// the committed content.
		changes().discardChange(second);
		assertEquals("draft", text(storage().fetch("cs", "c1")));
		assertEquals("draft", text(changes().fetchInChange(second, "cs", "c1")));

		String third = changes().newChange();
		IResource pending = storage().fetch("cs", "c1");
		setText(pending, "pending");
		pending.setChange(third);
		storage().save(pending);
		IResource committed = storage().fetch("cs", "c1");
		setText(committed, "committed");
		// This save carries no change, so it updates the resource underneath the pending change;
		// commitChange must then fail with ConcurrentModificationException, and the discard after
		// it keeps this outside save.
		storage().save(committed);
		try {
			changes().commitChange(third);
			fail();
		} catch (ConcurrentModificationException e) {
			// the resource changed outside the change
		}
		changes().discardChange(third);
		assertEquals("committed", text(storage().fetch("cs", "c1")));
	}

	@Test
	public void bulkUpdateSearchAndHistoryDelete() throws Exception {
		createArea("bulk");
		IResource old = save("bulk", "old", "old", null);
		String oldRevision = old.getRevisionId();
		List<IResource> toSave = new ArrayList<IResource>();
		for (String name : new String[] { "a", "b", "c" }) {
			IResource resource = storage().newResource("bulk", name);
			setText(resource, name);
			toSave.add(resource);
		}
		// The first list is saved and the second is taken out of the plain listing: old is named
		// only when archived resources are included.
		assertNotNull(storage().bulkUpdate(toSave, Collections.singletonList(old)));
		assertEquals("b", text(storage().fetch("bulk", "b")));
		assertEquals(Arrays.asList("a", "b", "c"), names("bulk", false));
		assertEquals(Arrays.asList("a", "b", "c", "old"), names("bulk", true));
		assertTrue(names(null, false).contains("bulk"));

		// The revision id read before the bulk update still fetches the old content.
		assertEquals("old", text(storage().fetchRevision("bulk", "old", oldRevision)));
		IResource a = storage().fetch("bulk", "a");
		String first = a.getRevisionId();
		setText(a, "a2");
		storage().save(a);
		// deleteHistory drops the earlier revisions of a, so its first revision is not found,
		// while b's revision, read from the resource passed to bulkUpdate, still fetches.
		storage().deleteHistory(a);
		try {
			storage().fetchRevision("bulk", "a", first);
			fail();
		} catch (ResourceNotFoundException e) {
			// its history is gone
		}
		assertEquals("b", text(storage().fetchRevision("bulk", "b", toSave.get(1).getRevisionId())));
	}

	@Test
	public void mistakesAreRefused() throws Exception {
		try {
			storage().fetch("notes", null);
			fail();
		} catch (IllegalArgumentException e) {
			// a name is needed
		}
		try {
			save("nowhere", "x", "x", null);
			fail();
		} catch (StorageAreaNotFoundException e) {
			// no such area
		}
	}

	/**
	 * A deleted resource is gone; it is found in import mode, and its storage area is reported
	 * gone once the area is deleted.
	 */
	@Test
	public void deletedResourcesAreAvailableOnlyInImportMode() throws Exception {
		createArea("gone");
		storage().delete(save("gone", "g1", "x", null));
		try {
			storage().fetch("gone", "g1");
			fail();
		} catch (ResourceGoneException e) {
			// deleted, with history
		}
		// Import mode takes effect on the next fetch; it is cleared in finally so other tests see
		// ordinary behavior.
		System.setProperty("importModeEnabled", "true");
		try {
			assertNotNull(storage().fetch("gone", "g1"));
		} finally {
			System.clearProperty("importModeEnabled");
		}
		save("gone", "g2", "x", null);
		// Fetching with a null area and the area's name returns the area itself as a resource;
		// deleting it makes its remaining resources report the area gone.
		storage().delete(storage().fetch(null, "gone"));
		try {
			storage().fetch("gone", "g2");
			fail();
		} catch (StorageAreaGoneException e) {
			// the area went with it
		}
	}
}
