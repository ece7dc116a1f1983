package com.ibm.team.dashboard.service.internal;

import com.ibm.team.dashboard.service.internal.jfs.DashboardResource;
import com.ibm.team.dashboard.service.internal.registry.Template;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes new dashboards from templates. A template's ${name} is replaced by the variable's value
 * (XML-escaped), ${name:arg} by the value with its ${0} replaced by arg.
 */
public class DashboardFactory {

	/**
	 * Group 1 is the name, made of word characters and '-'. Group 2 is the argument after ':', up
	 * to the first '}'.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([\\w-]+)(?::([^}]*))?\\}"); //$NON-NLS-1$

	public DashboardResource newDashboard(Template template, Map<String, String> variables) {
		Matcher m = VARIABLE.matcher(template.getContent());
		StringBuffer content = new StringBuffer();
		while (m.find()) {
			String value = variables.get(m.group(1));
			if (value == null) {
				// Every named variable must be supplied; the first missing one fails the whole
				// dashboard.
				throw new IllegalArgumentException("The template names an unknown variable: " + m.group()); //$NON-NLS-1$
			}
			if (m.group(2) != null) {
				// The argument goes in before escaping, so it is escaped too: title "Hi ${0}" with
				// ${title:a<b} gives Hi a&lt;b.
				value = value.replace("${0}", m.group(2)); //$NON-NLS-1$
			}
			// '&' is escaped first, so the '&' of the later entities is not escaped twice.
			value = value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			// quoteReplacement keeps any '$' or '\' in the value literal.
			m.appendReplacement(content, Matcher.quoteReplacement(value));
		}
		m.appendTail(content);
		DashboardResource resource = new DashboardResource();
		resource.setContent(content.toString().getBytes(StandardCharsets.UTF_8));
		return resource;
	}
}
