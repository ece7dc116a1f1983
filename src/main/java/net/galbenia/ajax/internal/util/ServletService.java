/*
 * Registers and unregisters servlets with the OSGi HTTP service by passing each operation to
 * OSGiServices.runWithService as a callback that receives the service.
 */
package net.galbenia.ajax.internal.util;

import javax.servlet.Servlet;

import org.osgi.service.http.HttpService;

public class ServletService {

	public static void registerServlet( final String path, final Servlet servlet ) {
		OSGiServices.runWithService( HttpService.class, new OSGiServices.Runner<HttpService>() {
			public void run( HttpService service ) throws Exception {
				// Null init parameters and a null HTTP context, so the HttpService uses its
				// default context.
				service.registerServlet( path, servlet, null, null );
			}
		}, true );
	}

	public static void unregisterServlet( final String path ) {
		OSGiServices.runWithService( HttpService.class, new OSGiServices.Runner<HttpService>() {
			public void run( HttpService service ) throws Exception {
				service.unregister(path);
			}
		}, true );
	}

}
