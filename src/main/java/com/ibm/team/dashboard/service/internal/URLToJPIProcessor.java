/*
 * Turns each URL of a dashboard into its JPI through the JPI mapping service, for use with
 * DashboardProcessor.
 */
package com.ibm.team.dashboard.service.internal;

import com.ibm.team.dashboard.service.internal.jfs.DashboardProcessor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

/**
 * Maps the URLs of a dashboard to the JPIs it is stored with.
 */
public class URLToJPIProcessor implements DashboardProcessor.URIProcessor {

	private final IJPIMappingService mappingService;

	public URLToJPIProcessor(IJPIMappingService mappingService) {
		this.mappingService = mappingService;
	}

	public String process(String uri) {
		try {
			return mappingService.urlToJpi(uri);
		} catch (TeamRepositoryException e) {
			// process may throw no checked exception, so a failed mapping surfaces unchecked, with
			// the same message and cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
