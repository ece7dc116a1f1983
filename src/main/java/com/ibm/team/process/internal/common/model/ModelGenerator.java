package com.ibm.team.process.internal.common.model;

import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Makes the models of specification and customization sources, and builds a model's elements
 * as its directives say.
 */
public class ModelGenerator {

	/**
	 * Only the model's document is read. Directives are stored but never read here.
	 */
	private final AbstractModel fModel;
	private final Map<String, Object> fDirectives = new HashMap<String, Object>();

	/**
	 * A generator for the model, which hands the model its {@link ElementBuilderDirectives
	 * directives}.
	 */
	public ModelGenerator(AbstractModel model) {
		fModel = model;
	}

	public void setDirective(String directive, Object value) {
		fDirectives.put(directive, value);
	}

	public Object getDirective(String directive) {
		return fDirectives.get(directive);
	}

	/**
	 * Finds each element of the model's document in its source text. The elements are met in document
	 * order in both, so the n-th start tag of the text is the n-th element of the document.
	 * 
	 * @return per element: where its start tag begins, where it ends, and where its end tag
	 *         begins (-1 for an empty-element tag)
	 */
	public Map<Element, int[]> computeElementOffsets(String xml) {
		// "*" matches every element in document order, which is the same order their start tags
		// appear in the text.
		NodeList elements = fModel.getDocument().getElementsByTagName("*"); //$NON-NLS-1$
		Map<Element, int[]> result = new IdentityHashMap<Element, int[]>();
		Deque<int[]> open = new ArrayDeque<int[]>();
		int count = 0;
		// Every pass starts at a '<' and moves past the construct it opens. The loop stops once no
		// further '<' is found.
		int i = xml.indexOf('<');
		while (i >= 0 && i < xml.length()) {
			int next;
			if (xml.startsWith("<!--", i)) { //$NON-NLS-1$
				next = xml.indexOf("-->", i) + 3; //$NON-NLS-1$
			} else if (xml.startsWith("<![CDATA[", i)) { //$NON-NLS-1$
				next = xml.indexOf("]]>", i) + 3; //$NON-NLS-1$
			} else if (xml.startsWith("<?", i)) { //$NON-NLS-1$
				next = xml.indexOf("?>", i) + 2; //$NON-NLS-1$
			} else if (xml.startsWith("<!", i)) { //$NON-NLS-1$
				int subset = xml.indexOf('[', i);
				int end = xml.indexOf('>', i);
				// A '[' before the first '>' opens an internal subset, which may hold its own '>'.
				// In that case the scan skips to "]>"; the +1 lands on that '>' and the outer +1
				// steps past it.
				next = (subset >= 0 && subset < end ? xml.indexOf("]>", subset) + 1 : end) + 1; //$NON-NLS-1$
			} else if (xml.startsWith("</", i)) { //$NON-NLS-1$
				next = xml.indexOf('>', i) + 1;
				// An end tag closes the element opened most recently, so the stack must hold only
				// elements that have an end tag.
				int[] offsets = open.pop();
				offsets[1] = next;
				offsets[2] = i;
			} else {
				next = endOfTag(xml, i);
				int[] offsets = new int[] { i, next, -1 };
				// The count advances only on start tags, so the n-th start tag is paired with the
				// n-th element.
				result.put((Element) elements.item(count++), offsets);
				// The character before '>' is '/' only for an empty-element tag, such as "<a/>" at
				// 0: next is 4, and charAt(2) is '/'. That element is never pushed, and its third
				// offset stays -1.
				if (xml.charAt(next - 2) != '/') {
					open.push(offsets);
				}
			}
			i = xml.indexOf('<', next);
		}
		return result;
	}

	/**
	 * @return the offset after the '>' that ends the tag starting at the offset, skipping quoted
	 *         attribute values
	 */
	private static int endOfTag(String xml, int start) {
		// A '>' inside a quoted attribute value does not end the tag.
		char quote = 0;
		for (int i = start + 1; i < xml.length(); i++) {
			char c = xml.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '>') {
				return i + 1;
			}
		}
		// If no '>' is found, the tag runs to the end of the text.
		return xml.length();
	}

	public static ProcessSpecificationModel createProcessSpecificationModel(String xml) {
		return new ProcessSpecificationModel(xml);
	}

	public static TeamCustomizationModel createTeamCustomizationModel(String xml) {
		return new TeamCustomizationModel(xml);
	}
}
