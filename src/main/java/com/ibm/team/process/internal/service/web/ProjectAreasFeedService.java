/*
 * Serves a GET with an XML list of every project area whose archived flag is false. It queries the
 * matching handles with no practical limit, fetches the items in one call, and writes one element
 * per area. Each area's URL is built from the server's public URI root plus the area's UUID. A
 * TeamRepositoryException from the query, the fetch or the URI lookup is sent through
 * ServerHttpUtil as an error response instead of the list.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel.ProjectAreaQueryModel;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the project areas that are not archived as jp06:project-area elements: name, URL,
 * summary, modified date and who may read them.
 */
public class ProjectAreasFeedService extends TeamRawService implements IProjectAreasFeedService {

	/**
	 * The namespace bound to the jp06 prefix that every element and the name attribute use.
	 */
	private static final String JP06_NS = "http://galbenia.net/xmlns/prod/jazz/process/0.6/"; //$NON-NLS-1$

	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			ProjectAreaQueryModel model = ProjectAreaQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			query.filter(model.archived()._isFalse());
			// No query parameters are bound, and Integer.MAX_VALUE as the limit returns all
			// matching handles at once.
			List<?> handles = getService(IServerQueryService.class).queryItems(query, new Object[0], Integer.MAX_VALUE).getItemHandles();
			Object[] fetched = getService(IRepositoryItemService.class).fetchItems(handles.toArray(new IItemHandle[handles.size()]), null);
			// An area whose UUID is U gets the URL <public root>/process/project-areas/U.
			String root = getService(IServerDescriptionService.class).getPublicUriRoot() + "/process/project-areas/"; //$NON-NLS-1$
			// The content type is set before getWriter so the writer encodes in UTF-8, matching
			// the XML declaration.
			response.setContentType("application/xml;charset=UTF-8"); //$NON-NLS-1$
			Writer writer = response.getWriter();
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jp06:project-areas xmlns:jp06=\"" + JP06_NS + "\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
			for (Object item : fetched) {
				IProjectArea area = (IProjectArea) item;
				// The summary element is left out when the area has no description; the modified
				// value is the millisecond count from getTime, and the three access elements hold
				// true or false.
				writer.write("<jp06:project-area jp06:name=\"" + escape(area.getName()) + "\">" //$NON-NLS-1$ //$NON-NLS-2$
						+ "<jp06:url>" + root + area.getItemId().getUuidValue() + "</jp06:url>" //$NON-NLS-1$ //$NON-NLS-2$
						+ (area.getDescription() == null ? "" : "<jp06:summary>" + escape(area.getDescription().getSummary()) + "</jp06:summary>") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ "<jp06:modified>" + area.modified().getTime() + "</jp06:modified>" //$NON-NLS-1$ //$NON-NLS-2$
						+ "<jp06:public-access>" + area.isInternalPublic() + "</jp06:public-access>" //$NON-NLS-1$ //$NON-NLS-2$
						+ "<jp06:member-access>" + area.isInternalVisibleToMembers() + "</jp06:member-access>" //$NON-NLS-1$ //$NON-NLS-2$
						+ "<jp06:acl-access>" + area.isInternalVisibleToAccessList() + "</jp06:acl-access></jp06:project-area>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			writer.write("</jp06:project-areas>\n"); //$NON-NLS-1$
			writer.close();
		} catch (TeamRepositoryException e) {
			ServerHttpUtil.serializeError(request, response, e);
		}
	}

	private static String escape(String text) {
		// A null text becomes empty. "&" is replaced first so the entities added by the later
		// replacements are not escaped again: A<B & "C" becomes A&lt;B &amp; &quot;C&quot;.
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}
}
