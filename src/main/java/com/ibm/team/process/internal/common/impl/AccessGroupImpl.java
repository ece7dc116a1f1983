/*
 * Holds an access group's state: name and group context id through ProcessPackage accessors, other
 * attributes through features looked up by name on the object's EClass, and its members encoded in
 * one "contexts" string. Every member change reads that string into a list with entries(), edits
 * the list and writes it whole with setEntries, so the string is the only membership state.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IAccessGroupMember;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;

import com.ibm.team.process.internal.common.AccessGroup;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an item of type AccessGroup.
 */
public class AccessGroupImpl extends AuditableImpl implements AccessGroup {

	public AccessGroupImpl(EClass eClass) {
		super(eClass);
	}

	public String getName() {
		return (String) eGet(ProcessPackage.eINSTANCE.getAccessGroup_Name());
	}

	public void setName(String value) {
		eSet(ProcessPackage.eINSTANCE.getAccessGroup_Name(), value);
	}

	public UUID getGroupContextId() {
		return (UUID) eGet(ProcessPackage.eINSTANCE.getAccessGroup_GroupContextId());
	}

	public void setGroupContextId(UUID value) {
		eSet(ProcessPackage.eINSTANCE.getAccessGroup_GroupContextId(), value);
	}

	/**
	 * Looks up the feature by name on this object's EClass on every call instead of through a
	 * ProcessPackage accessor; the other named features below are read the same way.
	 */
	public String getOwningApplicationKey() {
		return (String) eGet(eClass().getEStructuralFeature("owningApplicationKey")); //$NON-NLS-1$
	}

	public void setOwningApplicationKey(String value) {
		eSet(eClass().getEStructuralFeature("owningApplicationKey"), value); //$NON-NLS-1$
	}

	public String getDescription() {
		return (String) eGet(eClass().getEStructuralFeature("description")); //$NON-NLS-1$
	}

	public void setDescription(String value) {
		eSet(eClass().getEStructuralFeature("description"), value); //$NON-NLS-1$
	}

	/**
	 * Boolean.TRUE.equals makes an unset or null value read as false.
	 */
	public boolean isArchived() {
		return Boolean.TRUE.equals(eGet(eClass().getEStructuralFeature("archived"))); //$NON-NLS-1$
	}

	public void setArchived(boolean value) {
		eSet(eClass().getEStructuralFeature("archived"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	public boolean isPrivateGroup() {
		return Boolean.TRUE.equals(eGet(eClass().getEStructuralFeature("privateGroup"))); //$NON-NLS-1$
	}

	public void setPrivateGroup(boolean value) {
		eSet(eClass().getEStructuralFeature("privateGroup"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	/**
	 * The members are kept as "kind:itemId:TYPE" entries separated by commas; kind is P (project
	 * area), T (team area) or C (contributor, no type).
	 */
	public void add(IProcessAreaHandle processArea, IAccessGroup.ReadAccessContextType type) {
		// Any handle that is not a team area handle is written with kind P. Example: a team area
		// with UUID value u and type MEMBERS becomes "T:u:MEMBERS".
		char kind = processArea instanceof ITeamAreaHandle ? 'T' : 'P';
		addEntry(kind + ":" + processArea.getItemId().getUuidValue() + ':' + type.name()); //$NON-NLS-1$
	}

	/**
	 * Contributor entries end with an empty type after the last colon, which getMembers reads back
	 * as MEMBERS.
	 */
	public void add(IContributorHandle contributor) {
		addEntry("C:" + contributor.getItemId().getUuidValue() + ':'); //$NON-NLS-1$
	}

	/**
	 * Removes every entry carrying this item id, whatever its kind or type.
	 */
	public void remove(IProcessAreaHandle processArea) {
		removeEntries(processArea.getItemId());
	}

	public void remove(IContributorHandle contributor) {
		removeEntries(contributor.getItemId());
	}

	public List<IAccessGroupMember> getMembers() {
		List<IAccessGroupMember> members = new ArrayList<IAccessGroupMember>();
		for (String entry : entries()) {
			// The limit -1 keeps the trailing empty field, so "C:u:" splits into three parts and
			// parts[2] exists.
			String[] parts = entry.split(":", -1); //$NON-NLS-1$
			UUID itemId = UUID.valueOf(parts[1]);
			// Kind C builds a contributor handle, T a team area handle, and any other kind a
			// project area handle.
			final IItemHandle item = parts[0].equals("C") ? IContributor.ITEM_TYPE.createItemHandle(itemId, null) //$NON-NLS-1$
					: parts[0].equals("T") ? ITeamArea.ITEM_TYPE.createItemHandle(itemId, null) //$NON-NLS-1$
							: IProjectArea.ITEM_TYPE.createItemHandle(itemId, null);
			// An empty type becomes MEMBERS; any other text must name a ReadAccessContextType
			// constant, or Enum.valueOf throws IllegalArgumentException.
			final IAccessGroup.ReadAccessContextType type = parts[2].length() == 0 ? IAccessGroup.ReadAccessContextType.MEMBERS
					: IAccessGroup.ReadAccessContextType.valueOf(parts[2]);
			members.add(new IAccessGroupMember() {
				public IItemHandle getItem() {
					return item;
				}

				public IAccessGroup.ReadAccessContextType getContextType() {
					return type;
				}
			});
		}
		return members;
	}

	private List<String> entries() {
		String contexts = (String) eGet(eClass().getEStructuralFeature("contexts")); //$NON-NLS-1$
		List<String> entries = new ArrayList<String>();
		// Null or empty contexts yield an empty list rather than splitting "" into one empty
		// entry.
		if (contexts != null && contexts.length() > 0) {
			entries.addAll(Arrays.asList(contexts.split(","))); //$NON-NLS-1$
		}
		return entries;
	}

	/**
	 * Joins entries with commas and no trailing comma; an empty list stores the empty string.
	 */
	private void setEntries(List<String> entries) {
		StringBuilder contexts = new StringBuilder();
		for (String entry : entries) {
			if (contexts.length() > 0) {
				contexts.append(',');
			}
			contexts.append(entry);
		}
		eSet(eClass().getEStructuralFeature("contexts"), contexts.toString()); //$NON-NLS-1$
	}

	private void addEntry(String entry) {
		List<String> entries = entries();
		// Duplicates are checked on the whole entry string, so the same area added with two
		// different types gets two entries.
		if (!entries.contains(entry)) {
			entries.add(entry);
			setEntries(entries);
		}
	}

	private void removeEntries(UUID itemId) {
		List<String> entries = entries();
		for (Iterator<String> it = entries.iterator(); it.hasNext();) {
			// Compares the middle field, the item id, against the UUID value.
			if (it.next().split(":", -1)[1].equals(itemId.getUuidValue())) { //$NON-NLS-1$
				it.remove();
			}
		}
		// The string is rewritten even when no entry matched.
		setEntries(entries);
	}
}
