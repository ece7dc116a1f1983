package com.ibm.team.lpa.app.templates.internal.xml;

import com.ibm.team.lpa.app.templates.internal.Template;
import com.ibm.team.lpa.app.templates.internal.model.Application;
import com.ibm.team.lpa.app.templates.internal.model.TemplateDescription;
import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.common.util.LPAServiceContext;
import com.ibm.team.lpa.common.util.RequestUtil;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The making of one template: the values its tasks share, the resources (applications, projects)
 * its elements name by id, the caller's locale and user, the wildcards (the request's query
 * parameters, written ${name} in the template) and the result.
 */
public class TemplateContext implements IExecutionContext {

	private final Map<String, Object> values = new HashMap<String, Object>();
	/**
	 * Ordered so getResources returns resources in registration order. Registering an id again
	 * replaces the earlier resource.
	 */
	private final Map<String, Object> resources = new LinkedHashMap<String, Object>();
	private final Locale locale;
	private final String currentUserId;
	private final Map<String, String> wildcards;
	private final JSONObject result = new JSONObject();
	private TemplateDescription templateDescription;

	public TemplateContext(HttpServletRequest request) throws UnsupportedEncodingException {
		this.locale = request.getLocale();
		this.currentUserId = LPAServiceContext.getCurrent().getUserId();
		this.wildcards = RequestUtil.getSingleValueQueryParams(request);
	}

	/**
	 * Synchronized because tasks on other threads, such as those AsyncTask starts, share this
	 * context.
	 */
	public synchronized Object getValue(String name) {
		return values.get(name);
	}

	public synchronized void setValue(String name, Object value) {
		values.put(name, value);
	}

	public Locale getLocales() {
		return locale;
	}

	public String getCurrentUserId() {
		return currentUserId;
	}

	public Map<String, String> getWildcards() {
		return wildcards;
	}

	public JSONObject getResult() {
		return result;
	}

	public TemplateDescription getTemplateDescription() {
		return templateDescription;
	}

	public void setTemplateDescription(TemplateDescription templateDescription) {
		this.templateDescription = templateDescription;
	}

	public synchronized void registerResource(String id, Object resource) {
		resources.put(id, resource);
	}

	public synchronized Object getResource(String id) {
		return resources.get(id);
	}

	/**
	 * Returns a new list, so callers may iterate it while others register resources.
	 */
	public synchronized <T> List<T> getResources(Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Object resource : resources.values()) {
			if (type.isInstance(resource))
				found.add(type.cast(resource));
		}
		return found;
	}

	public Collection<Application> getApplications() {
		return getResources(Application.class);
	}

	/**
	 * Registers the applications the template names (lpa:application elements under its root: id,
	 * name, rootServices, wildcards replaced).
	 */
	public void readApplications(Template template) {
		// getElementsByTagNameNS searches all descendants, not only direct children, in document
		// order. A later element with the same id replaces an earlier one.
		NodeList nodes = template.getDocument().getDocumentElement().getElementsByTagNameNS(Template.NS, "application"); //$NON-NLS-1$
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			registerResource(element.getAttribute("id"), new Application(replaceWildcards(element.getAttribute("name")), //$NON-NLS-1$ //$NON-NLS-2$
					URI.create(replaceWildcards(element.getAttribute("rootServices"))))); //$NON-NLS-1$
		}
	}

	/**
	 * The text with each ${name} of a wildcard replaced by its value.
	 */
	public String replaceWildcards(String text) {
		// For example, wildcards {host=srv} turn "${host}/jts" into "srv/jts". Unknown
		// placeholders stay. Each wildcard is one pass in map order, so a value that contains
		// another placeholder may or may not be replaced.
		for (Map.Entry<String, String> wildcard : wildcards.entrySet())
			text = text.replace("${" + wildcard.getKey() + '}', wildcard.getValue()); //$NON-NLS-1$
		return text;
	}
}
