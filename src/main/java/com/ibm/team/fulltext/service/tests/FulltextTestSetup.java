package com.ibm.team.fulltext.service.tests;

import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import junit.extensions.TestSetup;
import junit.framework.Test;

/**
 * Runs the full-text tests of a suite on one start of the server.
 */
public class FulltextTestSetup extends TestSetup {

	private boolean fStartedServer;

	public FulltextTestSetup(Test test) {
		super(test);
	}

	@Override
	protected void setUp() throws Exception {
		// Records whether this setup started the server, so tearDown stops only a server it
		// started and leaves one already running.
		fStartedServer = AbstractRemoteServiceTestCase.startServer();
	}

	@Override
	protected void tearDown() throws Exception {
		if (fStartedServer) {
			AbstractRemoteServiceTestCase.stopServer();
		}
	}
}
