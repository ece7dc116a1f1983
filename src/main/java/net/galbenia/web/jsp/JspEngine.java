package net.galbenia.web.jsp;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders the view at a path of the web app (such as /WEB-INF/…/View.jsp) for a request, through
 * the container's request dispatcher; the view reads what the caller put on the request.
 */
public class JspEngine {

	private JspEngine() {
	}

	public static void service(HttpServletRequest request, HttpServletResponse response, String path) throws ServletException, IOException {
		RequestDispatcher dispatcher = request.getRequestDispatcher(path);
		// The dispatcher can be null for a path the container cannot dispatch to. That is reported
		// as a ServletException.
		if (dispatcher == null) {
			throw new ServletException("No view at " + path); //$NON-NLS-1$
		}
		// forward fails if the response is already committed, so the caller must not flush output
		// before calling this.
		dispatcher.forward(request, response);
	}
}
