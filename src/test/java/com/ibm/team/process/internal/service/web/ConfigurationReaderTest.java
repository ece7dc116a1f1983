/*
 * Tests the readers that turn process configuration into web DTOs, and the JSON form of one DTO.
 * ProjectAreaConfigurationReader is given a specification model parsed from the specification.xml
 * resource, which ProcessSpecificationEditingTest.resource loads. ProcessExtensionDataReader is
 * given extension data assembled in memory from configuration elements. The last test serializes a
 * project area DTO with JSONSerializer. Each test builds its own input and shares no state with
 * the others.
 */
package com.ibm.team.process.internal.service.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.ConfigurationElement;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.ModelGenerator;
import com.ibm.team.process.internal.common.rest.ContributorDTO;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.process.internal.common.rest.OperationBehaviorConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationsForRoleDTO;
import com.ibm.team.process.internal.common.rest.PermissionsScopeDTO;
import com.ibm.team.process.internal.common.rest.PermissionsScopesForRoleDTO;
import com.ibm.team.process.internal.common.rest.ProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.repository.common.serialize.internal.ItemURISerializer;
import com.ibm.team.repository.common.serialize.internal.JSONSerializer;
import com.ibm.team.repository.common.transport.HttpUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The readers of a specification's permissions, scopes and behavior, of the process extensions,
 * and the DTOs' JSON.
 */
public class ConfigurationReaderTest {

	/**
	 * Parses the resource again on every call, so each test works on a model of its own.
	 */
	private static AbstractModel specification() throws Exception {
		return ModelGenerator.createProcessSpecificationModel(ProcessSpecificationEditingTest.resource("specification.xml"));
	}

	@Test
	public void permissionsOfARoleAndOfAllRoles() throws Exception {
		// Both constructor arguments are null; the methods below receive the model as an argument.
		ProjectAreaConfigurationReader reader = new ProjectAreaConfigurationReader(null, null);
		// Ids join the operation and the action with the "~#_~#" separator, so "op~#_~#modify" is
		// action modify of operation op.
		PermissionConfigurationDTO[] permissions = reader.getPermissions(specification(), AbstractConfigurationReader.Context.PROJECT, null, "role1");
		assertEquals(1, permissions.length);
		assertEquals("op~#_~#modify", permissions[0].getId());
		assertTrue(permissions[0].isEnabled());

		// Roles come back in the order role1, role2. The permission list holds raw objects and
		// needs a cast.
		PermissionConfigurationsForRoleDTO[] all = reader.getPermissionsForAllRoles(specification(), AbstractConfigurationReader.Context.PROJECT, null);
		assertEquals(2, all.length);
		assertEquals("role1", all[0].getRoleId());
		assertEquals("role2", all[1].getRoleId());
		assertEquals("op~#_~#any", ((PermissionConfigurationDTO) all[1].getPermissions().get(0)).getId());
	}

	@Test
	public void configuredScopesPerRole() throws Exception {
		// Three entries, in the order role1, role2 and the default role.
		PermissionsScopesForRoleDTO[] scopes = new ProjectAreaConfigurationReader(null, null).getConfiguredPermissionsScopes(specification());
		assertEquals(3, scopes.length);
		assertEquals("role1", scopes[0].getRoleId());
		List<String> role1 = new ArrayList<String>();
		// Each scope becomes "context:contextId". Contexts 1 and 2 carry no id, context 3 a line,
		// context 4 an iteration type, and context 5 the line and iteration joined by the
		// separator.
		for (Object scope : scopes[0].getPermissionScopes()) {
			role1.add(((PermissionsScopeDTO) scope).getContext() + ":" + ((PermissionsScopeDTO) scope).getContextId());
		}
		assertEquals(List.of("1:null", "2:null", "3:line_1", "4:iteration.type.1", "5:line_1~#_~#iteration_1"), role1);
		assertEquals("role2", scopes[1].getRoleId());
		assertEquals(2, scopes[1].getPermissionScopes().size());
		assertEquals("default", scopes[2].getRoleId());
	}

	@Test
	public void operationBehaviorOfARole() throws Exception {
		// In the team context, role1 gets the operation op itself, marked final, and the advisor
		// check under op's preconditions path.
		OperationBehaviorConfigurationDTO[] behavior = new ProjectAreaConfigurationReader(null, null).getOperationBehavior(specification(), AbstractConfigurationReader.Context.TEAM, null, "role1");
		assertEquals(2, behavior.length);
		assertEquals("op", behavior[0].getId());
		assertTrue(behavior[0].isFinal());
		assertEquals("op~#_~#preconditions~#_~#check", behavior[1].getId());
		assertEquals("Check", behavior[1].getName());
	}

	/**
	 * Attributes are read as name/value pairs, so an odd count throws
	 * ArrayIndexOutOfBoundsException. The namespace becomes the category of any operation that has
	 * no category attribute.
	 */
	private static ConfigurationElement element(String name, String... attributes) {
		ConfigurationElement element = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
		element.setName(name);
		element.setInternalNamespaceIdentifier("com.example.tests");
		for (int i = 0; i < attributes.length; i += 2) {
			element.getAttributes().put(attributes[i], attributes[i + 1]);
		}
		return element;
	}

	@Test
	public void extensionsAsCategoriesOperationsAndTheirEntries() {
		// Builds three configuration points: save in category files with nested actions modify and
		// name, deliver with no category, and the project operation init. One advisor, check, is
		// bound to save.
		IProcessExtensionData data = AdvicePackage.eINSTANCE.getAdviceFactory().createProcessExtensionData();
		ConfigurationElement save = element("operation", "id", "save", "name", "Save", "category", "files");
		ConfigurationElement modify = element("action", "id", "modify", "name", "Modify");
		modify.getInternalChildren().add(element("action", "id", "name", "name", "Name"));
		save.getInternalChildren().add(modify);
		data.setConfigurationElements("configurationPoints", new ArrayList<Object>(List.of(save, element("operation", "id", "deliver", "name", "Deliver"), element("projectOperation", "id", "init"))));
		data.setConfigurationElements("operationAdvisors", new ArrayList<Object>(List.of(element("operationAdvisor", "id", "check", "name", "Check", "operationId", "save"))));
		ProcessExtensionDataReader reader = new ProcessExtensionDataReader(data, null, null);

		// Two categories result, files first, then the namespace that holds deliver.
		ExtensionDTO[] permissions = reader.getTeamPermissions();
		assertEquals(2, permissions.length);
		assertEquals("files", permissions[0].getId());
		// The tree runs category, operation, action, and nested actions extend the path: save,
		// then save~#_~#modify, then save~#_~#modify~#_~#name.
		ExtensionDTO modifyDTO = (ExtensionDTO) ((ExtensionDTO) permissions[0].getItems().get(0)).getItems().get(0);
		assertEquals("save~#_~#modify", modifyDTO.getId());
		assertEquals("save~#_~#modify~#_~#name", ((ExtensionDTO) modifyDTO.getItems().get(0)).getId());
		assertEquals("com.example.tests", permissions[1].getId());
		// Deliver declares no actions, so its only entry is the generated "any" path.
		assertEquals("deliver~#_~#any", ((ExtensionDTO) ((ExtensionDTO) permissions[1].getItems().get(0)).getItems().get(0)).getId());
		// Only the projectOperation element counts toward project permissions.
		assertEquals(1, reader.getProjectPermissions().length);
		// getName follows the full path down to the nested action and returns its name attribute.
		assertEquals("Name", reader.getName(new ConfigurationPath("save~#_~#modify~#_~#name")));

		// Behavior is grouped the same way, category then operation. Under save, the first group
		// holds the check advisor and the second group is empty.
		ExtensionDTO saveBehavior = (ExtensionDTO) reader.getTeamOperationBehavior()[0].getItems().get(0);
		ExtensionDTO preconditions = (ExtensionDTO) saveBehavior.getItems().get(0);
		assertEquals("save~#_~#preconditions~#_~#check", ((ExtensionDTO) preconditions.getItems().get(0)).getId());
		assertEquals(0, ((ExtensionDTO) saveBehavior.getItems().get(1)).getItems().size());
	}

	@Test
	public void projectAreaWithMembersAsJSON() throws Exception {
		ProjectAreaDTO area = RestFactory.eINSTANCE.createProjectAreaDTO();
		area.setItemId("_area");
		for (String id : new String[] { "_a", "_b" }) {
			ContributorDTO member = RestFactory.eINSTANCE.createContributorDTO();
			member.setItemId(id);
			area.getMembers().add(member);
		}
		StringWriter out = new StringWriter();
		new JSONSerializer(HttpUtil.MediaType.JSON, false, new ItemURISerializer()).serialize(area, out);
		// Whitespace is stripped before the comparison, so layout does not matter. Only itemId and
		// members appear in the output.
		assertEquals("{\"itemId\":\"_area\",\"members\":[{\"itemId\":\"_a\"},{\"itemId\":\"_b\"}]}", out.toString().replaceAll("\\s", ""));
	}
}
