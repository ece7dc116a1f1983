/*
 * Wraps the servlet's dispatch to log each request's method and URI at debug level. Any
 * IOException, ServletException or RuntimeException thrown while handling is logged with that same
 * text and rethrown unchanged, so the container still sees the failure.
 */
package net.galbenia.ajax.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A servlet that logs the requests it serves, and the failures it does not handle.
 */
public class LoggingHttpServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * getClass() names the log after the concrete subclass. transient keeps the log out of the
	 * servlet's serialized form.
	 */
	private final transient Log log = LogFactory.getLog(getClass());

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (log.isDebugEnabled()) {
			log.debug(request.getMethod() + ' ' + request.getRequestURI());
		}
		try {
			super.service(request, response);
		} catch (IOException e) {
			log.error(request.getMethod() + ' ' + request.getRequestURI(), e);
			throw e;
		} catch (ServletException e) {
			log.error(request.getMethod() + ' ' + request.getRequestURI(), e);
			throw e;
		} catch (RuntimeException e) {
			log.error(request.getMethod() + ' ' + request.getRequestURI(), e);
			throw e;
		}
	}
}
