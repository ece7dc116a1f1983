/*
 * Declares process work that the server performs itself: processing change events, checking the
 * server licence for expiration, and maintaining and reading a global cache of recently changed
 * project areas. It also gives access to the service context and deletes a process item locally,
 * optionally recursively, returning a change report.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import java.util.Map;

/**
 * The process service's work done by the server itself: change events, the licence expiration check, the recently changed project areas.
 */
public interface IProcessInternalServerService {

	void processChangeEvents();

	void checkServerLicenseExpiration();

	IProjectAreaHandle[] getRecentlyChangedProjectAreas(Map<String, String> localProjectAreaStateMap) throws TeamRepositoryException;

	void updateRecentlyChangedProjectAreasGlobalCache(IProjectArea[] changedProjectAreas) throws TeamRepositoryException;

	void cleanRecentlyChangedProjectAreasGlobalCache(long maxTimeMillis) throws TeamRepositoryException;

	void removeAllDataFromRecentlyChangedProjectAreasGlobalCache() throws TeamRepositoryException;

	com.ibm.team.process.internal.service.rest.IServiceContext getServiceContext();

	IItemChangeReport deleteProcessItemLocally(IProcessItemHandle processItemHandle, boolean recursively) throws TeamRepositoryException;
}
