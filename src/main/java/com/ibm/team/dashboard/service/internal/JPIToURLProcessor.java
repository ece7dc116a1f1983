package com.ibm.team.dashboard.service.internal;

import com.ibm.team.dashboard.service.internal.jfs.DashboardProcessor;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

/**
 * Maps the stored JPIs of a dashboard to the URLs they are reached by.
 */
public class JPIToURLProcessor implements DashboardProcessor.URIProcessor {

	private final IJPIMappingService mappingService;

	public JPIToURLProcessor(IJPIMappingService mappingService) {
		this.mappingService = mappingService;
	}

	/**
	 * jpiToUrl throws no checked exception here, so nothing is wrapped, unlike URLToJPIProcessor.
	 */
	public String process(String uri) {
		return mappingService.jpiToUrl(uri);
	}
}
