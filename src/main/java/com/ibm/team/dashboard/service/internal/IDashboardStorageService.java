package com.ibm.team.dashboard.service.internal;

import com.ibm.team.dashboard.service.internal.jfs.DashboardResource;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

import org.apache.http.Header;

/**
 * Reads dashboards from their storage area.
 */
public interface IDashboardStorageService {

	/**
	 * @param uri the dashboard's name in its storage area
	 * @param headers request headers sent on to the storage, or null
	 */
	DashboardResource getDashboard(String uri, List<Header> headers) throws TeamRepositoryException;
}
