package com.ibm.team.process.internal.common.tests;

import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;
import com.ibm.team.process.internal.common.util.ConfigurationPath;

/**
 * The asserts on the permissions of a team customization's model that other tests share. A
 * customization's iterations lie under its one development line, which it names by no id.
 */
public class TeamCustomizationModelTests {

	/**
	 * Delegates unchanged: the checks are the same for a customization and a specification.
	 */
	public static void assertCorrectActionGranted(String roleId, String operationId, String actionPath, PermissionsElement permissions) {
		ProcessSpecificationModelTests.assertCorrectActionGranted(roleId, operationId, actionPath, permissions);
	}

	public static void assertActionsRevoked(String roleId, String operationId, PermissionsElement permissions) {
		ProcessSpecificationModelTests.assertActionsRevoked(roleId, operationId, permissions);
	}

	/**
	 * @return the permissions of the iteration at the path, or null
	 */
	public static PermissionsElement getIterationPermissions(ConfigurationPath iterationPath, AbstractModel model) {
		// Passes null as the development line id, in its slot in the element chain. The rest of
		// the chain is built as for a specification.
		return ProcessSpecificationModelTests.iterationPermissions(model, null, iterationPath);
	}
}
