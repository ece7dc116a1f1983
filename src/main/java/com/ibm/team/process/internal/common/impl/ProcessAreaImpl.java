/*
 * Shared state of project and team areas, with administrators and members kept as lists of
 * contributor handles, plus a unique name, a process content path, a project area handle, two
 * read-access context ids and free-form team data. Team data is a flat list of records, each tied
 * to one contributor and one key. getTeamData returns a view that finds or creates those records.
 * Role assignments go through that view under the roles key, stored as a comma-joined list of role
 * ids. Contributors are matched by item id.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.TeamDataRecord;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * A state of a project area or team area. Its team data keeps one record for each member and key.
 */
public abstract class ProcessAreaImpl extends ProcessContainerImpl implements ProcessArea {

	/**
	 * The team data key of a member's roles, a comma-separated list of role ids.
	 */
	private static final String ROLES = "roles"; //$NON-NLS-1$

	protected ProcessAreaImpl(EClass eClass) {
		super(eClass);
	}

	public IContributorHandle[] getAdministrators() {
		List<?> values = (List<?>) eGet(ProcessPackage.eINSTANCE.getProcessArea_InternalAdmins());
		return values.toArray(new IContributorHandle[values.size()]);
	}

	public void addAdministrator(IContributorHandle value) {
		addHandle(ProcessPackage.eINSTANCE.getProcessArea_InternalAdmins(), value);
	}

	public void removeAdministrator(IContributorHandle value) {
		removeHandle(ProcessPackage.eINSTANCE.getProcessArea_InternalAdmins(), value);
	}

	public void setAdministrators(IContributorHandle[] value) {
		setHandles(ProcessPackage.eINSTANCE.getProcessArea_InternalAdmins(), value);
	}

	public IContributorHandle[] getMembers() {
		List<?> values = (List<?>) eGet(ProcessPackage.eINSTANCE.getProcessArea_Contributors());
		return values.toArray(new IContributorHandle[values.size()]);
	}

	public void addMember(IContributorHandle value) {
		addHandle(ProcessPackage.eINSTANCE.getProcessArea_Contributors(), value);
	}

	public void removeMember(IContributorHandle value) {
		removeHandle(ProcessPackage.eINSTANCE.getProcessArea_Contributors(), value);
	}

	public boolean hasMember(IContributorHandle contributor) {
		for (IContributorHandle member : getMembers()) {
			// Matches by item id, so a handle and a full-state contributor for the same item count
			// as the same member; it is a linear scan over a fresh array copy.
			if (member.sameItemId(contributor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the stored id list and keeps, in stored order, each process role whose id matches. Ids
	 * with no matching role are skipped, and a contributor with no stored entry gets an empty
	 * array. Example: stored "dev,lead" with process roles lead and dev gives [dev, lead].
	 */
	public IRole[] getRoleAssignments(IContributorHandle contributor, IRole[] processRoles) {
		List<IRole> result = new ArrayList<IRole>();
		String roles = getTeamData().getContributorData(contributor, ROLES);
		if (roles != null) {
			for (String id : roles.split(",")) { //$NON-NLS-1$
				for (IRole role : processRoles) {
					if (role.getId().equals(id)) {
						result.add(role);
					}
				}
			}
		}
		return result.toArray(new IRole[result.size()]);
	}

	public void setRoleAssignments(IContributorHandle contributor, IRole[] roles) {
		StringBuilder ids = new StringBuilder();
		for (IRole role : roles) {
			// Joins the ids with a comma before every id but the first, so roles dev and lead give
			// "dev,lead". The value replaces any earlier list for this contributor.
			ids.append(ids.length() == 0 ? "" : ",").append(role.getId()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		getTeamData().setContributorData(contributor, ROLES, ids.toString());
	}

	public String getUniqueName() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProcessArea_UniqueName());
	}

	public void setUniqueName(String value) {
		eSet(ProcessPackage.eINSTANCE.getProcessArea_UniqueName(), value);
	}

	public String getProcessContentPath() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProcessArea_ProcessContentPath());
	}

	public void setProcessContentPath(String value) {
		eSet(ProcessPackage.eINSTANCE.getProcessArea_ProcessContentPath(), value);
	}

	public List getTeamDataRecords() {
		return (List) eGet(ProcessPackage.eINSTANCE.getProcessArea_TeamDataRecords());
	}

	public IProjectAreaHandle getProjectArea() {
		return (IProjectAreaHandle) eGet(ProcessPackage.eINSTANCE.getProcessArea_ProjectArea());
	}

	public void setProjectArea(IProjectAreaHandle value) {
		eSet(ProcessPackage.eINSTANCE.getProcessArea_ProjectArea(), handle(value));
	}

	public ITeamData getTeamData() {
		// A new stateless view on each call, whose reads and writes go straight to this area's
		// team data records list.
		return new ITeamData() {
			public String getContributorData(IContributorHandle contributor, String key) {
				TeamDataRecord record = findRecord(contributor, key);
				return record == null ? null : record.getValue2();
			}

			@SuppressWarnings("unchecked")
			public void setContributorData(IContributorHandle contributor, String key, String value) {
				TeamDataRecord record = findRecord(contributor, key);
				if (record == null) {
					// No record exists yet for this contributor and key, so one is created and
					// appended. Later calls find and overwrite it, which keeps one record per
					// pair.
					record = (TeamDataRecord) EcoreUtil.create(ProcessPackage.eINSTANCE.getTeamDataRecord());
					record.setContributor(handle(contributor));
					record.setKey(key);
					getTeamDataRecords().add(record);
				}
				record.setValue2(value);
			}
		};
	}

	/**
	 * Linear search that returns the first record with the same contributor item id and an equal
	 * key, or null. The key must be non-null, as equals is called on it.
	 */
	private TeamDataRecord findRecord(IContributorHandle contributor, String key) {
		for (Object each : getTeamDataRecords()) {
			TeamDataRecord record = (TeamDataRecord) each;
			if (contributor.sameItemId(record.getContributor()) && key.equals(record.getKey())) {
				return record;
			}
		}
		return null;
	}

	public UUID getContextId(IAccessGroup.ReadAccessContextType type) {
		return (UUID) eGet(contextIdFeature(type));
	}

	public void setContextId(IAccessGroup.ReadAccessContextType type, UUID value) {
		eSet(contextIdFeature(type), value);
	}

	private static EAttribute contextIdFeature(IAccessGroup.ReadAccessContextType type) {
		// MEMBERS selects the members context id, and every other access context type maps to the
		// sub-hierarchy context id.
		return type == IAccessGroup.ReadAccessContextType.MEMBERS ? ProcessPackage.eINSTANCE.getProcessArea_MembersContextId()
				: ProcessPackage.eINSTANCE.getProcessArea_SubHierarchyContextId();
	}

	public String getProcessSummary() {
		// Only a project area carries a process description, so a team area returns null here, as
		// does a project area that has none.
		com.ibm.team.process.internal.common.ProcessDescription description = this instanceof com.ibm.team.process.internal.common.ProjectArea
				? ((com.ibm.team.process.internal.common.ProjectArea) this).getInternalProcessDescription() : null;
		return description == null ? null : description.getSummary();
	}
}
