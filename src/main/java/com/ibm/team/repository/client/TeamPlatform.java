/*
 * Holds one process-wide repository service, which creates a TeamRepository the first time a URI
 * is requested and returns that same instance on later requests for it.
 */
package com.ibm.team.repository.client;

import com.ibm.team.repository.client.internal.TeamRepository;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The client side of the team platform: the repositories a client program (the admin command
 * line) logs in to.
 */
public final class TeamPlatform {

	private static final ITeamRepositoryService SERVICE = new ITeamRepositoryService() {

		// Insertion order makes getTeamRepositories list repositories in the order their URIs were
		// first requested; keys are the URIs exactly as passed.
		private final Map<String, ITeamRepository> repositories = new LinkedHashMap<String, ITeamRepository>();

		// Synchronizing the lookup and the insert means concurrent callers asking for one URI get
		// a single instance.
		public synchronized ITeamRepository getTeamRepository(String repositoryURI) {
			ITeamRepository repository = repositories.get(repositoryURI);
			if (repository == null) {
				repository = new TeamRepository(repositoryURI);
				repositories.put(repositoryURI, repository);
			}
			return repository;
		}

		public synchronized ITeamRepository[] getTeamRepositories() {
			return repositories.values().toArray(new ITeamRepository[repositories.size()]);
		}
	};

	private TeamPlatform() {
	}

	public static ITeamRepositoryService getTeamRepositoryService() {
		return SERVICE;
	}
}
