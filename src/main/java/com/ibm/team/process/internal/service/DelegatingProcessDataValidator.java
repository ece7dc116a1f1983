/*
 * Checks process data before a save. Each method reads the new container's specification texts,
 * stored under the two compiled-XML keys, and builds a model from each, so a malformed text makes
 * the generator fail. The customization checks also test each member's assigned role ids against
 * the given roles. A failure surfaces as an IllegalArgumentException or as whatever the model
 * generator throws.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.model.ModelGenerator;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * Validates the process data of saved containers: a specification (or team customization) they
 * hold must be a well-formed model, and the roles it assigns must be the process's roles.
 * Invalid data gives an IllegalArgumentException, which the service reports as invalid data.
 */
public class DelegatingProcessDataValidator {

	private static final String SPECIFICATION_KEY = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$
	private static final String SPECIFICATION_40_KEY = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$

	private final ServerProcessContext fContext;

	public DelegatingProcessDataValidator(ServerProcessContext context) {
		fContext = context;
	}

	public void validateProcessData(IProjectArea previousArea, IProjectArea newArea, IRole[] roles) throws TeamRepositoryException {
		// A project area's texts are parsed as full process specifications; its roles are not
		// checked here.
		for (String xml : specifications(newArea)) {
			ModelGenerator.createProcessSpecificationModel(xml);
		}
	}

	public void validateProcessCustomization(IProjectArea previousArea, IProjectArea newArea, IRole[] roles) throws TeamRepositoryException {
		validateRoleAssignments(newArea, roles);
	}

	public void validateProcessCustomization(ITeamArea previousArea, ITeamArea newArea, IRole[] roles) throws TeamRepositoryException {
		// A team area's texts are parsed as team customizations before its role assignments are
		// checked.
		for (String xml : specifications(newArea)) {
			ModelGenerator.createTeamCustomizationModel(xml);
		}
		validateRoleAssignments(newArea, roles);
	}

	public void validateProcessDefinition(IProcessDefinition previousDefinition, IProcessDefinition newDefinition, boolean ignoreLicenseValidation) throws TeamRepositoryException {
		for (String xml : specifications(newDefinition)) {
			ModelGenerator.createProcessSpecificationModel(xml);
		}
	}

	/**
	 * Every role a member is given must be one of the process's roles, when the process defines
	 * any.
	 */
	private void validateRoleAssignments(com.ibm.team.process.common.IProcessArea area, IRole[] roles) {
		if (roles == null || roles.length == 0) {
			return;
		}
		for (com.ibm.team.repository.common.IContributorHandle member : area.getMembers()) {
			// Each member's role ids are one comma-separated string under the "roles" key; a
			// member with none is skipped.
			String assigned = area.getTeamData().getContributorData(member, "roles"); //$NON-NLS-1$
			if (assigned == null || assigned.length() == 0) {
				continue;
			}
			// Ids are compared exactly, with no trimming or case folding, and the first unknown id
			// stops the check. For example, with roles dev and lead, "dev,lead" passes while
			// "dev,tester" throws on tester.
			for (String id : assigned.split(",")) { //$NON-NLS-1$
				boolean known = false;
				for (IRole role : roles) {
					known |= role.getId().equals(id);
				}
				if (!known) {
					throw new IllegalArgumentException(NLS.bind(Messages.getClientString("DelegatingProcessDataValidator.0"), id, area.getName())); //$NON-NLS-1$
				}
			}
		}
	}

	private java.util.List<String> specifications(IProcessContainer container) throws TeamRepositoryException {
		java.util.List<String> result = new java.util.ArrayList<String>();
		Map data = container.getProcessData();
		if (data == null) {
			return result;
		}
		// Both keys are read, in this order, so a container holding both yields two texts. An
		// absent key adds nothing, and null process data gives an empty list.
		for (String key : new String[] { SPECIFICATION_KEY, SPECIFICATION_40_KEY }) {
			IContent content = (IContent) data.get(key);
			if (content != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				fContext.getContentService().retrieveContent(content, out);
				try {
					// The bytes are decoded with the content's own character encoding, or UTF-8
					// when it names none. An unknown encoding name becomes an
					// IllegalArgumentException, like other invalid data.
					result.add(out.toString(content.getCharacterEncoding() != null ? content.getCharacterEncoding() : "UTF-8")); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
		return result;
	}
}
