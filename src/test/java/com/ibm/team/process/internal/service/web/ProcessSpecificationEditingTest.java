/*
 * Tests editing of process specifications and team customizations through writeable models. The
 * models are built with element offsets turned on, so each change reports a start offset, an end
 * offset and replacement XML. apply splices that XML into the text the model parsed. Each result
 * is parsed again to check the edit. Offsets refer only to the text a model was built from, so
 * every later edit needs a new model of the edited text.
 */
package com.ibm.team.process.internal.service.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.ElementBuilderDirectives;
import com.ibm.team.process.internal.common.model.ModelGenerator;
import com.ibm.team.process.internal.common.model.ProcessModelChange;
import com.ibm.team.process.internal.common.model.customization.WriteableTeamCustomizationModel;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.model.specification.WriteableProcessSpecificationModel;
import com.ibm.team.process.internal.common.util.ConfigurationPath;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The editing of specifications and customizations as the web UI process service does it: a
 * model made with element offsets, its change spliced into the text it parsed.
 */
public class ProcessSpecificationEditingTest {

	/**
	 * Loads a resource relative to this class's package as UTF-8. A missing resource yields a null
	 * stream, so readAllBytes throws NullPointerException.
	 */
	public static String resource(String name) throws Exception {
		try (InputStream in = ProcessSpecificationEditingTest.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The anonymous subclass turns on COMPUTE_ELEMENT_OFFSETS, so the model records where its
	 * elements lie in xml; apply depends on those offsets.
	 */
	static WriteableProcessSpecificationModel specification(String xml) {
		WriteableProcessSpecificationModel model = new WriteableProcessSpecificationModel() {
			protected ModelGenerator createModelGenerator() {
				ModelGenerator generator = new ModelGenerator(this);
				generator.setDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS, Boolean.TRUE);
				return generator;
			}
		};
		// initialize returns null on success and a non-null value for malformed XML, as the last
		// test shows.
		assertNull(model.initialize(xml));
		return model;
	}

	static WriteableTeamCustomizationModel customization(String xml) {
		WriteableTeamCustomizationModel model = new WriteableTeamCustomizationModel() {
			protected ModelGenerator createModelGenerator() {
				ModelGenerator generator = new ModelGenerator(this);
				generator.setDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS, Boolean.TRUE);
				return generator;
			}
		};
		assertNull(model.initialize(xml));
		return model;
	}

	/**
	 * Replaces the characters from the start offset up to the end offset. For example, a change of
	 * 10 to 20 with "<x/>" drops ten characters and inserts four. Equal offsets make it a pure
	 * insertion. A null change throws NullPointerException.
	 */
	static String apply(String xml, ProcessModelChange change) {
		return new StringBuilder(xml).replace(change.getStartOffset(), change.getEndOffset(), change.getXMLSourceChange()).toString();
	}

	/**
	 * getPermissions can return null when the role has no entry in that scope. Null is treated as
	 * empty, so both cases give an empty list.
	 */
	private static List<String> permissions(String xml, int scope, String scopeId, String roleId) {
		List<String> result = new ArrayList<String>();
		List<ConfigurationPath> paths = specification(xml).getPermissions(scope, scopeId, roleId);
		for (ConfigurationPath path : paths != null ? paths : new ArrayList<ConfigurationPath>()) {
			result.add(path.toString());
		}
		return result;
	}

	private static final ConfigurationPath[] ANY = { new ConfigurationPath("op~#_~#any") };

	@Test
	public void grantAndRevokeInEachScope() throws Exception {
		String xml = resource("specification.xml");
		String iteration = "line_1~#_~#iteration_1";
		// The switch maps scope numbers as 1 project, 2 team, 3 development line, 4 iteration type
		// and 5 iteration. Only scopes 3 to 5 carry an id.
		for (int scope = 1; scope <= 5; scope++) {
			String scopeId = scope == 3 ? "line_1" : scope == 4 ? "iteration.type.1" : scope == 5 ? iteration : null;
			// A new model for each scope, because every round starts again from the unedited text.
			WriteableProcessSpecificationModel model = specification(xml);
			ProcessModelChange[] changes;
			switch (scope) {
			case 1: changes = model.grantProjectConfigurationPermissions("default", ANY); break;
			case 2: changes = model.grantTeamConfigurationPermissions("default", ANY); break;
			case 3: changes = model.grantDevelopmentLinePermissions("line_1", "default", ANY); break;
			case 4: changes = model.grantIterationTypePermissions("iteration.type.1", "default", ANY); break;
			default: changes = model.grantIterationPermissions("line_1", new ConfigurationPath(iteration), "default", ANY);
			}
			// Only the first change is applied; a single grant yields one change here.
			String granted = apply(xml, changes[0]);
			assertEquals("scope " + scope, List.of("op~#_~#any"), permissions(granted, scope, scopeId, "default"));

			model = specification(granted);
			switch (scope) {
			case 1: changes = model.revokeProjectConfigurationPermissions("default", ANY); break;
			// With false, only the permission is removed. The next test passes true, which removes
			// the role's override entirely.
			case 2: changes = model.revokeTeamConfigurationPermissions("default", ANY, false); break;
			case 3: changes = model.revokeDevelopmentLinePermissions("line_1", "default", ANY, false); break;
			case 4: changes = model.revokeIterationTypePermissions("iteration.type.1", "default", ANY, false); break;
			default: changes = model.revokeIterationPermissions("line_1", new ConfigurationPath(iteration), "default", ANY, false);
			}
			// The revoke is computed from a model of the granted text, not from the model that
			// made the grant.
			assertEquals("scope " + scope, List.of(), permissions(apply(granted, changes[0]), scope, scopeId, "default"));
		}
	}

	@Test
	public void revokeClearingTheOverrideDropsTheRoleAndRevokingWhatIsNotGrantedChangesNothing() throws Exception {
		String xml = resource("specification.xml");
		// With the flag true, role2 no longer has a team entry at all, so getPermissions returns
		// null rather than an empty list.
		String cleared = apply(xml, specification(xml).revokeTeamConfigurationPermissions("role2", ANY, true)[0]);
		assertNull(specification(cleared).getPermissions(2, null, "role2"));
		// Revoking a permission the role does not hold gives null in the first slot. Callers must
		// check for null before calling apply.
		assertNull(specification(xml).revokeTeamConfigurationPermissions("role1", ANY, false)[0]);
	}

	@Test
	public void twoEditsInARowEachOnTheTextTheFirstLeft() throws Exception {
		String xml = resource("specification.xml");
		String first = apply(xml, specification(xml).grantDevelopmentLinePermissions("line_1", "role2", ANY)[0]);
		// The second edit is parsed from first, because offsets taken from xml would be stale
		// after the grant.
		String second = apply(first, specification(first).changeDevelopmentLineOperation("line_1", "role2", "op", Boolean.TRUE, "Only leads")[0]);

		WriteableProcessSpecificationModel model = specification(second);
		assertEquals(List.of("op~#_~#any"), permissions(second, 3, "line_1", "role2"));
		// findElement takes a flat array of element name and id pairs: the scope chain for the
		// line, then permissions, role role2, and operation op. A null id matches an element
		// without an id.
		Element operation = model.findElement(AbstractModel.concat(AbstractModel.getScopeChain(3, "line_1"), "permissions", null, "role", "role2", "operation", "op"));
		assertEquals("true", operation.getAttribute("final"));
		assertEquals("Only leads", operation.getAttribute("explanation"));
		// the text outside the edited element stays as it was
		assertTrue(second.startsWith(xml.substring(0, xml.indexOf("<development-line id=\"line_1\">"))));
	}

	@Test
	public void rolesReplacedAndAnEmptyCustomizationStartsFromTheDefault() throws Exception {
		String xml = resource("customization.xml");
		// The four parallel arrays give id, name, description and a flag. True yields
		// SINGLE_CARDINALITY, as the assertions below check.
		String removed = apply(xml, customization(xml).removeRoleDefinitions(new String[] { "tester" })[0]);
		String added = apply(removed, customization(removed).addRoleDefinitions(new String[] { "dev" }, new String[] { "Developer" }, new String[] { "Writes code" }, new boolean[] { true })[0]);
		IRole2[] roles = customization(added).getRoleDefinitions();
		assertEquals(1, roles.length);
		assertEquals("dev", roles[0].getId());
		assertEquals("Developer", roles[0].getRoleName());
		assertEquals(IRole.SINGLE_CARDINALITY, roles[0].getCardinality());

		// Used as the starting text when a customization is empty; edits splice into it like any
		// other text.
		String defaultXML = WriteableTeamCustomizationModel.getDefaultXML();
		WriteableTeamCustomizationModel model = customization(defaultXML);
		String granted = apply(defaultXML, model.grantTeamConfigurationPermissions("dev", ANY)[0]);
		// The returned paths are compared as strings.
		assertEquals(List.of("op~#_~#any"), customization(granted).getPermissions(2, null, "dev").stream().map(Object::toString).toList());
	}

	@Test
	public void iterationsFoundAndAdded() throws Exception {
		String xml = resource("specification.xml");
		WriteableProcessSpecificationModel model = specification(xml);
		// The iteration's offsets span its own element exactly, from the opening tag to the
		// closing tag in the parsed text.
		IterationConfiguration iteration = model.getIterationConfiguration(new ConfigurationPath("line_1~#_~#iteration_1"));
		String text = xml.substring(iteration.getStartOffset(), iteration.getEndOffset());
		assertTrue(text, text.startsWith("<iteration id=\"iteration_1\">") && text.endsWith("</iteration>"));
		assertNull(model.getIterationConfiguration(new ConfigurationPath("line_1~#_~#missing")));

		// Copies iteration_1, including its sprint_1 child, into line_2. The change is an
		// insertion at line_2's closing tag, so the copy becomes that line's last child.
		ProcessModelChange change = model.addIteration(new ConfigurationPath("line_2~#_~#iteration_1"), iteration);
		assertEquals(change.getStartOffset(), change.getEndOffset());
		assertEquals(xml.indexOf("</development-line>", xml.indexOf("\"line_2\"")), change.getStartOffset());
		String added = apply(xml, change);
		assertNotNull(specification(added).getIterationConfiguration(new ConfigurationPath("line_2~#_~#iteration_1~#_~#sprint_1")));
	}

	@Test
	public void configurationDataAddedReplacedAndRemoved() throws Exception {
		String xml = resource("specification.xml");
		// A model with no edits produces no change.
		assertNull(specification(xml).generateChangesForNewData());
		// Returns a single change, not an array. The content "<c/>" becomes a child of
		// configuration-data x.
		String added = apply(xml, specification(xml).changeConfigurationData("x", "<c/>", false));
		assertNotNull(specification(added).findElement(new String[] { "project-configuration", null, "data", null, "configuration-data", "x", "c", null }));
		// Replacing drops the old child c, and the true flag marks x as final.
		String replaced = apply(added, specification(added).changeConfigurationData("x", "<d/>", true));
		assertTrue(specification(replaced).getConfigurationData("x").isFinal());
		assertNull(specification(replaced).findElement(new String[] { "project-configuration", null, "data", null, "configuration-data", "x", "c", null }));
		// Removes only x; y stays. Removing x a second time returns null because nothing is left
		// to change.
		String removed = apply(replaced, specification(replaced).removeConfigurationData("x"));
		assertNull(specification(removed).getConfigurationData("x"));
		assertNotNull(specification(removed).getConfigurationData("y"));
		assertNull(specification(removed).removeConfigurationData("x"));
	}

	@Test
	public void malformedXmlIsReturnedByInitialize() {
		// An unclosed role-definitions element gives a non-null result, while an empty
		// specification parses without error.
		assertNotNull(new WriteableProcessSpecificationModel().initialize("<process-specification><role-definitions></process-specification>"));
		assertFalse(new WriteableProcessSpecificationModel().initialize("<process-specification/>") != null);
	}
}
