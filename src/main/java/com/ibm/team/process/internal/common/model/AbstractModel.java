package com.ibm.team.process.internal.common.model;

import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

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

	/**
	 * The role every contributor holds. isPermitted gives it no special weight, so callers must
	 * list it in roleIds for it to count.
	 */
	public static final String DEFAULT_ROLE = "default"; //$NON-NLS-1$

	private Document fDocument;
	private final List<IRole> fRoles = new ArrayList<IRole>();
	/**
	 * Maps a role id to the operations it names, merged over every permissions element of every
	 * configuration element read.
	 */
	private final Map<String, Set<String>> fPermittedOperations = new HashMap<String, Set<String>>();
	/**
	 * Every operation some role names; an operation outside this set is permitted to all.
	 */
	private final Set<String> fConfiguredOperations = new HashSet<String>();
	/**
	 * Keyed by the id attribute; a later element with the same id replaces an earlier one.
	 */
	private final Map<String, ConfigurationDataElement> fConfigurationData = new HashMap<String, ConfigurationDataElement>();

	/**
	 * A source that does not parse fails construction with IllegalArgumentException, with the
	 * parser's exception as its cause.
	 */
	protected AbstractModel(String xml) {
		Exception exception = initialize(xml);
		if (exception != null) {
			throw new IllegalArgumentException(exception.getMessage(), exception);
		}
	}

	/**
	 * A model to be {@link #initialize(String) initialized} later.
	 */
	protected AbstractModel() {
	}

	/**
	 * Parses the source; with the generator's directive
	 * {@link ElementBuilderDirectives#COMPUTE_ELEMENT_OFFSETS} it also notes where each element
	 * stands in the text, so edits can be returned as changes of the text.
	 * 
	 * @return the exception that made the source unreadable, or null
	 */
	public Exception initialize(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities and external DTDs are off, so parsing never reads beyond the given
			// text. A parser that does not know one of these features throws, and that exception
			// is returned.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			DocumentBuilder builder = factory.newDocumentBuilder();
			fDocument = builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			// On failure nothing else is set: the text, offsets, roles and tables stay as they
			// were.
			return e;
		}
		fCurrentDocument = new org.eclipse.jface.text.Document(xml);
		ModelGenerator generator = createModelGenerator();
		// Offsets are only computed under the directive. Without them, any edit that changes
		// something throws IllegalStateException in getOffsets.
		if (Boolean.TRUE.equals(generator.getDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS))) {
			fOffsets = generator.computeElementOffsets(xml);
		}
		Element root = fDocument.getDocumentElement();
		// Roles keep document order, and a repeated role-id yields two entries.
		for (Element definitions : children(root, "role-definitions")) { //$NON-NLS-1$
			for (Element definition : children(definitions, "role-definition")) { //$NON-NLS-1$
				fRoles.add(new Role(definition.getAttribute("role-id"), definition.getAttribute("description"), definition)); //$NON-NLS-1$ //$NON-NLS-2$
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
					// A role named in several permissions elements gets the union of their
					// operations.
					Set<String> operations = fPermittedOperations.get(role.getAttribute("id")); //$NON-NLS-1$
					if (operations == null) {
						operations = new HashSet<String>();
						fPermittedOperations.put(role.getAttribute("id"), operations); //$NON-NLS-1$
					}
					// A role element without operations still gets an empty set, so it permits
					// nothing.
					for (Element operation : children(role, "operation")) { //$NON-NLS-1$
						operations.add(operation.getAttribute("id")); //$NON-NLS-1$
						fConfiguredOperations.add(operation.getAttribute("id")); //$NON-NLS-1$
					}
				}
			}
		}
		return null;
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
		// An operation no role names is open to every caller, even with no role ids. Example: when
		// dev names only op1, op2 is permitted to anyone, and op1 only when roleIds holds dev.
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

	public Document getDocument() {
		return fDocument;
	}

	//
	// Editing. Each edit is worked on a copy of the element it changes and returned as a change
	// of the text this model was initialized from: the copy's XML replaces the element's text.
	// Scopes (the contexts of AbstractConfigurationReader.Context): 1 the project configuration,
	// 2 the team configuration, 3 a development line (timeline) in it, 4 an iteration type in it,
	// 5 an iteration, by its path of development line and iteration ids.
	//

	private org.eclipse.jface.text.Document fCurrentDocument;
	/**
	 * Keyed by elements of fDocument; copies made by edit have no entry, so edit looks up the
	 * original.
	 */
	private Map<Element, int[]> fOffsets;
	private ExtensionDTO[] fProjectPermissions;
	private ExtensionDTO[] fTeamPermissions;

	/**
	 * Called from initialize. Under the String constructor, a subclass override runs before the
	 * subclass's own fields and constructor body are set up.
	 */
	protected ModelGenerator createModelGenerator() {
		return new ModelGenerator(this);
	}

	/**
	 * @return the text this model was initialized from
	 */
	public org.eclipse.jface.text.Document getCurrentDocument() {
		return fCurrentDocument;
	}

	public IRole2[] getRoleDefinitions() {
		return fRoles.toArray(new IRole2[fRoles.size()]);
	}

	/**
	 * The project operations and actions the process extensions declare, as the web UI lists them.
	 */
	public void setProjectPermissions(ExtensionDTO[] permissions) {
		fProjectPermissions = permissions;
	}

	public void setTeamPermissions(ExtensionDTO[] permissions) {
		fTeamPermissions = permissions;
	}

	public ProcessModelChange[] grantTeamConfigurationPermissions(String roleId, ConfigurationPath[] paths) {
		return grant(2, null, roleId, paths);
	}

	public ProcessModelChange[] grantDevelopmentLinePermissions(String developmentLineId, String roleId, ConfigurationPath[] paths) {
		return grant(3, developmentLineId, roleId, paths);
	}

	public ProcessModelChange[] grantIterationTypePermissions(String iterationTypeId, String roleId, ConfigurationPath[] paths) {
		return grant(4, iterationTypeId, roleId, paths);
	}

	/**
	 * @param iterationPath the development line's id, then the ids of the iterations down to
	 *            the one changed
	 */
	public ProcessModelChange[] grantIterationPermissions(String developmentLineId, ConfigurationPath iterationPath, String roleId, ConfigurationPath[] paths) {
		// The scope is found from iterationPath alone, whose first segment is the development
		// line.
		return grant(5, iterationPath.toString(), roleId, paths);
	}

	/**
	 * @param clearOverride whether the role's permissions are dropped from the scope altogether,
	 *            so the scope no longer overrides the enclosing one for the role
	 */
	public ProcessModelChange[] revokeTeamConfigurationPermissions(String roleId, ConfigurationPath[] paths, boolean clearOverride) {
		return revoke(2, null, roleId, paths, clearOverride);
	}

	public ProcessModelChange[] revokeDevelopmentLinePermissions(String developmentLineId, String roleId, ConfigurationPath[] paths, boolean clearOverride) {
		return revoke(3, developmentLineId, roleId, paths, clearOverride);
	}

	public ProcessModelChange[] revokeIterationTypePermissions(String iterationTypeId, String roleId, ConfigurationPath[] paths, boolean clearOverride) {
		return revoke(4, iterationTypeId, roleId, paths, clearOverride);
	}

	public ProcessModelChange[] revokeIterationPermissions(String developmentLineId, ConfigurationPath iterationPath, String roleId, ConfigurationPath[] paths, boolean clearOverride) {
		return revoke(5, iterationPath.toString(), roleId, paths, clearOverride);
	}

	public ProcessModelChange[] changeTeamConfigurationOperation(String roleId, String operationId, Boolean isFinal, String explanation) {
		return changeOperation(2, null, roleId, operationId, isFinal, explanation);
	}

	public ProcessModelChange[] changeDevelopmentLineOperation(String developmentLineId, String roleId, String operationId, Boolean isFinal, String explanation) {
		return changeOperation(3, developmentLineId, roleId, operationId, isFinal, explanation);
	}

	public ProcessModelChange[] changeIterationTypeOperation(String iterationTypeId, String roleId, String operationId, Boolean isFinal, String explanation) {
		return changeOperation(4, iterationTypeId, roleId, operationId, isFinal, explanation);
	}

	public ProcessModelChange[] changeIterationOperation(String developmentLineId, ConfigurationPath iterationPath, String roleId, String operationId, Boolean isFinal, String explanation) {
		return changeOperation(5, iterationPath.toString(), roleId, operationId, isFinal, explanation);
	}

	public ProcessModelChange[] updateTeamConfigurationBehavior(String roleId, ConfigurationPath[] paths, Boolean enabled, Boolean isFinal, String[] names, String[] descriptions, Boolean[] optionals, String[] namespaces, String[] xmlContents) {
		return updateBehavior(2, null, roleId, paths, enabled, isFinal, names, descriptions, optionals, namespaces, xmlContents);
	}

	public ProcessModelChange[] updateDevelopmentLineBehavior(String developmentLineId, String roleId, ConfigurationPath[] paths, Boolean enabled, Boolean isFinal, String[] names, String[] descriptions, Boolean[] optionals, String[] namespaces, String[] xmlContents) {
		return updateBehavior(3, developmentLineId, roleId, paths, enabled, isFinal, names, descriptions, optionals, namespaces, xmlContents);
	}

	public ProcessModelChange[] updateIterationTypeBehavior(String iterationTypeId, String roleId, ConfigurationPath[] paths, Boolean enabled, Boolean isFinal, String[] names, String[] descriptions, Boolean[] optionals, String[] namespaces, String[] xmlContents) {
		return updateBehavior(4, iterationTypeId, roleId, paths, enabled, isFinal, names, descriptions, optionals, namespaces, xmlContents);
	}

	/**
	 * @param iterationPath the development line's id, then the iteration ids, joined as a
	 *            {@link ConfigurationPath}
	 */
	public ProcessModelChange[] updateIterationBehavior(String iterationPath, String roleId, ConfigurationPath[] paths, Boolean enabled, Boolean isFinal, String[] names, String[] descriptions, Boolean[] optionals, String[] namespaces, String[] xmlContents) {
		return updateBehavior(5, iterationPath, roleId, paths, enabled, isFinal, names, descriptions, optionals, namespaces, xmlContents);
	}

	/**
	 * @return the element names and ids from the root down to the scope's element
	 */
	public static String[] getScopeChain(int scope, String scopeId) {
		// The chain alternates element name and id, and a null id matches the first element of
		// that name. For scopes 3 and 4, a null scopeId matches the first development line or
		// iteration type.
		switch (scope) {
		case 1:
			return new String[] { "project-configuration", null }; //$NON-NLS-1$
		case 2:
			return new String[] { "team-configuration", null }; //$NON-NLS-1$
		case 3:
			return new String[] { "team-configuration", null, "development-line", scopeId }; //$NON-NLS-1$ //$NON-NLS-2$
		case 4:
			return new String[] { "team-configuration", null, "iteration-type", scopeId }; //$NON-NLS-1$ //$NON-NLS-2$
		case 5:
			// Example: segments [dl, i1, i2] give team-configuration, null, development-line, dl,
			// iteration, i1, iteration, i2.
			String[] segments = new ConfigurationPath(scopeId).getSegments();
			List<String> chain = new ArrayList<String>();
			chain.add("team-configuration"); //$NON-NLS-1$
			chain.add(null);
			chain.add("development-line"); //$NON-NLS-1$
			chain.add(segments[0]);
			for (int i = 1; i < segments.length; i++) {
				chain.add("iteration"); //$NON-NLS-1$
				chain.add(segments[i]);
			}
			return chain.toArray(new String[chain.size()]);
		default:
			throw new IllegalArgumentException(String.valueOf(scope));
		}
	}

	/**
	 * @return the team configuration, or null when the model has none
	 */
	public com.ibm.team.process.internal.common.model.specification.TeamConfigurationElement getTeamConfiguration() {
		Element element = findElement(new String[] { "team-configuration", null }); //$NON-NLS-1$
		return element == null ? null : new com.ibm.team.process.internal.common.model.specification.TeamConfigurationElement(element);
	}

	/**
	 * @return the element at the end of the chain, or null when one on the way is missing
	 */
	public Element findElement(String[] chain) {
		Element element = fDocument.getDocumentElement();
		// The chain must have even length. The walk returns null at the first missing link, and an
		// empty chain gives the root.
		for (int i = 0; element != null && i < chain.length; i += 2) {
			element = child(element, chain[i], chain[i + 1]);
		}
		return element;
	}

	/**
	 * @return the permitted paths of the role in the scope (operation, then its actions down to
	 *         the innermost), or null when the scope does not name the role
	 */
	public List<ConfigurationPath> getPermissions(int scope, String scopeId, String roleId) {
		// Null means the scope has no element for the role; an empty list means the role is there
		// with no operations.
		Element role = findElement(concat(getScopeChain(scope, scopeId), "permissions", null, "role", roleId)); //$NON-NLS-1$ //$NON-NLS-2$
		if (role == null) {
			return null;
		}
		List<ConfigurationPath> result = new ArrayList<ConfigurationPath>();
		for (Element operation : children(role, "operation")) { //$NON-NLS-1$
			collectActions(operation, new ConfigurationPath(operation.getAttribute("id")), result); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Only leaves are collected: an operation with actions yields one path per innermost action
	 * and none of its own. Example: op holding a, which holds b and c, gives [op, a, b] and [op,
	 * a, c].
	 */
	private void collectActions(Element element, ConfigurationPath path, List<ConfigurationPath> result) {
		List<Element> actions = children(element, "action"); //$NON-NLS-1$
		if (actions.isEmpty()) {
			result.add(path);
		}
		for (Element action : actions) {
			collectActions(action, path.append(action.getAttribute("id")), result); //$NON-NLS-1$
		}
	}

	/**
	 * Granting only adds: present operations and actions stay, and missing ones are made. It
	 * always reports a change, so the text is rewritten even when everything was present.
	 */
	protected ProcessModelChange[] grant(int scope, String scopeId, final String roleId, final ConfigurationPath[] paths) {
		return new ProcessModelChange[] { edit(concat(getScopeChain(scope, scopeId), "permissions", null), new Edit() { //$NON-NLS-1$
			public boolean apply(Element permissions) {
				Element element = getOrCreate(permissions, "role", roleId); //$NON-NLS-1$
				for (ConfigurationPath path : paths) {
					String[] segments = path.getSegments();
					Element target = getOrCreate(element, "operation", segments[0]); //$NON-NLS-1$
					// an empty action path ("op~#_~#") names the operation itself
					for (int i = 1; i < segments.length && segments[i].length() > 0; i++) {
						target = getOrCreate(target, "action", segments[i]); //$NON-NLS-1$
					}
				}
				return true;
			}
		}) };
	}

	/**
	 * Returns no change when the role is absent, even with clearOverride, and when no path named a
	 * present operation or action.
	 */
	protected ProcessModelChange[] revoke(int scope, String scopeId, final String roleId, final ConfigurationPath[] paths, final boolean clearOverride) {
		return new ProcessModelChange[] { edit(concat(getScopeChain(scope, scopeId), "permissions", null), new Edit() { //$NON-NLS-1$
			public boolean apply(Element permissions) {
				Element role = child(permissions, "role", roleId); //$NON-NLS-1$
				if (role == null) {
					return false;
				}
				if (clearOverride) {
					permissions.removeChild(role);
					return true;
				}
				boolean changed = false;
				for (ConfigurationPath path : paths) {
					String[] segments = path.getSegments();
					Element target = child(role, "operation", segments[0]); //$NON-NLS-1$
					for (int i = 1; target != null && i < segments.length && segments[i].length() > 0; i++) {
						target = child(target, "action", segments[i]); //$NON-NLS-1$
					}
					// The element goes, and so do the actions and operation it leaves empty.
					while (target != null && target != role) {
						Element parent = (Element) target.getParentNode();
						parent.removeChild(target);
						changed = true;
						// The climb stops at the role, which stays even when empty, and at a
						// parent still holding another action. Example: revoking [op, a, b] where
						// a holds only b removes b, then a, then op unless op has another action.
						target = parent != role && children(parent, "action").isEmpty() ? parent : null; //$NON-NLS-1$
					}
				}
				return changed;
			}
		}) };
	}

	/**
	 * The role and operation are made when missing, and a change is always reported. A null
	 * isFinal or explanation leaves that attribute as it is, so neither can be cleared here.
	 */
	protected ProcessModelChange[] changeOperation(int scope, String scopeId, final String roleId, final String operationId, final Boolean isFinal, final String explanation) {
		return new ProcessModelChange[] { edit(concat(getScopeChain(scope, scopeId), "permissions", null), new Edit() { //$NON-NLS-1$
			public boolean apply(Element permissions) {
				Element operation = getOrCreate(getOrCreate(permissions, "role", roleId), "operation", operationId); //$NON-NLS-1$ //$NON-NLS-2$
				if (isFinal != null) {
					operation.setAttribute("final", isFinal.toString()); //$NON-NLS-1$
				}
				if (explanation != null) {
					operation.setAttribute("explanation", explanation); //$NON-NLS-1$
				}
				return true;
			}
		}) };
	}

	/**
	 * The operation's behavior for the role is replaced by the one the paths give: the
	 * operation alone, "operation~#_~#preconditions" (or "followup-actions") for an empty
	 * group, and that followed by an id for one of its entries. A behavior that is not enabled
	 * is removed.
	 */
	protected ProcessModelChange[] updateBehavior(int scope, String scopeId, final String roleId, final ConfigurationPath[] paths, final Boolean enabled, final Boolean isFinal, final String[] names, final String[] descriptions, final Boolean[] optionals, final String[] namespaces, final String[] xmlContents) {
		return new ProcessModelChange[] { edit(concat(getScopeChain(scope, scopeId), "behavior", null), new Edit() { //$NON-NLS-1$
			public boolean apply(Element behavior) {
				Element role = getOrCreate(behavior, "role", roleId); //$NON-NLS-1$
				String operationId = paths[0].getSegments()[0];
				Element old = child(role, "operation", operationId); //$NON-NLS-1$
				if (old != null) {
					// The old operation is removed whole, so attributes and groups not given again
					// are lost.
					role.removeChild(old);
				}
				if (Boolean.FALSE.equals(enabled)) {
					// Disabling only removes, and reports a change only when there was an
					// operation to remove.
					return old != null;
				}
				Element operation = getOrCreate(role, "operation", operationId); //$NON-NLS-1$
				if (isFinal != null) {
					operation.setAttribute("final", isFinal.toString()); //$NON-NLS-1$
				}
				for (int i = 0; i < paths.length; i++) {
					String[] segments = paths[i].getSegments();
					if (segments.length < 2) {
						continue;
					}
					// Paths naming the same group share one element.
					Element group = getOrCreate(operation, segments[1], null);
					if (segments.length < 3) {
						continue;
					}
					// "preconditions" holds "precondition"s, "followup-actions" "followup-action"s
					Element entry = getOrCreate(group, segments[1].substring(0, segments[1].length() - 1), segments[2]);
					// A null name, description, optional or namespace leaves that attribute off
					// the entry.
					setAttribute(entry, "name", names[i]); //$NON-NLS-1$
					setAttribute(entry, "description", descriptions[i]); //$NON-NLS-1$
					setAttribute(entry, "optional", optionals[i] == null ? null : optionals[i].toString()); //$NON-NLS-1$
					setAttribute(entry, "namespace", namespaces[i]); //$NON-NLS-1$
					// Content is appended, so an entry id repeated in paths collects both
					// contents.
					if (xmlContents[i] != null) {
						appendContent(entry, xmlContents[i]);
					}
				}
				return true;
			}
		}) };
	}

	/**
	 * Each id is appended as a new role-definition, even when one with that id exists, and a
	 * change is reported even for no ids. labels, descriptions and singleCardinality must be at
	 * least as long as ids.
	 */
	protected ProcessModelChange addRoles(final String[] ids, final String[] labels, final String[] descriptions, final boolean[] singleCardinality) {
		return edit(new String[] { "role-definitions", null }, new Edit() { //$NON-NLS-1$
			public boolean apply(Element definitions) {
				for (int i = 0; i < ids.length; i++) {
					Element definition = definitions.getOwnerDocument().createElement("role-definition"); //$NON-NLS-1$
					definition.setAttribute("role-id", ids[i]); //$NON-NLS-1$
					setAttribute(definition, "role-label", labels[i]); //$NON-NLS-1$
					setAttribute(definition, "description", descriptions[i]); //$NON-NLS-1$
					definition.setAttribute("cardinality", singleCardinality[i] ? "single" : "many"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					definitions.appendChild(definition);
				}
				return true;
			}
		});
	}

	/**
	 * Every role-definition whose role-id is in ids is removed, duplicates included. Returns null
	 * when none matched.
	 */
	protected ProcessModelChange removeRoles(final String[] ids) {
		return edit(new String[] { "role-definitions", null }, new Edit() { //$NON-NLS-1$
			public boolean apply(Element definitions) {
				boolean changed = false;
				// children returns its own list, so removing from definitions does not disturb
				// this loop.
				for (Element definition : children(definitions, "role-definition")) { //$NON-NLS-1$
					if (Arrays.asList(ids).contains(definition.getAttribute("role-id"))) { //$NON-NLS-1$
						definitions.removeChild(definition);
						changed = true;
					}
				}
				return changed;
			}
		});
	}

	/**
	 * An edit of the copy of an element.
	 */
	protected interface Edit {
		/**
		 * @return whether the element was changed
		 */
		boolean apply(Element element);
	}

	/**
	 * Edits the element at the end of the chain; the missing elements of the chain are made.
	 * 
	 * @return the change of the text that replaces the nearest existing element of the chain by
	 *         its edited copy, or null when the edit changed nothing
	 */
	protected ProcessModelChange edit(String[] chain, Edit edit) {
		// Edits work on a copy, so fDocument, the roles and the tables never reflect them. Only
		// the nearest existing element is replaced. Example: with chain [team-configuration, null,
		// permissions, null] and no permissions element, the team configuration's whole text is
		// replaced by its copy holding a new permissions element.
		Element existing = fDocument.getDocumentElement();
		int depth = 0;
		for (; depth < chain.length; depth += 2) {
			Element next = child(existing, chain[depth], chain[depth + 1]);
			if (next == null) {
				break;
			}
			existing = next;
		}
		// The deep copy shares fDocument's owner document but has no parent, so changing it leaves
		// fDocument as it is.
		Element copy = (Element) existing.cloneNode(true);
		Element target = copy;
		for (int i = depth; i < chain.length; i += 2) {
			target = getOrCreate(target, chain[i], chain[i + 1]);
		}
		if (!edit.apply(target)) {
			return null;
		}
		// The offsets come from existing, which belongs to fDocument, since the copy has none.
		return replace(existing, toXML(copy));
	}

	/**
	 * @return the change that replaces the element's text by the given text
	 */
	protected ProcessModelChange replace(Element element, String xml) {
		// The change runs from the element's start to its end; the end tag offset is not used. An
		// element without offsets gets null here and fails on offsets[0].
		int[] offsets = getOffsets(element);
		return new ProcessModelChange(offsets[0], offsets[1], xml);
	}

	/**
	 * @return the offsets of the element in the text: where it starts, where it ends, and where
	 *         its end tag starts (-1 for an empty-element tag)
	 */
	protected int[] getOffsets(Element element) {
		if (fOffsets == null) {
			throw new IllegalStateException("The model was made without element offsets"); //$NON-NLS-1$
		}
		return fOffsets.get(element);
	}

	public static String[] concat(String[] chain, String... more) {
		String[] result = new String[chain.length + more.length];
		System.arraycopy(chain, 0, result, 0, chain.length);
		System.arraycopy(more, 0, result, chain.length, more.length);
		return result;
	}

	/**
	 * @return the first child element of the name whose id is the given one (any id when null)
	 */
	protected static Element child(Element parent, String name, String id) {
		for (Element element : children(parent, name)) {
			if (id == null || id.equals(element.getAttribute("id"))) { //$NON-NLS-1$
				return element;
			}
		}
		return null;
	}

	protected static Element getOrCreate(Element parent, String name, String id) {
		Element element = child(parent, name, id);
		if (element == null) {
			element = parent.getOwnerDocument().createElement(name);
			if (id != null) {
				element.setAttribute("id", id); //$NON-NLS-1$
			}
			parent.appendChild(element);
		}
		return element;
	}

	private static void setAttribute(Element element, String name, String value) {
		if (value != null) {
			element.setAttribute(name, value);
		} else {
			element.removeAttribute(name);
		}
	}

	/**
	 * Appends the XML content to the element; content that is not XML is appended as text.
	 */
	protected static void appendContent(Element element, String content) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			Document parsed = factory.newDocumentBuilder().parse(new InputSource(new StringReader(content)));
			// importNode is needed because a node of the parsed document cannot be appended to
			// another document directly.
			element.appendChild(element.getOwnerDocument().importNode(parsed.getDocumentElement(), true));
		} catch (Exception e) {
			element.appendChild(element.getOwnerDocument().createTextNode(content));
		}
	}

	/**
	 * @return the element's XML, without an XML declaration
	 */
	public static String toXML(Element element) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The declaration is left off because the result replaces one element inside a larger
			// text.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Matches direct children only, by tag name; the result is a new list.
	 */
	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(((Element) node).getTagName())) {
				result.add((Element) node);
			}
		}
		return result;
	}

	private static class Role implements IRole2 {
		private final String fId;
		private final String fDescription;
		private final String fName;
		private final int fCardinality;

		Role(String id, String description, Element definition) {
			fId = id;
			fDescription = description;
			// Without role-label the id is the name. A cardinality other than single, or none at
			// all, counts as many.
			fName = definition.hasAttribute("role-label") ? definition.getAttribute("role-label") : id; //$NON-NLS-1$ //$NON-NLS-2$
			fCardinality = "single".equals(definition.getAttribute("cardinality")) ? IRole.SINGLE_CARDINALITY : IRole.MANY_CARDINALITY; //$NON-NLS-1$ //$NON-NLS-2$
		}

		public String getId() {
			return fId;
		}

		public String getDescription() {
			return fDescription;
		}

		public String getRoleName() {
			return fName;
		}

		public int getCardinality() {
			return fCardinality;
		}
	}
}
