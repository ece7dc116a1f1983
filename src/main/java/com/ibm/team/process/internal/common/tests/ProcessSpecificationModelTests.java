/*
 * JUnit assertion helpers that walk a process model's permissions: role, then operation, then
 * nested action elements. A failed step stops the test with a message naming the missing role,
 * operation or action. assertCorrectActionGranted runs assertRole, then assertOperation, then one
 * findAction per path segment, each search starting from the element found before it.
 * assertActionsRevoked passes silently when the role or operation is absent. iterationPermissions
 * builds the element-name chain that AbstractModel.findElement resolves, and
 * TeamCustomizationModelTests calls it with a null development line id.
 */
package com.ibm.team.process.internal.common.tests;

import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.settings.OperationPermissionsConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsRoleElement;
import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;
import com.ibm.team.process.internal.common.util.ConfigurationPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;

import org.w3c.dom.Element;

/**
 * The asserts on the permissions of a process specification's model that other tests share.
 */
@SuppressWarnings("nls")
public class ProcessSpecificationModelTests {

	/**
	 * Fails when permissions is null, so the getRole call below is never made on null.
	 */
	public static PermissionsRoleElement assertRole(String roleId, PermissionsElement permissions) {
		Assert.assertNotNull("no permissions", permissions);
		PermissionsRoleElement role = permissions.getRole(roleId);
		Assert.assertNotNull("no permissions for role " + roleId, role);
		return role;
	}

	/**
	 * Does no null check on role, because its caller passes it the result of assertRole, which has
	 * already failed the test on null.
	 */
	public static OperationPermissionsConfiguration assertOperation(String operationId, PermissionsRoleElement role) {
		OperationPermissionsConfiguration operation = role.getOperation(operationId);
		Assert.assertNotNull("no permission for operation " + operationId, operation);
		return operation;
	}

	/**
	 * Asserts that the role may run the operation with the action path: each of its segments an
	 * action nested in the one before.
	 */
	public static void assertCorrectActionGranted(String roleId, String operationId, String actionPath, PermissionsElement permissions) {
		ProcessConfigurationElement element = assertOperation(operationId, assertRole(roleId, permissions));
		// A null or empty path gives no segments, so only the role and operation are checked. For
		// example, "build~#_~#deliver" splits into ["build", "deliver"].
		List<String> segments = actionPath == null || actionPath.length() == 0 ? new ArrayList<String>()
				: Arrays.asList(new ConfigurationPath(actionPath).getSegments());
		// Each segment is searched for only among the children of the element found for the
		// previous segment, so the actions must nest in path order.
		for (String segment : segments) {
			element = findAction(element, segment);
			Assert.assertNotNull("action " + segment + " of " + operationId + " not granted", element);
		}
	}

	/**
	 * Asserts that the role may run no action of the operation.
	 */
	public static void assertActionsRevoked(String roleId, String operationId, PermissionsElement permissions) {
		// A null permissions, a missing role or a missing operation all count as revoked, so none
		// of them fails the test.
		PermissionsRoleElement role = permissions == null ? null : permissions.getRole(roleId);
		OperationPermissionsConfiguration operation = role == null ? null : role.getOperation(operationId);
		if (operation != null) {
			// Only direct children are checked, and a child whose name is not "action" is ignored.
			for (Object child : operation.getChildElements()) {
				Assert.assertFalse("an action of " + operationId + " is still granted", "action".equals(((ProcessConfigurationElement) child).getName()));
			}
		}
	}

	/**
	 * @return the permissions of the iteration at the path in the development line, or null
	 */
	public static PermissionsElement getIterationPermissions(String developmentLineId, ConfigurationPath iterationPath, AbstractModel model) {
		return iterationPermissions(model, developmentLineId, iterationPath);
	}

	static PermissionsElement iterationPermissions(AbstractModel model, String developmentLineId, ConfigurationPath iterationPath) {
		// For line "main" and iteration path "i1~#_~#i2", the chain becomes [team-configuration,
		// null, development-line, main, iteration, i1, iteration, i2].
		List<String> chain = new ArrayList<String>(Arrays.asList("team-configuration", null, "development-line", developmentLineId));
		for (String segment : iterationPath.getSegments()) {
			chain.add("iteration");
			chain.add(segment);
		}
		Element iteration = model.findElement(chain.toArray(new String[chain.size()]));
		// Returns null when findElement finds no element, so callers must check the result before
		// asserting on permissions.
		return iteration == null ? null : new ProcessConfigurationElement(iteration).getPermissions();
	}

	private static ProcessConfigurationElement findAction(ProcessConfigurationElement parent, String id) {
		for (Object child : parent.getChildElements()) {
			ProcessConfigurationElement element = (ProcessConfigurationElement) child;
			// Matches on both the element name and its id attribute, and returns the first child
			// that matches.
			if ("action".equals(element.getName()) && id.equals(element.getAttribute("id"))) {
				return element;
			}
		}
		return null;
	}
}
