/*
 * Turns the history feed, which an earlier step stored as a request attribute under HistoryFeed's
 * class name, into one JSON object with one item per feed entry and the feed's total size as the
 * count.
 */
package com.ibm.team.dashboard.service.internal.markers;

import com.ibm.team.dashboard.service.internal.markers.ViewHistoryService.HistoryEntry;
import com.ibm.team.dashboard.service.internal.markers.ViewHistoryService.HistoryFeed;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The view /WEB-INF/dashboard-internal/ViewHistoryJSON.jsp: the request's history feed as
 * {"count": all matching markers, "items": [the page's markers]}.
 */
public class ViewHistoryJSONView extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The attribute must be set before this view runs; this servlet reads it and never creates
		// a feed of its own.
		HistoryFeed feed = (HistoryFeed) request.getAttribute(HistoryFeed.class.getName());
		JSONArray items = new JSONArray();
		// Items keep the order of feed.entries, and each item's keys follow the entry's getters
		// one for one.
		for (HistoryEntry entry : feed.entries) {
			JSONObject item = new JSONObject();
			item.put("uri", entry.getURI()); //$NON-NLS-1$
			item.put("label", entry.getLabel()); //$NON-NLS-1$
			item.put("icon", entry.getIcon()); //$NON-NLS-1$
			item.put("type", entry.getType()); //$NON-NLS-1$
			item.put("application", entry.getApplication()); //$NON-NLS-1$
			item.put("project", entry.getProject()); //$NON-NLS-1$
			item.put("data", entry.getData()); //$NON-NLS-1$
			item.put("author", entry.getAuthor()); //$NON-NLS-1$
			item.put("email", entry.getEmail()); //$NON-NLS-1$
			items.add(item);
		}
		JSONObject result = new JSONObject();
		// The count comes from totalSize, not from the number of items built above, and is boxed
		// as a Long for the JSON object.
		result.put("count", Long.valueOf(feed.totalSize)); //$NON-NLS-1$
		result.put("items", items); //$NON-NLS-1$
		// The content type is set before getWriter is called, since the servlet writer takes its
		// charset from the content type at that moment.
		response.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
		result.serialize(response.getWriter());
	}
}
