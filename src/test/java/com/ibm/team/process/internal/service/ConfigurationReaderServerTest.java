/*
 * Checks two web configuration readers against a started server: the project area reader's
 * permissions for one role, and the permissions a team area inherits from its project area. The
 * test stores a project area whose process data holds the specification.xml test resource and
 * gives it one root team area. Both readers get a service context that takes peer services from
 * the server fixture. Every step runs inside asAdmin, so saves and reads are made as the
 * administrator.
 */
package com.ibm.team.process.internal.service;

import static com.ibm.team.process.internal.service.ProcessServiceTest.asAdmin;
import static com.ibm.team.process.internal.service.ProcessServiceTest.items;
import static com.ibm.team.process.internal.service.ProcessServiceTest.store;
import static com.ibm.team.process.internal.service.ProcessServiceTest.storeProjectArea;
import static com.ibm.team.process.internal.service.ProcessServiceTest.teamArea;
import static org.junit.Assert.assertEquals;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.rest.InheritedPermissionsDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationDTO;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.process.internal.service.web.InheritedPermissionsCalculator;
import com.ibm.team.process.internal.service.web.ProcessSpecificationEditingTest;
import com.ibm.team.process.internal.service.web.ProjectAreaConfigurationReader;
import com.ibm.team.repository.service.internal.ServerFixture;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The configuration readers on areas stored in a started server, their specification fetched
 * through the services the web UI process service hands them.
 */
public class ConfigurationReaderServerTest {

	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	/**
	 * Service context given to both readers: getPeerService asks the running server fixture for
	 * the service, the repository URL is null and is3xClient answers false.
	 */
	private static final IServiceContext CONTEXT = new IServiceContext() {
		public <T> T getPeerService(Class<T> clazz) {
			return ServerFixture.service(clazz);
		}

		public String getTeamRepositoryURL() {
			return null;
		}

		public boolean is3xClient() {
			return false;
		}
	};

	@Test
	public void permissionsOfAStoredSpecificationAndThoseATeamAreaInherits() throws Exception {
		asAdmin(() -> {
			// The stored area becomes a working copy so its process data can change; the
			// specification goes in under the 40 compiled-process key and is saved through the
			// item service, as the other fixtures are, not through the process service.
			IProjectArea alpha = (IProjectArea) storeProjectArea("WebModel").getWorkingCopy(); //$NON-NLS-1$
			alpha.getProcessData().put("com.ibm.team.internal.process.40.compiled.xml", store(ProcessSpecificationEditingTest.resource("specification.xml"))); //$NON-NLS-1$ //$NON-NLS-2$
			ITeamArea dev = teamArea(alpha, "Dev"); //$NON-NLS-1$
			// Dev is a root with no development line; the team area is saved before the project
			// area whose hierarchy names it, and both locals are replaced by the saved copies.
			alpha.getTeamAreaHierarchy().addRoot(dev, null);
			dev = (ITeamArea) items().saveItem(dev);
			alpha = (IProjectArea) items().saveItem(alpha);

			IProcessWebUIService.ParmsGetConfiguration parms = new IProcessWebUIService.ParmsGetConfiguration();
			parms.processAreaItemId = alpha.getItemId().getUuidValue();
			parms.context = 1;
			parms.roleId = "role1"; //$NON-NLS-1$
			// Role role1 in context 1 yields exactly one permission, operation op with action
			// modify; the HTTP test shows the same id format when op2 is granted with action path
			// any.
			PermissionConfigurationDTO[] permissions = new ProjectAreaConfigurationReader(null, CONTEXT).getPermissions(parms);
			assertEquals(1, permissions.length);
			assertEquals("op~#_~#modify", permissions[0].getId()); //$NON-NLS-1$

			IProcessWebUIService.ParmsGetInheritedPermissions inherited = new IProcessWebUIService.ParmsGetInheritedPermissions();
			// One active scope, context 2 with an empty id; the single-element boolean arrays
			// start false, so the permission there is neither defined nor final.
			inherited.activeScopeContexts = new int[] { 2 };
			inherited.activeScopeContextIds = new String[] { "" }; //$NON-NLS-1$
			inherited.activeScopePermissionDefined = new boolean[1];
			inherited.activeScopePermissionFinal = new boolean[1];
			inherited.operationId = "op"; //$NON-NLS-1$
			inherited.processAreaContext = 2;
			inherited.processAreaItemId = dev.getItemId().getUuidValue();
			inherited.roleId = "role2"; //$NON-NLS-1$
			// The result names where the permission comes from: the project area, with context 1,
			// its item id and the name WebModel, answering for context 2 with one permission, op
			// with action any, for role2.
			InheritedPermissionsDTO result = new InheritedPermissionsCalculator(inherited, CONTEXT).getInheritedPermissionResult();
			assertEquals(1, result.getProcessAreaContext());
			assertEquals(alpha.getItemId().getUuidValue(), result.getProcessAreaId());
			assertEquals("WebModel", result.getProcessAreaName()); //$NON-NLS-1$
			assertEquals(2, result.getContext());
			assertEquals(1, result.getPermissions().size());
			assertEquals("op~#_~#any", ((PermissionConfigurationDTO) result.getPermissions().get(0)).getId()); //$NON-NLS-1$
		});
	}
}
