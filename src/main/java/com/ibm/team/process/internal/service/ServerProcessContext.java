/*
 * A bundle of the process service, the item, content, license and query services, the acting
 * contributor, a process model cache and a REST service context, passed around as one object.
 * Every field is a final reference set once in the constructor and only read back through the
 * getters.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.internal.common.util.ProcessModelCache;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * The services, contributor and model cache a server process works with.
 */
public class ServerProcessContext {

	private final ProcessService fProcessService;
	private final IRepositoryItemService fItemService;
	private final IContentService fContentService;
	private final ILicenseService fLicenseService;
	private final IContributor fContributor;
	private final ProcessModelCache fModelCache;
	private final IQueryService fQueryService;
	private final IServiceContext fServiceContext;

	/**
	 * Arguments are stored as given, with no null checks, so a getter returns null for any value
	 * the caller left out.
	 */
	public ServerProcessContext(ProcessService processService, IRepositoryItemService itemService, IContentService contentService, ILicenseService licenseService,
			IContributor contributor, ProcessModelCache modelCache, IQueryService queryService, IServiceContext serviceContext) {
		fProcessService = processService;
		fItemService = itemService;
		fContentService = contentService;
		fLicenseService = licenseService;
		fContributor = contributor;
		fModelCache = modelCache;
		fQueryService = queryService;
		fServiceContext = serviceContext;
	}

	public ProcessService getProcessService() {
		return fProcessService;
	}

	public IRepositoryItemService getItemService() {
		return fItemService;
	}

	public IContentService getContentService() {
		return fContentService;
	}

	public ILicenseService getLicenseService() {
		return fLicenseService;
	}

	public IContributor getContributor() {
		return fContributor;
	}

	/**
	 * Returns the very cache instance that was passed in, so changes to it are seen by whoever
	 * else holds it.
	 */
	public ProcessModelCache getModelCache() {
		return fModelCache;
	}

	public IQueryService getQueryService() {
		return fQueryService;
	}

	public IServiceContext getServiceContext() {
		return fServiceContext;
	}
}
