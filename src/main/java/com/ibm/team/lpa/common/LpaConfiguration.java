package com.ibm.team.lpa.common;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.lpa.common.services.internal.LpaResourceService;
import com.ibm.team.repository.service.IServerDescriptionService;

/**
 * The URLs and the storage area of the lifecycle-project application.
 */
public final class LpaConfiguration {

	/**
	 * The configuration property that holds the name of the storage area ProjectClient keeps
	 * projects in.
	 */
	public static final String STORAGE_AREA_NAME_PROPERTY = "com.ibm.team.lpa.storage.area.name"; //$NON-NLS-1$

	private LpaConfiguration() {
	}

	/**
	 * The public root of the application, such as https://host:9443/jts/lifecycle-project.
	 */
	public static String getLpaWebRootUrl() {
		// Needs LpaResourceService activated, since getInstance answers null until then.
		return LpaResourceService.getInstance().getService(IServerDescriptionService.class).getPublicUriRoot() + "/lifecycle-project"; //$NON-NLS-1$
	}

	/**
	 * The root services of this server, the team server of the application.
	 */
	public static RootServicesUtil getJfsRootServicesUtil() {
		return RootServicesUtil.instance(LpaResourceService.getInstance().getService(IServerDescriptionService.class).getPublicUriRoot() + "/rootservices"); //$NON-NLS-1$
	}

	/**
	 * The name goes in unencoded, so "Alpha" gives <root>/lifecycle-project/projects/Alpha. This
	 * URL is also the RDF subject Project writes and reads, so changing it hides projects already
	 * stored.
	 */
	public static String getProjectFrontsideUrl(String projectName) {
		return getLpaWebRootUrl() + "/projects/" + projectName; //$NON-NLS-1$
	}

	/**
	 * The JFS storage area that holds the projects.
	 */
	public static String getStorageAreaName() {
		return LpaResourceService.getInstance().getStringConfigProperty(STORAGE_AREA_NAME_PROPERTY);
	}
}
