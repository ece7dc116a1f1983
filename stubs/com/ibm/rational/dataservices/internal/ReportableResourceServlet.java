/*
 * Stand-in for the reportable REST framework com.ibm.rational.dataservices (the maker's, not served):
 * the servlet of /rpt/repository/*, written from the calls the reports service makes.
 */
package com.ibm.rational.dataservices.internal;

import com.ibm.rational.dataservices.IPagedProxy;
import com.ibm.rational.dataservices.IRegistrationCallback;
import com.ibm.rational.dataservices.IResource;
import com.ibm.rational.dataservices.IResourceSet;
import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;
import com.ibm.rational.dataservices.interfaces.IFieldDefinition;
import com.ibm.rational.dataservices.interfaces.IPropertyType;
import com.ibm.rational.dataservices.interfaces.IRelationshipType;
import com.ibm.rational.dataservices.interfaces.IRequestInfo;
import com.ibm.rational.dataservices.interfaces.IResourceRegistrar;
import com.ibm.rational.dataservices.interfaces.IResourceType;
import com.ibm.rational.dataservices.interfaces.IResourceTypeRegistry;
import com.ibm.rational.dataservices.interfaces.filter.IFilter;
import com.ibm.rational.dataservices.interfaces.filter.IRelationalOperator;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Answers GET /rpt/repository/&lt;resource&gt;[/&lt;type&gt;/&lt;field&gt;/&lt;value&gt;]?fields=… with the rows
 * of a resource declared in plugin.xml under {@value #EXTENSION_POINT} (&lt;resource name=""
 * class=""/&gt;). For each request the resource declares its types; the fields parameter
 * (&lt;resource&gt;/&lt;type&gt;[&lt;field&gt; &lt;op&gt; &lt;value&gt; and …]/(a|b|rel/(c))) is checked against them, and the
 * rows are written as XML nested like the fields, each with its URL as href, the root with the
 * URL of the next page.
 */
public class ReportableResourceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	static final String EXTENSION_POINT = "com.ibm.team.reports.service.reportableResource"; //$NON-NLS-1$

	private final Map<String, IResource> resources = new HashMap<String, IResource>();

	@Override
	public void init() throws ServletException {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			try {
				resources.put(element.getAttribute("name"), (IResource) element.createExecutableExtension("class")); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (CoreException e) {
				throw new ServletException("Could not create the resource " + element.getAttribute("name"), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getPathInfo() == null ? "" : request.getPathInfo(); //$NON-NLS-1$
		List<String> identifiers = new ArrayList<String>();
		for (String segment : path.split("/")) { //$NON-NLS-1$
			if (segment.length() > 0) {
				identifiers.add(segment);
			}
		}
		IResource resource = identifiers.isEmpty() ? null : resources.get(identifiers.get(0));
		if (resource == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
		try {
			RequestInfo reqInfo = new RequestInfo(request, identifiers);
			Registrar registrar = new Registrar();
			ResourceType root = registrar.declareResourceType(identifiers.get(0));
			resource.register(registrar, root, reqInfo);
			String fields = request.getParameter("fields"); //$NON-NLS-1$
			if (fields == null) {
				throw new ResourceErrorMessageException(400, "The fields parameter is missing"); //$NON-NLS-1$
			}
			Field rootField = new FieldParser(fields, registrar).parse();
			if (!rootField.name.equals(root.getName()) || rootField.children.size() != 1) {
				throw new ResourceErrorMessageException(400, "The fields must name one type of " + root.getName() + ": " + fields); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Field typeField = rootField.children.get(0);
			check(root, typeField);
			String next = resource instanceof IPagedProxy ? ((IPagedProxy) resource).getNextPageURL(reqInfo) : null;
			IResourceSet rows = resource.getResources(reqInfo, typeField, typeField.filter, typeField.getChildren());
			xml.append('<').append(root.getName());
			if (next != null) {
				attribute(xml, "href", next); //$NON-NLS-1$
			}
			xml.append(">\n"); //$NON-NLS-1$
			writeRows(xml, typeField, rows);
			xml.append("</").append(root.getName()).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (ResourceErrorMessageException e) {
			log(e.getMessage(), e);
			response.setStatus(e.getStatus());
			response.setContentType("text/plain; charset=UTF-8"); //$NON-NLS-1$
			response.getWriter().write(String.valueOf(e.getMessage()));
			return;
		}
		response.setContentType("application/xml; charset=UTF-8"); //$NON-NLS-1$
		response.getWriter().write(xml.toString());
	}

	/**
	 * Checks the fields asked for against the declared properties and relationships.
	 */
	private static void check(ResourceType type, Field field) throws ResourceErrorMessageException {
		IRelationshipType relationship = type.findRelationshipType(field.name, true);
		if (relationship == null) {
			if (!type.hasProperty(field.name) || !field.children.isEmpty()) {
				throw new ResourceErrorMessageException(400, "Unknown field " + field.name + " of " + type.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return;
		}
		ResourceType related = (ResourceType) relationship.getRelatedResourceType();
		for (Field child : field.children) {
			check(related, child);
		}
		if (field.filter != null) {
			for (IRelationalOperator condition : field.filter.getConditions()) {
				check(related, (Field) condition.getField());
			}
		}
	}

	private static void writeRows(StringBuilder xml, Field field, IResourceSet rows) throws ResourceErrorMessageException {
		if (rows == null) {
			return;
		}
		while (rows.next()) {
			xml.append('<').append(field.name);
			String url = rows.getURL();
			if (url != null) {
				attribute(xml, "href", url); //$NON-NLS-1$
			}
			xml.append('>');
			for (Field child : field.children) {
				Object value = rows.getFieldValue(child);
				if (value instanceof IResourceSet) {
					writeRows(xml, child, (IResourceSet) value);
				} else if (value != null) {
					xml.append('<').append(child.name).append('>').append(escape(String.valueOf(value))).append("</").append(child.name).append('>'); //$NON-NLS-1$
				}
			}
			xml.append("</").append(field.name).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static void attribute(StringBuilder xml, String name, String value) {
		xml.append(' ').append(name).append("=\"").append(escape(value)).append('"'); //$NON-NLS-1$
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	private static final class RequestInfo implements IRequestInfo {

		private final Map<String, String> parameters = new LinkedHashMap<String, String>();
		private final List<String> identifiers;
		private final String url;
		private final Date modifiedSince;

		RequestInfo(HttpServletRequest request, List<String> identifiers) throws ResourceErrorMessageException {
			for (Object name : request.getParameterMap().keySet()) {
				parameters.put((String) name, request.getParameter((String) name));
			}
			this.identifiers = identifiers;
			this.url = request.getRequestURL().toString();
			String since = parameters.get("modifiedsince"); //$NON-NLS-1$
			try {
				modifiedSince = since == null ? null : new Date(OffsetDateTime.parse(since).toInstant().toEpochMilli());
			} catch (DateTimeParseException e) {
				throw new ResourceErrorMessageException(400, "Invalid modifiedsince: " + since); //$NON-NLS-1$
			}
		}

		public Object getParameterValue(String name) {
			return parameters.get(name);
		}

		public int getParameterValue_int(String name, int defaultValue) {
			String value = parameters.get(name);
			try {
				return value == null ? defaultValue : Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}

		public Map<String, String> getParameters() {
			return parameters;
		}

		public List<String> getResourceIdentifiers() {
			return identifiers;
		}

		public Date getIfModifiedSince() {
			return modifiedSince;
		}

		public String getResourceUrl() {
			return url;
		}
	}

	private static class Named implements IPropertyType {

		final String name;

		Named(String name) {
			this.name = name;
		}

		public void setShouldLookupLocalizedName(boolean lookup) {
			// names are shown as declared
		}
	}

	private static final class Relationship extends Named implements IRelationshipType {

		private final ResourceType related;

		Relationship(String name, ResourceType related) {
			super(name);
			this.related = related;
		}

		public IResourceType getRelatedResourceType() {
			return related;
		}

		public void setXMLRelationshipGenerationType(XMLRelationshipGenerationType type) {
			// related rows are always written nested in the row
		}
	}

	private static final class ResourceType extends Named implements IResourceType {

		private final ResourceType parent;
		private IRegistrationCallback callback;
		private final Registrar registrar;
		private final Map<String, Named> properties = new HashMap<String, Named>();

		ResourceType(Registrar registrar, ResourceType parent, String name, IRegistrationCallback callback) {
			super(name);
			this.registrar = registrar;
			this.parent = parent;
			this.callback = callback;
		}

		public String getName() {
			return name;
		}

		/**
		 * Runs the registration callback the first time the type's details are needed.
		 */
		private void details() throws ResourceErrorMessageException {
			if (callback != null) {
				IRegistrationCallback c = callback;
				callback = null;
				c.registerDetails(registrar, this, null);
			}
		}

		boolean hasProperty(String name) throws ResourceErrorMessageException {
			details();
			return properties.get(name) != null && !(properties.get(name) instanceof Relationship) || (parent != null && parent.hasProperty(name));
		}

		public IRelationshipType findRelationshipType(String name, boolean inherited) {
			try {
				details();
			} catch (ResourceErrorMessageException e) {
				throw new IllegalStateException(e);
			}
			Named named = properties.get(name);
			if (named instanceof Relationship) {
				return (Relationship) named;
			}
			return inherited && parent != null ? parent.findRelationshipType(name, true) : null;
		}
	}

	private static final class Registrar implements IResourceRegistrar, IResourceTypeRegistry {

		private final Map<String, ResourceType> types = new HashMap<String, ResourceType>();
		private ResourceType root;

		public IResourceType findResourceType(String name) {
			return types.get(name);
		}

		public ResourceType declareResourceType(String name) {
			return declareResourceType(null, name, null);
		}

		public ResourceType declareResourceType(IResourceType parent, String name, IRegistrationCallback callback) {
			ResourceType type = new ResourceType(this, (ResourceType) parent, name, callback);
			types.put(name, type);
			if (root == null) {
				root = type;
			}
			return type;
		}

		public IPropertyType declarePropertyType(IResourceType resourceType, String name, String xmlType) {
			Named property = new Named(name);
			((ResourceType) resourceType).properties.put(name, property);
			return property;
		}

		public IRelationshipType declareRelationship(IResourceType resourceType, String name, IResourceType relatedType, int lowerBound, int upperBound) {
			Relationship relationship = new Relationship(name, (ResourceType) relatedType);
			((ResourceType) resourceType).properties.put(name, relationship);
			return relationship;
		}

		public void declareXMLAttribute_URL(IResourceType resourceType) {
			// every row with a URL carries it as href
		}

		public IResourceType getRootResourceType() {
			return root;
		}
	}

	private static final class Field implements IFieldDefinition, IFilter, IRelationalOperator {

		final String name;
		final Registrar registry;
		final List<Field> children = new ArrayList<Field>();
		Field filter;
		final List<IRelationalOperator> conditions = new ArrayList<IRelationalOperator>();
		RelationalOperator operator;
		String value;

		Field(String name, Registrar registry) {
			this.name = name;
			this.registry = registry;
		}

		public String getSimpleName() {
			return name;
		}

		public IResourceTypeRegistry getTypeContainer() {
			return registry;
		}

		public List<IFieldDefinition> getChildren() {
			return new ArrayList<IFieldDefinition>(children);
		}

		public IFilter getFilter() {
			return filter;
		}

		public List<IRelationalOperator> getConditions() {
			return conditions;
		}

		public IFieldDefinition getField() {
			return this;
		}

		public RelationalOperator getOperator() {
			return operator;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Reads path := name [ '[' conditions ']' ] [ '/' ( '(' path ( '|' path )* ')' | path ) ].
	 */
	private static final class FieldParser {

		private static final Pattern CONDITION = Pattern.compile("\\s*([^\\s=!<>]+)\\s*(!=|<=|>=|=|<|>)\\s*(.*?)\\s*"); //$NON-NLS-1$

		private final String text;
		private final Registrar registry;
		private int pos;

		FieldParser(String text, Registrar registry) {
			this.text = text;
			this.registry = registry;
		}

		Field parse() throws ResourceErrorMessageException {
			Field field = path();
			if (pos != text.length()) {
				throw error();
			}
			return field;
		}

		private Field path() throws ResourceErrorMessageException {
			int start = pos;
			while (pos < text.length() && "/[]()|".indexOf(text.charAt(pos)) < 0) { //$NON-NLS-1$
				pos++;
			}
			if (pos == start) {
				throw error();
			}
			Field field = new Field(text.substring(start, pos).trim(), registry);
			if (pos < text.length() && text.charAt(pos) == '[') {
				field.filter = conditions(field);
			}
			if (pos < text.length() && text.charAt(pos) == '/') {
				pos++;
				if (pos < text.length() && text.charAt(pos) == '(') {
					do {
						pos++;
						field.children.add(path());
					} while (pos < text.length() && text.charAt(pos) == '|');
					if (pos >= text.length() || text.charAt(pos++) != ')') {
						throw error();
					}
				} else {
					field.children.add(path());
				}
			}
			return field;
		}

		private Field conditions(Field owner) throws ResourceErrorMessageException {
			int end = pos + 1;
			boolean quoted = false;
			while (end < text.length() && (quoted || text.charAt(end) != ']')) {
				quoted ^= text.charAt(end) == '\'';
				end++;
			}
			if (end >= text.length()) {
				throw error();
			}
			Field filter = new Field(owner.name, registry);
			for (String part : text.substring(pos + 1, end).split("(?i)\\s+and\\s+(?=(?:[^']*'[^']*')*[^']*$)")) { //$NON-NLS-1$
				Matcher m = CONDITION.matcher(part);
				if (!m.matches()) {
					throw error();
				}
				Field condition = new Field(m.group(1), registry);
				condition.operator = Arrays.stream(IRelationalOperator.RelationalOperator.values()).filter(o -> o.getSymbol().equals(m.group(2))).findFirst().get();
				String v = m.group(3);
				condition.value = v.length() >= 2 && v.startsWith("'") && v.endsWith("'") ? v.substring(1, v.length() - 1) : v; //$NON-NLS-1$ //$NON-NLS-2$
				filter.conditions.add(condition);
			}
			pos = end + 1;
			return filter;
		}

		private ResourceErrorMessageException error() {
			return new ResourceErrorMessageException(400, "Invalid fields at " + pos + ": " + text); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
