package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.ProcessModelChange;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;
import com.ibm.team.process.internal.common.util.ConfigurationPath;

import org.w3c.dom.Element;

/**
 * A process specification model whose edits of roles, project configuration and iterations are
 * returned as changes of its source. It is made with element offsets (see
 * {@link com.ibm.team.process.internal.common.model.ElementBuilderDirectives}).
 */
public class WriteableProcessSpecificationModel extends ProcessSpecificationModel {

	public WriteableProcessSpecificationModel() {
	}

	public ProcessModelChange[] grantProjectConfigurationPermissions(String roleId, ConfigurationPath[] paths) {
		// All four project configuration methods pass the same scope code and a null id.
		return grant(1, null, roleId, paths);
	}

	public ProcessModelChange[] revokeProjectConfigurationPermissions(String roleId, ConfigurationPath[] paths) {
		return revoke(1, null, roleId, paths, false);
	}

	public ProcessModelChange[] changeProjectConfigurationOperation(String roleId, String operationId, Boolean isFinal, String explanation) {
		return changeOperation(1, null, roleId, operationId, isFinal, explanation);
	}

	public ProcessModelChange[] updateProjectConfigurationBehavior(String roleId, ConfigurationPath[] paths, Boolean enabled, Boolean isFinal, String[] names, String[] descriptions, Boolean[] optionals, String[] namespaces, String[] xmlContents) {
		return updateBehavior(1, null, roleId, paths, enabled, isFinal, names, descriptions, optionals, namespaces, xmlContents);
	}

	public ProcessModelChange[] addRoleDefinitions(String[] ids, String[] labels, String[] descriptions, boolean[] singleCardinality) {
		return new ProcessModelChange[] { addRoles(ids, labels, descriptions, singleCardinality) };
	}

	public ProcessModelChange[] removeRoleDefinitions(String[] ids) {
		return new ProcessModelChange[] { removeRoles(ids) };
	}

	/**
	 * @param path the development line's id, then the ids of the iterations down to the one
	 *            asked for
	 * @return the iteration's configuration, or null when the specification has none
	 */
	public IterationConfiguration getIterationConfiguration(ConfigurationPath path) {
		// The path is turned into a chain of scope 5 from the development line down to the
		// iteration.
		Element element = findElement(getScopeChain(5, path.toString()));
		if (element == null) {
			return null;
		}
		// Offset 0 is where the start tag begins, and offset 1 is where the whole element ends.
		int[] offsets = getOffsets(element);
		// The parent is wrapped as a plain configuration element, whether it is a development line
		// or an iteration.
		return new IterationConfiguration(element, new ProcessConfigurationElement((Element) element.getParentNode()), offsets[0], offsets[1]);
	}

	/**
	 * @return the change that adds the iteration's configuration, under the id the path ends
	 *         with, to the element the rest of the path names
	 */
	public ProcessModelChange addIteration(ConfigurationPath path, IterationConfiguration configuration) {
		String[] chain = getScopeChain(5, path.toString());
		// Dropping the last name and id pair leaves the chain of the element the iteration goes
		// in.
		final String[] parentChain = new String[chain.length - 2];
		System.arraycopy(chain, 0, parentChain, 0, parentChain.length);
		// A deep copy is imported into this document, because a node of another document cannot be
		// appended here. The given configuration's element is left as it was.
		final Element iteration = (Element) getDocument().importNode(configuration.getElement(), true);
		iteration.setAttribute("id", chain[chain.length - 1]); //$NON-NLS-1$
		Element parent = findElement(parentChain);
		// A parent with a separate end tag gets the text inserted just before that tag. For
		// example, "<a></a>" at 0 has its end tag at 3, so the change at (3, 3) gives "<a>…</a>".
		if (parent != null && getOffsets(parent)[2] >= 0) {
			int insertion = getOffsets(parent)[2];
			return new ProcessModelChange(insertion, insertion, toXML(iteration));
		}
		// A parent that is missing, or written as an empty-element tag, is handled by edit
		// instead.
		return edit(parentChain, new Edit() {
			public boolean apply(Element element) {
				element.appendChild(iteration);
				return true;
			}
		});
	}
}
