package com.ibm.team.process.internal.common.model;

import com.ibm.team.process.common.IRole;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The read side of a process specification or team customization, parsed from its XML:
 * <pre>
 * &lt;process-specification&gt;
 *   &lt;role-definitions&gt;&lt;role-definition role-id="dev" description="..."/&gt;&lt;/role-definitions&gt;
 *   &lt;project-configuration&gt; (or &lt;team-configuration&gt; in a customization)
 *     &lt;data&gt;&lt;configuration-data id="..."&gt;...&lt;/configuration-data&gt;&lt;/data&gt;
 *     &lt;permissions&gt;&lt;role id="dev"&gt;&lt;operation id="..."/&gt;&lt;/role&gt;&lt;/permissions&gt;
 *   &lt;/project-configuration&gt;
 * &lt;/process-specification&gt;
 * </pre>
 * The role "default" holds every contributor. An operation no permissions element names is
 * permitted to all.
 */
public abstract class AbstractModel {

	public static final String DEFAULT_ROLE = "default"; //$NON-NLS-1$

	private final Document fDocument;
	private final List<IRole> fRoles = new ArrayList<IRole>();
	private final Map<String, Set<String>> fPermittedOperations = new HashMap<String, Set<String>>();
	private final Set<String> fConfiguredOperations = new HashSet<String>();
	private final Map<String, ConfigurationDataElement> fConfigurationData = new HashMap<String, ConfigurationDataElement>();

	protected AbstractModel(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			fDocument = builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		Element root = fDocument.getDocumentElement();
		for (Element definitions : children(root, "role-definitions")) { //$NON-NLS-1$
			for (Element definition : children(definitions, "role-definition")) { //$NON-NLS-1$
				fRoles.add(new Role(definition.getAttribute("role-id"), definition.getAttribute("description"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		for (Element configuration : children(root, getConfigurationElementName())) {
			for (Element data : children(configuration, "data")) { //$NON-NLS-1$
				for (Element element : children(data, "configuration-data")) { //$NON-NLS-1$
					fConfigurationData.put(element.getAttribute("id"), new ConfigurationDataElement(element)); //$NON-NLS-1$
				}
			}
			for (Element permissions : children(configuration, "permissions")) { //$NON-NLS-1$
				for (Element role : children(permissions, "role")) { //$NON-NLS-1$
					Set<String> operations = fPermittedOperations.get(role.getAttribute("id")); //$NON-NLS-1$
					if (operations == null) {
						operations = new HashSet<String>();
						fPermittedOperations.put(role.getAttribute("id"), operations); //$NON-NLS-1$
					}
					for (Element operation : children(role, "operation")) { //$NON-NLS-1$
						operations.add(operation.getAttribute("id")); //$NON-NLS-1$
						fConfiguredOperations.add(operation.getAttribute("id")); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/**
	 * @return the name of the element holding the configuration this model reads
	 */
	protected abstract String getConfigurationElementName();

	public IRole[] getRoles() {
		return fRoles.toArray(new IRole[fRoles.size()]);
	}

	public ConfigurationDataElement getConfigurationData(String id) {
		return fConfigurationData.get(id);
	}

	/**
	 * @return whether one of the roles may run the operation: it names the operation, or no role
	 *         does
	 */
	public boolean isPermitted(String operationId, String[] roleIds) {
		if (!fConfiguredOperations.contains(operationId)) {
			return true;
		}
		for (String roleId : roleIds) {
			Set<String> operations = fPermittedOperations.get(roleId);
			if (operations != null && operations.contains(operationId)) {
				return true;
			}
		}
		return false;
	}

	public Set<String> getPermittedOperations(String roleId) {
		Set<String> operations = fPermittedOperations.get(roleId);
		return operations != null ? operations : Collections.<String>emptySet();
	}

	public Document getDocument() {
		return fDocument;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(((Element) node).getTagName())) {
				result.add((Element) node);
			}
		}
		return result;
	}

	private static class Role implements IRole {
		private final String fId;
		private final String fDescription;

		Role(String id, String description) {
			fId = id;
			fDescription = description;
		}

		public String getId() {
			return fId;
		}

		public String getDescription() {
			return fDescription;
		}
	}
}
