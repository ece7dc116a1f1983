/*
 * Keeps an artifact's values in fields filled through setters after construction and returns them
 * from the interface's getters, except the content, which is held as a string and handed out as a
 * reader. The id is fixed at construction, and every other value is null until set. The field
 * behind getContainerContext has no setter in this class, so that getter returns null unless
 * overridden.
 */
package com.ibm.team.fulltext.common.model;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.repository.common.UUID;

import java.io.Reader;
import java.io.StringReader;

/**
 * An artifact whose values are set one by one.
 */
public class InformationArtifactAdapter implements IInformationArtifact {

	private final URIReference fId;
	private URIReference fContainerId;
	private UUID fContainerContext;
	private UUID fContext;
	private UUID fOwner;
	private String fName;
	/**
	 * Held as a string rather than a reader so that the content can be read any number of times.
	 */
	private String fContent;
	private String fTags;
	private String fMeta;
	private String fLanguage;

	public InformationArtifactAdapter(URIReference id) {
		fId = id;
	}

	public URIReference getId() {
		return fId;
	}

	public URIReference getContainerId() {
		return fContainerId;
	}

	public void setContainerId(URIReference containerId) {
		fContainerId = containerId;
	}

	public UUID getContainerContext() {
		return fContainerContext;
	}

	public UUID getContext() {
		return fContext;
	}

	public void setContext(UUID context) {
		fContext = context;
	}

	public UUID getOwner() {
		return fOwner;
	}

	public void setOwner(UUID owner) {
		fOwner = owner;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public Reader getContent() {
		// Each call wraps the string in a new reader, so every caller reads from the start; null
		// content gives null rather than an empty reader.
		return fContent == null ? null : new StringReader(fContent);
	}

	public void setContent(String content) {
		fContent = content;
	}

	public String getTags() {
		return fTags;
	}

	public void setTags(String tags) {
		fTags = tags;
	}

	public String getMeta() {
		return fMeta;
	}

	public void setMeta(String meta) {
		fMeta = meta;
	}

	public String getLanguage() {
		return fLanguage;
	}

	public void setLanguage(String language) {
		fLanguage = language;
	}
}
