package com.ibm.team.repository.service.internal;

/**
 * The settings of the servlet that serves the services: which paths are open to anonymous
 * requests, which calls are exempt from the cross-site request forgery check, and how users log
 * in.
 */
public interface IServletConfigurationService {

	/**
	 * Whether administrative access is allowed.
	 */
	boolean isAdminAccessAllowed();

	/**
	 * @param urlPath the path under the web app, without the leading slash, such as
	 *        <code>service/com.example.IService/x</code>
	 */
	boolean isAnonymousAccessAllowed(String urlPath);

	/**
	 * Whether a call of the method of the service class that changes data must be checked for
	 * cross-site request forgery.
	 */
	boolean shouldCheckForCSRF(Class<?> serviceClass, String methodName);

	/**
	 * Whether users log in through delegated authentication.
	 */
	boolean useDelegatedAuthentication();
}
