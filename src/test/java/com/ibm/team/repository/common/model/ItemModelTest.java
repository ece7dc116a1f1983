/*
 * Exercises repository model items in three ways. The first creates a repository root through its
 * registered item type, copies it with EMF, and writes both the copy and its state handle as JSON,
 * comparing the exact text. The second makes a contributor record immutable and protected, then
 * checks that its setters, its list and a contained object all refuse changes, while a working
 * copy can change and points back at its source state. The third checks item-type lookup, and that
 * a map keyed by item id treats all handles of one item as one key, whatever their state ids.
 */
package com.ibm.team.repository.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.serialize.ISerializer2;
import com.ibm.team.repository.common.transport.HttpUtil.MediaType;
import com.ibm.team.repository.common.utils.DateUtils;

import java.io.StringWriter;
import java.util.Date;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.Test;

/**
 * Items of the repository model: created through the factory and item types, copied by EMF and
 * written by the JSON serializer, and the rules on immutable items and item-id keys.
 */
public class ItemModelTest {

	/**
	 * Namespace of the repository model, used with a class name to look item types up in the
	 * registry.
	 */
	private static final String NS = RepositoryPackage.eNS_URI;

	@Test
	public void rootItemIsCopiedAndSerializedWithItsFeatures() throws Exception {
		// The registry finds the type by its bare class name within the namespace, and createItem
		// gives a new item of that type.
		IItemType rootType = IItemType.IRegistry.INSTANCE.getItemType("RepositoryRoot", NS);
		RepositoryRoot root = (RepositoryRoot) rootType.createItem();
		UUID stateId = UUID.generate();
		UUID contextId = UUID.generate();
		// A fixed time, so the expected JSON can hold its RFC 3339 form.
		Date modified = new Date(1700000000000L);
		// This contributor handle has an item id but a null state id, so it is written below with
		// no etag or state id.
		IContributorHandle modifiedBy = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		root.setStateId(stateId);
		root.setContextId(contextId);
		((EObject) root).eSet(RepositoryPackage.eINSTANCE.getItem_Modified(), modified);
		((EObject) root).eSet(RepositoryPackage.eINSTANCE.getItem_ModifiedBy(), modifiedBy);

		// EcoreUtil.copy makes a separate but equal object, and the copy still counts as a new
		// item of the same registered type.
		RepositoryRoot copy = (RepositoryRoot) EcoreUtil.copy(root);
		assertNotSame(root, copy);
		assertTrue(EcoreUtil.equals(root, copy));
		assertTrue(copy.isNewItem());
		assertSame(rootType, copy.getItemType());
		// The state handle of the copy is of the root's handle class and carries the same state
		// id, but not the item's full state.
		IItemHandle handle = copy.getStateHandle();
		assertTrue(handle instanceof RepositoryRootHandle);
		assertTrue(handle.sameStateId(root));
		assertFalse(handle.hasFullState());

		ISerializer2 serializer = ISerializer2.FACTORY.newInstance(MediaType.JSON, false, null);
		StringWriter out = new StringWriter();
		serializer.serialize((IItem) copy, out);
		String id = root.getItemId().getUuidValue();
		String contributorId = modifiedBy.getItemId().getUuidValue();
		// Field order of the JSON: a uri built from the type name and item id, then the item id
		// and type name, the state id twice (as etag and stateId), the context, the modified time,
		// and the nested contributor with only its uri, id and type name.
		assertEquals("{\"uri\":\"resource/itemOid/com.ibm.team.repository.RepositoryRoot/" + id + "\","
				+ "\"itemId\":\"" + id + "\","
				+ "\"com.ibm.team.repository.typeName\":\"com.ibm.team.repository.RepositoryRoot\","
				+ "\"etag\":\"" + stateId + "\",\"stateId\":\"" + stateId + "\","
				+ "\"contextId\":\"" + contextId + "\","
				+ "\"modified\":\"" + DateUtils.formatTimeRFC3339(modified) + "\","
				+ "\"modifiedBy\":{\"uri\":\"resource/itemOid/com.ibm.team.repository.Contributor/" + contributorId + "\","
				+ "\"itemId\":\"" + contributorId + "\","
				+ "\"com.ibm.team.repository.typeName\":\"com.ibm.team.repository.Contributor\"}}", out.toString());

		// The state handle is written with only its identity, so contextId, modified and
		// modifiedBy are absent.
		out = new StringWriter();
		serializer.serialize((EObject) handle, out);
		assertEquals("{\"uri\":\"resource/itemOid/com.ibm.team.repository.RepositoryRoot/" + id + "\","
				+ "\"itemId\":\"" + id + "\","
				+ "\"com.ibm.team.repository.typeName\":\"com.ibm.team.repository.RepositoryRoot\","
				+ "\"etag\":\"" + stateId + "\",\"stateId\":\"" + stateId + "\"}", out.toString());
	}

	@Test
	public void immutableProtectedItemRefusesChangesButItsWorkingCopyDoesNot() {
		// A contributor record holding one identity is first made immutable and then protected,
		// before any change is tried.
		ContributorRecord record = (ContributorRecord) IItemType.IRegistry.INSTANCE.getItemType("ContributorRecord", NS).createItem();
		UUID stateId = UUID.generate();
		record.setStateId(stateId);
		ContributorIdentity identity = (ContributorIdentity) RepositoryFactory.eINSTANCE.create(RepositoryPackage.eINSTANCE.getContributorIdentity());
		record.getIdentities().add(identity);
		record.makeImmutable();
		record.protect();

		// Each kind of write fails in its own way: a setter throws IllegalStateException, a list
		// of the item throws UnsupportedOperationException, and a contained object throws
		// IllegalStateException.
		try {
			record.setStateId(UUID.generate());
			fail("an immutable item took a new state id");
		} catch (IllegalStateException expected) {
		}
		try {
			record.getIdentities().clear();
			fail("the list of an immutable item was changed");
		} catch (UnsupportedOperationException expected) {
		}
		try {
			identity.eSet(RepositoryPackage.eINSTANCE.getContributorIdentity_Id(), UUID.generate());
			fail("an object inside a protected item was changed");
		} catch (IllegalStateException expected) {
		}
		// The refused writes left nothing behind: the state id is the one set before, and the
		// identity's id is still unset.
		assertEquals(stateId, record.getStateId());
		assertNull(identity.getId());

		// The working copy is mutable and records the record's state id as its predecessor; once
		// setPredecessor is given that id, the predecessor state answers with it, and the identity
		// list has been copied over.
		Auditable workingCopy = (Auditable) record.getWorkingCopy();
		assertTrue(workingCopy.isWorkingCopy());
		assertEquals(stateId, workingCopy.getWorkingCopyPredecessor());
		workingCopy.setPredecessor(stateId);
		assertEquals(stateId, workingCopy.getPredecessorState().getStateId());
		assertEquals(1, ((ContributorRecord) workingCopy).getIdentities().size());
	}

	@Test
	public void handlesAndStatesOfOneItemAreOneItemIdKey() {
		// Asking for the type of the handle class gives the same registered instance as a lookup
		// by name; no type is registered under the name Auditable.
		IItemType rootType = ItemUtil.itemTypeFor(RepositoryPackage.eINSTANCE.getRepositoryRootHandle());
		assertSame(IItemType.IRegistry.INSTANCE.getItemType("RepositoryRoot", NS), rootType);
		assertNull(IItemType.IRegistry.INSTANCE.getItemType("Auditable", NS));
		UUID itemId = UUID.generate();
		// state1 and state2 are two states of one item, while other is a different item with no
		// state id.
		IItemHandle state1 = rootType.createItemHandle(itemId, UUID.generate());
		IItemHandle state2 = rootType.createItemHandle(itemId, UUID.generate());
		IItemHandle other = rootType.createItemHandle(UUID.generate(), null);

		assertTrue(state1.sameItemId(state2));
		assertFalse(state1.sameStateId(state2));
		assertFalse(state1.sameItemId(other));

		// Keys of this map compare by item id only, so state2 replaces state1's value: three puts
		// leave two entries, and a handle with no state id finds "second".
		Map<IItemHandle, String> map = ItemUtil.createItemIdKeyMap();
		map.put(state1, "first");
		map.put(state2, "second");
		map.put(other, "other");
		assertEquals(2, map.size());
		assertEquals("second", map.get(rootType.createItemHandle(itemId, null)));
	}
}
