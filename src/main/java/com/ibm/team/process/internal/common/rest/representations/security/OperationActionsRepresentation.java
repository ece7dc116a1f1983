/*
 * Reads a possibly nested tree of operation actions from a DOM element, where each action can hold
 * its own actions element one level down.
 */
package com.ibm.team.process.internal.common.rest.representations.security;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The actions of an operation: &lt;actions&gt;&lt;action&gt;&lt;id/&gt;&lt;name/&gt;&lt;description/&gt;&lt;actions/&gt;&lt;/action&gt;&lt;/actions&gt;.
 */
public class OperationActionsRepresentation {

	public static class ActionRepresentation {
		public String id;
		public String name;
		public String description;
		public OperationActionsRepresentation actions;
	}

	public ActionRepresentation[] actions;

	/**
	 * Returns null for a null element. Otherwise it builds one ActionRepresentation per direct
	 * action child and recurses into each child's nested actions element, so an action that nests
	 * one actions element holding one action yields a two-level tree.
	 */
	static OperationActionsRepresentation read(Element element) {
		if (element == null) {
			return null;
		}
		OperationActionsRepresentation representation = new OperationActionsRepresentation();
		List<Element> children = XmlRepresentations.children(element, "action"); //$NON-NLS-1$
		representation.actions = new ActionRepresentation[children.size()];
		for (int i = 0; i < children.size(); i++) {
			Element child = children.get(i);
			ActionRepresentation action = new ActionRepresentation();
			action.id = XmlRepresentations.text(child, "id"); //$NON-NLS-1$
			action.name = XmlRepresentations.text(child, "name"); //$NON-NLS-1$
			action.description = XmlRepresentations.text(child, "description"); //$NON-NLS-1$
			List<Element> nested = XmlRepresentations.children(child, "actions"); //$NON-NLS-1$
			// Only the first nested actions element is read and later ones are ignored; an action
			// with none gets null, not an empty representation.
			action.actions = nested.isEmpty() ? null : read(nested.get(0));
			representation.actions[i] = action;
		}
		return representation;
	}
}
