/*
 * Serves an RDF/XML gadget catalog on GET, answering 406 when the Accept header rules that type
 * out and 401 while no front-side URL is known. Descriptors are cached per request locale in a
 * static map guarded by its own lock. Once a descriptor reports itself initialized, a matching
 * If-None-Match gets a bodiless 304. Otherwise the catalog is fetched for the front-side URL and
 * sent with its ETag and Vary: Accept-Language.
 */
package net.galbenia.ensemble.catalog;

import com.ibm.team.jfs.app.servlet.util.ServletRequestUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.servlets.LoggingHttpServlet;

/**
 * Servlet providing an RDF/XML formatted catalog of gadget resources
 */
public class GadgetCatalogServlet extends LoggingHttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * One descriptor per locale string, created on first request and kept for the life of the
	 * class; access to the map is synchronized on the map.
	 */
	private static HashMap<String, GadgetCatalogDescriptor> fGadgetCatalogRegistery = new HashMap<String, GadgetCatalogDescriptor>();
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (!ServletRequestUtil.isMimeTypeAcceptable(request,"application/rdf+xml", null)){
			String msg = "This resource is of type application/rdf+xml. This was not acceptable according to the Accept header.";
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, msg);
			return;
		}
		
		String frontsideUrl = BootstrapProperties.getFrontsideUrl();
		if (frontsideUrl == null) {
			String msg = "Unable to compute the host application's front-side URL. Please authenticate with the host application via the Web UI client first before invoking this service.";
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, msg);
			return;
		}
		
		Locale locale = request.getLocale();
		GadgetCatalogDescriptor descriptor = getGadgetDescriptor(locale);
		
		// Before initialization the ETag check is skipped, so such requests always get a full
		// body.
		if (descriptor.isInitalized()) {
			String etag = descriptor.getETag();
			String ifNoneMatch = request.getHeader("If-None-Match");

			// Only an exact string match counts, so "*" or a list of several tags falls through to
			// a full response.
			if (ifNoneMatch != null && ifNoneMatch.equals(etag)) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
		}
		
		String catalog = descriptor.getContent(frontsideUrl);
		// The ETag is read after getContent rather than reusing the one checked above.
		String etag = descriptor.getETag();
		
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType( "application/rdf+xml" );
		response.setCharacterEncoding("UTF-8");
		
		// the response entity may differ depending on the Accept-Language header. 
		// add the correct response header.
		response.setHeader("ETag", etag);
		response.setHeader("Vary", "Accept-Language");
		
		// begin writing response entity
		Writer writer = ServletUtil.negotiateWriter(request, response);
		try {
			writer.write( catalog );	
		} finally {
			// A failure while closing is swallowed, so it cannot replace an exception from the
			// write or fail a response already written.
			try {
				writer.close();
			} catch (IOException e) {
			}
		}		
	}
	
	private GadgetCatalogDescriptor getGadgetDescriptor(Locale locale){
		// The key is the locale's string form, for example "en_US", so each language, country and
		// variant combination gets its own descriptor.
		String localeKey = locale.toString();
		
		// Holding the lock across lookup and insert ensures concurrent first requests for one
		// locale share a single descriptor.
		synchronized (fGadgetCatalogRegistery) {
			GadgetCatalogDescriptor descriptor = fGadgetCatalogRegistery.get(localeKey);
			if (descriptor == null){
				descriptor = new GadgetCatalogDescriptor(locale);
				fGadgetCatalogRegistery.put(localeKey, descriptor);
			}
			
			return descriptor;
		}
		
	}
}
