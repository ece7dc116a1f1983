/*
 * Holds the repository services, service context and contributor that a project area updater works
 * with, so they can be handed over as one object. The constructor takes all six values in a fixed
 * order and keeps them in final fields, and each getter returns its value unchanged. Nothing can
 * be replaced after construction.
 */
package com.ibm.team.process.internal.service.updater;

import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.updater.IProjectAreaUpdateServiceContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * The services and contributor a project area updater works with.
 */
public class ProjectAreaUpdateServiceContext implements IProjectAreaUpdateServiceContext {

	private final IRepositoryItemService fItemService;
	private final IServiceContext fServiceContext;
	private final ILicenseService fLicenseService;
	private final IContentService fContentService;
	private final IContributor fContributor;
	private final IQueryService fQueryService;

	/**
	 * Each argument is stored exactly as given, with no null check, so a null passed here comes
	 * back as null from the matching getter. Swapping two arguments of the same type would go
	 * unnoticed, so keep the parameter order.
	 */
	public ProjectAreaUpdateServiceContext(IRepositoryItemService itemService, IServiceContext serviceContext, ILicenseService licenseService, IContentService contentService,
			IContributor contributor, IQueryService queryService) {
		fItemService = itemService;
		fServiceContext = serviceContext;
		fLicenseService = licenseService;
		fContentService = contentService;
		fContributor = contributor;
		fQueryService = queryService;
	}

	public IRepositoryItemService getItemService() {
		return fItemService;
	}

	public IServiceContext getServiceContext() {
		return fServiceContext;
	}

	public ILicenseService getLicenseService() {
		return fLicenseService;
	}

	public IContentService getContentService() {
		return fContentService;
	}

	public IContributor getContributor() {
		return fContributor;
	}

	public IQueryService getQueryService() {
		return fQueryService;
	}
}
