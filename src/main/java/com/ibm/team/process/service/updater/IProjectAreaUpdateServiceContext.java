/*
 * Holds the repository services and the acting contributor that a project area updater receives
 * through setServiceContext. The updater reads items, content, queries and licenses through them
 * while it updates areas.
 */
package com.ibm.team.process.service.updater;

import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * The services and contributor a project area updater works with.
 */
public interface IProjectAreaUpdateServiceContext {

	IRepositoryItemService getItemService();

	IServiceContext getServiceContext();

	ILicenseService getLicenseService();

	IContentService getContentService();

	/**
	 * The contributor on whose behalf the update runs.
	 */
	IContributor getContributor();

	IQueryService getQueryService();
}
