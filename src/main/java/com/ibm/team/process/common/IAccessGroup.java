package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

/**
 * A group of contributors with its own read-access context.
 */
public interface IAccessGroup extends IAuditable, IAccessGroupHandle {

	/**
	 * The read-access contexts of a process area: that of its members, and that of the members
	 * of its team area hierarchy.
	 */
	enum ReadAccessContextType {
		/**
		 * These ids are the string forms that getContextType maps back to a type.
		 */
		MEMBERS("members"), SUB_HIERARCHY("subHierarchy"); //$NON-NLS-1$ //$NON-NLS-2$

		private final String id;

		ReadAccessContextType(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		/**
		 * @return the type of the id, or MEMBERS for null or an unknown id
		 */
		public static ReadAccessContextType getContextType(String id) {
			for (ReadAccessContextType type : values()) {
				// equals is false for a null id, so null falls through to MEMBERS.
				if (type.id.equals(id)) {
					return type;
				}
			}
			// An unknown or misspelled id reads as MEMBERS rather than failing.
			return MEMBERS;
		}
	}

	/**
	 * Resolved from the registry by the EMF class name and namespace URI when the interface is
	 * first initialized.
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getAccessGroup().getName(), ProcessPackage.eNS_URI);

	String getName();

	void setName(String value);

	/**
	 * @return the application the group belongs to
	 */
	String getOwningApplicationKey();

	/**
	 * Adds the read access context of the kind of a process area to the group.
	 */
	void add(IProcessAreaHandle processArea, ReadAccessContextType type);

	void add(IContributorHandle contributor);

	void remove(IProcessAreaHandle processArea);

	void remove(IContributorHandle contributor);

	/**
	 * @return the process areas (with their context type) and contributors of the group
	 */
	java.util.List<IAccessGroupMember> getMembers();

	String getDescription();

	void setDescription(String value);

	boolean isArchived();

	UUID getGroupContextId();

	void setGroupContextId(UUID value);
}
