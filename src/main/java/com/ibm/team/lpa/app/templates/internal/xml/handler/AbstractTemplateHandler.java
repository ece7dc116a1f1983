package com.ibm.team.lpa.app.templates.internal.xml.handler;

import com.ibm.team.lpa.app.templates.internal.xml.TemplateContext;
import com.ibm.team.lpa.automation.CompositeTask;
import com.ibm.team.lpa.automation.ITask;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one element of a template (its namespace and name joined) and its content, and adds the
 * tasks that make what it describes to the composite task.
 */
public abstract class AbstractTemplateHandler extends DefaultHandler {

	protected final TemplateContext fContext;
	private final String elementName;
	private final Map<String, String> wildcards;
	private final CompositeTask compositeTask;
	private final StringBuilder text = new StringBuilder();

	protected AbstractTemplateHandler(String elementName, TemplateContext context, Map<String, String> wildcards, CompositeTask compositeTask) {
		this.elementName = elementName;
		this.fContext = context;
		this.wildcards = wildcards;
		this.compositeTask = compositeTask;
	}

	public String getElementName() {
		return elementName;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	/** Forgets the text read so far; the parser calls it as each element starts. */
	public void clearText() {
		text.setLength(0);
	}

	/** The text of the element that ends, trimmed, with its wildcards replaced. */
	protected String getText() {
		String value = text.toString().trim();
		for (Map.Entry<String, String> wildcard : wildcards.entrySet())
			value = value.replace("${" + wildcard.getKey() + '}', wildcard.getValue()); //$NON-NLS-1$
		return value;
	}

	protected void registerElement(String id, Object element) {
		// An absent id is not registered. An empty id is still registered.
		if (id != null)
			fContext.registerResource(id, element);
	}

	protected Object getResource(String id) {
		return fContext.getResource(id);
	}

	/**
	 * @throws SAXException if the element lacks one of the attributes
	 */
	protected void validateAttributes(String qName, Attributes attributes, String[] names) throws SAXException {
		for (String name : names) {
			// Only presence is checked, so an empty value passes.
			if (attributes.getValue(name) == null)
				throw new SAXException("The element " + qName + " needs the attribute " + name); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	protected void addTask(ITask task) {
		compositeTask.addTask(task);
	}

	/**
	 * The label is added to the outermost composite's status when the task starts.
	 */
	protected void addMonitoredTask(String label, ITask task) {
		compositeTask.addMonitoredTask(label, task);
	}
}
