/*
 * Gives each test a service context for the ADMIN user, installed before the test runs and
 * replaced by the previous context afterwards.
 */
package com.ibm.team.fulltext.service.tests.util;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

/**
 * The base of the server's full-text tests: each test calls the services as ADMIN.
 */
public abstract class FulltextTestCase extends AbstractRemoteServiceTestCase {

	private TeamServiceContext fSavedContext;

	public FulltextTestCase() {
		super();
	}

	public FulltextTestCase(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		TeamServiceContext context = new TeamServiceContext(null, null);
		context.setUserid("ADMIN"); //$NON-NLS-1$
		context.setContributorUUID(Contributor.ADMIN_UUID);
		context.setContributorRecordUUID(ContributorRecord.ADMIN_UUID);
		context.setContributorIdentities(new UUID[] { Contributor.ADMIN_UUID });
		context.setImpersonatingUser(true);
		// setCurrent returns the context it replaces, which tearDown puts back.
		fSavedContext = TeamServiceContext.setCurrent(context);
	}

	@Override
	protected void tearDown() throws Exception {
		// Restores the previous context before the superclass tears down, the reverse of the order
		// in setUp.
		TeamServiceContext.setCurrent(fSavedContext);
		super.tearDown();
	}
}
