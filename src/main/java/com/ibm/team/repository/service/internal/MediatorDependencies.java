package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

/**
 * What the mediator services need from the server: the database provider, the rewriter of their
 * SQL for that provider, the clock and the URL mapping service.
 */
public class MediatorDependencies {

	private final IDbProvider dbProvider;
	private final RepositoryQueryRewriter queryRewriter;
	private final ITimeService timeService;

	public MediatorDependencies(IDbProvider dbProvider, ITimeService timeService) {
		this.dbProvider = dbProvider;
		// Made once for the provider and shared by every mediator given these dependencies.
		this.queryRewriter = new RepositoryQueryRewriter(dbProvider);
		this.timeService = timeService;
	}

	public IDbProvider getDbProvider() {
		return dbProvider;
	}

	public RepositoryQueryRewriter getQueryRewriter() {
		return queryRewriter;
	}

	public ITimeService getTimeService() {
		return timeService;
	}

	/**
	 * The URL mapping service is looked up on each call, because it may start after the mediator
	 * services.
	 *
	 * @return the URL mapping service, or null if the server runs none
	 */
	public IJPIMappingService getJPIMappingService() {
		return (IJPIMappingService) ServiceRegistry.getInstance().getService(IJPIMappingService.class.getName());
	}
}
