/*
 * Streams a template through SAX while tracking element depth. The dc:title directly under the
 * root becomes the context's TemplateDescription after its wildcards are replaced. Every event
 * inside an lpa:lifeCycleProjects element goes to a fresh LPAProjectsHandler that shares the
 * context and the composite task. Handlers are collected so each gets endDocument once parsing
 * finishes.
 */
package com.ibm.team.lpa.app.templates.internal.xml;

import com.ibm.team.lpa.app.templates.internal.Template;
import com.ibm.team.lpa.app.templates.internal.model.TemplateDescription;
import com.ibm.team.lpa.app.templates.internal.xml.handler.AbstractTemplateHandler;
import com.ibm.team.lpa.app.templates.internal.xml.handler.LPAProjectsHandler;
import com.ibm.team.lpa.automation.CompositeTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a template with SAX: its title becomes the template description; the content of an
 * element a handler is written for (lifeCycleProjects) goes to that handler, which adds its tasks
 * to the composite task when the document ends.
 */
public class TemplateParser extends DefaultHandler {

	private static final String DC_NS = "http://purl.org/dc/terms/"; //$NON-NLS-1$

	private final TemplateContext context;
	private final CompositeTask task;
	private final InputStream in;
	private final List<AbstractTemplateHandler> handlers = new ArrayList<AbstractTemplateHandler>();
	private AbstractTemplateHandler current;
	private int depth;
	private int currentDepth;
	private final StringBuilder text = new StringBuilder();

	public TemplateParser(TemplateContext context, CompositeTask task, InputStream in) {
		this.context = context;
		this.task = task;
		this.in = in;
	}

	public void parse() throws SAXException, IOException, ParserConfigurationException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// These features keep the parser from loading external general or parameter entities or an
		// external DTD, so only the content of in is read.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		try {
			factory.newSAXParser().parse(in, this);
		} finally {
			// in is closed whether or not parsing succeeds, so the stream cannot be reused
			// afterwards.
			in.close();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// The root is at depth 1, so a child of the root is at depth 2, the depth endElement
		// checks for the title.
		depth++;
		text.setLength(0);
		// Only one handler is active at a time; a nested lifeCycleProjects element is forwarded to
		// it rather than opening a second one.
		if (current == null && (uri + localName).equals(Template.NS + "lifeCycleProjects")) { //$NON-NLS-1$
			current = new LPAProjectsHandler(context, context.getWildcards(), task);
			// The handler is dropped only when its own element closes, not when one of its
			// children does.
			currentDepth = depth;
			handlers.add(current);
		}
		if (current != null) {
			// Cleared before forwarding so the handler's getText sees only the text that follows
			// this start.
			current.clearText();
			current.startElement(uri, localName, qName, attributes);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Buffered for every element because SAX may split one text over several calls.
		text.append(ch, start, length);
		if (current != null)
			current.characters(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (current != null) {
			current.endElement(uri, localName, qName);
			// depth is not yet decremented here, so it still equals the depth of the element now
			// ending.
			if (depth == currentDepth)
				current = null;
		} else if (depth == 2 && DC_NS.equals(uri) && "title".equals(localName)) { //$NON-NLS-1$
			// Example: <dc:title>Project ${name}</dc:title> with the query parameter name=X gives
			// the description "Project X".
			context.setTemplateDescription(new TemplateDescription(context.replaceWildcards(text.toString().trim())));
		}
		depth--;
	}

	@Override
	public void endDocument() throws SAXException {
		for (AbstractTemplateHandler handler : handlers)
			handler.endDocument();
	}
}
