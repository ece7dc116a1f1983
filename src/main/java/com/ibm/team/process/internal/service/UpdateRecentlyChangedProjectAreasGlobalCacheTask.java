package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.service.IPostTransactionTask;
import com.ibm.team.repository.service.ServiceRegistry;

import org.eclipse.emf.ecore.EObject;

/**
 * After a save that changed project areas, records them in the shared cache of recently changed
 * project areas.
 */
public class UpdateRecentlyChangedProjectAreasGlobalCacheTask implements IPostTransactionTask {

	public void run(EObject[] parameters) throws Exception {
		// Every parameter must be a project area, or the cast throws ClassCastException. No
		// parameters give an empty array.
		IProjectArea[] areas = new IProjectArea[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			areas[i] = (IProjectArea) parameters[i];
		}
		// The service is looked up under its interface name.
		IProcessInternalServerService service = (IProcessInternalServerService) ServiceRegistry.getInstance().getService(IProcessInternalServerService.class.getName());
		service.updateRecentlyChangedProjectAreasGlobalCache(areas);
	}
}
