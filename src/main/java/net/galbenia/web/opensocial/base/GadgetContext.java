/*
 * Builds a per-request context pairing the request with an OpenSocial secure token, taken from the
 * "st" query parameter, else from "st" in the Referer URL, else from the "st" request parameter,
 * which may come from a POST body.
 */
package net.galbenia.web.opensocial.base;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.internal.util.URIUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GadgetContext {
	public final HttpServletRequest request;
	public final SecureToken token;

	private static final Log log = LogFactory.getLog(GadgetContext.class
			.getName());

	/**
	 * Package-private, so other packages must go through forRequest.
	 */
	GadgetContext(HttpServletRequest req) {
		String st = ServletUtil.queryParam(req, "st");

		if (st == null || "".equals(st)) {
			String referer = req.getHeader("Referer");
			if (referer != null)
				st = URIUtil.queryParam(referer, "st");
			if (st == null || "".equals(st)) {
				log
						.debug("Open Social secure token not found in Referer... falling back to 'st' POST parameter.");
				// Unlike the two lookups above, this one can also read form fields.
				st = req.getParameter("st");
				if (st == null)
					log
							.debug("Open Social secure token still not found. Dasboard viewlet may not work.");
				else
					log.debug("Open Social secure token found.");
			}
		}

		// The literal "undefined", like an empty value, is treated as no token, leaving token null.
		if ("undefined".equals(st) || st == null || "".equals(st))
			token = null;
		else
			token = SecureTokenService.instance().tokenForString(st);

		request = req;
	}

	public static GadgetContext forRequest(HttpServletRequest req) {
		return new GadgetContext(req);
	}

}
