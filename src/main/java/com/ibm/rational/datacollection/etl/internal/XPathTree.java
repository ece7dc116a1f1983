package com.ibm.rational.datacollection.etl.internal;

import com.ibm.rational.datacollection.model.utils.XMLUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The XPaths a REST resource is asked for, as a tree of their steps, which gives the fields
 * parameter of the query: base/(a|b/(c|d)).
 */
public class XPathTree {

	private final String name;
	/**
	 * Insertion order fixes the order of the fields. A step seen twice is merged into one child.
	 */
	private final Map<String, XPathTree> children = new LinkedHashMap<String, XPathTree>();

	public XPathTree(String name) {
		this.name = name;
	}

	/**
	 * Adds the steps of the XPath (relative to the resource's base XPath) to the tree.
	 */
	public void addChildren(String xPath) {
		XPathTree node = this;
		// Empty steps from leading, trailing or doubled slashes are skipped. For example, a/b/c
		// and a/b/d give a/b/(c|d).
		for (String step : XMLUtil.stripNS(xPath).split("/")) { //$NON-NLS-1$
			if (step.length() > 0) {
				XPathTree child = node.children.get(step);
				if (child == null) {
					child = new XPathTree(step);
					node.children.put(step, child);
				}
				node = child;
			}
		}
	}

	/**
	 * The fields expression: the base XPath without its leading slash, then the tree.
	 */
	public String getFields(String baseXPath) {
		String base = XMLUtil.stripNS(baseXPath == null ? "" : baseXPath); //$NON-NLS-1$
		while (base.startsWith("/")) { //$NON-NLS-1$
			base = base.substring(1);
		}
		String tree = render(children);
		// With base /base and children a and b, this gives base/(a|b). An empty base gives the
		// tree alone, and an empty tree gives the base alone.
		return base.length() == 0 ? tree : tree.length() == 0 ? base : base + '/' + tree;
	}

	private static String render(Map<String, XPathTree> nodes) {
		StringBuilder text = new StringBuilder();
		for (XPathTree node : nodes.values()) {
			text.append(text.length() > 0 ? "|" : "").append(node.name); //$NON-NLS-1$ //$NON-NLS-2$
			if (!node.children.isEmpty()) {
				text.append('/').append(render(node.children));
			}
		}
		// Parentheses appear only around two or more siblings, so a single chain stays a/b.
		return nodes.size() > 1 ? "(" + text + ")" : text.toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
