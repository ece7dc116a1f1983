package com.ibm.team.process.service.updater;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Brings the project areas made from a process template up to date with a newer version of it;
 * contributed to the extension point com.ibm.team.process.service.projectAreaUpdaters.
 */
public abstract class AbstractProjectAreaUpdater {

	/**
	 * Null until setServiceContext is called; update implementations read it through
	 * getServiceContext, so it must be set before update runs.
	 */
	private IProjectAreaUpdateServiceContext fServiceContext;

	public void setServiceContext(IProjectAreaUpdateServiceContext serviceContext) {
		fServiceContext = serviceContext;
	}

	protected IProjectAreaUpdateServiceContext getServiceContext() {
		return fServiceContext;
	}

	public abstract void update(List<IProjectArea> projectAreas, IProgressMonitor monitor) throws TeamRepositoryException;
}
