/*
 * Wraps a parsed feed: every jp06:project-area element, at any depth, becomes a ProjectArea, in
 * document order.
 */
package com.ibm.team.lpa.common.clients;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A project-areas feed: a jp06:project-areas document of jp06:project-area elements.
 */
public class ProjectAreas {

	static final String JP06_NS = "http://galbenia.net/xmlns/prod/jazz/process/0.6/"; //$NON-NLS-1$

	private final List<ProjectArea> projectAreas = new ArrayList<ProjectArea>();

	ProjectAreas(Document document) {
		NodeList nodes = document.getElementsByTagNameNS(JP06_NS, "project-area"); //$NON-NLS-1$
		for (int i = 0; i < nodes.getLength(); i++)
			projectAreas.add(new ProjectArea((Element) nodes.item(i)));
	}

	/**
	 * The list itself, not a copy; it is empty when the feed holds no project areas.
	 */
	public List<ProjectArea> getProjectAreas() {
		return projectAreas;
	}
}
